package com.brivora.shoto.lib.collage.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivora.shoto.lib.collage.data.CollageFillData;
import com.brivora.shoto.lib.collage.data.CollageRegionData;
import com.brivora.shoto.lib.collage.utils.CollageRegion;

import java.util.List;

/**
 * Shows a collage as a square: one image view per region, placed by the region's fractions and
 * showing the image loaded for it.
 */
public class CollageViewGroup extends ViewGroup {

    public interface RegionClickListener {
        void onRegionClicked(CollageRegion region);
    }

    private CollageFillData collage;
    private RegionClickListener regionClickListener;

    public CollageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds one view per region; null leaves the view empty.
     */
    public void setCollage(CollageFillData collage) {
        this.collage = collage;
        removeAllViews();
        if (collage == null) {
            return;
        }
        for (CollageRegion region : collage.getCollageRegions()) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(v -> {
                if (regionClickListener != null) {
                    regionClickListener.onRegionClicked(region);
                }
            });
            addView(imageView);
        }
        invalidateRegionData();
    }

    public void setRegionClickListener(RegionClickListener regionClickListener) {
        this.regionClickListener = regionClickListener;
    }

    /**
     * Shows the images currently set in the collage's regions.
     */
    public void invalidateRegionData() {
        if (collage == null) {
            return;
        }
        List<CollageRegion> regions = collage.getCollageRegions();
        for (int i = 0; i < regions.size() && i < getChildCount(); i++) {
            CollageRegionData data = collage.getRegionData(regions.get(i));
            ((ImageView) getChildAt(i)).setImageBitmap(data != null ? data.getBitmap() : null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int side;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = height;
        } else {
            side = Math.min(width, height);
        }
        if (collage != null) {
            List<CollageRegion> regions = collage.getCollageRegions();
            for (int i = 0; i < regions.size() && i < getChildCount(); i++) {
                CollageRegion region = regions.get(i);
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(edge(region.getRight(), side) - edge(region.getLeft(), side), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(edge(region.getBottom(), side) - edge(region.getTop(), side), MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (collage == null) {
            return;
        }
        int side = Math.min(r - l, b - t);
        List<CollageRegion> regions = collage.getCollageRegions();
        for (int i = 0; i < regions.size() && i < getChildCount(); i++) {
            CollageRegion region = regions.get(i);
            View child = getChildAt(i);
            child.layout(edge(region.getLeft(), side), edge(region.getTop(), side),
                    edge(region.getRight(), side), edge(region.getBottom(), side));
        }
    }

    private static int edge(double fraction, int side) {
        return (int) Math.round(fraction * side);
    }
}

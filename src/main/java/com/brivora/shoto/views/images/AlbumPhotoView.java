/*
 * Subclass of CustomPhotoView that replaces its Fresco drawee hierarchy with one whose top two
 * corners are rounded by 5 dp, with a 200 ms fade and the inherited placeholder. When progress
 * display is enabled and a progress source exists, a CustomProgressBar built from that source is
 * added as the progress image. The finished hierarchy is installed on the inherited mainImageView.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.feature.loadingProgress.CustomProgressBar;
import com.brivora.shoto.lib.Util;

public class AlbumPhotoView extends CustomPhotoView {
    public AlbumPhotoView(Context context) {
        super(context);
    }

    public AlbumPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
        float rad = Util.dpToPx(5);
        // fromCornersRadii takes top-left, top-right, bottom-right and bottom-left in that order,
        // so only the top edge is rounded and the bottom corners stay square.
        RoundingParams params = RoundingParams.fromCornersRadii(rad, rad, 0, 0);

        GenericDraweeHierarchy hierarchy;

        // Both conditions must hold, so a null progress source falls back to the plain hierarchy
        // and CustomProgressBar is not built from null here.
        if (mSetImageLoaderProgress && mImageLoadingProgress != null) {
            hierarchy = hierarchyBuilder.setFadeDuration(200)
                    .setPlaceholderImage(placeHolder)
                    .setRoundingParams(params)
                    .setProgressBarImage(new CustomProgressBar(mImageLoadingProgress))
                    .build();
        } else {
            hierarchy = hierarchyBuilder.setFadeDuration(200)
                    .setRoundingParams(params)
                    .setPlaceholderImage(placeHolder)
                    .build();
        }

        mainImageView.setHierarchy(hierarchy);
    }
}

/*
 * Sets up a frame-swap animation for one discover card and starts it as soon as the card is built.
 * init loads three icons and hands the base class the second and third as frames, with the first
 * as the default image. It then sets the start delay, indices and repeat count and calls
 * startAnimation. stopAnimation cancels a running animator and puts the first icon back.
 */
package com.brivora.shoto.feature.discover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;

public class DiscoverView_0 extends DiscoverAnimationView {

    final int startIndex = 0;
    Drawable[] ds;
    int currentIndex = 0;
    AppCompatImageView imageView;
    Drawable drawable_0, drawable_1, drawable_2;
    static final int repeatCount = 2;

    public DiscoverView_0(Context context) {
        super(context);
    }

    public DiscoverView_0(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverView_0(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        currentIndex = 0;
        // Must run before setDefaultDrawable, since getDrawableArray is what assigns drawable_0.
        ds = getDrawableArray();
        imageView = (AppCompatImageView) rootView.findViewById(R.id.image_view);
        setDefaultDrawable(drawable_0);
        setDrawables(ds);
        setImage(imageView);
        setStartDelay(300);
        setCurrentIndex(currentIndex);
        setStartIndex(startIndex);
        setRepeatCount(repeatCount);
        startAnimation();
    }

    /**
     * Fills the three drawable fields as a side effect. drawable_0 is left out of the returned
     * frames and used instead as the default and as the image stopAnimation restores.
     */
    private Drawable[] getDrawableArray() {
        drawable_0 = ContextCompat.getDrawable(context, R.drawable.discover_icon_0_0);
        drawable_1 = ContextCompat.getDrawable(context, R.drawable.discover_icon_0_1);
        drawable_2 = ContextCompat.getDrawable(context, R.drawable.discover_icon_0_2);
        return new Drawable[]{drawable_1, drawable_2};
    }

    @Override
    protected void stopAnimation() {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        imageView.setImageDrawable(drawable_0);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_discover_0;
    }

}

/*
 * Animates discover_icon_4_0 through two frames in one image view. init finds the view in
 * rootView. It passes the resting drawable, the frames, the target view, and the index and repeat
 * settings to the base class through its setters, without setting a start delay. stopAnimation
 * only cancels a running animator and leaves the image's current drawable in place.
 */
package com.brivora.shoto.feature.discover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class DiscoverView_4 extends DiscoverAnimationView {
    AppCompatImageView imageView;

    int currentIndex = 0;

    int startIndex = 0;

    final int repeatCount = 2;

    public DiscoverView_4(Context context) {
        super(context);
    }

    public DiscoverView_4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverView_4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        imageView = rootView.findViewById(R.id.image_view_0);
        setDefaultDrawable(ContextCompat.getDrawable(context,R.drawable.discover_icon_4_0));
        setDrawables(getDrawableArray());

        setImage(imageView);
        setCurrentIndex(currentIndex);
        setStartIndex(startIndex);
        setRepeatCount(repeatCount);
    }

    /**
     * Frame 0 layers icon 4_1 over 4_0, so it shows the resting icon with 4_1 drawn on top. Frame
     * 1 is icon 4_2 alone. These drawables come from Util.getDrawable, not from the view's
     * context.
     */
    private Drawable[] getDrawableArray(){
        Drawable drawable0 = Util.getDrawable(R.drawable.discover_icon_4_0);
        Drawable drawable1 = Util.getDrawable(R.drawable.discover_icon_4_1);
        Drawable[] drawables1 = {drawable0, drawable1};
        Drawable layerDrawable = new LayerDrawable(drawables1);

        Drawable drawable2 = Util.getDrawable(R.drawable.discover_icon_4_2);

        return new Drawable[]{layerDrawable, drawable2};
    }

    @Override
    protected void stopAnimation() {
        if(valueAnimator != null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_discover_4;
    }
}

/*
 * Animates discover_icon_2_0 through two frames in a single image view. init finds the image view
 * in rootView. It then passes the resting drawable, the frame array, the target view, a zero start
 * delay, and the index and repeat settings to the base class through its setters. stopAnimation
 * cancels a running animator and puts the resting icon back.
 */
package com.brivora.shoto.feature.discover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;

public class DiscoverView_2 extends DiscoverAnimationView {

    AppCompatImageView imageView0;

    final int mRepeatCount = 2;

    int mCurrentIndex = 0;

    int startIndex = 0;

    String TAG = "DiscoverView_2";


    public DiscoverView_2(Context context) {
        super(context);
    }

    public DiscoverView_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverView_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        imageView0 = rootView.findViewById(R.id.image_view_0);

        setDefaultDrawable(ContextCompat.getDrawable(context,R.drawable.discover_icon_2_0));
        setDrawables(getDrawableArray());
        setImage(imageView0);
        setStartDelay(0);

        setCurrentIndex(mCurrentIndex);
        setStartIndex(startIndex);
        setRepeatCount(mRepeatCount);
    }

    /**
     * Frame 0 is icon 2_1 alone. Frame 1 is a LayerDrawable that draws 2_1 first and 2_2 over it,
     * so the second frame adds 2_2 on top of the first. The same drawable1 instance sits in both
     * frames.
     */
    private Drawable[] getDrawableArray() {

        Drawable drawable1 = ContextCompat.getDrawable(context,R.drawable.discover_icon_2_1);
        Drawable drawable2 = ContextCompat.getDrawable(context,R.drawable.discover_icon_2_2);

        Drawable[] ds = {drawable1,drawable2};
        LayerDrawable layerDrawable = new LayerDrawable(ds);

        return new Drawable[]{drawable1,layerDrawable};
    }

    @Override
    protected void stopAnimation() {
        // The null check covers a stop before any animator has been created.
        if(valueAnimator!= null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
        // Cancelling can leave the view on either frame, so the resting icon is set explicitly.
        imageView0.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.discover_icon_2_0));
    }

    @Override
    protected int getLayout() {
        return R.layout.view_discover_2;
    }
}

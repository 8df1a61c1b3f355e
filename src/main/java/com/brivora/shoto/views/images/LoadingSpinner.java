/*
 * Shows a cached spinner bitmap that turns one full circle about its own center every 1.5 s,
 * repeating without end at constant speed. init starts the rotation as soon as the view is built.
 * stopLoading clears the animation, and startLoading runs the same animation object again.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.MainCache;

/**
 * Displays an animating "loading" spinner
 */
public class LoadingSpinner extends AppCompatImageView {
    RotateAnimation animation;

    public LoadingSpinner(Context context) {
        super(context);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void startLoading() {
        startAnimation(animation);
    }

    public void stopLoading() {
        clearAnimation();
    }

    private void init() {

        if ( isInEditMode() ) return;

        setImageBitmap(MainCache.getInstance().getLoadingSpinner());
        setAlpha(1f);

        // 0.5 relative to self on both axes puts the pivot at the view's center.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1500);
        animation.setRepeatMode(Animation.RESTART);
        // INFINITE with RESTART jumps from 360 back to 0, which looks seamless because both angles
        // draw the same.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setStartOffset(0);
        animation.setStartTime(0);
        LinearInterpolator interpolator = new LinearInterpolator();
        animation.setInterpolator(interpolator);

        // 5dp padding on each side shrinks the drawn bitmap inside the view's bounds.
        int padding = Util.dpToPx(5);
        setPadding(padding, padding, padding, padding);

        startAnimation(animation);
    }


    /**
     * Swaps the cached bitmap for the white drawable; the running rotation is left as it is.
     */
    public void setWhiteSpinner() {
        setImageBitmap(null);
        setImageResource(R.drawable.spinner_white);
    }
}

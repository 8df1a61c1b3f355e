/*
 * A Lottie animation view that keeps the three standard view constructors and leaves
 * onDetachedFromWindow empty, so the base view's own detach handling does not run when the view
 * leaves its window.
 */
package com.brivora.shoto.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class ShotoLottieAnimationView extends LottieAnimationView {

    public ShotoLottieAnimationView(Context context) {
        super(context);
    }

    public ShotoLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShotoLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // intentionally does not call the superclass implementation
    @Override
    protected void onDetachedFromWindow() {
    }
}

/*
 * Extends ShimmerLayout so that a public flag records whether the shimmer was last started or
 * stopped through these overrides.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class MyShimmerLayout extends ShimmerLayout {

    /**
     * Set after the parent's start call returns and cleared after its stop call.
     */
    public boolean isShimmerStarted = false;
    public MyShimmerLayout(Context context) {
        super(context);
    }

    public MyShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyShimmerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void startShimmerAnimation() {
        super.startShimmerAnimation();
        isShimmerStarted = true;
    }

    @Override
    public void stopShimmerAnimation() {
        super.stopShimmerAnimation();
        isShimmerStarted = false;
    }
}

/*
 * Listener for the end of an indicator sweep: it starts a fresh sweep whenever the last one began
 * left of its end, so the sweep repeats until the bar fills the width.
 */
package com.brivora.shoto.views;

import android.animation.Animator;

import com.brivora.shoto.interfaces.AnimationCallbacks;

class IndicatorAnimationCallbacks extends AnimationCallbacks {

    final AnimatingProgressView view;
    final int currentPos;
    final int to;

    IndicatorAnimationCallbacks(final AnimatingProgressView view, final int currentPos, final int to) {

        this.view = view;
        this.currentPos = currentPos;
        this.to = to;
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        if (currentPos < to) {
            view.animateIndicator();
        }
    }
}

/*
 * Displays a loading text above a progress bar with a maximum of 100 and runs timed fills of that
 * bar. Both animation methods share the animating flag: startProgressAnimation refuses to start
 * while it is set, and each animation's end listener clears it before calling the caller's
 * onAnimationEnd. isMinWaitComplete reports whether the bar has reached the 75 that
 * startProgressAnimation fills to.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ListLoadingView extends LinearLayout {

    public ListLoadingView(Context context) {
        super(context);
        init(context);
    }

    public ListLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    BaseTextView loadingText;
    AnimatingProgressView animatingProgressBar;
    /**
     * True from the start of an animation until its end listener runs.
     */
    boolean animating = false;

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        loadingText = (BaseTextView) findViewById(R.id.loadingText);
        animatingProgressBar = (AnimatingProgressView) findViewById(R.id.animatingProgressBar);
        animatingProgressBar.setIndicator(R.drawable.shoto_icon_list_loading_indicator);
        animatingProgressBar.setProgressDrawable(Util.getDrawable(R.drawable.progress_bar_loading));
        animatingProgressBar.setMax(100);

        setOrientation(VERTICAL);

        setBackgroundColor(Util.getColor(R.color.transparent));

        int padding = Util.dpToPx(10);
        setPadding(padding, padding, padding, padding);

        resetElement();
    }

    public Boolean resetElement() {

        return true;
    }

    public void setText(String text) {
        loadingText.setText(text);
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Ignored while another animation is running. Otherwise it restarts from 0 and fills to 75 of
     * 100 over 3 seconds; only the callback's onAnimationEnd is forwarded.
     */
    public void startProgressAnimation(final Animator.AnimatorListener callback) {
        if (animating) return;
        setAnimating(true);
        animatingProgressBar.setProgress(0);
        ObjectAnimator animation = animatingProgressBar.getProgressAnimation(75);
        animation.setDuration(3000);
        animation.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimating(false);

                if (callback != null)
                    callback.onAnimationEnd(animation);
            }
        });

        animation.start();
    }

    /**
     * Animates to the value without touching the animating flag.
     */
    public void setProgress(int progress) {
        animatingProgressBar.setProgressAnimated(progress);
    }

    /**
     * Unlike startProgressAnimation, this neither checks the flag nor resets progress to 0 before
     * moving to the target over 300 ms.
     */
    public void setProgressAnimationWithCallback(int progress, final Animator.AnimatorListener callback) {
        setAnimating(true);

        ObjectAnimator animation = animatingProgressBar.getProgressAnimation(progress);
        animation.setDuration(300);
        animation.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimating(false);

                if (callback != null)
                    callback.onAnimationEnd(animation);
            }
        });

        animation.start();
    }

    /**
     * Reads the bar's current progress, so it turns true once a started fill passes 75, for
     * example about 3 seconds after startProgressAnimation.
     */
    public boolean isMinWaitComplete() {
        return animatingProgressBar.getProgress() >= 75;
    }

    protected int getLayout() {
        return R.layout.view_list_loading;
    }
}

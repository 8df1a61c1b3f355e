/*
 * Builds animations for views: a horizontal slide as a view Animation, plus animators that drive
 * height, size, alpha, scale, rotation, translation or left margin. Most factories only return an
 * animator for the caller to configure and start. The two linear-acceleration methods start their
 * animation themselves and tie it to the view's attach state, cancelling it on detach and
 * restarting it on reattach. Animators that write layout params truncate each animated float to
 * whole pixels and call setLayoutParams so the view is laid out again.
 */
package com.brivora.shoto.lib.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brivora.shoto.interfaces.AnimationCallbacks;

public class AnimationUtil {

    /**
     * Duration in milliseconds, used only by createAnimationSet.
     */
    static final long DURATION = 300;

    /**
     * fromX and toX are fractions of the parent's width, so 0 to 1 slides the view one
     * parent-width to the right. Vertical offsets are fixed at zero, and the true flag makes the
     * set share its interpolator with the child.
     */
    public static AnimationSet createAnimationSet(float fromX, float toX) {
        AnimationSet set = new AnimationSet(true);

        Animation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, fromX,
                TranslateAnimation.RELATIVE_TO_PARENT, toX,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f
        );

        set.setDuration(DURATION);
        set.setFillEnabled(false);
        set.addAnimation(a);
        return set;
    }

    /**
     * Animates the view's height in pixels over 300 ms, and a value such as 120.7 is truncated to
     * 120. The view must already have layout params, because they are read and changed in place on
     * every frame.
     */
    public static ValueAnimator createValueAnimator(float from, float to, final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = ((Float) (animation.getAnimatedValue())).intValue();
                view.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * No duration is set, so the ValueAnimator default applies unless the caller sets one.
     */
    public static ValueAnimator createAlphaAnimator(float from, float to, final View view){
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setAlpha(value);
            }
        });
        animator.addListener(new AnimationCallbacks());

        return animator;
    }

    /**
     * Writes the same value to width and height on every frame, so the view stays square while it
     * grows or shrinks, for example from 96 to 48.
     */
    public static ValueAnimator createShrinkAnimator(float from, float to, final View view){
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = ((Float) (animation.getAnimatedValue())).intValue();
                layoutParams.height = ((Float) (animation.getAnimatedValue())).intValue();
                view.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    public static ValueAnimator createBounceShrinkAnimator(float from, float to, final View view){
        // The four keyframes split the duration into three equal parts. For 100 to 50, the size
        // reaches 50, swells to 53 and settles back at 50.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to, to + 3f, to);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = ((Float) (animation.getAnimatedValue())).intValue();
                layoutParams.height = ((Float) (animation.getAnimatedValue())).intValue();
                view.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * Scales X and Y with the same values, which keeps the view's proportions.
     */
    public static ObjectAnimator createScaleAnimator(float from, float to, View view){
        PropertyValuesHolder hX = PropertyValuesHolder.ofFloat("scaleX", from, to);
        PropertyValuesHolder hY = PropertyValuesHolder.ofFloat("scaleY", from, to);
        return ObjectAnimator.ofPropertyValuesHolder(view, hX, hY);
    }

    public static ValueAnimator createRotationAnimator(View view){
        return ObjectAnimator.ofFloat(view, "rotation", 0, 360);
    }

    public static ValueAnimator createTranslateAnimator(float from, float to, View view){
        return ObjectAnimator.ofFloat(view, "translationY", from, to);
    }



    public static ValueAnimator bounceInDownAnimator(float from, float to, View view){
         // Overshoots before settling: after reaching to, the view rises 20 px and drops back. For
         // example, 0 to 200 runs 0, 200, 180, 200.
         return ObjectAnimator.ofFloat(view, "translationY", from, to, to-20f, to);
    }

    public static ValueAnimator bounceOutDownAnimator(float from, float to, View view){
        // Starts 20 px above from, drops to from, holds there for the middle third of the
        // duration, then moves to to.
        return ObjectAnimator.ofFloat(view, "translationY", from-20f, from, from, to);
    }



    /**
     * Starts the animator here and loops it while the view is attached: 400 ms initial delay, then 2 s per pass. The
     * return value is always null, so callers get no handle to the animator.
     */
    public static Animation createLinearAccelerationAnimator(float from, float to, final View view){

        final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The float is truncated to an int before use, so the view moves in whole pixels.
                int value = ((Float) animation.getAnimatedValue()).intValue();
                view.setTranslationX(value);
            }
        });
        animator.setStartDelay(400);
        animator.setDuration(2000);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        // Detaching cancels the infinite loop. On reattach the animator is started only if it
        // isn't already running, which avoids starting it twice.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!animator.isStarted()) animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });

        return null;
    }

    /**
     * Each pass is a 100 ms fade-in, a 500 ms leftMargin slide and a 100 ms fade-out, 700 ms in
     * all, and it loops while the view is attached. The view's layout params must be FrameLayout.LayoutParams, or the
     * cast throws.
     */
    public static void createLinearAccelerationAnimator2(float from, float to, final View view){
        // Both fades come from createAlphaAnimator, so each one carries its own AnimationCallbacks
        // listener.
        ValueAnimator fadeIn = AnimationUtil.createAlphaAnimator(0, 1, view);
        fadeIn.setDuration(100);

        ValueAnimator translate = ValueAnimator.ofFloat(from, to);
        translate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // from and to are leftMargin values in pixels, truncated on each frame.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = ((Float) animation.getAnimatedValue()).intValue();
                view.setLayoutParams(layoutParams);
            }
        });

        translate.setDuration(500);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());

        ValueAnimator fadeOut = AnimationUtil.createAlphaAnimator(1, 0, view);
        fadeOut.setDuration(100);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeIn, translate, fadeOut);
        animatorSet.start();
        // restart the whole sequence each time it ends, looping it until it is cancelled
        final boolean[] looping = {true};
        animatorSet.addListener(new AnimationCallbacks(){
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                looping[0] = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (looping[0]) animatorSet.start();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!animatorSet.isStarted()) {
                    // The flag goes back to true before restarting, because the cancel on the
                    // earlier detach left it false.
                    looping[0] = true;
                    animatorSet.start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animatorSet.cancel();
            }
        });

    }
}

/*
 * Fades five stacked image views in one after another, each going from transparent to opaque in
 * turn. startAnimation hides all five, then builds a ValueAnimator. Its update listener writes the
 * animated alpha to images[mCurrentIndex], and its repeat callback moves that index to the next
 * image, wrapping to 0. mCurrentIndex is the shared state, reset to mStartIndex on start, end and
 * cancel. stopAnimation cancels and makes all five fully visible again.
 */
package com.brivora.shoto.feature.discover;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;

public class DiscoverView_3 extends DiscoverAnimationView{

    AppCompatImageView imageView0,imageView1, imageView2, imageView3, imageView4;
    AppCompatImageView[] images;

    int currentIndex = 0;

    int startIndex = 0;

    Drawable[] drawables;

    final int repeatCount = 4;

    public DiscoverView_3(Context context) {
        super(context);
    }

    public DiscoverView_3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverView_3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setupViews(rootView);
        setCurrentIndex(currentIndex);
        setStartIndex(startIndex);
        setRepeatCount(repeatCount);
    }

    private void setupViews(View view){
        imageView0 = view.findViewById(R.id.image_view_0);
        imageView1 = view.findViewById(R.id.image_view_1);
        imageView2 = view.findViewById(R.id.image_view_2);
        imageView3 = view.findViewById(R.id.image_view_3);
        imageView4 = view.findViewById(R.id.image_view_4);

        images = new AppCompatImageView[]{imageView0, imageView1, imageView2, imageView3, imageView4};

        drawables = new Drawable[]{
                ContextCompat.getDrawable(context,R.drawable.discover_icon_3_0),
                ContextCompat.getDrawable(context,R.drawable.discover_icon_3_1),
                ContextCompat.getDrawable(context,R.drawable.discover_icon_3_2),
                ContextCompat.getDrawable(context,R.drawable.discover_icon_3_3),
                ContextCompat.getDrawable(context,R.drawable.discover_icon_3_4)
        };
    }

    @Override
    protected void stopAnimation() {
        // Cancelling fires onAnimationCancel and then onAnimationEnd, and both return
        // mCurrentIndex to mStartIndex.
        if(valueAnimator!= null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
        // Reset image's alpha.
        for (AppCompatImageView image : images){
            image.setAlpha(1.0f);
        }
    }

    @Override
    protected void startAnimation() {
        // Set initial image's alpha to 0f.
        for (AppCompatImageView image : images){
            image.setAlpha(0f);
        }

        valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(ANIM_DURATION);
        // A ValueAnimator plays its repeat count plus one cycles. If mRepeatCount is 4, the value
        // init hands to setRepeatCount, there are five cycles, fading images 0 to 4 once each from
        // a start index of 0.
        valueAnimator.setRepeatCount(mRepeatCount);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float alpha = (float)animator.getAnimatedValue();
                // Only the current image is updated. Earlier images keep the alpha they last
                // reached, so the icons build up instead of replacing each other.
                images[mCurrentIndex].setAlpha(alpha);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each run begins at the same image, whatever index a previous run stopped on.
                mCurrentIndex = mStartIndex;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentIndex = mStartIndex;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentIndex = mStartIndex;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Runs between cycles, so the next cycle fades the next image. From index 4 the
                // increment reaches 5, equal to images.length, and wraps back to 0.
                mCurrentIndex++;
                if (mCurrentIndex == images.length)
                    mCurrentIndex = 0;
            }
        });

        // The start is posted to the first image's message queue, so it runs later on the UI
        // thread. The isRunning check prevents a second start if this animator is already running
        // by then.
        images[0].post(new Runnable() {
            @Override
            public void run() {
                if(!valueAnimator.isRunning()){
                    valueAnimator.start();
                }
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.view_discover_3;
    }
}

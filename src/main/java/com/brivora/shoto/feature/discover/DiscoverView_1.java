/*
 * Animates one discover card by swapping layered icons on the repeat boundaries of a ValueAnimator
 * whose values are never read. setupViews builds a default icon plus two frames, each the base
 * icon with an overlay on top. startAnimation builds a new animator and starts it on the image
 * view's message queue, and stopAnimation cancels it.
 */
package com.brivora.shoto.feature.discover;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;

public class DiscoverView_1 extends DiscoverAnimationView {

    /**
     * Two repeats mean three animator cycles, showing the default icon, then drawables[0], then
     * drawables[1].
     */
    final int repeatCount = 2;
    int startIndex = 0;
    int currentIndex = 0;

    Drawable[] drawables;
    AppCompatImageView imageViewGroup;
    Drawable defaultDrawable;


    public DiscoverView_1(Context context) {
        super(context);
    }

    public DiscoverView_1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverView_1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setupViews(rootView);
    }

    private void setupViews(View view) {
        imageViewGroup = (AppCompatImageView) view.findViewById(R.id.image_view_group);
        defaultDrawable = ContextCompat.getDrawable(context, R.drawable.discover_icon_1_0);
        // each frame stacks an overlay on top of the base icon
        drawables = new Drawable[]{
                new LayerDrawable(new Drawable[]{
                        ContextCompat.getDrawable(context, R.drawable.discover_icon_1_0),
                        ContextCompat.getDrawable(context, R.drawable.discover_icon_1_1)
                }),
                new LayerDrawable(new Drawable[]{
                        ContextCompat.getDrawable(context, R.drawable.discover_icon_1_0),
                        ContextCompat.getDrawable(context, R.drawable.discover_icon_1_2)
                })
        };
    }

    /**
     * Replaces valueAnimator with a new one on each call. Only its start, repeat, end and cancel
     * callbacks drive the images, since no update listener reads the 0..1 values.
     */
    @Override
    public void startAnimation() {
        currentIndex = startIndex;

        valueAnimator = ValueAnimator.ofFloat(0,1);
        valueAnimator.setDuration(ANIM_DURATION);
        valueAnimator.setRepeatCount(repeatCount);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                imageViewGroup.setImageDrawable(defaultDrawable);
            }
            // End and cancel both rewind currentIndex to startIndex, so the next run begins from
            // the default icon again.
            @Override public void onAnimationEnd(Animator animation) {
                currentIndex = startIndex;
            }
            @Override public void onAnimationCancel(Animator animation) {
                currentIndex = startIndex;
            }
            // Trace with startIndex 0: the first repeat sets currentIndex to 1 and shows
            // drawables[0], and the second sets it to 2 and shows drawables[1]. The reset check
            // compares against drawables.length+1, which is 3.
            @Override public void onAnimationRepeat(Animator animation) {
                currentIndex++;
                imageViewGroup.setImageDrawable(drawables[currentIndex-1]);
                if(currentIndex == drawables.length+1) {
                    currentIndex = startIndex;
                }
            }
        });

        // Posting defers the start until the view's message queue runs it, and the isRunning check
        // keeps an animator that is already running from being restarted.
        imageViewGroup.post(new Runnable() {
            @Override
            public void run() {
                if(!valueAnimator.isRunning()) {
                    valueAnimator.start();
                }
            }
        });
    }

    /**
     * Cancelling leaves the last shown frame in place; the default icon comes back only when
     * onAnimationStart fires on the next start.
     */
    @Override
    protected void stopAnimation() {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.view_discover_1;
    }

}

package com.brivora.shoto.feature.discover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Base of the Discover card animations (DiscoverView_0 to _4). It inflates getLayout() into itself
 * and then calls init. The default animation shows the default drawable, then, on each repeat of
 * valueAnimator, the next of the drawables from the current index, and the default drawable again
 * at the end. Subclasses may run their own animation instead.
 */
public abstract class DiscoverAnimationView extends FrameLayout {

    protected static final int ANIM_DURATION = 600;

    protected Context context;
    protected View rootView;
    protected ValueAnimator valueAnimator;
    protected int mRepeatCount;
    protected int mCurrentIndex;
    protected int mStartIndex;
    protected int mStartDelay;
    protected Drawable[] mDrawables;
    protected Drawable mDefaultDrawable;
    protected ImageView mImage;

    public DiscoverAnimationView(Context context) {
        super(context);
        init(context);
    }

    public DiscoverAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscoverAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected abstract int getLayout();

    /** Runs from the constructor, before subclass fields are initialised. */
    protected void init(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(getLayout(), this, true);
    }

    public void setDrawables(Drawable[] drawables) {
        mDrawables = drawables;
    }

    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
    }

    public void setImage(ImageView image) {
        mImage = image;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    public void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    public void setStartDelay(int startDelay) {
        mStartDelay = startDelay;
    }

    protected void startAnimation() {
        if (mImage == null || mDrawables == null || mDrawables.length == 0) return;
        if (valueAnimator != null) valueAnimator.cancel();
        valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(ANIM_DURATION);
        valueAnimator.setRepeatCount(mRepeatCount);
        valueAnimator.setStartDelay(mStartDelay);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCurrentIndex = mStartIndex;
                mImage.setImageDrawable(mDefaultDrawable);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                mImage.setImageDrawable(mDrawables[mCurrentIndex]);
                mCurrentIndex = (mCurrentIndex + 1) % mDrawables.length;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentIndex = mStartIndex;
                mImage.setImageDrawable(mDefaultDrawable);
            }
        });
        valueAnimator.start();
    }

    protected void stopAnimation() {
        if (valueAnimator != null && valueAnimator.isStarted()) valueAnimator.cancel();
    }
}

/*
 * A tab icon with a count badge that pops in with a bounce and then fades its number in. The badge
 * wrapper starts hidden and is hidden again when the tab is selected or reset. setCount only
 * changes the text; startIndicatorAnimation is what makes the badge visible. The two animations
 * are chained, because the count fade is started from the end callback of the scale animation.
 */
package com.brivora.shoto.views.tabItems;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.AnimationUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CountImageTabItem extends ImageTabItem {
    /**
     * Length in milliseconds of both the badge scale and the count fade.
     */
    private static final int DURATION = 300;
    BaseTextView count;
    RelativeLayout countWrap;

    public CountImageTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        countWrap = findViewById(R.id.countWrap);
        count = findViewById(R.id.count);
        // Hides the badge as soon as the views are found, so a new tab shows no count.
        reset();
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Selecting the tab hides the badge, while unselecting leaves it as it was.
        if (isSelected) {
            countWrap.setVisibility(GONE);
        }
        super.setSelected(isSelected);
    }

    public void reset() {
        countWrap.setVisibility(GONE);
    }

    public void setCount(int number) {
        // Values below 99 are shown as digits and anything from 99 up is capped, so 98 shows "98"
        // while 99 or 150 show "99+".
        if (number < 99) {
            count.setText(Integer.toString(number));
        } else {
            count.setText("99+");
        }
    }

    public void startIndicatorAnimation() {
        // The badge wrapper is animated from a 10 dp radius to twice that, 20 dp, both converted
        // to pixels.
        float defaultRaduis = Util.dpToPx(10);
        float endRaduis = 2 * defaultRaduis;
        ValueAnimator mScaleAnimator = AnimationUtil.createBounceShrinkAnimator(defaultRaduis, endRaduis, countWrap);
        mScaleAnimator.setInterpolator(new BounceInterpolator());
        mScaleAnimator.setDuration(DURATION);
        mScaleAnimator.addListener(new AnimationCallbacks() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The badge becomes visible only once scaling starts, with its number fully
                // transparent so the text does not appear before the wrapper settles.
                countWrap.setVisibility(VISIBLE);
                count.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startCountAnimation();
            }
        });
        mScaleAnimator.start();
    }


    public void startCountAnimation() {
        ValueAnimator mCountAnimator = AnimationUtil.createAlphaAnimator(0f, 1f, count);
        mCountAnimator.setDuration(DURATION);
        // The fade waits 100 ms and then runs 300 ms, so the number is fully shown about 700 ms
        // after startIndicatorAnimation starts the 300 ms scale.
        mCountAnimator.setStartDelay(100);
        mCountAnimator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        mCountAnimator.start();
    }

    @Override
    protected int getLayout() {
        return R.layout.view_count_tab_item;
    }

}

/*
 * Shows a label that counts down from a given duration, refreshing once a minute, and reports
 * through ElapsedTimeCallabck when it reaches zero. setTimeMillis starts a CountDownTimer and
 * records the end instant on the elapsedRealtime clock. Detaching cancels the timer, and
 * reattaching restarts it with whatever time remains. Text colour, drawable, size and padding come
 * from XML attributes or from the setters.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ElapsedTimeView extends LinearLayout {

    private BaseTextView tvClockElapsed;
    private CountDownTimer  countDownTimer;
    boolean isTimeFinished =false;
    private ElapsedTimeCallabck callabck;
    /**
     * End instant on SystemClock.elapsedRealtime, so changes to the wall clock do not shift it.
     */
    private long endTimeMillis;

    public ElapsedTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ElapsedTimeView(Context context) {
        this(context, null);
    }

    public ElapsedTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_elapesd_time, ElapsedTimeView.this);
        tvClockElapsed = findViewById(R.id.tvTimer);
        initAttr(context, attrs, defStyleAttr);

    }

    private void initAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                // Attributes are read by index: 0 drawable, 1 padding, 2 colour, 3 text size. The
                // defaults are timer_color, no drawable, 15 dp and 2 dp, converted to pixels.
                a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ElapsedTimeView, 0, 0);

                setTexColor(a.getColor(2, ContextCompat.getColor(context, R.color.timer_color)));
                setDrawable(a.getResourceId(0, 0));
                setTextSize(a.getDimension(3, Util.dpToPx(15)));
                setDrawablePadding((int) a.getDimension(1, Util.dpToPx(2)));


            } finally {
                if (a != null) a.recycle();
            }
        }
    }


    public void setTimeMillis(long millis) {
        tvClockElapsed.setText(TimeUtil.formatTime(millis));
        if(countDownTimer !=null){
            countDownTimer.cancel();
        }
        if(getVisibility()!=VISIBLE){
            setVisibility(VISIBLE);
        }

        // A zero duration marks the view finished at once.
        isTimeFinished = millis ==0;
        // For example, millis 150000 at elapsedRealtime 1000000 gives an end of 1150000.
        endTimeMillis = SystemClock.elapsedRealtime() + millis;
        // updates the label once per minute
        countDownTimer = new CountDownTimer(millis, 1000*60) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(getVisibility()!=VISIBLE){
                    setVisibility(VISIBLE);
                }
                tvClockElapsed.setText(TimeUtil.formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                isTimeFinished = true;
                // Clearing the reference keeps onAttachedToWindow from restarting a finished
                // timer.
                countDownTimer = null;
                if (callabck != null) {
                    callabck.onTimerFinished();
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A row rebound while detached hides the view when its new item has no countdown; the
        // earlier item's timer then stays stopped.
        if (countDownTimer != null && getVisibility() == VISIBLE) {
            // For example, with an end of 1150000 and reattachment at 1120000, the timer restarts
            // with 30000 ms; after the end it restarts with 0.
            setTimeMillis(Math.max(0, endTimeMillis - SystemClock.elapsedRealtime()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (countDownTimer != null) {
            // The reference is kept so that onAttachedToWindow can resume from endTimeMillis.
            countDownTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void setTimeSecond(long second) {
        // For example, 90 seconds becomes 90000 ms.
        setTimeMillis(second * 1000);
    }

    /**
     * This value is in pixels, while the long overload treats its value as dp, so 4 gives 4 px but
     * 4L gives the pixel size of 4 dp.
     */
    public void setDrawablePadding(int padding) {
        tvClockElapsed.setCompoundDrawablePadding(padding);
    }

    public void setDrawablePadding(long padding) {
        tvClockElapsed.setCompoundDrawablePadding((int) Util.dpToPx(padding));
    }

    public void setTextSize(float textSize) {
        // The size is taken as raw pixels, matching the dimension read from the attributes.
        tvClockElapsed.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    }

    public void setDrawable(@DrawableRes int drawableRes) {
        Drawable drawable = drawableRes!=0?ContextCompat.getDrawable(getContext(), drawableRes):null;
        tvClockElapsed.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setTexColorRes(@ColorRes int colorRes) {
        tvClockElapsed.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setTexColor(@ColorInt int color) {
        tvClockElapsed.setTextColor(color);
    }

    public void setCallabck(ElapsedTimeCallabck callabck) {
        this.callabck = callabck;
    }

    public boolean isTimeFinished() {
        return isTimeFinished;
    }

    public interface ElapsedTimeCallabck {
        void onTimerFinished();
    }
}

/*
 * Shows a title and a duration. Tapping the duration opens TimePickerDialog preset from the shown
 * value. The pick is written back as text and reported in seconds through OnTimePicked. The
 * displayed text is the only stored time: getTime parses it with TimeUtil on each call, and
 * setTime and setTimeText replace it.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.dialogs.timePicker.TimePickerDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.TimeUnit;

public class TimerView extends FrameLayout {
    private BaseTextView tvTitle;
    private BaseTextView tvTimer;
    private View divider;
    private final int DEFAULT_DAY = 1;
    public static final int DEFAULT_MINUTE = 0;
    private final int DEFAULT_SECONDS = 0;
    private OnTimePicked onTimePickListener;

    public interface OnTimePicked {
        void onTimePicked(long seconds);
    }

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_timer, this);
        tvTitle = (BaseTextView) findViewById(R.id.tv_title);
        tvTimer = (BaseTextView) findViewById(R.id.tv_timer);
        divider = findViewById(R.id.divider);
        tvTimer.setOnClickListener(v -> showTimePicker());
        // Attribute index 0 of the TimerView styleable sets divider visibility, visible by
        // default; the TypedArray is recycled even if reading fails.
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimerView, 0, 0);
                setDividerVisibility(a.getBoolean(0, true));
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        // Starts on the default_timer string, the same text setDefaultTime restores.
        setTimeText(getResources().getString(R.string.default_timer));
    }

    public void setOnTimePickListener(OnTimePicked picked) {
        this.onTimePickListener = picked;
    }

    public void setDividerVisibility(boolean visible) {
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showTimePicker() {
        // Splits the millis into days, hours and minutes; e.g. 93,900,000 ms is 1 day, then 2
        // hours from the 7,500,000 ms left, then 5 minutes.
        long time = getTime(); // millis
        int days = (int) TimeUnit.MILLISECONDS.toDays(time);
        long hours = TimeUnit.MILLISECONDS.toHours(time - TimeUnit.DAYS.toMillis(days));
        long minutes = time == 0 ? DEFAULT_MINUTE : TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
        TimePickerDialog picker = new TimePickerDialog(getContext(), listener, days, (int) hours, (int) minutes);
        picker.show();
    }

    /**
     * The dialog hands over hour, minute, then day. The picked value is formatted, parsed back to
     * millis and shown. If parsing gives 5,400,000 ms, 5400 seconds are reported; a result of 0 or
     * less reports 86400 seconds instead.
     */
    private TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute, day) -> {
        String formattedTime = TimeUtil.formatTime(day, hourOfDay, minute);
        long millis = TimeUtil.parseDuration(formattedTime);
        setTimeText(formattedTime);
        long seconds;
        if (millis > 0) {
            seconds = millis / 1000;
        } else {
            // fall back to one day
            seconds = 86400L;
        }
        if (onTimePickListener != null) {
            onTimePickListener.onTimePicked(seconds);
        }
    };


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The disabled title and the disabled timer share one color.
        tvTitle.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.multiline_toggle_title : R.color.multiline_toggle_title_disabled));
        tvTimer.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.timer_color : R.color.multiline_toggle_title_disabled));
        tvTimer.setEnabled(enabled);
        tvTitle.setEnabled(enabled);
    }

    public long getTime() {
        // Whatever TimeUtil.parseDuration returns for the current text, in millis.
        return TimeUtil.parseDuration(tvTimer.getText().toString());
    }

    public void setTime(long millis) {
        String time = TimeUtil.formatTime(millis);
        setTimeText(time);
    }

    public void setTimeText(String text) {
        // The timer's enabled state is restored after the text is set, so setting a time never
        // enables a disabled view; empty or null text shows default_timer.
        boolean isEnabled = tvTimer.isEnabled();
        tvTimer.setEnabled(true);
        tvTimer.setText(TextUtils.isEmpty(text) ? getResources().getString(R.string.default_timer) : text);
        tvTimer.setEnabled(isEnabled);
    }

    public void setDefaultTime() {
        setTimeText(getResources().getString(R.string.default_timer));
    }
}

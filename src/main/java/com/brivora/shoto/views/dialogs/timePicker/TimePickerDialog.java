package com.brivora.shoto.views.dialogs.timePicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivora.shoto.R;

/**
 * Picks a duration as days, hours and minutes on three wheels. OK hands the values to the
 * OnTimeSetListener; Cancel cancels the dialog.
 */
public class TimePickerDialog extends AlertDialog {

    static final int MAX_DAYS = 30;

    public interface OnTimeSetListener {
        /** view holds the wheels. Note the order: hours, minutes, then days. */
        void onTimeSet(View view, int hourOfDay, int minute, int day);
    }

    public TimePickerDialog(Context context, OnTimeSetListener listener, int days, int hours, int minutes) {
        super(context);
        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        NumberPicker dayPicker = addWheel(wheels, MAX_DAYS, days, R.string.days);
        NumberPicker hourPicker = addWheel(wheels, 23, hours, R.string.hours);
        NumberPicker minutePicker = addWheel(wheels, 59, minutes, R.string.mins);
        setView(wheels);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onTimeSet(wheels, hourPicker.getValue(), minutePicker.getValue(), dayPicker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> cancel());
    }

    private static NumberPicker addWheel(LinearLayout wheels, int max, int value, int labelRes) {
        Context context = wheels.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(Math.max(0, Math.min(max, value)));
        TextView label = new TextView(context);
        label.setText(labelRes);
        column.addView(picker);
        column.addView(label);
        wheels.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}

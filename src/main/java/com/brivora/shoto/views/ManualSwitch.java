/*
 * Provides a switch whose toggling can be blocked and whose state can be set without notifying the
 * listener. The caller's listener is wrapped in blockedListener, which drops callbacks while
 * disableToggle is set. When notifyListener is false, the two-argument methods detach that wrapper
 * for the duration of the change.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class ManualSwitch extends SwitchCompat {

    private OnCheckedChangeListener mListener;
    private OnCheckedChangeListener blockedListener;

    private boolean disableToggle = false;

    public ManualSwitch(Context context) {
        super(context);
    }

    public ManualSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManualSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The wrapper reads disableToggle and mListener at call time, so later disableToggle calls
        // take effect without registering the listener again.
        mListener = listener;
        blockedListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( !disableToggle && mListener != null)
                {
                    mListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        };
        super.setOnCheckedChangeListener(blockedListener);
    }

    @Override
    public void toggle() {
        if ( !disableToggle ) {
            super.toggle();
        }
    }


    /**
     * Blocked while disabled, like toggle.
     */
    @Override
    public void setChecked(boolean checked) {
        if ( !disableToggle ) {
            super.setChecked(checked);
        }
    }

    /**
     * Calls super directly, so it changes state even when toggling is disabled. Before
     * setOnCheckedChangeListener has been called, blockedListener is null, and reattaching it
     * leaves no listener.
     */
    public void setChecked(boolean checked, boolean notifyListener) {
        if ( !notifyListener ) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(blockedListener);
        }
        else {
            super.setChecked(checked);
        }
    }

    /**
     * Flips the current state with the same listener handling as setChecked(checked,
     * notifyListener), and likewise ignores disableToggle.
     */
    public void toggle(boolean notifyListener) {
        if ( !notifyListener ) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(!isChecked());
            super.setOnCheckedChangeListener(blockedListener);
        }
        else {
            super.setChecked(!isChecked());
        }
    }

    public void disableToggle(boolean disable) {
        disableToggle = disable;
    }
}

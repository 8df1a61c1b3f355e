package com.brivora.shoto.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that can be switched between an active look (enabled, opaque) and an inactive one
 * (disabled, half transparent).
 */
public class BaseButton extends AppCompatButton {

    public BaseButton(Context context) {
        super(context);
    }

    public BaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void activate() {
        setEnabled(true);
        setClickable(true);
        setAlpha(1f);
    }

    public void deactivate() {
        setEnabled(false);
        setClickable(false);
        setAlpha(.5f);
    }
}

package com.brivora.shoto.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Alpha-on-touch button with an optional icon before its label.
 */
public class AlphaIconButton extends AlphaBaseButton {

    public AlphaIconButton(Context context) {
        super(context);
    }

    public AlphaIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIcon(int iconRes) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density));
    }

    public void hideIcon() {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    }
}

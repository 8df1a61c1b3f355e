package com.brivora.shoto.views.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button that dims to 60% while pressed. As in AlphaBaseText, the theme's button background is
 * cleared unless the XML sets android:background.
 */
public class AlphaBaseButton extends BaseButton {

    public AlphaBaseButton(Context context) {
        super(context);
        init(null);
    }

    public AlphaBaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AlphaBaseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            setBackground(null);
        }
        // Not consuming the event lets normal click handling run after the alpha change.
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return false;
        });
    }
}

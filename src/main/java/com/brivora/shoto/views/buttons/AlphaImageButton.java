package com.brivora.shoto.views.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that dims while pressed. setTouchAlpha changes the pressed and released alphas (for
 * example 0.5 and 0.5 to show it disabled) and reset brings back 0.6 and 1. As in AlphaBaseText,
 * the theme's button background is cleared unless the XML sets android:background.
 */
public class AlphaImageButton extends AppCompatImageButton {

    private static final float DEFAULT_TOUCH_ALPHA = .6f, DEFAULT_NORMAL_ALPHA = 1f;

    float touchAlpha = DEFAULT_TOUCH_ALPHA;
    float normalAlpha = DEFAULT_NORMAL_ALPHA;

    public AlphaImageButton(Context context) {
        super(context);
        init(null);
    }

    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            setBackground(null);
        }
        // The alphas are read at event time, so new values apply to the next touch.
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(touchAlpha);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(normalAlpha);
            }
            return false;
        });
    }

    public void setTouchAlpha(float touchAlpha, float normalAlpha) {
        this.touchAlpha = touchAlpha;
        this.normalAlpha = normalAlpha;
    }

    public void reset() {
        setTouchAlpha(DEFAULT_TOUCH_ALPHA, DEFAULT_NORMAL_ALPHA);
    }
}

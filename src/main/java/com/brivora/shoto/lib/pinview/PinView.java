package com.brivora.shoto.lib.pinview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * PIN entry of four digits, drawn as four boxes with a dot for each digit typed. It is an EditText,
 * so TextWatchers see the digits. With animation enabled, each new dot grows into place.
 */
public class PinView extends AppCompatEditText {

    static final int ITEM_COUNT = 4;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animationEnable = false;
    private float lastDotScale = 1f;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(ITEM_COUNT)});
        setCursorVisible(false);
        setBackground(null);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
    }

    public void setAnimationEnable(boolean enable) {
        this.animationEnable = enable;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (animationEnable && lengthAfter > lengthBefore) {
            ValueAnimator grow = ValueAnimator.ofFloat(0.3f, 1f);
            grow.setDuration(150);
            grow.addUpdateListener(a -> {
                lastDotScale = (float) a.getAnimatedValue();
                invalidate();
            });
            grow.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (ITEM_COUNT * 56 * density), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = getCurrentTextColor();
        boxPaint.setColor(color);
        dotPaint.setColor(color);
        float cell = getWidth() / (float) ITEM_COUNT;
        float box = Math.min(cell, getHeight()) * 0.8f;
        float top = (getHeight() - box) / 2;
        int typed = getText() == null ? 0 : getText().length();
        for (int i = 0; i < ITEM_COUNT; i++) {
            float left = i * cell + (cell - box) / 2;
            canvas.drawRect(left, top, left + box, top + box, boxPaint);
            if (i < typed) {
                float scale = i == typed - 1 ? lastDotScale : 1f;
                canvas.drawCircle(left + box / 2, top + box / 2, box * 0.15f * scale, dotPaint);
            }
        }
    }
}

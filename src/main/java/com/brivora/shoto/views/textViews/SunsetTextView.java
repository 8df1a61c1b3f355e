/*
 * BaseTextView that switches to the GochiHand font from assets when built with an attribute set;
 * the context-only constructor keeps whatever BaseTextView sets up.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class SunsetTextView extends BaseTextView {

    public SunsetTextView(Context context) {
        super(context);
    }

    public SunsetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(attrs);
    }

    public SunsetTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(attrs);
    }

    void setCustomFont(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SunsetTextView);

        // A new Typeface is created from the asset file on each call.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/GochiHand-Regular.ttf");
        this.setTypeface(tf);

        // The styled attribute array is recycled before returning.
        a.recycle();
    }
}

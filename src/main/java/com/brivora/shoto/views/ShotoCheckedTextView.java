/*
 * A checked text view that applies the app's font when it is created. Each of the three
 * constructors calls initVars after the superclass constructor, so FontUtil.setTypeFace(1, this)
 * runs however the view is built, whether from code or from XML.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.brivora.shoto.lib.util.FontUtil;

public class ShotoCheckedTextView extends AppCompatCheckedTextView {
    public ShotoCheckedTextView(Context context) {
        super(context);
        initVars();
    }

    public ShotoCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVars();
    }

    public ShotoCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVars();
    }

    private void initVars() {
        setDefaultFont();
    }

    private void setDefaultFont() {
        FontUtil.setTypeFace(1, this);
    }
}

/*
 * Base text view of the app. Every constructor runs parseAttributes, which hands the XML
 * attributes, or null, to FontUtil and turns on subpixel text positioning. setTypeFace passes only
 * the style to FontUtil and ignores the context.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivora.shoto.interfaces.FontInterface;
import com.brivora.shoto.lib.util.FontUtil;

public class BaseTextView extends AppCompatTextView implements FontInterface {

    public BaseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        parseAttributes(context,attrs);
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public BaseTextView(Context context) {
        super(context);
        parseAttributes(context, null);
    }

    /**
     * The int argument is ignored. This behaves like the one-argument constructor.
     */
    public BaseTextView(Context context, int a){
        super(context);
        parseAttributes(context, null);
    }

    public void setTypeFace(Context context, int style){
        FontUtil.setTypeFace(style, this);
    }

    public void parseAttributes(Context context, AttributeSet attrs){
        FontUtil.parseAttributes(context, attrs, this);
        // OR-ing the flag keeps every paint flag already set.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}

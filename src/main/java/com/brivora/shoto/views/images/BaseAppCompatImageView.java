/*
 * Plain AppCompatImageView subclass that adds no behavior of its own; its three constructors pass
 * their arguments straight to the superclass, so it can be inflated from XML with or without a
 * default style attribute.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BaseAppCompatImageView extends AppCompatImageView {

    public BaseAppCompatImageView(Context context) {
        super(context);
    }

    public BaseAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

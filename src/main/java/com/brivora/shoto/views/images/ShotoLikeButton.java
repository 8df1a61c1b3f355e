/*
 * Like button that adds no behaviour to the library's AndroidLikeButton; each constructor passes
 * its arguments to the matching parent constructor.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import com.jackandphantom.androidlikebutton.AndroidLikeButton;

public class ShotoLikeButton extends AndroidLikeButton{

    public ShotoLikeButton(Context context) {
        super(context);
    }

    public ShotoLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShotoLikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}

// Stand-in for the AndroidLikeButton library (com.jackandphantom.androidlikebutton), which no registry
// serves. A like toggle: each click flips its liked state, shown as the view's activated state
// (so a selector drawable with state_activated shows liked and not liked).
package com.jackandphantom.androidlikebutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AndroidLikeButton extends AppCompatImageView {

    public AndroidLikeButton(Context context) {
        this(context, null);
    }

    public AndroidLikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AndroidLikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        setActivated(!isActivated());
        return super.performClick();
    }
}

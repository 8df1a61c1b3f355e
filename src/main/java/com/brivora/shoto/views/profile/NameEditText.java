/*
 * A FrameLayout that inflates R.layout.view_name_edit_text into itself from any of its three
 * constructors.
 */
package com.brivora.shoto.views.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brivora.shoto.R;

public class NameEditText extends FrameLayout {

    View rootView;

    public NameEditText(Context context) {
        super(context);
        init();
    }

    public NameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        // Inflating with this as parent and attaching returns this FrameLayout, so rootView is the
        // container itself rather than the layout's top view.
        rootView = LayoutInflater.from(getContext()).inflate(getLayout(), this);
    }

    int getLayout(){
        return R.layout.view_name_edit_text;
    }
}

/*
 * An abstract FrameLayout base for social views that adds only the three standard constructors and
 * makes each subclass implement showEmptyViewerMessage.
 */
package com.brivora.shoto.views.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseSocialView extends FrameLayout {

    public BaseSocialView(Context context) {
        super(context);
    }

    public BaseSocialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSocialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    abstract void showEmptyViewerMessage();
}

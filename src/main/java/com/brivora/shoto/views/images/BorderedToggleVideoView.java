/*
 * Reuses the bordered toggle photo behavior but inflates a video layout, and lets callers clear
 * the inherited image view or hide its play icon.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class BorderedToggleVideoView extends BorderedTogglePhotoView {

    public BorderedToggleVideoView(Context context) {
        super(context);
    }

    public BorderedToggleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedToggleVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayout() {
        return R.layout.bordered_toggle_video_view;
    }

    public void clearView() {
        imageView.clearView();
    }

    /**
     * This casts the inherited image view, so the video layout must put a CustomVideoView there;
     * any other view type throws ClassCastException.
     */
    public void hideVideoIcon() {
        ((CustomVideoView) imageView).hideVideoIcon();
    }
}

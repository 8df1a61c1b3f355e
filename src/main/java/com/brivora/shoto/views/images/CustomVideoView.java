/*
 * Image view for videos that lays a play icon over the thumbnail and lets callers hide or show
 * that icon. The isVisible flag tracks whether the icon has a drawable, so hide and show only
 * touch the icon when the state actually changes.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class CustomVideoView extends BaseImageView {

    ImageView videoPlayIcon;

    boolean isVisible = true;

    private int videoIcon = R.drawable.shoto_icon_gallery_video;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        scaleLoader(true);

        // The icon is added after the base setup, so it is the last child and draws above the
        // image, on a light shadow background.
        videoPlayIcon = new ImageView(getContext());
        videoPlayIcon.setBackgroundColor(Util.getColor(R.color.shadow_black10));
        videoPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        addView(videoPlayIcon);
    }

    @Override
    public void clearView() {
        if (!isVisible) {
            // Clearing puts back the default play icon, so the next content starts with the icon
            // shown, and then notifies the callback.
            videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
            isVisible = true;
        }

        if(callback != null) {
            callback.onCleared();
        }
    }

    /**
     * Set an icon for video.
     *
     * @param asset Asset drawable id
     */
    public void setVideoIcon(int asset) {
        // The value is only stored; the icon on screen changes at the next showVideoIcon that
        // follows a hide.
        videoIcon = asset;
    }

    public void hideVideoIcon() {
        // Only hide icon if it hasn't been hidden before
        if (isVisible) {
            // Resource id 0 removes the drawable but keeps the icon view and its shadow background
            // in place.
            videoPlayIcon.setImageResource(0);
            isVisible = false;
        }
    }

    public void showVideoIcon() {
        if (!isVisible) {
            videoPlayIcon.setImageResource(videoIcon);
            isVisible = true;
        }
    }
}

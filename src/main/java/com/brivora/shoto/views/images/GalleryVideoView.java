/*
 * Extends the gallery photo tile with a centered badge for video-like media. init adds videoIcon
 * over the photo and then raises the corner badges back above it. GalleryPhotoView.loadAsset calls
 * setType for non-favourite assets, and the override here picks the video, recording, slow-motion
 * or boomerang badge instead of the photo badges. Before picking, it hides the corner icon and
 * clears any boomerang background.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;

public class GalleryVideoView extends GalleryPhotoView {
    ImageView videoIcon;

    public GalleryVideoView(Context context) {
        super(context);
    }

    public GalleryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        scaleLoader(true);

        videoIcon = new ImageView(getContext());
        videoIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        addView(videoIcon);

        // videoIcon was added last and would cover the corner badges, so they are moved back on
        // top.
        icon.bringToFront();
        sharedIcon.bringToFront();
    }

    @Override
    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);
        GenericDraweeHierarchy hierarchy = builder.setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(roundingParams)
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    public void setType(String type) {
        // Hides the corner badge and drops any boomerang background left from an earlier asset
        // before choosing a new badge; a type that matches nothing leaves videoIcon's drawable and
        // visibility unchanged.
        hideIcon();
        this.videoIcon.setBackground(null);
        if(States.mediaType.camera.value().equals(type)) {
            setVideoIcon(R.drawable.shoto_icon_gallery_video);
            this.videoIcon.setPadding(0,0,0,0);
        }

        if(States.mediaType.video.value().equals(type)) {
            setVideoIcon(R.drawable.shoto_icon_gallery_video);
            this.videoIcon.setPadding(0,0,0,0);
        } else if(States.mediaType.recording.value().equals(type)) {
            setVideoIcon(R.drawable.shoto_icon_gallery_recording);
            this.videoIcon.setPadding(0,0,0,0);
        } else if(States.mediaType.slowmo.value().equals(type)) {
            setVideoIcon(R.drawable.shoto_icon_gallery_slowmo);
            this.videoIcon.setPadding(0,0,0,0);
        } else if(States.mediaType.boomerang.value().equals(type)) {
            // Only boomerang draws over the collage background, with 3dp padding around its
            // drawable.
            this.videoIcon.setBackground(ContextCompat.getDrawable(this.videoIcon.getContext(), R.drawable.shoto_gallery_collage_bg));
            setVideoIcon(R.drawable.shoto_icon_gallery_boomerang);
            int videoIconPadding = Util.dpToPx(3);
            this.videoIcon.setPadding(videoIconPadding, videoIconPadding, videoIconPadding, videoIconPadding);
        }
    }

    /**
     * Shows the badge before swapping its drawable.
     */
    public void setVideoIcon(int resId) {
        showVideoIcon();
        videoIcon.setImageResource(resId);
    }

    public void hideVideoIcon() {
        videoIcon.setVisibility(GONE);
    }

    public void showVideoIcon() {
        videoIcon.setVisibility(VISIBLE);
    }
}

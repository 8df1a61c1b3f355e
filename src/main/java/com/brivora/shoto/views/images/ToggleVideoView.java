/*
 * Thumbnail cell for a video that layers a play icon, a selection border and a check toggle over
 * the base image view. A click anywhere on the cell flips the toggle. The toggle's listener then
 * reports the checked state to an optional outer callback and shows or hides the border to match.
 * setInitialState sets the toggle and the border together without a click. hideVideoIcon clears
 * the play icon and clearView restores it, with isVisible recording which state is in place so
 * that repeat calls do nothing.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleVideoView extends BaseImageView {
    /**
     * Optional outer listener set through setOnToggleClickListener; it may stay null.
     */
    ToggleImageCallback toggleCallback;
    ToggleImageView toggler;
    ImageView border;
    ImageView videoPlayIcon;
    /**
     * True while the play icon drawable is set; it keeps hideVideoIcon and clearView from redoing
     * work.
     */
    boolean isVisible = true;

    public ToggleVideoView(Context context) {
        super(context);
    }

    public ToggleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        scaleLoader(true);
        videoPlayIcon = new ImageView(getContext());
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners);
        videoPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        addView(videoPlayIcon);
        border = new ImageView(context);
        border.setImageResource(R.drawable.selected_asset);
        addView(border);
        // The border starts hidden, matching an unchecked toggle.
        border.setVisibility(GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
        // These centered params are replaced right away by moveToggleToRightTopCorner below.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        toggler.setLayoutParams(lp);
        addView(toggler);

        moveToggleToRightTopCorner();

        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean newState) {
                // The outer callback is optional and is told before the border changes. The
                // border then follows the toggle, which the callback may have switched back.
                if (toggleCallback != null)
                    toggleCallback.onToggle(toggler.isChecked());

                setBorder(toggler.isChecked());
            }
        });

        // A click on the whole cell, not only on the toggle, flips the selection.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggler.toggle();
            }
        });

    }
    /**
     * Restores the play icon if it was hidden, then tells the inherited load callback that the
     * view was cleared.
     */
    @Override
    public void clearView() {
        if(!isVisible) {
            videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
            isVisible = true;
        }
        if(callback!= null) callback.onCleared();
    }

    public void hideVideoIcon() {
        if(isVisible) {
            // Resource 0 clears the image and leaves only the rounded background behind it.
            videoPlayIcon.setImageResource(0);
            isVisible = false;
        }
    }

    /**
     * Builds the image hierarchy with a 200 ms fade, the inherited placeholder and per-corner
     * rounding from the inherited radii, then installs it on mainImageView.
     */
    @Override
    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder builder =
                new GenericDraweeHierarchyBuilder(getResources());
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(topLeftCornerRadius, topRightCornerRadius,
                bottomRightCornerRadius, bottomLeftCornerRadius);
        GenericDraweeHierarchy hierarchy = builder.setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(roundingParams)
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    protected void setBorder(boolean status) {
        if(status) border.setVisibility(VISIBLE);
        else border.setVisibility(GONE);
    }

    public void setToggleImageResources(int checked, int unchecked) {
        toggler.setImageResources(checked, unchecked);
    }

    public void setOnToggleClickListener(ToggleImageCallback callback) {
        toggleCallback = callback;
    }

    /**
     * The border is set directly here so that it matches the given state from the start.
     */
    public void setInitialState(boolean state) {
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner() {
        // Pins the toggle to the top-right corner with 5 dp margins on the right and top,
        // converted to pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.rightMargin = Util.dpToPx(5);
        lp.topMargin = Util.dpToPx(5);
        toggler.setLayoutParams(lp);
    }

    /**
     * Passes the argument straight through to the toggle's setToggle.
     */
    public void setToggleFalse(boolean enabled) {
        toggler.setToggle(enabled);
    }
    public void hideToggle() {
        toggler.setVisibility(GONE);
    }
    public void showToggle() {
        toggler.setVisibility(VISIBLE);
    }
    public void toggle() {
        toggler.toggle();
    }
    public void enableToggle() {
        toggler.setToggle(true);
    }
    public void disableToggle() {
        toggler.setToggle(false);
    }
    public boolean getToggleState() {
        return toggler.isChecked();
    }
}

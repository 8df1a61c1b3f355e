/*
 * A shared-video cell extended with a check toggle and a selection border, both added in code
 * after the parent's setup. A tap flips the toggle whether or not the toggle is visible. Each flip
 * forwards the toggle's checked state to the optional callback and then shows or hides the border.
 * The inherited play icon also gets a rounded background.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleSharedVideoView extends SharedVideoView {
    ToggleImageView toggler;
    ImageView border;

    public ToggleSharedVideoView(Context context) {
        super(context);
    }

    public ToggleSharedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleSharedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        // The parent's setup runs first, so border and toggler draw over the parent's children,
        // with the toggler added last and drawn above the border.
        super.init(context);

        border = new ImageView(context);
        border.setImageResource(R.drawable.selected_asset);
        addView(border);
        border.setVisibility(View.GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle,
                R.drawable.shoto_icon_unchecked_circle);

        // These centred params are replaced right after addView by moveToggleToRightTopCorner, so
        // the toggle ends up in the top-right corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        toggler.setLayoutParams(params);

        addView(toggler);
        moveToggleToRightTopCorner();

        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean check) {
                // toggleCallback is read at flip time and receives toggler.isChecked(), not the
                // listener argument.
                if (null != toggleCallback) {
                    toggleCallback.onToggle(toggler.isChecked());
                }

                setBorder(check);
            }
        });

        // There is no visibility check here, so after hideToggle a tap still changes the checked
        // state, fires the callback and moves the border.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggler.toggle();
            }
        });

        // videoPlayIcon comes from the parent and is only used after super.init has run.
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners);
    }

    protected void setBorder(boolean show) {
        if (show) {
            border.setVisibility(View.VISIBLE);
        } else {
            border.setVisibility(View.GONE);
        }
    }

    public void setToggleImageResources(int checkedResId, int uncheckedResId) {
        toggler.setImageResources(checkedResId, uncheckedResId);
    }

    ToggleImageCallback toggleCallback;
    public void setOnToggleClickListener(ToggleImageCallback callback) {
        this.toggleCallback = callback;
    }

    /**
     * Sets the toggle and the border together, so a reused cell shows the right selection before
     * any tap.
     */
    public void setInitialState(boolean check) {
        toggler.setInitialState(check);
        setBorder(check);
    }

    /**
     * Anchors the toggler at TOP|RIGHT, with both margins taken from Util.dpToPx(10), replacing
     * any params it had.
     */
    public void moveToggleToRightTopCorner() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.rightMargin = Util.dpToPx(10);
        params.topMargin = Util.dpToPx(10);

        toggler.setLayoutParams(params);
    }

    public void setToggleFalse(boolean check){
        toggler.setToggle(check);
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

    public boolean getToggleState() {
        return toggler.isChecked();
    }


    public void enableToggle() {
        toggler.setToggle(true);
    }

    public void disableToggle() {
        toggler.setToggle(false);
    }
}

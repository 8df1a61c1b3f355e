/*
 * Adds a numbered selection badge and a selection mask on top of a photo gallery tile. init stacks
 * the mask and the badge as children of the tile and pins the badge to the top-right corner. It
 * also wires the badge listener so each change goes to toggleCallback and the mask follows it. A
 * tap on the tile flips the badge only while the badge is visible, so hideToggle also stops tile
 * taps from selecting.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleNumberedPhotoView extends GalleryPhotoView {

    ToggleNumberedView toggler;
    ImageView mask;
    ToggleImageCallback toggleCallback;

    public ToggleNumberedPhotoView(Context context) {
        super(context);
    }

    public ToggleNumberedPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleNumberedPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mask = new ImageView(context);
        mask.setImageResource(R.drawable.selected_asset);
        addView(mask);
        mask.setVisibility(View.GONE);
        toggler = new ToggleNumberedView(context);
        // Added after the mask so the badge is drawn above it.
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isOn) {
                // toggler.isChecked() matches isOn here, since the badge stores its state before
                // calling this listener.
                if(toggleCallback != null) {
                    toggleCallback.onToggle(toggler.isChecked());
                }
                setBorder(isOn);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the flip while the badge is hidden by hideToggle, so a hidden badge cannot
                // be selected from the tile.
                if(toggler.getVisibility() == View.VISIBLE) {
                    toggler.toggle();
                }
            }
        });
    }

    @Override
    public void clearView() {
        super.clearView();
        // Unchecks and hides the mask without calling toggleCallback.
        setInitialState(false);
    }

    protected void setBorder(boolean visible) {
        if (visible) {
            mask.setVisibility(VISIBLE);
        } else {
            mask.setVisibility(GONE);
        }
    }

    public void setToggleImageResources(int onImage, int offImage) {
        toggler.setImageResources(onImage, offImage);
    }

    public void setOnToggleClickListener(ToggleImageCallback toggleCallback) {
        this.toggleCallback = toggleCallback;
    }

    /**
     * This setter is quiet: it stores the state and sets the mask visibility but fires no
     * listener, unlike setToggleFalse and toggle.
     */
    public void setInitialState(boolean state) {
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.rightMargin = Util.dpToPx(10);
        layoutParams.topMargin = Util.dpToPx(10);
        layoutParams.width = Util.dpToPx(20);
        layoutParams.height = Util.dpToPx(20);

        toggler.setLayoutParams(layoutParams);
    }

    public void setToggleNumber(int count) {
        // The badge clears its text whenever it is set unchecked, so callers set the number again
        // after checking it.
        toggler.setText(count + "");
    }


    public void setToggleFalse(boolean isChecked) {
        toggler.setToggle(isChecked);
    }

    public void hideToggle() {
        toggler.setVisibility(View.GONE);
    }

    public void showToggle() {
        toggler.setVisibility(View.VISIBLE);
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

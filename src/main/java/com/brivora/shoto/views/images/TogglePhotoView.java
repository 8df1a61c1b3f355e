/*
 * Turns a rounded photo view into a selectable tile with a checkmark toggle in the top-right
 * corner and a selection border. init adds the border and a ToggleImageView as children and sets
 * the default checked and unchecked icons. Each toggle change is routed to toggleCallback and then
 * to the border. Tapping the tile flips the toggle; setInitialState changes state without
 * notifying, while toggle, setToggleFalse, enableToggle and disableToggle go through the listener.
 * createHierarchy gives the image a fade-in, a placeholder and per-corner rounding.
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

public class TogglePhotoView extends CustomPhotoView {

    ToggleImageView toggler;
    ImageView border;
    ToggleImageCallback toggleCallback;

    public TogglePhotoView(Context context) {
        super(context);
    }

    public TogglePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TogglePhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        border = new ImageView(context);
        border.setImageResource(R.drawable.selected_asset);
        // Added before the toggle so the toggle draws over the border, and hidden until the tile
        // is selected.
        addView(border);
        border.setVisibility(View.GONE);
        toggler = new ToggleImageView(context);
        // These are the default icons, and setToggleImageResources can replace them later.
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle,
                R.drawable.shoto_icon_unchecked_circle);
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isOn) {
                if (toggleCallback != null) {
                    toggleCallback.onToggle(toggler.isChecked());
                }
                // The border follows toggler.isChecked() after the listener ran, so a listener
                // that switches the toggle back also clears the border.
                setBorder(toggler.isChecked());
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no visibility check, so the tile still toggles after hideToggle.
                toggler.toggle();
            }
        });
    }

    @Override
    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        // Fresco takes the radii clockwise from the top-left, so the bottom corners are passed
        // right first, then left.
        RoundingParams rounding = RoundingParams.fromCornersRadii(topLeftCornerRadius,
                topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);

        GenericDraweeHierarchy hierarchy = builder
                .setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(rounding).build();

        mainImageView.setHierarchy(hierarchy);
    }

    protected void setBorder(boolean visible) {
        if (visible) {
            border.setVisibility(VISIBLE);
        } else {
            border.setVisibility(GONE);
        }
    }

    public void setToggleImageResources(int onImage, int offImage) {
        toggler.setImageResources(onImage, offImage);
    }

    public void setOnToggleClickListener(ToggleImageCallback toggleCallback) {
        this.toggleCallback = toggleCallback;
    }

    /**
     * Quiet path: updates the toggle and the border without calling toggleCallback.
     */
    public void setInitialState(boolean state) {
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner() {
        // No fixed width or height is set, so the toggle keeps its wrap-content size, inset 10dp
        // from the top and right.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.rightMargin = Util.dpToPx(10);
        layoutParams.topMargin = Util.dpToPx(10);

        toggler.setLayoutParams(layoutParams);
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

    /**
     * Returns the same result as getToggleState.
     */
    public boolean getCheckState() {
        return this.toggler.isChecked();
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

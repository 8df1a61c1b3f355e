/*
 * Adds a selection ring and a checkmark badge to an avatar icon. Only the constructor that takes
 * an AttributeSet builds the ring, the badge and the listener, then clears the selection and
 * styles the title. When selected, both the ring and the badge show; otherwise both are hidden, so
 * the badge is not an always-visible checkbox. Tapping the avatar does nothing until
 * enableToggleListener is called. After that, each tap flips the badge and the listener forwards
 * the state to toggleCallback before updating the ring.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleShareAvatarIconView extends AvatarIconView {
    ToggleImageCallback toggleCallback;
    ImageView border;
    ToggleImageView toggler;
    
    /**
     * Leaves border and toggler null, because only the AttributeSet constructor creates them.
     */
    public ToggleShareAvatarIconView(Context context) {
        super(context);
    }

    public ToggleShareAvatarIconView(Context context, size size) {
        super(context, size);
    }

    public ToggleShareAvatarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Drawable unselectedCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_grey_filled_border);

        border = new ImageView(context);
        border.setImageDrawable(unselectedCircle);
        // A square of the current avatar size, centred so the ring overlays the avatar; setSize
        // repeats this when the size changes.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentSize.value(), currentSize.value());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        border.setLayoutParams(layoutParams);
        addView(border);

        toggler = new ToggleImageView(context);
        toggler.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_circle));
        toggler.setImageResources(R.drawable.ic_done, 0);
        // 2dp of padding on every side insets the icon from the white circle background.
        int padding = (int) Util.convertDpToPixel(2, getContext());
        toggler.setPadding(padding, padding, padding, padding);
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isOn) {
                if(toggleCallback != null) {
                    toggleCallback.onToggle(isOn);
                }

                setBorder(isOn);
            }
        });

        // Lets children draw beyond this view's bounds, so the corner badge is not clipped at the
        // edges.
        setClipChildren(false);

        // Starts unselected, with the ring and the badge hidden.
        resetElement();

        title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    public void resetElement() {
        reset();
        // Hides the ring and the badge without touching the badge's checked flag or calling
        // toggleCallback.
        setBorder(false);
    }

    @Override
    public void setSize(size size) {
        super.setSize(size);
        // border is null when the view was built through either of the other two constructors, so
        // the ring is skipped then.
        if(border != null) {
            RelativeLayout.LayoutParams borderLp = new RelativeLayout.LayoutParams(currentSize.value(), currentSize.value());
            borderLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            border.setLayoutParams(borderLp);
        }
    }

    public void enableToggleListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggler.toggle();
            }
        });
    }

    protected void setBorder(boolean visible) {
        if (visible) {
            border.setVisibility(VISIBLE);
        } else {
            border.setVisibility(GONE);
        }

        // INVISIBLE rather than GONE keeps the badge's layout space, and the badge shows only
        // while selected.
        toggler.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setOnToggleClickListener(ToggleImageCallback toggleCallback) {
        this.toggleCallback = toggleCallback;
    }

    public void setInitialState(boolean state) {
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner() {
        // A 20dp square pinned to the top-right of the parent.
        int size = (int) Util.convertDpToPixel(20, getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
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

    public void showBorder() {
        setBorder(true);
    }

    public void hideBorder() {
        setBorder(false);
    }

    public void setBorderDrawable(Drawable border) {
        this.border.setImageDrawable(border);
    }

    public void setToggleResource(Drawable toggledImage, Drawable initialImage) {
        // toggledImage becomes the background and initialImage the foreground image, replacing the
        // white circle background set in the constructor.
        toggler.setBackground(toggledImage);
        toggler.setImageDrawable(initialImage);
    }

    public void toggle() {
        // Flips the badge and notifies, which also shows or hides the ring and the badge together.
        toggler.toggle();
    }
}

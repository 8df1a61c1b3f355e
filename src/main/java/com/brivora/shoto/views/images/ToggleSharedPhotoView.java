/*
 * A shared-photo cell extended with a check toggle in its top-right corner and a selection border,
 * both created in code after the parent's own setup. A tap flips the toggle only while the toggle
 * is visible. Each flip forwards the toggle's checked state to the optional callback and then
 * shows or hides the border.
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

public class ToggleSharedPhotoView extends SharedPhotoView {
    ToggleImageView toggler;
    ImageView border;

    public ToggleSharedPhotoView(Context context) {
        super(context);
    }

    public ToggleSharedPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleSharedPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        // The parent's setup runs first, so border and toggler are added after its children and
        // are drawn on top of them. The toggler is added last, so it draws above the border.
        super.init(context);

        border = new ImageView(context);
        border.setImageResource(R.drawable.selected_asset);
        addView(border);
        border.setVisibility(View.GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
        addView(toggler);
        // The toggler must already be created before this call, because the method replaces its
        // layout params.
        moveToggleToRightTopCorner();

        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean check) {
                // toggleCallback is read at flip time, so it may be set at any point after
                // construction. The value sent is re-read from toggler.isChecked() rather than
                // taken from the listener argument.
                if (null != toggleCallback) {
                    toggleCallback.onToggle(toggler.isChecked());
                }

                setBorder(check);
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toggler.getVisibility() == View.VISIBLE) {
                    toggler.toggle();
                }
            }
        });
    }

    protected void setBorder(boolean show) {
        if (show) {
            border.setVisibility(View.VISIBLE);
        } else {
            border.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the checked and unchecked drawables chosen in init.
     */
    public void setToggleImageResources(int checkedResId, int uncheckedResId) {
        toggler.setImageResources(checkedResId, uncheckedResId);
    }

    ToggleImageCallback toggleCallback;
    public void setOnToggleClickListener(ToggleImageCallback callback) {
        this.toggleCallback = callback;
    }

    /**
     * Updates the border directly along with the toggle, so the selection shows without waiting
     * for a flip.
     */
    public void setInitialState(boolean check) {
        toggler.setInitialState(check);
        setBorder(check);
    }

    /**
     * Anchors the toggler at TOP|RIGHT, with its right and top margins both taken from
     * Util.dpToPx(10).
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

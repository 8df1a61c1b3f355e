/*
 * Makes a gallery video item selectable, with a check icon at its top-right corner and a rounded
 * gray-blue mask over the item while it is selected. Tapping either the icon or anywhere on the
 * item toggles it, even if the icon is hidden. The icon's listener first passes the new state to
 * toggleCallback, then shows or hides the mask. setInitialState updates the icon and mask
 * silently, while setToggleFalse, enableToggle and disableToggle go through the listener and
 * notify.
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
import com.brivora.shoto.views.images.contracts.ToggleGalleryItemView;

public class ToggleGalleryVideoView extends GalleryVideoView implements ToggleGalleryItemView {
    ImageView mask;
    ToggleImageView toggler;
    /**
     * May stay null; toggles then only change the mask.
     */
    ToggleImageCallback toggleCallback;

    public ToggleGalleryVideoView(Context context) {
        super(context);
    }

    public ToggleGalleryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleGalleryVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context){
        super.init(context);

        mask = new ImageView(context);
        mask.setImageResource(R.drawable.bg_gray_blue_border_rounded);
        addView(mask);
        // Hidden at start, so the item first appears unselected.
        mask.setVisibility(GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER;
        // Final placement comes from moveToggleToRightTopCorner, which replaces these params right
        // after the icon is added.
        toggler.setLayoutParams(l);
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean state) {
                if(toggleCallback != null){
                    // isChecked already equals state here, because the icon stores the value
                    // before its listener runs.
                    toggleCallback.onToggle(toggler.isChecked());
                }

                setBorder(state);
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles whether or not the icon is visible, unlike the photo item, which checks
                // visibility first.
                toggler.toggle();
            }
        });
    }

    /**
     * Shows the mask for any selected state, with no editable check.
     */
    protected void setBorder(boolean s){
        if(s) mask.setVisibility(View.VISIBLE);
        else mask.setVisibility(View.GONE);
    }

    public void setToggleImageResources(int i, int j){
        toggler.setImageResources(i, j);
    }

    @Override
    public void setOnToggleClickListener(ToggleImageCallback listener){
        this.toggleCallback = listener;
    }

    @Override
    public void setInitialState(boolean state){
        // The icon's silent setter skips the listener, so the mask is set here and toggleCallback
        // is not told.
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        // 10 dp margins with TOP|RIGHT gravity keep the icon inside the top-right corner.
        int offset = Util.dpToPx(10);
        params.rightMargin = offset;
        params.topMargin = offset;
        toggler.setLayoutParams(params);
    }

    /**
     * Fires the listener, so toggleCallback and the mask follow the given state.
     */
    public void setToggleFalse(boolean toSet){
        toggler.setToggle(toSet);
    }

    @Override
    public void hideToggle(){
        toggler.setVisibility(GONE);
    }

    @Override
    public void showToggle(){
        toggler.setVisibility(VISIBLE);
    }

    @Override
    public void toggle(){
        toggler.toggle();
    }

    public boolean getToggleState() {
        return toggler.isChecked();
    }

    /**
     * Same path as setToggleFalse(true); disableToggle is the false case.
     */
    public void enableToggle(){
        toggler.setToggle(true);
    }

    public void disableToggle(){
        toggler.setToggle(false);
    }
}

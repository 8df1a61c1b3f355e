/*
 * Makes a gallery photo item selectable, with a check icon at its top-right corner and a rounded
 * gray-blue mask over the photo while it is selected. Tapping the icon toggles it, and so does
 * tapping the item while the icon is visible. The icon's listener sends the new state to
 * toggleCallback and then shows or hides the mask. setInitialState changes the state without
 * notifying anyone, while setToggleFalse, enableToggle and disableToggle notify through the
 * listener.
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

public class ToggleGalleryPhotoView extends GalleryPhotoView implements ToggleGalleryItemView {
    ImageView mask;
    ToggleImageView toggler;
    /**
     * May stay null; toggles then only change the mask.
     */
    ToggleImageCallback toggleCallback;

    public ToggleGalleryPhotoView(Context context) {
        super(context);
    }

    public ToggleGalleryPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleGalleryPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean state) {
                if(toggleCallback != null){
                    // isChecked equals state at this point, because the icon stores the value
                    // before calling its listener.
                    toggleCallback.onToggle(toggler.isChecked());
                }

                setBorder(state);
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a visible icon lets a tap on the photo toggle, so hideToggle also turns off
                // selection by tapping the item.
                if(toggler.getVisibility() == View.VISIBLE){
                    toggler.toggle();
                }
            }
        });
    }

    /**
     * Unlike the GIF item, this shows the mask for any selected state, with no editable check.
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
        // Sets the icon without firing its listener, so the mask is set here and toggleCallback
        // hears nothing.
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        // 10 dp margins with TOP|RIGHT gravity keep the icon just inside the top-right corner.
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

    /**
     * Same path as setToggleFalse(true); disableToggle is the false case.
     */
    public void enableToggle(){
        toggler.setToggle(true);
    }

    public void disableToggle(){
        toggler.setToggle(false);
    }

    public boolean getToggleState() {
        return toggler.isChecked();
    }
}

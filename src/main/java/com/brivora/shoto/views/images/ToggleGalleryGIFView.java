/*
 * Makes a gallery GIF item selectable, with a check icon at its top-right corner and a rounded
 * gray-blue mask over the item while it is selected. Both are added to the frame that the parent
 * passes to coreInit, not to this view directly. A tap anywhere on the item toggles the icon. The
 * icon's listener reports the new state to toggleCallback and then updates the mask, which appears
 * only while AssetTimelineAdapter.editable is set.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.contracts.ToggleGalleryItemView;

public class ToggleGalleryGIFView extends GalleryGIFView implements ToggleGalleryItemView{
    ImageView mask;
    ToggleImageView toggler;
    ToggleImageCallback toggleCallback;

    public ToggleGalleryGIFView(Context context) {
        super(context);
    }

    public ToggleGalleryGIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleGalleryGIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context){
        super.init(context);

        // Every tap on the item toggles it, even while the icon is hidden.
        this.setOnClickListener(v -> {
            toggler.toggle();
        });
    }

    @Override
    protected void coreInit(Context context, FrameLayout frame){
        super.coreInit(context, frame);

        mask = new ImageView(context);
        mask.setImageResource(R.drawable.bg_gray_blue_border_rounded);
        frame.addView(mask);
        // Starts hidden; setBorder controls it from now on.
        mask.setVisibility(GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER;
        // Final placement comes from moveToggleToRightTopCorner, which replaces these params right
        // after the icon is added.
        toggler.setLayoutParams(l);
        frame.addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean state) {
                if(toggleCallback != null){
                    // isChecked already holds the new state here, because the icon stores it
                    // before calling its listener.
                    toggleCallback.onToggle(toggler.isChecked());
                }

                setBorder(state);
            }
        });
    }

    /**
     * Showing the mask needs both a true state and the static editable flag. Hiding ignores the
     * flag, so a deselect always clears the mask.
     */
    protected void setBorder(boolean s){
        if(s) {
            if(AssetTimelineAdapter.editable) {
                mask.setVisibility(View.VISIBLE);
            }
        } else {
            mask.setVisibility(View.GONE);
        }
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
        // Silent on the icon side: toggleCallback is not told, and the mask is updated directly.
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // TOP|RIGHT gravity with 10 dp margins places the icon inside the corner, not overhanging
        // it as in the avatar views.
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        int offset = Util.dpToPx(10);
        params.rightMargin = offset;
        params.topMargin = offset;
        toggler.setLayoutParams(params);
    }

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
     * Fires the listener, so toggleCallback and the mask follow; disableToggle does the same with
     * false.
     */
    public void enableToggle(){
        toggler.setToggle(true);
    }

    public void disableToggle(){
        toggler.setToggle(false);
    }
}

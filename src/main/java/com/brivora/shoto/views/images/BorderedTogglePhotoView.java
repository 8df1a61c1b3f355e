/*
 * Compound view that inflates a layout holding a BaseImageView and a ToggleImageView, so a photo
 * can be shown with a checked or unchecked marker. Tapping anywhere on the view toggles the
 * marker, and the toggler's listener forwards the resulting checked state to a ToggleImageCallback
 * set through the setOnClickListener overload. Photo loading is delegated to the inner image view,
 * defaulting to the thumbnail size.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;

public class BorderedTogglePhotoView extends LinearLayout{

    BaseImageView imageView;
    ToggleImageView toggler;
    ToggleImageCallback callback;

    public BorderedTogglePhotoView(Context context) {
        super(context);
        init(context);
    }

    public BorderedTogglePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BorderedTogglePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from each constructor; the layout from getLayout must contain views with ids imageView
     * and toggler of the expected types, or the casts or later calls fail.
     */
    protected void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayout(), this, true);

        imageView   = findViewById(R.id.imageView);
        toggler     = findViewById(R.id.toggler);

        toggler.setImageResources(
                R.drawable.shoto_icon_checked_blue_circle,
                R.drawable.shoto_icon_unchecked_circle
        );
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean toggled) {
                if(callback != null){
                    // Reports the toggler's checked state read at callback time rather than the
                    // value passed in.
                    callback.onToggle(toggler.isChecked());
                }
            }
        });
        // Transparent placeholder so nothing colored shows behind the photo while it loads.
        imageView.setPlaceHolder(R.color.transparent);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggler.toggle();
            }
        });
    }

    public void hideToggler(){
        toggler.setVisibility(GONE);
    }

    public void setToggleImageResources(int on, int off){
        toggler.setImageResources(on, off);
    }

    /**
     * Overload taking a toggle callback, not a View click listener; it only stores the callback,
     * and the click handler set in init stays in place.
     */
    public void setOnClickListener(ToggleImageCallback listener){
        this.callback = listener;
    }

    public void setInitialState(boolean state){
        toggler.setInitialState(state);
    }

    public void setToggleFalse(boolean toggled){
        toggler.setToggle(toggled);
    }

    public void loadAsset(AssetInterface asset){
        loadAsset(asset, BaseImageView.size.thumbnail);
    }

    public void loadAsset(AssetInterface asset, BaseImageView.size size){
        imageView.loadAsset(asset, size);
    }

    /**
     * Subclasses can override this to inflate a different layout; it is called during
     * construction.
     */
    protected int getLayout(){
        return R.layout.bordered_toggle_photo_view;
    }
}

/*
 * A grid cell for one asset, built from an inflated layout, that shows an image with a check
 * toggle, a selection border, a video badge and a shared badge. Tapping the cell flips the toggle
 * while the toggle is visible. Each flip reports the toggle's checked state to the optional toggle
 * callback and then shows or hides the border to match. A reused cell is reset with clearView and
 * refilled with setAsset and the badge setters. setOpenAssetListener swaps the tap from toggling
 * to opening the current asset.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;

public class ToggleShareNormalAssetView extends FrameLayout {
    HiddenDraweeView mainImage;
    ToggleImageView toggler;
    ImageView border;
    ImageView videoIconView;
    ImageView sharedIcon;
    ImageView overlayView;
    /**
     * Gates the shared badge. clearView hides the badge only while this is true and then clears
     * it, and setSharedImageIcon shows it only while this is false and then sets it, so repeating
     * either call does nothing.
     */
    boolean isVisible = true;
    protected OpenAssetInterface openAssetListener;

    protected AssetInterface asset;

    public ToggleShareNormalAssetView(Context context) {
        super(context);
        init(context);
    }

    public ToggleShareNormalAssetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs from both constructors, and the layout comes from the overridable getLayout. Any layout
     * returned there must contain every id looked up here, since sharedIcon, border and toggler
     * are used as soon as they are found.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        mainImage = (HiddenDraweeView) findViewById(R.id.mainImage);
        sharedIcon = (ImageView) findViewById(R.id.sharedIcon);
        sharedIcon.setVisibility(View.GONE);
        overlayView = (ImageView) findViewById(R.id.overlayView);
        videoIconView = (ImageView) findViewById(R.id.videoIconView);

        border = (ImageView) findViewById(R.id.border);
        border.setVisibility(View.GONE);

        toggler = (ToggleImageView) findViewById(R.id.toggler);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);

        // toggleCallback is read when the flip happens, so a callback set after construction still
        // receives the state.
        toggler.setOnToggleListener(check -> {
            if (null != toggleCallback) {
                toggleCallback.onToggle(toggler.isChecked());
            }

            setBorder(check);
        });

        // A view holds a single click listener, so a later setOpenAssetListener call replaces this
        // tap-to-toggle behaviour.
        setOnClickListener((view) -> {
            if (toggler.getVisibility() == View.VISIBLE) {
                toggler.toggle();
            }
        });
    }

    protected int getLayout() {
        return R.layout.view_toggle_share_normal_asset;
    }

    public void clearView() {
        if (null != mainImage) {
            mainImage.setImageDrawable(null);
        }

        showVideoIcon(false);

        if (isVisible && null != sharedIcon) {
            sharedIcon.setVisibility(View.GONE);
            isVisible = false;
        }
    }

    public void showVideoIcon(boolean showIcon) {
        if (showIcon) {
            videoIconView.setVisibility(View.VISIBLE);
        } else {
            videoIconView.setVisibility(View.GONE);
        }
    }

    public void setSharedImageIcon() {
        if (!isVisible) {
            sharedIcon.setVisibility(View.VISIBLE);
            isVisible = true;
        }

    }

    protected void setBorder(boolean show) {
        if (show) {
            border.setVisibility(View.VISIBLE);
        } else {
            border.setVisibility(View.GONE);
        }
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

    public ImageView getImageView() {
        return mainImage;
    }

    public AssetInterface getAsset() {
        return asset;
    }

    public synchronized void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    public void setOpenAssetListener(OpenAssetInterface listener) {
        openAssetListener = listener;

        // The asset field is read at tap time, so setAsset may be called before or after this, and
        // the listener gets whatever asset is current then.
        this.setOnClickListener(view -> {
            if (null != openAssetListener) {
                openAssetListener.onOpenAsset(view.getContext(), asset);
            }
        });
    }
}

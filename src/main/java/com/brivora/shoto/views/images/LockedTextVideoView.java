/*
 * Shows a video tile as a blurred preview with a lock badge and an optional text label. init adds
 * the label above SharedVideoView's children. loadAsset replaces the normal load with a blurred
 * image built from the asset id, or hides the tile when the asset is null. clearView and
 * removeMask reset the badge, the label and the mask backgrounds.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class LockedTextVideoView extends SharedVideoView {
    BaseTextView mainText;

    public LockedTextVideoView(Context context) {
        super(context);
    }

    public LockedTextVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockedTextVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void clearView() {
        super.clearView();
        // On top of the parent's reset, hides the label and the lock badge.
        mainText.setVisibility(GONE);
        sharedIcon.setVisibility(GONE);
        if(callback != null)
            callback.onCleared();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mainText = new BaseTextView(getContext());
        mainText.setTextSize(24f);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(VISIBLE);
        mainText.setSingleLine(true);
        mainText.setMaxLines(1);
        mainText.setTypeFace(getContext(), Typeface.BOLD);
        // Added last, so the label draws above the video children.
        addView(mainText);
    }

    /**
     * A 20dp square placed by getShareIconGravity, with a 4dp top margin and a 6dp right margin.
     */
    protected FrameLayout.LayoutParams getShareIconLayoutParams() {
        int dimension = Util.dpToPx(20);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimension, dimension);
        layoutParams.gravity = getShareIconGravity();
        layoutParams.topMargin = Util.dpToPx(4);
        layoutParams.rightMargin = Util.dpToPx(6);
        return layoutParams;
    }

    protected void setShareIcon(int resource) {
        sharedIcon.setImageResource(R.drawable.shoto_icon_lock_white);
    }

    public void loadAsset(AssetInterface asset, BaseImageView.size size) {
        // A null asset hides the tile with INVISIBLE, which keeps its layout space, and still
        // passes null to the parent load.
        if(asset == null) {

            sharedIcon.setVisibility(GONE);
            setVisibility(INVISIBLE);
            super.loadAsset(null, size);

        } else {
            setVisibility(VISIBLE);
            sharedIcon.setVisibility(VISIBLE);

            // A real asset is not loaded directly: its id becomes a blurred image URI, shown over
            // a transparent placeholder.
            loadImageFromUri(Util.getBlurredImageUri(asset.getAssetId()), new ColorDrawable(Util.getColor(R.color.transparent)));
        }
    }

    /**
     * Delegates to loadAsset, so the same blurred image is shown.
     */
    public void loadAssetWithErrorImage(AssetInterface asset, BaseImageView.size size, int errorImageRes) {
        loadAsset(asset, size);
    }

    /**
     * Blurs the given URI and loads it at ITEM_WIDTH by ITEM_HEIGHT with the inherited
     * placeholder.
     */
    public void loadImageFromUri(String uri) {
        setPhotoUri(Util.getBlurredImageUri(uri), ITEM_WIDTH, ITEM_HEIGHT, placeHolder, 0);
    }

    /**
     * Makes the play icon and label backgrounds transparent, which removes the label's rounded
     * backdrop.
     */
    public void removeMask() {
        videoPlayIcon.setBackgroundColor(Util.getColor(R.color.transparent));
        mainText.setBackgroundColor(Util.getColor(R.color.transparent));
    }

    public void setTextSize(int textSize) {
        mainText.setTextSize(textSize);
    }

    /**
     * overflow is formatted as the only argument of the album string, and the label is made
     * visible.
     */
    public void setRemainingPhotosView(int overflow) {
        mainText.setVisibility(VISIBLE);
        mainText.setText(Util.getString(R.string.album_more_photos_text, new String[]{Integer.toString(overflow)}));
    }

    protected int getShareIconGravity() {
        return Gravity.TOP | Gravity.RIGHT;
    }
}

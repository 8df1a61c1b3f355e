/*
 * Single-image cover that inflates its own layout through the base init and shows only the first
 * asset, or a URI, in the first tile. It overrides loadDefault, so base fallbacks use the image
 * view's own default photo instead of the configured defaultPhoto.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.List;

/**
 * This is the 1 photo cover view used throughout the app.
 */
public class FeedSinglePhotoCoverView extends FeedPhotoCoverView {

    public FeedSinglePhotoCoverView(Context context) {
        super(context);
    }

    public FeedSinglePhotoCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getLayout() {
        return R.layout.list_cover_view_feed_single_photo;
    }

    // Only the first asset is shown.
    public void setCoverAssets(List<AssetInterface> coverAssets) {
        AssetInterface coverAssetA;
        if (coverAssets != null && !coverAssets.isEmpty()) {
            coverAssetA = coverAssets.get(0);
            // Uses default_cover_art directly, so setDefaultPhoto has no effect on this view's
            // error image.
            coverViewImage1.loadAssetWithErrorImage(coverAssetA, BaseImageView.size.thumbnail, R.drawable.default_cover_art);
            coverViewImage1.setPadding(0, 0, 0, 0);
        } else {
            // A null or empty list shows the image view's default photo, and imageCount stays
            // unchanged.
            coverViewImage1.loadDefaultPhoto();
        }
    }

    protected void loadDefault() {
        coverViewImage1.loadDefaultPhoto();
    }

    @Override
    public void loadImageFromUri(String uri) {
        // Unlike the base version, this leaves rightCoverWrap untouched.
        coverViewImage1.setPadding(0, 0, 0, 0);
        if (!TextUtils.isEmpty(uri)) {
            coverViewImage1.loadImageFromUri(uri);
        } else {
            loadDefault();
        }
    }
}

/*
 * Album match card showing a cover image with a title and a description on a drawable background.
 * Image loading is handed to the CustomPhotoView, and callers can attach a load callback to it
 * through setLoadCallback.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomPhotoView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumMatchCoverImageView extends FrameLayout {

    BaseTextView title, description;
    CustomPhotoView coverView;

    public AlbumMatchCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        // In the layout editor only the XML is inflated, and the child fields stay null there.
        if (isInEditMode()) return;

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        coverView = findViewById(R.id.coverView);
        // The selected state lets a marquee-ellipsized TextView scroll; it stays set for later
        // setTitle calls.
        title.setSelected(true);
        setBackgroundResource(R.drawable.album_match_view_element_bg);

        resetElement();
    }

    /**
     * Clears only the cover image, so the title and description keep their text; always returns
     * true.
     */
    public Boolean resetElement() {
        coverView.clearView();
        return true;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setDescription(String description) {
        this.description.setText(description);
    }

    /**
     * A null asset is ignored, so the previous cover stays on screen; loadDefaultPhoto or
     * resetElement replace it. This form always loads at thumbnail size.
     */
    public void setCoverAsset(AssetInterface asset) {
        if (asset != null) {
            coverView.loadAsset(asset, BaseImageView.size.thumbnail);
        }
    }

    /**
     * Same as the one-argument form, but the caller chooses the load size.
     */
    public void setCoverAsset(AssetInterface asset, BaseImageView.size size) {
        if (asset != null) {
            coverView.loadAsset(asset, size);
        }
    }

    public void loadDefaultPhoto() {
        coverView.loadDefaultPhoto();
    }

    public void setLoadCallback(ImageLoadedCallback callback) {
        coverView.setLoadCallback(callback);
    }

    protected int getLayout() {
        return R.layout.album_match_cover_image_view;
    }
}

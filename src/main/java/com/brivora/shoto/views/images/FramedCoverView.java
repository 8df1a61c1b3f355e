/*
 * Frames an AlbumMatchCoverImageView with a loading spinner and passes the cover asset, title and
 * subtitle through to it. The spinner is started once in init, after the default photo is
 * requested. The photo view's callback stops it on load, full load, clear or error, and loadAsset
 * itself does not start it again.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.AlbumMatchCoverImageView;
import com.brivora.shoto.views.CenteredLoadingScreen;

public class FramedCoverView extends LinearLayout {

    CenteredLoadingScreen loadingScreen;

    AlbumMatchCoverImageView photoView;

    BaseImageView.size frameSize;

    public FramedCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        // The layout is still inflated for the editor preview, but the children are not wired, so
        // every field stays null there.
        if (isInEditMode()) {
            return;
        }

        loadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);

        photoView = (AlbumMatchCoverImageView) findViewById(R.id.photoView);
        photoView.setLoadCallback(new ImageLoadedCallback() {
            @Override
            public void onLoaded() {
                loadingScreen.stopLoading();
            }

            @Override
            public void onFullyLoaded() {
                loadingScreen.stopLoading();
            }

            @Override
            public void onCleared() {
                loadingScreen.stopLoading();
            }

            @Override
            public void onError() {
                loadingScreen.stopLoading();
            }
        });

        frameSize = BaseImageView.size.thumbnail;

        resetElement();
        // The spinner starts after resetElement so that it covers the default photo load;
        // whichever callback fires next hides it.
        loadingScreen.startLoading();
    }

    public Boolean resetElement() {
        photoView.loadDefaultPhoto();

        return true;
    }

    public void loadAsset(AssetInterface asset) {
        photoView.setCoverAsset(asset);
    }

    public void setCoverTitle(String title) {
        // A null or empty title is replaced by the album title hint: "" shows the hint string,
        // while "Trip" passes through unchanged.
        title = TextUtils.isEmpty(title) ? Util.getString(R.string.album_title_hint) : title;
        photoView.setTitle(title);
    }

    public void setCoverSubtitle(String subtitle) {
        photoView.setDescription(subtitle);
    }

    public void loadDefaultPhoto() {
        photoView.loadDefaultPhoto();
    }

    protected int getLayout() {
        return R.layout.framed_cover_view;
    }
}

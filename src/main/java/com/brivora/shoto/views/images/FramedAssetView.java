/*
 * Frames a CustomPhotoView with a loading spinner. Each load starts the spinner, and the photo
 * view's callback stops it whether the image loaded, fully loaded, was cleared or failed. The
 * frame starts on the default cover art and loads assets at thumbnail size unless
 * setFramePhotoSize changes it.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.views.CenteredLoadingScreen;

public class FramedAssetView extends LinearLayout {

    CenteredLoadingScreen loadingScreen;

    CustomPhotoView photoView;

    BaseImageView.size frameSize;

    public FramedAssetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        loadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);

        photoView = (CustomPhotoView) findViewById(R.id.photoView);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every outcome stops the spinner, so it is hidden whichever way the load ends.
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
    }

    /**
     * Always returns true; it shows the bundled default cover art and does not touch the spinner.
     */
    public Boolean resetElement() {
        photoView.setImageResource(R.drawable.default_cover_art);

        return true;
    }

    public void loadAsset(AssetInterface asset) {
        loadingScreen.startLoading();
        photoView.loadAsset(asset, frameSize);
    }

    public void loadFromUrl(String uri) {
        loadingScreen.startLoading();
        // URI loads ignore frameSize and leave the sizing to the photo view.
        photoView.loadImageFromUri(uri);
    }

    public void setFramePhotoSize(BaseImageView.size photoSize) {
        // Affects only later loadAsset calls, not an image already shown.
        frameSize = photoSize;
    }

    protected int getLayout() {
        return R.layout.framed_asset_view;
    }
}

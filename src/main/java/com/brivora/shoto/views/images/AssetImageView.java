/*
 * Round photo view for gallery assets that lays a centered play icon over the image and shows it
 * only when the assigned asset is a Video. Each resource load, and each URI load whose string is
 * an http or https URL, hides the icon before delegating to the parent. clearView hides the icon
 * and notifies the callback.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.models.Video;

public class AssetImageView extends RoundPhotoView {

    /**
     * Added as the last child in init, so it is drawn above the photo; it is hidden by clearing
     * its image rather than by changing its visibility.
     */
    ImageView videoPlayIcon;

    public AssetImageView(Context context) {
        super(context);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent is set up first, then the icon is added and clearView is called at once, so a
     * newly built view starts with no icon; the null check in clearView keeps this from failing
     * when no callback is set yet.
     */
    protected void init(Context context) {
        super.init(context);
        scaleLoader(true);
        videoPlayIcon = new ImageView(getContext());
        videoPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        addView(videoPlayIcon);
        clearView();
    }

    @Override
    public void clearView() {
        showVideoIcon(false);
        if (callback != null) callback.onCleared();
    }

    public void showVideoIcon(boolean show) {
        if (show) {
            videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        } else {
            // Resource id 0 clears the ImageView's drawable, which hides the icon while the view
            // itself stays in the layout.
            videoPlayIcon.setImageResource(0);
        }
    }

    @Override
    public synchronized void setAsset(AssetInterface asset) {
        super.setAsset(asset);
        // A null asset and any asset that is not a Video both take the else branch and hide the
        // icon.
        if (null != asset && asset instanceof Video) {
            showVideoIcon(true);
        } else {
            showVideoIcon(false);
        }
    }

    @Override
    public void loadImageFromUri(String image) {
        // Only http and https strings hide the icon here; any other string, such as a local path,
        // leaves it as setAsset last set it.
        if (URLUtil.isHttpsUrl(image) || URLUtil.isHttpUrl(image))
            showVideoIcon(false);
        super.loadImageFromUri(image);
    }

    @Override
    public void loadImageFromUri(String image, Drawable placeholder) {
        if (URLUtil.isHttpsUrl(image) || URLUtil.isHttpUrl(image))
            showVideoIcon(false);
        super.loadImageFromUri(image, placeholder);
    }

    @Override
    public void loadImageFromUriWithErrorImage(String image, int errorResource) {
        if (URLUtil.isHttpsUrl(image) || URLUtil.isHttpUrl(image))
            showVideoIcon(false);
        super.loadImageFromUriWithErrorImage(image, errorResource);
    }

    @Override
    public void loadPhotoFromResource(int resource, size photoSize) {
        showVideoIcon(false);
        super.loadPhotoFromResource(resource, photoSize);
    }

    @Override
    public void loadPhotoFromResource(int resource, Drawable placeholder) {
        showVideoIcon(false);
        super.loadPhotoFromResource(resource, placeholder);
    }

    @Override
    public void loadPhotoFromResource(int resource) {
        showVideoIcon(false);
        super.loadPhotoFromResource(resource);
    }

}

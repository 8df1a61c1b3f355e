/*
 * Shows a single asset by stacking a SimpleDraweeView under a centred video play icon. loadAsset
 * picks the full-size image for photos, or the thumbnail plus a visible play icon for videos, both
 * over a black placeholder. setAsset and clearView hide the play icon again.
 * setVideoPlayButtonListener attaches its listener only while the icon is visible, so it has to be
 * called after loadAsset or showVideoIcon. The view registers itself with the app's default
 * EventBus in init.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageViewInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

public class SingleImageView extends OverlayImageView implements ImageViewInterface {

    /**
     * Created in init and starts GONE, so it only appears through loadAsset with a Video or
     * through showVideoIcon.
     */
    ImageView videoPlayIcon;

    public SingleImageView(Context context) {
        super(context);
        // Only this constructor exists, and it always runs init.
        init(context);
    }

    public void init(Context context) {
        mainImageView = new SimpleDraweeView(context);
        // ViewGroups skip their own drawing by default; this turns that drawing back on.
        setWillNotDraw(false);

        // The image is added before the play icon, so the icon draws on top of it.
        addView(mainImageView);

        videoPlayIcon = new ImageView(context);
        videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        videoPlayIcon.setScaleType(ImageView.ScaleType.CENTER);

        FrameLayout.LayoutParams playIconLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        playIconLayout.gravity = Gravity.CENTER;
        videoPlayIcon.setLayoutParams(playIconLayout);

        addView(videoPlayIcon);
        videoPlayIcon.setVisibility(GONE);

        EventBus.getDefault().register(this);
    }


    @Override
    public void clearView() {
        super.clearView();
        videoPlayIcon.setVisibility(GONE);
    }

    @Override
    public void setAsset(AssetInterface asset) {
        super.setAsset(asset);
        // Applied after the parent's setAsset has run.
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoPlayIcon.setVisibility(GONE);
    }

    @Override
    public ImageView getImageView() {
        return mainImageView;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        // Copies only the width and height into new FrameLayout params for the inner image, so the
        // image matches this view's size. For example, MATCH_PARENT (-1) on both stays -1 on both.
        // Margins and other settings in the given params are not passed on.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        mainImageView.setLayoutParams(imageParams);
    }

    public void setVideoPlayButtonListener(View.OnClickListener listener) {
        // When the icon is hidden or not yet created, the listener is dropped without any error.
        if (videoPlayIcon != null && videoPlayIcon.getVisibility() == View.VISIBLE)
            videoPlayIcon.setOnClickListener(listener);
    }

    public void loadAsset(AssetInterface asset){
        // An asset that is neither a Photo nor a Video loads nothing and leaves the icon as it
        // was.
        if(asset instanceof Photo) {
            loadAsset(asset, BaseImageView.size.full, new ColorDrawable(Util.getColor(R.color.black)), 0);
        } else if(asset instanceof Video) {
            // Videos load only a thumbnail, and the play icon is then shown over it.
            loadAsset(asset, BaseImageView.size.thumbnail, new ColorDrawable(Util.getColor(R.color.black)), 0);
            videoPlayIcon.setVisibility(View.VISIBLE);
        }
    }

    public void showVideoIcon(){
        videoPlayIcon.setVisibility(View.VISIBLE);
    }
}

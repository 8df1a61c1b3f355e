/*
 * Rounded thumbnail view that can also show single-line, auto-sized text and a video icon. init
 * adds the icon and the text above the parent's children, then calls clearView. clearView loads a
 * null asset, blanks the icon, hides the text and notifies the callback. The icon view is never
 * removed; showVideoIcon only swaps its image between the video drawable and nothing, so its
 * rounded background stays visible. setAsset shows the icon for Video assets. Every resource load
 * hides the icon, while URI loads hide it only for http or https strings.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Video;

import me.grantland.widget.AutofitTextView;

public class TextAssetImageView extends BaseImageView {

    public TextAssetImageView(Context context) {
        super(context);
    }

    public TextAssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAssetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ImageView videoPlayIcon;
    TextView mainText;

    protected void init(Context context) {
        // The parent's children are created first, so the icon and text added below draw over the
        // image.
        super.init(context);

        scaleLoader(true);

        videoPlayIcon = new ImageView(getContext());
        // The background is set once and stays even when showVideoIcon(false) clears the image.
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners);
        videoPlayIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        addView(videoPlayIcon);

        // AutofitTextView shrinks its text to fit the width. The single-line settings keep that
        // shrinking on one line rather than wrapping, and 24 sp is the starting size.
        mainText = new AutofitTextView(getContext());
        mainText.setTextSize(24);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(View.VISIBLE);
        mainText.setSingleLine(true);
        mainText.setMaxLines(1);
        // The text is added last, so it sits above the video icon.
        addView(mainText);

        // Has to come after both views are created, since clearView uses mainText and
        // videoPlayIcon.
        clearView();
    }

    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(
                topLeftCornerRadius,
                topRightCornerRadius,
                bottomRightCornerRadius,
                bottomLeftCornerRadius);

        GenericDraweeHierarchy hierarchy = hierarchyBuilder
                .setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(roundingParams)
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    public void clearView() {
        super.clearView();
        loadAsset(null, size.thumbnail);
        showVideoIcon(false);
        mainText.setVisibility(View.INVISIBLE);

        // The callback is told only after the image, icon and text have all been reset, so it sees
        // the cleared state.
        if(callback != null)
            callback.onCleared();
    }

    public void showVideoIcon(boolean show) {
        if (show) {
            videoPlayIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        } else {
            // Resource id 0 removes the image and leaves only the icon's rounded background
            // showing.
            videoPlayIcon.setImageResource(0);
        }
    }

    public void setTextSize(int size) {
        // Sets the starting size in sp; the autofit view may still shrink the text below it.
        mainText.setTextSize(size);
    }

    public void setText(String text) {
        // Every setText makes the text visible again; clearView is the only place in this class
        // that hides it.
        mainText.setVisibility(View.VISIBLE);
        mainText.setText(text);
    }

    @Override
    public synchronized void setAsset(AssetInterface asset) {
        super.setAsset(asset);

        // Null and non-Video assets fall to the else branch and hide the icon.
        if (asset != null && asset instanceof Video) {
            showVideoIcon(true);
        } else {
            showVideoIcon(false);
        }
    }

    @Override
    public void loadImageFromUri(String newUri) {
        // A string with an http or https scheme hides the icon before loading. Other strings, such
        // as file or content URIs, leave the icon as it was, so a local video keeps it.
        if (URLUtil.isHttpsUrl(newUri) || URLUtil.isHttpUrl(newUri))
            showVideoIcon(false);
        super.loadImageFromUri(newUri);
    }

    @Override
    public void loadImageFromUri(String newUri, Drawable placeHolder) {
        if (URLUtil.isHttpsUrl(newUri) || URLUtil.isHttpUrl(newUri))
            showVideoIcon(false);
        super.loadImageFromUri(newUri, placeHolder);
    }

    @Override
    public void loadImageFromUriWithErrorImage(String newUri, int errorImage) {
        if (URLUtil.isHttpsUrl(newUri) || URLUtil.isHttpUrl(newUri))
            showVideoIcon(false);
        super.loadImageFromUriWithErrorImage(newUri, errorImage);
    }

    @Override
    public void loadPhotoFromResource(int resource, size maxDimensions) {
        // Resource loads always count as photos, so the icon is hidden before every one of them.
        showVideoIcon(false);
        super.loadPhotoFromResource(resource, maxDimensions);
    }

    @Override
    public void loadPhotoFromResource(int resource, Drawable placeHolderDrawable) {
        showVideoIcon(false);
        super.loadPhotoFromResource(resource, placeHolderDrawable);
    }

    @Override
    public void loadPhotoFromResource(int resource) {
        showVideoIcon(false);
        super.loadPhotoFromResource(resource);
    }

}

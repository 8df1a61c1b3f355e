/*
 * Overlays a single-line, centered white text label on a shared video view and uses it to show how
 * many more photos there are. init builds the label and adds it as a child. setRemainingPhotosView
 * fills the label and shows it, and clearView hides it again. setCornerRadius swaps the image
 * hierarchy and the label and play-icon backgrounds for rounded-corner versions.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TextVideoView extends SharedVideoView {
    /**
     * Label created in init; every method below reads it, so init must have run before any of them
     * is called.
     */
    BaseTextView mainText;

    public TextVideoView(Context context) {
        super(context);
    }

    public TextVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides the label only after the parent clear, then reports onCleared, so a listener sees a
     * fully reset view; a null callback is skipped.
     */
    @Override
    public void clearView(){
        super.clearView();
        this.mainText.setVisibility(GONE);

        if(callback != null){
            callback.onCleared();
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        mainText = new BaseTextView(getContext());
        mainText.setTextSize(24.0F);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(VISIBLE);
        mainText.setSingleLine(true);
        mainText.setMaxLines(1);
        mainText.setTypeFace(getContext(), 1);
        addView(mainText);
    }

    public void setTextSize(int size){
        mainText.setTextSize(size);
    }

    /**
     * Makes the label visible again and passes the count as the string argument of the
     * album_more_photos_text resource, e.g. 3 becomes "3".
     */
    public void setRemainingPhotosView(int extrasNumber){
        mainText.setVisibility(VISIBLE);
        mainText.setText(Util.getString(R.string.album_more_photos_text, new String[]{Integer.toString(extrasNumber)}));
    }

    /**
     * Builds a new drawee hierarchy instead of editing the current one: a 200 ms fade, the
     * inherited placeholder, and corners of the given dp converted to pixels. The label and play
     * icon then switch to their small-corner backgrounds, and the video icon is set again.
     */
    @Override
    public void setCornerRadius(float dp){
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(Util.dpToPx(dp));
        GenericDraweeHierarchy hierarchy = builder.setFadeDuration(200).setPlaceholderImage(placeHolder).setRoundingParams(roundingParams).build();
        mainImageView.setHierarchy(hierarchy);
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners_small);
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners_small);
        setVideoIcon(R.drawable.shoto_icon_gallery_video);
    }
}

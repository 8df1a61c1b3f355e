/*
 * Rounded video thumbnail view built on CustomVideoView, with a small corner icon and a rounded
 * background behind the parent's videoPlayIcon. init adds the icon hidden and brings it to the
 * front. Its layout, gravity and image come from overridable methods, so a subclass can move or
 * restyle it without rewriting init. Unlike SharedPhotoView there is no visibility flag:
 * setSharedImageIcon and clearView set the visibility on every call.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class SharedVideoView extends CustomVideoView {

    public SharedVideoView(Context context) {
        super(context);
    }

    public SharedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ImageView sharedIcon;

    protected void init(Context context) {
        super.init(context);

        sharedIcon = new ImageView(context);
        addView(sharedIcon);

        int shareIconPadding = Util.dpToPx(2);

        // getShareIconLayoutParams and the setShareIcon call below are overridable, so a
        // subclass's versions take effect here during init.
        FrameLayout.LayoutParams sharedIconLayoutParams = getShareIconLayoutParams();
        sharedIcon.setLayoutParams(sharedIconLayoutParams);
        sharedIcon.setPadding(shareIconPadding, shareIconPadding, shareIconPadding, shareIconPadding);
        setShareIcon(R.drawable.spinner_white);
        // Raises the icon above every child added before it, including the parent's videoPlayIcon,
        // so the play icon never covers it.
        sharedIcon.bringToFront();
        sharedIcon.setVisibility(View.GONE);

        // videoPlayIcon comes from the parent. removeMask later replaces this rounded background
        // with a transparent colour.
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners);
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
        sharedIcon.setVisibility(View.GONE);
    }

    /**
     * Builds a 20 dp square with 8 dp margins. The margins are set only on the bottom and right,
     * so an override of getShareIconGravity that moves the icon to the top or left leaves it flush
     * against those edges.
     */
    protected FrameLayout.LayoutParams getShareIconLayoutParams(){
        int shareIconSize = Util.dpToPx(20);
        int shareIconMargin = Util.dpToPx(8);

        FrameLayout.LayoutParams sharedIconLayoutParams = new FrameLayout.LayoutParams(shareIconSize, shareIconSize);
        sharedIconLayoutParams.gravity = getShareIconGravity();
        sharedIconLayoutParams.bottomMargin = shareIconMargin;
        sharedIconLayoutParams.rightMargin = shareIconMargin;
        return sharedIconLayoutParams;
    }

    protected void setShareIcon(int resource){
        sharedIcon.setImageResource(resource);
    }

    protected int getShareIconGravity() {
        return Gravity.BOTTOM | Gravity.RIGHT;
    }

    public void setSharedImageIcon() {
        sharedIcon.setVisibility(View.VISIBLE);
    }

    /**
     * setBackgroundColor replaces the rounded drawable set in init, so the play icon has no
     * visible backing afterwards.
     */
    public void removeMask(){
        videoPlayIcon.setBackgroundColor(Util.getColor(R.color.transparent));
    }
}

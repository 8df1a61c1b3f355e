package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.SocialUser;

/**
 * Displays a photo with an overlay, e.g. friend photo, text, etc
 */
public class OverlayImageView extends BaseImageView {
    /**
     * friendOverlayEnabled is only stored in this class.
     */
    AvatarIconView friendIcon;
    Boolean friendOverlayEnabled = false;

    public OverlayImageView(Context context) {
        super(context);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Every instance registers with the default bus when it is built.
        EventBus.getDefault().register(this);

        // The friend avatar sits at the top right with 5dp margins and stays hidden until
        // showFriendIcon(true). It is added last so it draws above the base views.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.rightMargin = Util.dpToPx(5);
        layoutParams.topMargin = Util.dpToPx(5);

        friendIcon = new AvatarIconView(context);
        friendIcon.setLayoutParams(layoutParams );
        friendIcon.setVisibility(GONE);
        addView(friendIcon);
    }

    @Override
    public void clearView() {
        super.clearView();
        showFriendIcon(false);
    }

    /**
     * Shows an overlaid friend photo
     *
     * @param friend Source friend
     * @param size   Expected image display size
     */
    public void showFriendOverlay(Friend friend, AvatarIconView.size size) {
        // The second argument is true only for a null friend. Visibility is left to
        // showFriendIcon.
        friendIcon.setSize(size);
        friendIcon.setFriend(friend, friend == null);
    }


    /**
     * Shows an overlaid social user photo
     * @param socialUser    Social user
     * @param size  Expected size
     */
    public void showSocialUserOverlay(SocialUser socialUser, AvatarIconView.size size) {
        friendIcon.setSize(size);
        friendIcon.setSocialUser(socialUser);
    }

    /**
     * Sets property for overlay
     * @param val   Enabled or disabled
     */
    public void setFriendOverlayEnabled(Boolean val) {
        friendOverlayEnabled = val;
    }

    /**
     * Shows or hides the friend icon
     */
    public void showFriendIcon(Boolean shouldShow) {
        // Does nothing before the avatar exists. A null shouldShow throws when unboxed.
        if(friendIcon != null) {
            if (shouldShow) {
                friendIcon.setVisibility(VISIBLE);
            } else {
                friendIcon.setVisibility(GONE);
            }
        }
    }

}

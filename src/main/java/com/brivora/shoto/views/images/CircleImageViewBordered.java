/*
 * Wraps an AvatarIconView inflated from a layout and chooses what it shows: a friend's avatar when
 * the model is a Friend that has one, otherwise a face. Subclasses can swap the layout through
 * getLayout and react to avatar events through loadAvatarIcon, which does nothing in this class,
 * as do the border and color setters.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.LoadAvatarAfterOnboardEvent;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;

public class CircleImageViewBordered extends RelativeLayout {

    AvatarIconView avatar;

    public CircleImageViewBordered(Context context) {
        super(context);
        init(context, null);
    }

    public CircleImageViewBordered(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // Inflation must run before findViewById, because the avatar child only exists once the
        // layout is attached to this view.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        avatar = ((AvatarIconView) findViewById(R.id.avatar));
    }

    public void reset() {
    }

    /**
     * A null taggable or any model that is not a Friend falls back to the face; only a Friend goes
     * through the avatar check below.
     */
    public void setAvatar(TaggableModel taggable, Face face) {
        if (taggable == null) {
            avatar.setFace(face);
        } else {
            if (taggable instanceof Friend)
                setAvatar((Friend) taggable, face);
            else
                avatar.setFace(face);
        }
    }

    private void setAvatar(Friend friend, Face face) {
        if (friend == null || !friend.hasAvatar()) {
            avatar.setFace(face);
        } else {
            avatar.setFriend(friend, false);
        }
    }

    public void onEvent(UserAvatarChangedEvent event) {
        loadAvatarIcon(event);
    }

    /**
     * This event can be passed to loadAvatarIcon only because it is a UserAvatarChangedEvent, so
     * both event types take the same path.
     */
    public void onEvent(LoadAvatarAfterOnboardEvent event) {
        loadAvatarIcon(event);
    }

    protected void loadAvatarIcon(UserAvatarChangedEvent event) {
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        if (avatar != null) {
            avatar.setScaleType(scaleType);
        }
    }

    public void resetElement() {
        // This goes through the overridable setBorderColor, so a subclass decides how the white
        // border is applied.
        setBorderColor(Util.getColor(R.color.white));
    }

    public void setCustomAvatar(int id) {

    }

    public void setBorderColor(int borderColor) {
    }

    public void setBorderSize(float borderSize) {
    }

    public void setDefaultColor(int color) {
    }

    protected int getLayout() {
        return R.layout.view_circle_image_bordered;
    }

    public void setImageResource(int resId) {
        // Shows a resource icon centered inside a grey circle instead of a scaled photo; nothing
        // happens if inflation did not produce the avatar.
        if(avatar != null) {
            avatar.setImageResource(resId);
            avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatar.setBackgroundResource(R.drawable.circle_grey_inactive);
        }
    }
}

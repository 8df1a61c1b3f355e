/*
 * Two-sided header for an album match, each side with a title, a subtitle, a main avatar and an
 * optional others badge. init binds both sides from the layout and sets a 60dp minimum height.
 * setLeftUserDetails and setRightUserDetails then reset that side's badge, set its text, and show
 * the friend avatar and the extra-people count. The two main avatars are returned as anchors for
 * tips.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumMatchHeaderView extends RelativeLayout {

    BaseTextView titleLeft,subtitleLeft,titleRight,subtitleRight;
    /**
     * The others badges are hidden by resetElementLeft and resetElementRight, and shown by the
     * friends setters when othersSize is above 1.
     */
    AvatarIconView
            avatarOthersLeft, avatarOthersRight,
            avatarLeft, avatarRight
            ;
    /**
     * Optional in the layout; every use checks it for null.
     */
    View divider;

    public AlbumMatchHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context){

        LayoutInflater.from(context).inflate(getLayout(), this, true);

        setupLeftSide();

        setupRightSide();

        setMinimumHeight(Util.dpToPx(60));
    }

    public View getTipAnchor(){
        return avatarLeft;
    }

    public View getRightTipAnchor(){
        return avatarRight;
    }

    /**
     * Uses the unsuffixed ids, while setupRightSide uses ids ending in Right; both read from the
     * same inflated layout.
     */
    protected void setupLeftSide(){
        titleLeft = findViewById(R.id.title);
        subtitleLeft = findViewById(R.id.subtitle);
        avatarLeft = findViewById(R.id.avatar);
        avatarOthersLeft = findViewById(R.id.avatarOthers);

        divider = findViewById(R.id.divider);

        titleLeft.setSelected(true);
        subtitleLeft.setSelected(true);

        // reset runs only when the others badge was found in the layout.
        if (avatarOthersLeft != null) {
            avatarOthersLeft.reset();
        }
    }

    /**
     * Puts the badge back to its hidden, white-text state; setLeftFriends switches it to visible
     * light-black text when needed.
     */
    public void resetElementLeft(){
        avatarOthersLeft.setVisibility(GONE);
        avatarOthersLeft.setTextColor(Util.getColor(R.color.white));
    }

    protected void setupRightSide(){
        titleRight = findViewById(R.id.titleRight);
        subtitleRight = findViewById(R.id.subtitleRight);
        avatarRight = findViewById(R.id.avatarRight);
        avatarOthersRight = findViewById(R.id.avatarOthersRight);

        titleRight.setSelected(true);
        subtitleRight.setSelected(true);


        if (avatarOthersRight != null) {
            avatarOthersRight.reset();
        }
    }

    public void resetElementRight(){
        avatarOthersRight.setVisibility(GONE);
        avatarOthersRight.setTextColor(Util.getColor(R.color.white));
    }

    public void setLeftFriends(Friend friend, int othersSize){
        if (friend == null){
            avatarLeft.setFriend(null,true);
        }else {
            avatarLeft.setFriend(friend,false);
        }

        // The badge shows othersSize - 1, so othersSize 4 formats the string with "3". With 0 or 1
        // the badge is left as it was, so callers reset it first, as setLeftUserDetails does.
        if (othersSize > 1) {
            avatarOthersLeft.setVisibility(VISIBLE);
            avatarOthersLeft.setCustomAvatar(R.drawable.oval_white_alpha_border);
            avatarOthersLeft.setTextColor(Util.getColor(R.color.light_black_text));
            avatarOthersLeft.setText(Util.getString(R.string.album_more_photos_text, (othersSize-1)+""));
        }
    }

    public void setRightFriends(Friend friend, int othersSize){
        if (friend == null){
            avatarRight.setFriend(null,true);
        }else {
            avatarRight.setFriend(friend,false);
        }

        if (othersSize > 1) {
            avatarOthersRight.setVisibility(VISIBLE);
            avatarOthersRight.setCustomAvatar(R.drawable.oval_white_alpha_border);
            avatarOthersRight.setTextColor(Util.getColor(R.color.light_black_text));
            avatarOthersRight.setText(Util.getString(R.string.album_more_photos_text, (othersSize-1)+""));
        }
    }

    /**
     * The avatar is reset and its title emptied before the drawable is set as its background.
     */
    public void setLeftAvatarResource(int resId){
        avatarLeft.reset();
        avatarLeft.setTitle("");
        avatarLeft.setBackgroundResource(resId);
    }

    public void setRightAvatarResource(int resId){
        avatarRight.reset();
        avatarRight.setTitle("");
        avatarRight.setBackgroundResource(resId);
    }

    /**
     * Resets the badge first so a count from an earlier bind does not linger when othersSize drops
     * to 1 or below; the left subtitle's visibility is never changed.
     */
    public void setLeftUserDetails(String title, String subtitle, Friend friend, int othersSize){
        resetElementLeft();

        titleLeft.setText(title);
        titleLeft.setSelected(true);
        subtitleLeft.setText(subtitle);
        setLeftFriends(friend,othersSize);
    }

    public void setRightUserDetails(String title, String subtitle, Friend friend, int othersSize){
        resetElementRight();
        titleRight.setText(title);
        titleRight.setSelected(true);

        // A null subtitle hides both the right subtitle and the divider; any non-null value, even
        // an empty string, shows them again.
        if (subtitle == null) {
            subtitleRight.setVisibility(GONE);
            if (divider!=null){
                divider.setVisibility(GONE);
            }
        }else {
            subtitleRight.setVisibility(VISIBLE);
            if (divider!=null){
                divider.setVisibility(VISIBLE);
            }
            subtitleRight.setText(subtitle);
        }

        setRightFriends(friend,othersSize);
    }

    protected int getLayout() {
        return R.layout.album_match_header_view;
    }
}

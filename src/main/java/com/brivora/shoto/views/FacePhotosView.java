/*
 * Builds a compound view by inflating a layout that holds a toggleable avatar, a name label and a
 * photo-count label, then fills them from a friend, a face or a contact. A togglerActive flag
 * switches the view between two modes. In normal mode, avatar clicks and long clicks reach the
 * caller's listeners and a positive count is shown. In toggle mode, clicks flip the avatar state
 * and the count is hidden. countValue keeps the last count so that leaving toggle mode can restore
 * it.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleAvatarIconViewOverlay;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FacePhotosView extends RelativeLayout {
    ToggleAvatarIconViewOverlay avatar;
    BaseTextView name;
    BaseTextView count;

    /**
     * Last value passed to setPhotoCount, kept even while the label is hidden so hideToggler can
     * show it again.
     */
    int countValue;
    boolean togglerActive;

    public FacePhotosView(Context context) {
        super(context);
        init(context);
    }

    public FacePhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // Inflated with attachToRoot true, so the layout's children join this view and the
        // findViewById calls below resolve; a subclass overriding getLayout must still provide
        // avatar, name and count ids.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        avatar = (ToggleAvatarIconViewOverlay) findViewById(R.id.avatar);
        name = (BaseTextView) findViewById(R.id.name);
        count = (BaseTextView) findViewById(R.id.count);
        // Must run after the lookups above, since resetElement uses all three fields.
        resetElement();
        setClipChildren(false);
    }

    /**
     * Always returns true; the count ends GONE because hideToggler reapplies countValue, which
     * setPhotoCount(0) has just made 0.
     */
    public Boolean resetElement() {
        avatar.reset();
        setPhotoCount(0);
        avatar.setInitialState(false);
        hideToggler();
        return true;
    }

    /**
     * A null friend leaves the avatar image and name unchanged.
     */
    public void setAvatar(Friend friend) {
        if (friend != null) {
            avatar.setFriend(friend, false);
            name.setText(friend.getFancyName());
        }
        avatar.removeClickListener();
    }

    /**
     * The friend's avatar wins only when the friend is non-null and has one; otherwise the face
     * image is used, e.g. a friend without an avatar shows the face but still gets the friend's
     * name.
     */
    public void setAvatar(Friend friend, Face face) {
        if (friend != null && friend.hasAvatar()) {
            avatar.setFriend(friend, false);
        } else {
            avatar.setFace(face);
        }
        if (friend != null) {
            name.setText(friend.getFancyName());
        }
        avatar.removeClickListener();
    }

    public void setFaceAvatar(Face face) {
        avatar.setFace(face);
        name.setText(Util.getString(R.string.who_is_this));
        avatar.removeClickListener();
    }

    public void setMyFaceAvatar(Face face) {
        avatar.setFace(face);
        name.setText(Util.getString(R.string.you));
        avatar.removeClickListener();
    }

    public void setContact(Contact contact, Face face) {
        avatar.setFace(face);
        if (contact != null)
            name.setText(contact.getFancyName());
        avatar.removeClickListener();
    }

    /**
     * Shows the label only for a positive count outside toggle mode, e.g. 3 with the toggler
     * hidden shows "3", while 0, a negative value, or any value in toggle mode hides it;
     * countValue records it in every case.
     */
    public void setPhotoCount(int counter) {
        countValue = counter;
        if (counter > 0 && !togglerActive) {
            count.setVisibility(VISIBLE);
            count.setText(Integer.toString(counter));
        } else
            count.setVisibility(GONE);
    }

    public void setAvatarClickListener(final OnClickListener listener) {
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // In toggle mode the caller's listener is bypassed and the tap flips the avatar
                // instead.
                if (!togglerActive) {
                    if (listener != null) {
                        listener.onClick(view);
                    }
                } else {
                    toggle();
                }
            }
        });
    }

    public void setAvatarTouchListener(final OnTouchListener listener) {
        avatar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listener != null) {
                    listener.onTouch(view, motionEvent);
                }
                // Returns false so the touch is not consumed and the avatar's click and long-click
                // handling still run.
                return false;
            }
        });
    }

    public void setAvatarLongClickListener(final OnLongClickListener listener) {
        avatar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long presses are ignored entirely while toggle mode is on.
                if (!togglerActive) {
                    if (listener != null) {
                        listener.onLongClick(view);
                    }
                }
                // Returns false even when the listener ran, reporting the long press as not
                // handled.
                return false;
            }
        });
    }

    public void setTitle(String text) {
        name.setText(text);
    }

    public void setTitle(SpannableString ss) {
        name.setText(ss);
    }

    public void setTextColor(int color) {
        name.setTextColor(color);
    }

    public AvatarIconView getAvatar() {
        return avatar;
    }

    public BaseTextView getName() {
        return name;
    }

    public BaseTextView getCount() {
        return count;
    }

    public void showToggler() {
        togglerActive = true;
        avatar.showToggle();
        // Hides the label directly, leaving countValue intact for hideToggler.
        count.setVisibility(GONE);
    }

    public void hideCountView(){
        count.setVisibility(GONE);
    }

    public void hideToggler() {
        togglerActive = false;
        avatar.hideToggle();
        // Reapplies the saved count now that togglerActive is false, making the label visible
        // again if the count is positive.
        setPhotoCount(countValue);
    }

    public void setInitialTogglerState(Boolean isToggled) {
        avatar.setInitialState(isToggled);
    }

    public void setInitialTogglerStateForDrag(Boolean isToggled){
        avatar.setInitialStateDrag(isToggled);
    }

    public void setToggleListener(ToggleImageCallback toggleImageCallback) {
        // A null callback leaves any toggle listener already set on the avatar in place.
        if (toggleImageCallback != null) {
            avatar.setOnToggleClickListener(toggleImageCallback);
        }
    }

    public void toggle() {
        avatar.toggle();
    }

    protected int getLayout() {
        return R.layout.view_face_photos;
    }
}

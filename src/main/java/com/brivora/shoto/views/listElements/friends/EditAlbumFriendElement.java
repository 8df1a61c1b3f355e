/*
 * Shows an album member row with the friend's avatar, name, a details line and an optional
 * divider. setupElements looks up the children and makes a tap on the whole row act as a tap on
 * the edit button. As a result, the one listener given to setClickListener handles both taps. The
 * row also holds a selected-photo list and a photo-selector flag that callers set and read.
 */
package com.brivora.shoto.views.listElements.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.images.Divider;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumFriendElement extends RelativeLayout {
    AvatarIconViewThinBordered avatar;
    BaseTextView name;
    BaseTextView userDetails;
    Divider divider;
    AlphaBaseButton editButton;

    OnClickListener listener;
    Friend friend;

    boolean showPhotoSelectorDialog;

    List<Photo> selectedPhotos = new ArrayList<>();

    public EditAlbumFriendElement(Context context) {
        super(context);
        setupView(context);
    }

    protected void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_edit_album_friend, this, true);
        setupElements();
    }


    protected void setupElements() {
        avatar = (AvatarIconViewThinBordered) findViewById(R.id.avatarIcon);
        name = (BaseTextView) findViewById(R.id.userName);
        userDetails = (BaseTextView) findViewById(R.id.userDetails);
        divider = (Divider) findViewById(R.id.divider);
        editButton = (AlphaBaseButton) findViewById(R.id.editButton);
        // The row tap is replayed on the edit button. Until setClickListener runs, the button has
        // no listener, so the replay does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editButton.performClick();
            }
        });
        setShowPhotoSelectorDialog(false);
    }

    public void setShowPhotoSelectorDialog(boolean showPhotoSelectorDialog) {
        this.showPhotoSelectorDialog = showPhotoSelectorDialog;
    }

    public void setUser(Friend friend, Context context) {
        setUser(friend, true, context);
    }

    /**
     * clickEnabled is a boxed Boolean that is unboxed in the if, so null throws
     * NullPointerException. When enabled, the avatar installs its own listener from the context;
     * when disabled, any earlier listener is removed.
     */
    public void setUser(Friend friend, Boolean clickEnabled, Context context) {
        avatar.setFriend(friend, false);
        avatar.setClickEnabled(clickEnabled);

        if (!clickEnabled)
            avatar.removeClickListener();
        else
            avatar.setClickListener(context);
    }


    public void setName(String name) {
        this.name.setText(name);
    }

    public void setDetails(String details) {
        userDetails.setText(details);
    }

    public AvatarIconView getAvatar() {
        return avatar;
    }

    public void showDivider(Boolean makeVisible) {
        divider.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }

    public void setClickListener(OnClickListener _listener) {
        this.listener = _listener;
        editButton.setOnClickListener(_listener);
    }

    /**
     * friend must be non-null because its name is read. The avatar is reset before rebinding so
     * nothing from an earlier binding remains, and its clicks are turned off here.
     */
    public void setFriend(Friend friend) {
        this.friend = friend;
        avatar.resetElement();
        avatar.setFriend(this.friend, false);
        avatar.setClickEnabled(false);
        avatar.removeClickListener();

        setName(this.friend.name);
    }

    private boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public List<Photo> getSelectedPhotos() {
        return selectedPhotos;
    }

    /**
     * Keeps the caller's list itself, so changes on either side are shared with what
     * getSelectedPhotos returns.
     */
    public void setSelectedPhotos(List<Photo> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }
}

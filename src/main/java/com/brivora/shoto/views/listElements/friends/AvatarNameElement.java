/*
 * Shows an avatar above a label in a vertical, horizontally centred layout, for either an app
 * friend or a phone contact. Both constructors run init, which inflates the layout into this view,
 * looks up the two children and sets the large avatar size. The binding calls then push data to
 * those children, and each one removes the avatar's click listener.
 */
package com.brivora.shoto.views.listElements.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AvatarNameElement extends LinearLayout {
    AvatarIconView avatar;
    BaseTextView name;

    protected AvatarIconView.size size;

    public AvatarNameElement(Context context) {
        super(context);
        init(context);
    }

    public AvatarNameElement(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    protected void setSize(AvatarIconView.size size) {
        this.size = size;
        avatar.setSize(size);
    }

    protected void init(Context context) {
        // The children are attached to this layout before setupElements runs, because its
        // findViewById lookups would return null otherwise.
        LayoutInflater.from(context).inflate(R.layout.list_item_avatar_name_element, this, true);
        setupElements();
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);
    }

    protected void setupElements() {
        avatar = (AvatarIconView) findViewById(R.id.avatar);
        name = (BaseTextView) findViewById(R.id.name);
        setSize(AvatarIconView.size.large);
    }

    public void setUser(Friend friend, String details) {
        avatar.setFriend(friend, friend == null);
        avatar.removeClickListener();

        setName(details);
    }

    /**
     * contact must be non-null because its initials are read. The friend is cleared first, so the
     * avatar shows the default colour and the initials.
     */
    public void setContact(Contact contact, String details, int defaultColor) {
        setName(details);

        avatar.setFriend(null, false);
        avatar.setDefaultColor(defaultColor);
        avatar.setTitle(contact.getInitials());
        avatar.removeClickListener();
    }

    public void setName(String _text) {
        name.setText(_text);
    }

    public AvatarIconView getAvatar() {
        return avatar;
    }

    public void setAvatar(int resourceId) {
        avatar.setCustomAvatar(resourceId);
    }
}

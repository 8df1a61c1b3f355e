/*
 * Shows a friend row with an avatar, a name and a description built from the friend's stored data
 * and last-seen time. setupElements inflates the layout into this view and looks up the children.
 * setUser binds the avatar, sets its click behaviour and writes the description, while the name is
 * set on its own through setName.
 */
package com.brivora.shoto.views.listElements.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.Divider;
import com.brivora.shoto.views.images.UnreadIndicator;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONArray;

public class UserElement extends RelativeLayout {
    AvatarIconView avatar;
    BaseTextView name;
    BaseTextView description;
    UnreadIndicator unreadIndicator;
    Divider divider;
    RelativeLayout buttonHolder;
    View avatarHolder;

    public UserElement(Context context) {
        super(context);
        setupElements(context);
    }

    protected void setupElements(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_friends, this, true);
        avatarHolder = findViewById(R.id.avatarIconHolder);
        avatar = (AvatarIconView) findViewById(R.id.avatarIcon);

        name = (BaseTextView) findViewById(R.id.userName);
        description = (BaseTextView) findViewById(R.id.description);
        unreadIndicator = (UnreadIndicator) findViewById(R.id.unreadIndicator);
        buttonHolder = (RelativeLayout) findViewById(R.id.buttonHolder);
        divider = (Divider) findViewById(R.id.divider);
    }

    public void reset() {
        avatar.reset();
    }

    public void setUser(Friend friend, Context context) {
        setUser(friend, true, context);
    }

    /**
     * clickEnabled is unboxed, so null throws NullPointerException. When true, the avatar installs
     * its own listener from the context; when false, listeners are removed.
     */
    public void setUser(Friend friend, Boolean clickEnabled, Context context) {
        avatar.setFriend(friend, false);
        avatar.setClickEnabled(clickEnabled);

        if (!clickEnabled)
            avatar.removeClickListener();
        else
            avatar.setClickListener(context);

        // details becomes the first element of the JSON array in getData(). If parsing throws, the
        // error is reported and the raw string is used. For example, "[]" leaves details empty, so
        // the description is only the last-seen label and value. "[\"a\"]" gives "a", the
        // dot_small separator, then that text.
        String details = "";
        try {
            String friendData = friend.getData();
            if (friendData != null) {
                JSONArray data = new JSONArray(friend.getData());
                if (data.length() > 0) {
                    details = "" + data.getString(0);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            details = friend.getData();
        }

        String lastSeen = friend.getLastSeen();
        lastSeen = Util.getString(R.string.last_seen) + " " + lastSeen;
        details = details != null && !details.trim().isEmpty() ? details + " " + Util.getString(R.string.dot_small) + " " + lastSeen : lastSeen;
        setDescription(details);
    }


    public void setName(String _name) {
        this.name.setText(_name);
    }

    /**
     * null hides the description line. setUser always passes a non-null string, so the line stays
     * visible after it.
     */
    public void setDescription(String details) {
        if (details != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(details);
        } else {
            description.setVisibility(View.GONE);
        }
    }

    public AvatarIconView getAvatar() {
        return avatar;
    }

    public void showDivider(Boolean makeVisible) {
        divider.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }
}

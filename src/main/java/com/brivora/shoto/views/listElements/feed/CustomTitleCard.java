/*
 * Feed card whose setAvatar also sets the title from the notification's cover title. The title is
 * always set; the avatar is updated only for a self notification or a non-null friend, otherwise
 * it keeps what it showed before.
 */
package com.brivora.shoto.views.listElements.feed;

import android.view.View;

import com.brivora.shoto.models.Friend;

public class CustomTitleCard extends FeedElement {

    protected CustomTitleCard(View v) {
        super(v);
    }

    @Override
    protected void setAvatar(Friend friend) {
        Boolean isSelfNotification = notification.isSelf(friend);
        if (isSelfNotification || friend != null) {
            avatar.setFriend(friend, isSelfNotification);
        }

        title.setText(notification.getnCoverTitle());
    }
}

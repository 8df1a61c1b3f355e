/*
 * Builds the joined-event card shown when a friend joins through an invite. The layout is chosen
 * between demo and normal when the card is created. Binding shows the headline and the formatted
 * last-updated time, and a card tap launches the notification's intent.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.TimeUtil;

public class FriendJoinedInviteCard extends JoinedEventCard {

    protected FriendJoinedInviteCard(View rootView) {
        super(rootView);
    }

    public static FriendJoinedInviteCard init(Context context) {
        // The demo choice is made once at inflation, so a card keeps its layout for as long as it
        // is reused.
        int layout = shouldLoadDemo() ? R.layout.list_item_feed_joined_event_demo : R.layout.list_item_feed_joined_event;
        return new FriendJoinedInviteCard(LayoutInflater.from(context).inflate(layout, null));
    }

    @Override
    protected void setDescription(SpannableString headLine) {
        // A null headline invalidates the notification and returns before any view is changed.
        if (headLine == null) {
            notification.invalidate();
            return;
        }

        message.setText(headLine);
        String lastUpdated = TimeUtil.formatDateFromISOString(notification.lastUpdated);
        subtitle.setText(lastUpdated);
        // A new listener is set on every bind, replacing the previous one, so the button always
        // calls onClickAction for the current notification.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAction();
            }
        });
    }

    @Override
    public void handleClick() {
        notification.startIntent(itemView.getContext());
    }
}

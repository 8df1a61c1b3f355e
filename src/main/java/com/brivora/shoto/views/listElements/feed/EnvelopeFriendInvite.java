/*
 * A friend-invite variant of the nearby event card with its own layout. It puts the notification's
 * cover title and subtitle into the card's title and message and sends the share text to the share
 * field. It adds an analytics event to the inherited button handling.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.analytics.AnalyticsLib;

public class EnvelopeFriendInvite extends NearbyEventCard {
    protected EnvelopeFriendInvite(View rootView) {
        super(rootView);
    }

    public static EnvelopeFriendInvite init(Context context) {
        return new EnvelopeFriendInvite(LayoutInflater.from(context).inflate(R.layout.list_item_feed_envelope_friend_invite, null));
    }

    @Override
    protected void setCardDetails(SpannableString description) {
        tvShareText.setText(description);
        title.setText(notification.getnCoverTitle());
        message.setText(notification.getnCoverSubtitle());
        // The cover's own title and description are hidden, so the same text does not also appear
        // over the cover.
        coverView.getCoverTitle().setVisibility(View.GONE);
        coverView.getCoverDescription().setVisibility(View.GONE);
    }

    @Override
    protected void handleButtonClick() {
        super.handleButtonClick();
        // Tracked after the base handling has finished.
        AnalyticsLib.track("EFriendInvited_CTATapped");
    }
}

/*
 * Binds a feed notification to a cover-style card built from the multi-photo cover layout. init
 * inflates that layout and wraps it, and the two overrides fill the inherited cover view, title,
 * subtitle, message and action button from the inherited notification and notificationData fields.
 */
package com.brivora.shoto.views.listElements.feed.cover;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.views.listElements.feed.FeedElementMultiPhoto;

public class FeedElementCoverMultiPhoto extends FeedElementMultiPhoto {
    protected FeedElementCoverMultiPhoto(View v) {
        super(v);
    }

    /**
     * No parent view is passed, so the root comes back detached and is not added to any container
     * here.
     */
    public static FeedElementCoverMultiPhoto init(Context context) {
        return new FeedElementCoverMultiPhoto(LayoutInflater.from(context).inflate(R.layout.list_item_feed_cover_multi_photo, null));
    }


    @Override
    protected void setCoverDetails() {
        coverView.setCoverAssets(notification.getCoverAssets());
    }

    @Override
    protected void setCardDetails(SpannableString description) {
        // Title and subtitle come from the notification's cover text, while the description
        // argument goes to the message line.
        title.setText(notification.getnCoverTitle());
        subtitle.setText(notification.getnCoverSubtitle());
        message.setText(description);

        actionButton.setText(notificationData.getActionButtonText());
    }


}

/*
 * Binds a feed notification to a cover-style card built from the single-photo cover layout, while
 * reusing the multi-photo base class. init inflates and wraps the layout, and the overrides copy
 * the cover assets, the cover title and subtitle, the description and the action text into the
 * inherited views.
 */
package com.brivora.shoto.views.listElements.feed.cover;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.views.listElements.feed.FeedElementMultiPhoto;

public class FeedElementCoverSinglePhoto extends FeedElementMultiPhoto {
    protected FeedElementCoverSinglePhoto(View v) {
        super(v);
    }

    public static FeedElementCoverSinglePhoto init(Context context) {
        // No parent view is passed, so the root comes back detached and is not added to any
        // container here.
        return new FeedElementCoverSinglePhoto(LayoutInflater.from(context).inflate(R.layout.list_item_feed_cover_single_photo, null));
    }


    @Override
    protected void setCoverDetails() {
        coverView.setCoverAssets(notification.getCoverAssets());
    }

    @Override
    protected void setCardDetails(SpannableString description) {
        title.setText(notification.getnCoverTitle());
        subtitle.setText(notification.getnCoverSubtitle());
        message.setText(description);

        actionButton.setText(notificationData.getActionButtonText());
    }


}

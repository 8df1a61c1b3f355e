/*
 * Trip variant of the multi-photo card that inflates the single-photo cover layout and shows a
 * fixed default cover image. A button tap runs the inherited action and then sets the label to
 * Requesting, both on screen and on the NotificationData, so the label stays with the data.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;

public class FeedElementTripMultiPhoto extends FeedElementMultiPhoto {

    protected FeedElementTripMultiPhoto(View view) {
        super(view);
    }

    public static FeedElementTripMultiPhoto init(Context context) {
        return new FeedElementTripMultiPhoto(LayoutInflater.from(context).inflate(R.layout.list_item_feed_cover_single_photo, null));
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        super.setNotificationData(notificationData);

    }

    @Override
    protected void setCoverDetails() {
        coverView.getCoverViewImage1().loadPhotoFromResource(R.drawable.default_cover_art);
    }

    @Override
    protected void handleButtonClick() {
        super.handleButtonClick();
        // Set after super.handleButtonClick, so this label replaces any text the parent action
        // set.
        actionButton.setText(Util.getString(R.string.requesting));
        notificationData.setActionButtonText(Util.getString(R.string.requesting));
    }
}

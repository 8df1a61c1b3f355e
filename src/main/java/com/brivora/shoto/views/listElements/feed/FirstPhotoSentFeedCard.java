/*
 * Builds the milestone card for the first-photo-sent layout. It keeps the parent's tap handling
 * and logs a "MilestoneTrip_viewed" event after it.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.analytics.AnalyticsLib;

public class FirstPhotoSentFeedCard extends MilestoneFeedCard {

    protected FirstPhotoSentFeedCard(View rootView) {
        super(rootView);
    }

    public static FirstPhotoSentFeedCard init(Context context) {
        return new FirstPhotoSentFeedCard(LayoutInflater.from(context).inflate(R.layout.list_item_first_photo_sent_milestone, null));
    }

    @Override
    public void handleClick() {
        // The parent's tap handling runs first, so the analytics call happens only after its
        // navigation.
        super.handleClick();
        sendCardClickAnalytics();
    }

    private void sendCardClickAnalytics() {
        AnalyticsLib.track("MilestoneTrip_viewed");
    }

}

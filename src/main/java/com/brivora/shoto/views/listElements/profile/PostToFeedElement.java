/*
 * A profile list card for posting to the feed: it reuses the avatar element's binding and click
 * handling, hides the action button after each bind, and sends an analytics event after each
 * click.
 */
package com.brivora.shoto.views.listElements.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;

public class PostToFeedElement extends ProfileAvatarElement {

    public static PostToFeedElement init(Context context) {
        return new PostToFeedElement(LayoutInflater.from(context).inflate(R.layout.item_post_to_feed_card, null));
    }

    public PostToFeedElement(View itemView) {
        super(itemView);
    }

    @Override
    protected void setData() {
        super.setData();
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleClick() {
        super.handleClick();
        sendCardCLickAnalytics();
    }

    /**
     * Type is "Friend" when the current user id equals the notification's subjectId and "User"
     * otherwise; user_id() must not return null.
     */
    private void sendCardCLickAnalytics() {        final String type = Constants.user_id().equals(notification.subjectId) ? "Friend":"User";
        AnalyticsLib.track("FeedPost_viewed", new EventProperties("Type", type));
    }
}

/*
 * Shows a milestone card on top of the album-invite card, with a smiley image chosen by the
 * notification kind. setCoverDetails runs the parent's cover setup first and then picks the
 * received or sent drawable. The card and button click handlers run the parent's handling first
 * and then log analytics for that kind. Both click actions end in openActivity, with false for a
 * card tap and true for a button tap. The avatar shows the friend when there is one and falls back
 * to the notification's contact otherwise.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

public class MilestoneFeedCard extends FeedElementAlbumInvite {

    BaseAppCompatImageView imageSmiley;

    protected MilestoneFeedCard(View view) {
        super(view);
    }

    public static MilestoneFeedCard init(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.list_item_feed_milestone, null);
        return new MilestoneFeedCard(cardView);
    }

    @Override
    protected void setupElements(View view) {
        super.setupElements(view);
        // The smiley view is looked up only after the parent's setup has finished.
        this.imageSmiley = view.findViewById(R.id.smile_image);
    }

    @Override
    protected void setCoverDetails() {
        super.setCoverDetails();
        // Only firstPhotosReceived gets the received drawable. Every other kind, including
        // firstPhotosShared and tripMilestone, gets the sent drawable.
        if (notification.kind(States.notificationType.firstPhotosReceived)) {
            this.imageSmiley.setImageResource(R.drawable.feed_first_photo_recieved);
        } else {
            this.imageSmiley.setImageResource(R.drawable.feed_first_photo_sent);
        }
    }

    @Override
    protected void setAvatar(Friend friend) {
        // When the layout has no avatar, nothing happens. A null friend switches to showing the
        // notification's contact.
        if (avatar != null) {
            if (friend != null) {
                avatar.setFriend(friend, false);
            } else {
                avatar.setContact(notification.getContact());
            }
        }
    }

    @Override
    public void handleClick() {
        super.handleClick();
        sendCardCLickAnalytics();
    }

    @Override
    protected void handleButtonClick() {
        super.handleButtonClick();
        sendActionButtonAnalytics();
    }

    private void sendActionButtonAnalytics() {
        // Only three kinds are tracked. For any other notification kind, a button tap logs
        // nothing.
        if (notification.kind(States.notificationType.firstPhotosReceived)) {
            AnalyticsLib.track("MilestoneFirstPhotos_CTATapped");
        } else if (notification.kind(States.notificationType.firstPhotosShared)) {
            AnalyticsLib.track("MilestoneFirstShare_CTATapped");
        } else if (notification.kind(States.notificationType.tripMilestone)) {
            AnalyticsLib.track("MilestoneTrip_CTATapped");
        }
    }

    private void sendCardCLickAnalytics() {
        // Card-tap analytics are sent only for firstPhotosReceived. Other kinds log nothing on a
        // card tap.
        if (notification.kind(States.notificationType.firstPhotosReceived)) {
            AnalyticsLib.track("MilestoneFirstPhotos_viewed");
        }
    }

    @Override
    public void onClickAction() {
        openActivity(false);
    }

    @Override
    protected void onButtonClickAction() {
        openActivity(true);
    }
}

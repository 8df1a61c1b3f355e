/*
 * Shows a feed card that invites the user to request photos from one friend, with two avatars, a
 * photo count and an action button. During setup the card finds its extra views, sizes itself and
 * registers on the EventBus. Binding stores the friend, and a tap submits a
 * RequestControllerFriend for that friend. When a FriendRequestedEvent arrives for the same
 * friend, the card dismisses itself with an animation on the UI thread.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.RequestControllerFriend;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconViewRect;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

public class RequestPhotosCard extends FeedElementPhoto {

    BaseTextView photoCountTxt;
    AvatarIconViewRect avatarIcon2;
    /**
     * Set on every setAvatar call, even to null, and used both by handleClick and by the event
     * match.
     */
    Friend friend;

    protected RequestPhotosCard(View rootView) {
        super(rootView);
    }

    public static RequestPhotosCard init(Context context) {
        int layoutId = shouldLoadDemo() ?
                R.layout.list_item_feed_request_photos_card_demo : R.layout.list_item_feed_request_photos_card;
        return new RequestPhotosCard(LayoutInflater.from(context).inflate(layoutId, null));
    }


    @Override
    protected void setupAvatarView() {
        if (avatar instanceof AvatarIconViewThinBordered) {
            ((AvatarIconViewThinBordered) avatar).setBorderSize(2);
            ((AvatarIconViewThinBordered) avatar).setBorderColor(Util.getColor(R.color.white));
        }
    }

    @Override
    protected void setCardColor() {

    }

    @Override
    protected void setupDimensions() {
        // The height is 40dp plus the medium-large notification height from CalculatedConstants,
        // and it is written into the root's RecyclerView layout params.
        ITEM_HEIGHT = Util.dpToPx(40) + CalculatedConstants.getInstance().getNotificationsMediumLargeHeight();
        RecyclerView.LayoutParams rootParams = getRootLayoutParams();
        rootParams.height = ITEM_HEIGHT;
        rootView.setLayoutParams(rootParams);
    }

    @Override
    protected void setupElements(View rootView) {
        // These views are looked up before super.setupElements runs, and avatarIcon2 is sized to
        // 55 by 45 dp afterwards.
        avatarIcon2 = (AvatarIconViewRect) rootView.findViewById(R.id.avatarIcon2);
        photoCountTxt = (BaseTextView) rootView.findViewById(R.id.photoCountTxt);
        super.setupElements(rootView);

        avatarIcon2.setDimensions(Util.dpToPx(55), Util.dpToPx(45));
        // The card registers itself as an EventBus subscriber here, so onEvent receives
        // FriendRequestedEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setAvatar(Friend friend) {
        Boolean isCurrentUser = notification.isSelf(friend);
        // The main avatar is updated only for the current user or a non-null friend; otherwise it
        // keeps its previous image.
        if (isCurrentUser || friend != null) {
            avatar.setFriend(friend, isCurrentUser);
        }
        this.friend = friend;

        // The second avatar always gets a null friend with the current-user flag set to true.
        avatarIcon2.setFriend(null, true);
    }


    @Override
    protected void setCardDetails(SpannableString title) {
        this.title.setText(title);
        subtitle.setText(notification.getnCoverSubtitle());
        // The count is photos plus videos, for example 3 photos and 2 videos shows "5".
        photoCountTxt.setText(Integer.toString(notification.getPhotoCount() + notification.getVideoCount()));
        actionButton.setText(Util.getString(R.string.title_request_photos).toUpperCase());
    }

    @Override
    protected void launchTextTask() {
    }

    @Override
    protected void setCoverDetails() {

    }



    @Override
    public void handleClick() {
        // A tap does nothing when the bound friend is null.
        if (friend != null) {
            AnalyticsLib.track("FaceRequestCard_RequestTapped");
            RequestControllerFriend controller = new RequestControllerFriend(friend, false);
            controller.submit(itemView.getContext());
        }
    }

    public void onEvent(final FriendRequestedEvent event) {
        // The match uses otherId, and both friends must be non-null; the dismissal is posted to
        // the UI thread.
        if ((event.getFriend() != null && friend != null &&
                event.getFriend().otherId.equals(friend.otherId))) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissAnimated();
                }
            });
        }
    }
}

/*
 * Shows a feed card for a photo request that reads differently depending on whether the user has
 * already swapped photos. The binding sets the title, the message and the avatar strip of friends,
 * and setNotificationData sets the action button text after the superclass has stored the
 * notification. Opening the card, when no swap dialog exists yet, goes to the album view for a
 * share target or to the trip view for a trip target. Before a swap, a trip opens only if it has
 * at least one active album.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;

import java.util.ArrayList;

public class PhotosRequestedCard extends SwappableJournalCard {
    protected PhotosRequestedCard(View rootView) {
        super(rootView);
    }

    public static PhotosRequestedCard init(Context context) {
        // The demo layout is chosen whenever shouldLoadDemo() is true; both layouts go through the
        // same constructor.
        int layoutId = shouldLoadDemo() ?
                R.layout.list_item_feed_photos_request_card_demo : R.layout.list_item_feed_photos_request_card;
        return new PhotosRequestedCard(LayoutInflater.from(context).inflate(layoutId, null));
    }

    @Override
    protected void setCardDetails(SpannableString subtitle) {
        // The superclass is not called, so the title, message and avatars are filled in here
        // alone.
        title.setText(subtitle);

        if (notification.isHasSwapped()) {
            message.setText(Util.getString(R.string.view_them));
        } else {
            message.setText(Util.getString(R.string.feed_photos_request_card_subtitle));
        }

        // The friends list is copied into a new ArrayList before it goes to the adapter, and the
        // total friend count is passed to the adapter as a separate value.
        ArrayList allFriends = new ArrayList<>(notification.getFriendsList());

        avatarAdapter.setData(allFriends, notification.getTotalFriends());
        avatarAdapter.setNotification(notification);
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        // The superclass call must come first, because it makes notification available for the
        // swapped check below.
        super.setNotificationData(notificationData);
        if (notification.isHasSwapped()) {
            actionButton.setText(Util.getString(R.string.view));
        } else {
            actionButton.setText(Util.getString(R.string.share_and_get));
        }
    }

    @Override
    protected void openSwapDialog() {
        // Nothing happens once photosSwapDialog has been created, and nothing happens for a target
        // that is neither a share nor a trip.
        if (photosSwapDialog == null) {
            if (notification.targetType(States.targetType.share)) {
                Share share = notification.getShare();
                // A missing share or album ends the tap quietly, with no activity started.
                if (share != null) {
                    Album album = share.getAlbum();
                    if (album != null) {
                        if (notification.isHasSwapped()) {
                            Intent intent = new Intent(itemView.getContext(), AlbumViewActivityNew.class);
                            intent.putExtra(States.extras.albumId.value(), album.albumId);
                            itemView.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(itemView.getContext(), AlbumViewActivityNew.class);
                            intent.putExtra(States.extras.albumId.value(), album.albumId);
                            itemView.getContext().startActivity(intent);
                        }
                    }
                }
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip != null) {
                    if (notification.isHasSwapped()) {
                        Intent intent = new Intent(itemView.getContext(), TripViewActivityNew.class);
                        intent.putExtra(States.extras.tripId.value(), trip.tripId);
                        itemView.getContext().startActivity(intent);
                    } else {
                        // Only open the trip if it has at least one active album
                        if (!ModelUtil.searchIn(Album.class, "AlbumId",
                                "Status = 'active'", new ModelUtil.ParamsList(trip.getAlbumIds())).isEmpty()) {
                            Intent intent = new Intent(itemView.getContext(), TripViewActivityNew.class);
                            intent.putExtra(States.extras.tripId.value(), trip.tripId);
                            itemView.getContext().startActivity(intent);
                        }
                    }
                }
            }
        }
    }
}

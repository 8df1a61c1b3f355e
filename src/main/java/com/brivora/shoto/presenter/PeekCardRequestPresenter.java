/*
 * Holds the friend, trip, cover assets and notification kind behind a request card, and acts on
 * them. It can open the photo selection dialog prefilled with that friend and those assets, and it
 * can open the trip screen. The data comes either from a NotificationData, which takes its first
 * trip, or is passed in directly. openComposeWindow stores the trip it is given before anything
 * else. That trip is then the one openTripActivity uses when the dialog's onDone fires.
 */
package com.brivora.shoto.presenter;

import android.content.Context;
import android.content.Intent;

import com.activeandroid.Model;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class PeekCardRequestPresenter {

    NotificationData notificationData;
    Friend friend;
    Trip trip;
    List<AssetInterface> coverAssets;
    String kind;

    public PeekCardRequestPresenter(NotificationData notificationData) {
        this.notificationData = notificationData;
        friend = notificationData.getFriend();
        coverAssets = notificationData.getNotification().getCoverAssets();
        kind = notificationData.getNotification().kind;
        // trip stays null when the notification has no trips. openTripActivity reads trip.tripId,
        // so a trip must be set before it is called, for example by openComposeWindow.
        if (notificationData.getNotification().getTrips() != null
                        && notificationData.getNotification().getTrips().size() > 0) {
            trip = notificationData.getNotification().getTrips().get(0);
        }
    }

    public PeekCardRequestPresenter(Trip trip, Friend friend, List<AssetInterface> coverAssets, String kind) {
        this.friend = friend;
        this.coverAssets = coverAssets;
        this.kind = kind;
        this.trip = trip;
    }

    /**
     * Overwrites any trip set by a constructor, so a later openTripActivity opens this trip.
     */
    public void openComposeWindow(Context context, Trip trip, boolean openTripActivity) {

        this.trip = trip;
        TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
        List<Model> friendList = new ArrayList<>();
        // The dialog takes a list of Model, so the single friend is wrapped in one.
        friendList.add(friend);
        PhotoSelectionDialog photoSelectionDialog = new PhotoSelectionDialog(context, tripGroupDecorator, true);
        photoSelectionDialog.setAssetInterfaces(coverAssets);
        photoSelectionDialog.setAlbum(tripGroupDecorator);
        photoSelectionDialog.setFromRequest(true);
        photoSelectionDialog.setSelectedFriends(friendList);
        // Starts with all photos selected and with the friend preselected as the recipient.
        photoSelectionDialog.setSelectedAllPhotos(true);
        photoSelectionDialog.slideUpManually();
        photoSelectionDialog.setNotificationKind(kind);
        photoSelectionDialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onAddMemberClicked() {

            }

            @Override
            public void onDone() {
                // After the dialog finishes, the trip screen opens with the activities tab forced
                // only when the caller asked for it.
                if (openTripActivity) {
                    PeekCardRequestPresenter.this.openTripActivity(context, true);
                }
            }
        });
    }

    public void openTripActivity(Context context, boolean forceOpenActivitiesTab) {
        Intent intent = new Intent(context, TripViewActivityNew.class);
        intent.putExtra(States.extras.tripId.value(), trip.tripId);
        // The extra holds the calling context's class name, for example the activity that showed
        // the card.
        intent.putExtra("comingFrom", context.getClass().getName());
        intent.putExtra("forceOpenActivitiesTab", forceOpenActivitiesTab);
        context.startActivity(intent);
    }

}

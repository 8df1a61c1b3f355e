/*
 * Turns taps on an outbox notification card into work: sending a reminder, joining an event by
 * code, opening photo selection or viewer dialogs, starting creation or detail activities, and
 * marking the notification deleted. Every method reads the shared OutboxData, its creator and its
 * notification. Results go back to the card through the callback passed to the constructor, which
 * reports join results and removes the item. Flags on the creator, such as action-complete and
 * should-request, are changed here so that later taps behave differently.
 */
package com.brivora.shoto.viewHolder.outbox.factory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ReminderUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.viewHolder.outbox.NotificationActionElement;
import com.brivora.shoto.views.dialogs.PhotoViewerDialog;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class NotificationFactoryPresenter {

    /**
     * joinEvent checks this for null, but changeUpdatedRecently(true) calls removeItem on it
     * directly, so it must be non-null whenever removal is requested.
     */
    NotificationActionElement.NotificationActionElementCallback callback;
    OutboxData outboxData;

    public NotificationFactoryPresenter(
            OutboxData outboxData,
            NotificationActionElement.NotificationActionElementCallback callback) {

        this.outboxData = outboxData;

        this.callback = callback;
    }

    public void sendReminder() {

        // Once a reminder has been confirmed as sent, the action-complete flag blocks further
        // taps, so a repeated tap does nothing.
        if(!outboxData.getOutboxDataCreator().isActionComplete()) {

            AnalyticsLib.track("ReminderCard_Tapped");

            ReminderUtil.sendReminder(
                    outboxData.getNotification(),
                    outboxData.getNotification().notificationId,
                    "",
                    outboxData.getNotification().getLockedPhotosShareId(),
                    new ReminderUtil.ReminderCallback() {
                        @Override
                        public void onRemind(boolean isSent) {
                            // The flags change only on a confirmed send. A failed send leaves the
                            // action open, so the card can be tapped again.
                            if(isSent) {
                                outboxData.getOutboxDataCreator().setActionComplete(true);
                                outboxData.getNotification().setReminderState(Notification.ALREADY_REMINDED);
                            }
                        }
                    });

            // track requesting state
            if(outboxData.getOutboxDataCreator().shouldRequest()) {
                AnalyticsLib.track("requestbuttontapped");

                outboxData.getOutboxDataCreator().setShouldRequest(false);
            } else {
                AnalyticsLib.track("remindbuttontapped");
            }
        }
    }

    public void joinEvent() {

        // eventCode must not be null because isEmpty is called on it. When it is empty, the
        // envelope's code is used instead, and with no envelope the method returns without sending
        // anything.
        String eventCode  = outboxData.getOutboxDataCreator().eventCode;
        if (eventCode.isEmpty()) {
            if (outboxData.getOutboxDataCreator().getEnvelope() == null) {
                return;
            }
            eventCode = outboxData.getOutboxDataCreator().getEnvelope().code;
        }

        EnvelopeUtil.sendCode(eventCode, new EnvelopeUtil.EventJoinCallBack() {
            @Override
            public void onEventJoined(Envelope eventJoined) {
                if (callback != null) {
                    callback.onEventJoined(true, eventJoined);
                }
            }

            @Override
            public void onEventJoinError(int error) {
                if (callback != null) {
                    // The error path also passes true. Only the null envelope tells the receiver
                    // that the join failed.
                    callback.onEventJoined(true, null);
                }
            }
        }, true);
    }

    public void openPhotoSelectionAllSelected(Context context) {
        List assets = outboxData.getOutboxDataCreator().getFriendsList();
        // The raw friends list is copied into a new typed list for the dialog, so its elements
        // must be Model instances.
        List<Model> friends = new ArrayList<>();
        friends.addAll(assets);
        Album album = outboxData.getOutboxDataCreator().getAlbum();
        PhotoSelectionDialog dialog = new PhotoSelectionDialog(context, album, true);
        dialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getMyAssets());
        dialog.setAlbum(album);
        dialog.setFromRequest(true);
        dialog.setSelectedFriends(friends);
        // The dialog opens as a request with every photo preselected and the stored friends
        // already chosen.
        dialog.setSelectedAllPhotos(true);
        dialog.slideUpManually();
        dialog.setNotificationKind(outboxData.getNotification().getKind());
        dialog.setCardType(0);
        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onDone() {
                // Finishing the selection marks the notification deleted and removes the card.
                changeUpdatedRecently(true);
            }

            @Override
            public void onAddMemberClicked() {

            }
        });

        AnalyticsLib.track("collpasedcardtapped",
                new EventProperties("type", Util.getString(R.string.share_and_get)));
    }

    /**
     * Whatever its name, this sends a status update of "deleted" for the notification on the
     * background executor. When shouldRemoveItem is true, the card is removed at once without
     * waiting for that update.
     */
    public void changeUpdatedRecently(boolean shouldRemoveItem) {
        RequestParams updatedParam = new RequestParams();
        updatedParam.put("status", States.status.deleted.value());
        ModelUpdaterTask task = new ModelUpdaterTask(outboxData.getNotification(), updatedParam);
        task.executeOnExecutor(AsyncTaskExecutor.getExecutor());

        if (shouldRemoveItem) {
            callback.removeItem();
        }
    }

    public void openPhotoViewer(Context context) {
        PhotoViewerDialog dialog = new PhotoViewerDialog(context, outboxData.getOutboxDataCreator().getAlbum(), false);
        // The viewer shows the user's own assets when there are any and otherwise falls back to
        // the cover assets.
        if (outboxData.getOutboxDataCreator().getMyAssets().size() > 0) {
            dialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getMyAssets());
        } else {
            dialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getCoverAssets());
        }
        List<Model> selectedFriends = new ArrayList<>();
        // Friends come from friendsList when it is non-empty, otherwise from sharedWithFriends.
        // For example, with no listed friends and two shared friends, those two are preselected;
        // with neither, the list stays empty.
        if (outboxData.getOutboxDataCreator().getFriendsList().size() != 0) {
            selectedFriends.addAll(outboxData.getOutboxDataCreator().getFriendsList());
        } else if (outboxData.getOutboxDataCreator().getSharedWithFriends().size() != 0) {
            selectedFriends.addAll(outboxData.getOutboxDataCreator().getSharedWithFriends());
        }
        dialog.setSelectedFriends(selectedFriends);
        dialog.slideUpManually();
    }

    public void openCreateEnvelope(Context context) {
        Intent toEvents = new Intent(context, CreateEventNativeActivity.class);
        context.startActivity(toEvents);
    }

    public void openActivity(Context context, boolean openComments) {

        // Album view is the default. A trip target switches to the trip screen keyed by tripId,
        // and an envelope target to the event screen keyed by envelopeId. Any other target opens
        // the album screen with targetId as albumId.
        Class openActivityClass = AlbumViewActivityNew.class;
        Bundle extras = new Bundle();
        if (outboxData.getNotification().targetType(States.targetType.trip)) {
            openActivityClass = TripViewActivityNew.class;
            extras.putString(States.extras.tripId.value(), outboxData.getNotification().targetId);
        } else if (outboxData.getNotification().targetType(States.targetType.envelope)) {
            openActivityClass = EventViewActivityNew.class;
            extras.putString(States.extras.envelopeId.value(), outboxData.getNotification().targetId);
        } else {
            extras.putString(States.extras.albumId.value(), outboxData.getNotification().targetId);
        }
        // openComments is passed along so the destination can open straight on its activities tab.
        extras.putBoolean("forceOpenActivitiesTab", openComments);
        Intent intent = new Intent(context, openActivityClass);
        intent.putExtras(extras);
        context.startActivity(intent);
    }
}

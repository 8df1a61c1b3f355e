/*
 * Turns taps on one notification card into actions: sending a reminder, joining an event, opening
 * the photo selection or photo viewer dialogs, launching the album, trip or event screen, marking
 * the notification seen or deleted, and logging analytics. Every method reads the same OutboxData.
 * Its creator object supplies the album, assets, friends, share and action flags, and its
 * Notification supplies the kind, target and ids. Outcomes go back to the card through the
 * NotificationActionElementCallback, both for join results and for removing the card. Finishing a
 * selection in the photo selection dialog calls changeUpdatedRecently, which deletes the
 * notification.
 */
package com.brivora.shoto.pojo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Update;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.ReminderUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.viewHolder.outbox.NotificationActionElement;
import com.brivora.shoto.views.dialogs.PhotoViewerDialog;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class NotificationActionPresenter {
    /**
     * Created once in the constructor and used only by markAsSeen.
     */
    NotificationUtil notificationUtil;
    OutboxData outboxData;
    /**
     * joinEvent checks this for null before reporting, while changeUpdatedRecently uses it
     * directly when asked to remove the card.
     */
    NotificationActionElement.NotificationActionElementCallback callback;

    public NotificationActionPresenter(OutboxData outboxData, NotificationActionElement.NotificationActionElementCallback callback) {
        this.outboxData = outboxData;
        this.callback = callback;
        notificationUtil = new NotificationUtil();
    }

    /**
     * Does nothing once the creator's action is complete, so a card that has already reminded
     * can't send again. Only a successful reminder callback sets that flag and moves the
     * notification to ALREADY_REMINDED. A failure leaves both unchanged, so the user can tap
     * again.
     */
    public void sendReminder() {
        if (!outboxData.getOutboxDataCreator().isActionComplete()) {
            sendAnalyticsEventOnCardClicked();
            AnalyticsLib.track("ReminderCard_Tapped");
            // Passes the notification, its id, an empty string and the notification's
            // locked-photos share id.
            ReminderUtil.sendReminder(outboxData.getNotification(), outboxData.getNotification().notificationId, "", outboxData.getNotification().getLockedPhotosShareId(),
                    new ReminderUtil.ReminderCallback() {
                @Override
                public void onRemind(boolean success) {
                    if (success) {
                        outboxData.getOutboxDataCreator().setActionComplete(true);
                        outboxData.getNotification().setReminderState(Notification.ALREADY_REMINDED);
                    }
                }
            });
            // The request/remind event is logged right after the call, whatever the reminder's
            // outcome. shouldRequest is one-shot: the tap that finds it set logs a request and
            // clears it, and later taps log a remind.
            if(outboxData.getOutboxDataCreator().shouldRequest()){
                AnalyticsLib.track("requestbuttontapped");
                outboxData.getOutboxDataCreator().setShouldRequest(false);
            }else{
                AnalyticsLib.track("remindbuttontapped");
            }
        }
    }

    /**
     * Prefers the creator's eventCode and falls back to the envelope's code when eventCode is
     * empty. With an empty code and no envelope it returns without sending anything.
     */
    public void joinEvent() {
        String eventCode = outboxData.getOutboxDataCreator().eventCode;
        if(eventCode.isEmpty()) {
            if(outboxData.getOutboxDataCreator().getEnvelope() == null)
                return;

            eventCode = outboxData.getOutboxDataCreator().getEnvelope().code;
        }

        EnvelopeUtil.sendCode(eventCode,
                new EnvelopeUtil.EventJoinCallBack() {
                    @Override
                    public void onEventJoined(Envelope envelope) {
                        if(callback != null) {
                            callback.onEventJoined(true, envelope);
                        }
                    }

                    // The error code is dropped, so the callback only learns that the join failed
                    // and receives a null envelope.
                    @Override
                    public void onEventJoinError(int code) {
                        if(callback != null) {
                            callback.onEventJoined(false, null);
                        }
                    }
                }, true);
    }

    /**
     * Opens the selection dialog preloaded with the creator's album, own assets and friends, with
     * all photos selected and flagged as coming from a request. The friends go into a new list
     * object, so the dialog does not hold the creator's list itself.
     */
    public void openPhotoSelectionAllSelected(Context context) {
        List<Model> tempFriendsList = new ArrayList<>();
        tempFriendsList.addAll(outboxData.getOutboxDataCreator().getFriendsList());

        Album album = outboxData.getOutboxDataCreator().getAlbum();
        PhotoSelectionDialog photoSelectionDialog = new PhotoSelectionDialog(context, album, true);
        photoSelectionDialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getMyAssets());
        photoSelectionDialog.setAlbum(album);
        photoSelectionDialog.setFromRequest(true);

        photoSelectionDialog.setSelectedFriends(tempFriendsList);
        photoSelectionDialog.setSelectedAllPhotos(true);
        photoSelectionDialog.slideUpManually();

        photoSelectionDialog.setNotificationKind(outboxData.getNotification().getKind());

        // Face-photo reminder cards get card type 2. Every other kind, including a null kind, gets
        // 0.
        if(outboxData.getNotification().getKind() != null
                && outboxData.getNotification().getKind().equals(States.notificationType.facePhotosReminder.value()))
            photoSelectionDialog.setCardType(2);
        else
            photoSelectionDialog.setCardType(0);

        // Finishing the selection deletes the notification and removes the card, and the
        // add-member hook does nothing.
        photoSelectionDialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onDone() {
                changeUpdatedRecently(true);
            }

            @Override
            public void onAddMemberClicked() {

            }
        });

        // The tap is tracked with the share-and-get string as its type once the dialog is set up.
        AnalyticsLib.track("collpasedcardtapped",
                new EventProperties("type", Util.getString(R.string.share_and_get)));
    }

    /**
     * Marks the notification deleted in two places. A ModelUpdaterTask is queued on the shared
     * executor with status deleted, and an ActiveAndroid Update sets the local row's Status on the
     * calling thread, so the local change does not wait for the task. removeFromOutbox decides
     * whether the card is also removed through the callback.
     */
    public void changeUpdatedRecently(boolean removeFromOutbox) {
        RequestParams paramsToChangeStatus = new RequestParams();
        paramsToChangeStatus.put("status", States.status.deleted.value());
        new ModelUpdaterTask(outboxData.getNotification(),
                paramsToChangeStatus).executeOnExecutor(AsyncTaskExecutor.getExecutor());

        // The notification id is bound as a query parameter, and the status value is a fixed
        // literal.
        new Update(Notification.class).set("Status = 'deleted'")
                .where("NotificationId = ?", outboxData.getNotification().notificationId).execute();

        if (removeFromOutbox) callback.removeItem();
    }

    /**
     * Shows the creator's own assets, or the cover assets when there are none. Selected friends
     * come from the friends list, then from the shared-with list, and otherwise stay empty. For
     * example, 0 friends and 3 shared-with friends preselects those 3.
     */
    public void openPhotoViewer(Context context) {
        PhotoViewerDialog photoViewerDialog = new PhotoViewerDialog(context, outboxData.getOutboxDataCreator().getAlbum(), false);
        if (outboxData.getOutboxDataCreator().getMyAssets().size() > 0) {
            photoViewerDialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getMyAssets());
        } else {
            photoViewerDialog.setAssetInterfaces(outboxData.getOutboxDataCreator().getCoverAssets());
        }
        List<Model> selectedFriends = new ArrayList<>();
        if (outboxData.getOutboxDataCreator().getFriendsList().size() != 0)
            selectedFriends.addAll(outboxData.getOutboxDataCreator().getFriendsList());
        else if (outboxData.getOutboxDataCreator().getSharedWithFriends().size() != 0)
            selectedFriends.addAll(outboxData.getOutboxDataCreator().getSharedWithFriends());

        photoViewerDialog.setSelectedFriends(selectedFriends);
        photoViewerDialog.slideUpManually();
    }

    public void openCreateEnvelope(Context c) {
        c.startActivity(new Intent(c, CreateEventNativeActivity.class));
    }

    /**
     * Picks the screen from the notification's target type. A trip goes to TripViewActivityNew
     * with a trip id, an envelope goes to EventViewActivityNew with an envelope id, and anything
     * else goes to AlbumViewActivityNew with an album id. targetId fills whichever key was chosen.
     */
    public void openActivity(Context c,boolean openActivitiesTab) {

        Class targetActivityClass = AlbumViewActivityNew.class;

        Bundle extras = new Bundle();
        if (outboxData.getNotification().targetType(States.targetType.trip)) {
            targetActivityClass = TripViewActivityNew.class;
            extras.putString(States.extras.tripId.value(), outboxData.getNotification().targetId);
        } else if (outboxData.getNotification().targetType(States.targetType.envelope)) {
            targetActivityClass = EventViewActivityNew.class;
            extras.putString(States.extras.envelopeId.value(), outboxData.getNotification().targetId);
        } else {
            extras.putString(States.extras.albumId.value(), outboxData.getNotification().targetId);
        }

        // Added for every target, so each of the three screens receives the activities-tab flag.
        extras.putBoolean("forceOpenActivitiesTab", openActivitiesTab);
        Intent i = new Intent(c, targetActivityClass);
        i.putExtras(extras);
        c.startActivity(i);
    }

    /**
     * Delegates to NotificationUtil with this card's notification.
     */
    public void markAsSeen() {
        notificationUtil.sendViewStatus(outboxData.getNotification());
    }

    /**
     * Logs at most one analytics event, chosen by the notification kind. Kinds are checked in
     * order and the first match wins, and kinds not listed log nothing. The type property's key is
     * the localized type string.
     */
    public void sendAnalyticsEventOnCardClicked(){
        String type = Util.getString(R.string.type);
        boolean isUser;
        // The subject counts as the current user when its id is empty or equals
        // Constants.user_id(). Every you/user versus friend split below relies on this.
        if(TextUtils.isEmpty(outboxData.getNotification().getSubjectId()) || outboxData.getNotification().getSubjectId().equals(Constants.user_id()))
            isUser = true;
        else
            isUser = false;

        if(outboxData.getNotification().kind(States.notificationType.sharedPhoto)){
            Share share = outboxData.getOutboxDataCreator().getShare();

            // With no share, a shared-photo card logs nothing. A recommended share is tagged
            // share-and-get, and any other share is tagged share.
            if(share != null){
                if(share.wasRecommended()){
                    AnalyticsLib.track("NA_YouShared_CardTapped", new EventProperties(type, Util.getString(R.string.share_and_get)));
                }else{
                    AnalyticsLib.track("NA_YouShared_CardTapped", new EventProperties(type, Util.getString(R.string.share)));
                }
            }
        }else if(outboxData.getNotification().kind(States.notificationType.photosAdded) || outboxData.getNotification().kind(States.notificationType.albumInvite)){
            AnalyticsLib.track("NA_YouReceived_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.sharedTaggedPhotos)){
            AnalyticsLib.track("NA_YouShared_CardTapped", new EventProperties(type, Util.getString(R.string.tagged_and_shared)));
        }else if(outboxData.getNotification().kind(States.notificationType.sharedPhotosAction)){
            AnalyticsLib.track("NA_YouSharedReminder_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.sharedPhotoReminder)){
            AnalyticsLib.track("NA_FriendReminded_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.facePhotosRequested)){
            AnalyticsLib.track("NA_YouRequestedReminder_RemindTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.facePhotosReminder)){
            AnalyticsLib.track("NA_FriendRequestedReminder_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.envelopeCreated)){
            AnalyticsLib.track("NA_CreatedEvent_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.envelopeJoined)){
            AnalyticsLib.track("NA_JoinedEvent_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.envelopePhotosAdded)){
            if(isUser){
                AnalyticsLib.track("NA_EventPhotosAdded_CardTapped", new EventProperties(type, Util.getString(R.string.user)));
            }else{
                AnalyticsLib.track("NA_EventPhotosAdded_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }else if(outboxData.getNotification().kind(States.notificationType.envelopeStarted)){
            AnalyticsLib.track("NA_EventStarted_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.envelopeEnded)){
            AnalyticsLib.track("NA_EventEnded_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.inviteToEnvelope)){
            // Logs CardTapped until the reminder state is ALREADY_REMINDED, and logs RemindTapped
            // after that.
            if(outboxData.getNotification().reminderState != Notification.ALREADY_REMINDED){
                AnalyticsLib.track("NA_FriendInvitedToEvent_CardTapped");
            }else{
                AnalyticsLib.track("NA_FriendInvitedToEvent_RemindTapped");
            }
        }else if(outboxData.getNotification().kind(States.notificationType.envelopeJoinReminder)){
            AnalyticsLib.track("NA_EventInviteReminderReceived_JoinTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.friendJoinedEnvelope)){
            AnalyticsLib.track("NA_FriendJoinedEvent_CardTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.openEnvelope)){
            AnalyticsLib.track("NA_NearbyEvent_JoinTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.userBday)){
            AnalyticsLib.track("NA_FriendBirthday_CreateTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.inviteToApp)){
            AnalyticsLib.track("NA_InvitedFriendToShoto_RemindTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.friendTravelling)){
            // UNABLE_TO_REMIND logs the request label and ABLE_TO_REMIND logs the reminded label.
            // Any other state logs nothing.
            switch (outboxData.getNotification().reminderState){
                case Notification.UNABLE_TO_REMIND:
                    AnalyticsLib.track("NA_FriendTravelling_CTATapped", new EventProperties(type, Util.getString(R.string.request)));
                    break;
                case Notification.ABLE_TO_REMIND:
                    AnalyticsLib.track("NA_FriendTravelling_CTATapped", new EventProperties(type, Util.getString(R.string.reminded)));
                    break;
                default:
                    break;
            }
        }else if(outboxData.getNotification().kind(States.notificationType.peekCardRequest)){
            AnalyticsLib.track("NA_PeekRequested_ShareTapped");
        }else if(outboxData.getNotification().kind(States.notificationType.tripPhotosAdded)){
            // Trip photos added and trip invites both log the same event name.
            AnalyticsLib.track("NA_TripReceived");
        }else if(outboxData.getNotification().kind(States.notificationType.tripInvite)){
            AnalyticsLib.track("NA_TripReceived");
        }else if(outboxData.getNotification().kind(States.notificationType.photoLike) || outboxData.getNotification().kind(States.notificationType.photoComment)){
            if(isUser){
                AnalyticsLib.track("NA_PhotoLike_CardTapped", new EventProperties(type, Util.getString(R.string.you)));
            }else{
                AnalyticsLib.track("NA_PhotoLike_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }else if(outboxData.getNotification().kind(States.notificationType.userProfile)){
            if(isUser) {
                AnalyticsLib.track("NA_UserProfile_CardTapped", new EventProperties(type, Util.getString(R.string.you)));
            }else {
                AnalyticsLib.track("NA_UserProfile_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }else if(outboxData.getNotification().kind(States.notificationType.albumChange)){
            if(isUser) {
                AnalyticsLib.track("NA_AlbumChange_CardTapped", new EventProperties(type, Util.getString(R.string.you)));
            }else {
                AnalyticsLib.track("NA_AlbumChange_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }else if(outboxData.getNotification().kind(States.notificationType.photosDownloaded)){
            if(isUser) {
                AnalyticsLib.track("NA_PhotosDownloaded_CardTapped", new EventProperties(type, Util.getString(R.string.you)));
            }else {
                AnalyticsLib.track("NA_PhotosDownloaded_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }else if(outboxData.getNotification().kind(States.notificationType.feedPost)){
            if(isUser) {
                AnalyticsLib.track("NA_FeedPost_CardTapped", new EventProperties(type, Util.getString(R.string.you)));
            }else {
                AnalyticsLib.track("NA_FeedPost_CardTapped", new EventProperties(type, Util.getString(R.string.friend_c)));
            }
        }
    }
}

/*
 * Wraps one Notification for an outbox list and keeps the OutboxDataCreator passed with it. The
 * constructor takes the notification's friend and sorts its kind into one of four type groups.
 * Label, date and action button text are left for callers to set through the setters, and
 * forceReset is a flag that callers set and read.
 */
package com.brivora.shoto.models;

import android.text.SpannableString;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.presenter.OutboxDataCreator;

public class OutboxData {

    // Injected items

    private Notification notification;

    private OutboxDataCreator outboxDataCreator;

    // Generated items

    private Friend friend;

    /**
     * label and date start null and change only through their setters.
     */
    private SpannableString label;

    /**
     * Stays 0 when the notification is null or when its kind matches none of the groups in the
     * constructor.
     */
    private int type;

    private String date;

    // Fragment requests flag
    private boolean forceReset = false;

    // Action button text

    private String actionButtonText = "";

    /**
     * Assigns the type by checking the notification's kind against four groups in order, and the
     * first group that matches wins. A null notification skips all of this, which leaves friend
     * null and type 0.
     */
    public OutboxData(Notification notification, OutboxDataCreator outboxDataCreator) {
        this.notification = notification;
        this.outboxDataCreator = outboxDataCreator;

        if (notification != null) {
            // Computed once here. Replacing the notification later through setNotification updates
            // neither friend nor type.
            friend = notification.getFriend();

            if (notification.kind(States.notificationType.sharedPhoto) ||
                    notification.kind(States.notificationType.envelopeJoined)  ||
                    notification.kind(States.notificationType.envelopeCreated) ||
                    notification.kind(States.notificationType.friendJoinedEnvelope) ||
                    notification.kind(States.notificationType.friendJoinedInvite)  ||
                    notification.kind(States.notificationType.friendJoined) ||
                    notification.kind(States.notificationType.albumChange)  ||
                    notification.kind(States.notificationType.sharedTaggedPhotos)  ||
                    notification.kind(States.notificationType.envelopePhotosAdded)) {

                // For example, a sharedPhoto notification gets type 3, and a photoLike
                // notification falls through to the third group and gets type 2.
                type = 3;
            }else if (notification.kind(States.notificationType.sharedPhotosAction) ||
                    notification.kind(States.notificationType.photosAdded)  ||
                    notification.kind(States.notificationType.facePhotosRequested) ||
                    notification.kind(States.notificationType.facePhotosReminder) ||
                    notification.kind(States.notificationType.albumInvite) ||
                    notification.kind(States.notificationType.envelopeStarted) ||
                    notification.kind(States.notificationType.envelopeEnded) ||
                    notification.kind(States.notificationType.envelopeJoinReminder) ||
                    notification.kind(States.notificationType.inviteToEnvelope) ||
                    notification.kind(States.notificationType.openEnvelope) ||
                    notification.kind(States.notificationType.inviteToApp) ||
                    notification.kind(States.notificationType.userBday) ||
                    notification.kind(States.notificationType.friendTravelling) ||
                    notification.kind(States.notificationType.tripPhotosAdded) ||
                    notification.kind(States.notificationType.tripInvite) ||
                    notification.kind(States.notificationType.peekCardRequest) ||
                    notification.kind(States.notificationType.friendTravellingRequested) ||
                    notification.kind(States.notificationType.friendInvitedEnvelope) ||
                    notification.kind(States.notificationType.sharedPhotoReminder)) {

                type = 1;
            }else if (notification.kind(States.notificationType.photoLike) ||
                    notification.kind(States.notificationType.photoComment) ||
                    notification.kind(States.notificationType.photosDownloaded) ||
                    notification.kind(States.notificationType.feedPost) ||
                    notification.kind(States.notificationType.userProfile)) {

                type = 2;
            }else if (notification.kind(States.notificationType.mediaCreated)) {

                // mediaCreated is the only kind that gives 4.
                type = 4;
            }
                
        }

    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Friend getFriend() {
        return friend;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }

    public SpannableString getLabel() {
        return label;
    }

    public void setLabel(SpannableString label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * This class never changes the flag, so it returns the last value set, or false by default.
     */
    public boolean isForceReset() {
        return forceReset;
    }

    public void setForceReset(boolean forceReset) {
        this.forceReset = forceReset;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    /**
     * actionButtonText starts as an empty string rather than null, so reading it before it is set
     * is harmless.
     */
    public void setActionButtonText(String actionButtonText) {
        this.actionButtonText = actionButtonText;
    }

    public OutboxDataCreator getOutboxDataCreator() {
        return outboxDataCreator;
    }

    public void setOutboxDataCreator(OutboxDataCreator outboxDataCreator) {
        this.outboxDataCreator = outboxDataCreator;
    }
}

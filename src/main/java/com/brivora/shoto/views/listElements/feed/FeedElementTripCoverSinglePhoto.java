/*
 * Feed card that asks a travelling friend for trip photos, built on the single-photo cover card
 * with a fixed cover image. A RequestTripPresenter made for each new notification sends the
 * request and reports back through onApiResult. The button moves through three labels kept on the
 * NotificationData: Request in a filled-button style, Requesting while a call is in flight, and
 * Requested in a plain-text style once the action is complete. Bus events dismiss or remove the
 * card when the notification or trip share it refers to is deleted or done, and a successful
 * ReminderSent for this notification counts as a successful request.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.DeleteFriendTravellingEvent;
import com.brivora.shoto.lib.eventbus.events.DeletedNotification;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.presenter.RequestTripPresenter;
import com.brivora.shoto.views.listElements.feed.cover.FeedElementCoverSinglePhoto;

public class FeedElementTripCoverSinglePhoto extends FeedElementCoverSinglePhoto implements RequestTripPresenter.RequestTripCallback {

    /**
     * Recreated on each setNotificationData call, with this card as its callback.
     */
    RequestTripPresenter presenter;

    protected FeedElementTripCoverSinglePhoto(View view) {
        super(view);
    }

    public static FeedElementTripCoverSinglePhoto init(Context context) {
        return new FeedElementTripCoverSinglePhoto(LayoutInflater.from(context).inflate(R.layout.list_item_feed_cover_single_photo, null));
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        super.setNotificationData(notificationData);
        presenter = new RequestTripPresenter(this, notificationData.getNotification());
    }

    @Override
    protected void setCoverDetails() {
        // Replaces the base cover filling entirely, so no Share or View label is set here and
        // setCardDetails sets the button text instead. The layout's cover view must have a first
        // image.
        coverView.getCoverViewImage1().loadPhotoFromResource(R.drawable.default_request_trip_cover);
    }

    /**
     * Picks the label by priority: an in-flight request first, then a completed action, else the
     * default request. The Requesting state leaves the button's style unchanged.
     */
    void prepareActionButtonText() {
        if (notificationData.isRequestingPhotos()) {
            notificationData.setActionButtonText(Util.getString(R.string.requesting));
        } else if (notification.isActionComplete()) {
            notificationData.setActionButtonText(Util.getString(R.string.requested));
            setActionText();
        } else {
            notificationData.setActionButtonText(Util.getString(R.string.request));
            setActionButton();
        }
    }

    @Override
    protected void setCardDetails(SpannableString desc) {
        super.setCardDetails(desc);

        prepareActionButtonText();
        // Applied after super.setCardDetails, so this label replaces whatever text the parent set.
        actionButton.setText(notificationData.getActionButtonText());
    }

    @Override
    protected void handleButtonClick() {
        // The inherited card action runs on every tap, before any request is sent.
        super.handleButtonClick();

        // Sends at most one request at a time and none once the action is complete. The requesting
        // flag is set right after requestTrip, so later taps skip this block until onApiResult
        // clears it.
        if (!notification.isActionComplete() && !notificationData.isRequestingPhotos()) {
            presenter.requestTrip();
            notificationData.setRequestingPhotos(true);
            notificationData.setActionButtonText(Util.getString(R.string.requesting));
            actionButton.setText(notificationData.getActionButtonText());
        }

        // Tracked for every tap that reaches here, whether or not a request was sent.
        sendActionButtonClickAnalytics();
    }

    private void sendActionButtonClickAnalytics() {
        AnalyticsLib.track("FriendTravelling_CTATapped");
    }

    @Override
    public void onApiResult(boolean success) {
        // Clears the in-flight flag first so a later tap can request again after a failure.
        // Success marks the notification complete and shows Requested as plain text; failure marks
        // it incomplete and restores the Request button style.
        notificationData.setRequestingPhotos(false);
        if (success) {
            notification.setActionComplete(true);
            notificationData.setActionButtonText(Util.getString(R.string.requested));
            actionButton.setText(Util.getString(R.string.requested));
            setActionText();
        } else {
            notification.setActionComplete(false);
            notificationData.setActionButtonText(Util.getString(R.string.request));
            actionButton.setText(Util.getString(R.string.request));
            setActionButton();
        }
    }

    /**
     * Filled-button style for the Request state; the text size of 12 and typeface 1 match
     * setActionText.
     */
    public void setActionButton() {
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        actionButton.setTextColor(Util.getColor(R.color.white));
        actionButton.setTextSize(12);
        actionButton.setTypeFace(actionButton.getContext(), 1);
    }

    /**
     * Text-only style for the Requested state, with a transparent background.
     */
    public void setActionText() {
        actionButton.setBackgroundColor(Util.getColor(R.color.transparent));
        actionButton.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
        actionButton.setTextSize(12);
        actionButton.setTypeFace(actionButton.getContext(), 1);
    }

    public void onEvent(DeleteFriendTravellingEvent event) {
        // Compared with the notification's targetId; the card is dismissed with animation rather
        // than removed.
        if (event.getTargetId().equals(notification.targetId))
            dismissAnimated();
    }

    public void onEvent(ReminderSent event) {
        // Only a successful reminder whose id equals this notification's id counts. The result is
        // applied on the UI thread as a successful API result.
        if (event.isSuccess() && event.getId() != null && notification != null && event.getId().equals(notification.notificationId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    onApiResult(event.isSuccess());
                }
            });
        }
    }

    public void onEvent(TripSharedEvent tripSharedEvent) {

        // Only the notification's first trip is compared. The card is removed when that trip was
        // shared successfully with the notification's friend, matched by tripId and friendId.
        if (notification.getTrips() != null && notification.getTrips().size() > 0) {
            if (notification.getFriend() != null && tripSharedEvent.getModel() instanceof Friend
                    && tripSharedEvent.getSuccess() && tripSharedEvent.getTrip().tripId.equals(notification.getTrips().get(0).tripId)
                    && ((Friend) tripSharedEvent.getModel()).friendId.equals(notification.getFriend().friendId)) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeItem();
                    }
                });
            }
        }
    }

    public void onEvent(DeletedNotification deletedNotification) {
        // Matched by notificationId; removal is posted to the UI thread.
        if (notification != null && deletedNotification.getNotification().notificationId.equals(notification.notificationId)) {
            ThreadUtil.postToUiThread(() -> removeItem());
        }
    }
}

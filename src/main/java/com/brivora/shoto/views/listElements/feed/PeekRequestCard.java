/*
 * Shows a feed card for three notification kinds: a peek card request, a trip invite, or a
 * friend-travelling request. Each bind through setCardDetails builds a fresh presenter from the
 * notification data, clears the cached trip and redraws the count, timer and story tag. Taps are
 * routed by notification kind, either to the presenter or to the notification's own intent, and
 * each tap sends an analytics event. When a TripSharedEvent for the card's trip arrives with a
 * Friend model, the card shows a snackbar, excludes its notification from the feed, updates the
 * stored row in the background and then removes itself.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.activeandroid.query.Update;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShowSnackbarEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.presenter.PeekCardRequestPresenter;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.listElements.feed.cover.FeedElementCoverMultiPhoto;

import java.util.concurrent.TimeUnit;

public class PeekRequestCard extends FeedElementCoverMultiPhoto {
    /**
     * Trip for notification.targetId, loaded lazily by tripMatches or when the button is tapped;
     * it is set to null on every bind so a recycled card never keeps another notification's trip.
     */
    Trip trip;
    PeekCardRequestPresenter presenter;
    ElapsedTimeView timeView;
    BaseAppCompatImageView storyTag;
    boolean hasShownToast = false;

    protected PeekRequestCard(View rootView) {
        super(rootView);
    }

    public static PeekRequestCard init(Context context) {
        // Inflated with no parent, so the root view has no layout params from a container until
        // the list attaches it.
        return new PeekRequestCard(LayoutInflater.from(context).inflate(R.layout.list_item_feed_peek_request_card, null));
    }

    @Override
    protected void onClickMorePhotos() {
        // The card-body path passes false to openTripActivity, while the action button passes true
        // for trip notifications.
        presenter.openTripActivity(itemView.getContext(), false);
    }


    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);
        forceReset = true;
        storyTag = (BaseAppCompatImageView) rootView
                .findViewById(R.id.image_story_tag);
        timeView = (ElapsedTimeView) rootView
                .findViewById(R.id.time_view);

    }

    @Override
    protected void setCardDetails(SpannableString subtitle) {
        super.setCardDetails(subtitle);
        // A new presenter is built on each bind so that it always wraps the notificationData now
        // shown, not the one from an earlier use of this view.
        presenter = new PeekCardRequestPresenter(notificationData);
        trip = null;
        if (notification.kind(States.notificationType.tripInvite) ||
                notification.kind(States.notificationType.friendTravellingRequested)) {
            // For trip invites and travelling requests the badge shows photos plus videos, for
            // example 4 photos and 1 video shows 5; peek requests keep whatever count the
            // superclass set.
            coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount());
        }
        setTimerAndTag();
    }

    private void setTimerAndTag(){
        // Both views are hidden first, so a card with no album or no end time shows neither timer
        // nor tag instead of stale values from a recycled view.
        if (storyTag != null)
            storyTag.setVisibility(View.GONE);
        if (timeView != null)
            timeView.setVisibility(View.GONE);
        if (notificationData.getAlbum() == null) return;

        // Prefer the album's public end time, fall back to the share end time
        String endedAt = notificationData.getAlbum().getPublicEndedAt();
        if (!TextUtils.isEmpty(endedAt)){
            // The seconds come from TimeUtil.timeDiff between the end time and the current ISO
            // date, cast to long; the share end time is used only when the album has no public end
            // time.
            long diff = (long) TimeUtil.timeDiff(endedAt, TimeUtil.getISODate(), TimeUnit.SECONDS);
            setTimer(diff);
        } else if (!TextUtils.isEmpty(notification.getShareEndedAt())) {
            long diff = (long) TimeUtil.timeDiff(notification.getShareEndedAt(), TimeUtil.getISODate(), TimeUnit.SECONDS);
            setTimer(diff);
        }
    }

    private void setTimer(long seconds){
        if (timeView != null) {
            // A negative difference is clamped, so a value of -30 is shown as 0.
            if (seconds <= 0)
                seconds = 0;
            timeView.setTimeSecond(seconds);
            timeView.setVisibility(View.VISIBLE);
        }

        // The tag is shown even when timeView is missing, as long as a time was found.
        if (storyTag != null)
            storyTag.setVisibility(View.VISIBLE);
    }


    @Override
    public void handleClick() {
        if (notification.kind(States.notificationType.peekCardRequest)){
            notification.startIntent(itemView.getContext());
        } else if (notification.kind(States.notificationType.tripInvite) ||
                notification.kind(States.notificationType.friendTravellingRequested)){
            presenter.openTripActivity(itemView.getContext(), false);
        }
        // Analytics is sent for every tap, including a kind that matched neither branch above,
        // which is tracked as TripReceived_viewed.
        sendAnalytics();
    }

    private void sendAnalytics() {
        if (notification.kind(States.notificationType.peekCardRequest)) {
            AnalyticsLib.track("PeekRequested_viewed");
        } else {
            AnalyticsLib.track("TripReceived_viewed");
        }

    }

    @Override
    protected void handleButtonClick() {
        if (notification.kind(States.notificationType.friendTravellingRequested) ||
                notification.kind(States.notificationType.tripInvite)){
            presenter.openTripActivity(itemView.getContext(), true);
        } else if (notification.kind(States.notificationType.peekCardRequest)){
            AnalyticsLib.track("PeekRequestCard_SharePhotosTapped");
            // The trip is fetched fresh here and cached in the field, so a later tripMatches call
            // reuses it.
            trip = Trip.searchById(notification.targetId);
            presenter.openComposeWindow(itemView.getContext(), trip, true);
        } else if(notification.kind(States.notificationType.tripInvite)) {
            presenter.openTripActivity(itemView.getContext(), true);
        }
        sendActionButtonClickAnalytics();
    }

    private void sendActionButtonClickAnalytics(){
        if (notification.kind(States.notificationType.friendTravellingRequested) ||
                notification.kind(States.notificationType.tripInvite)){
            AnalyticsLib.track("TripReceived_CTATapped");
        } else if (notification.kind(States.notificationType.peekCardRequest)) {
            AnalyticsLib.track("PeekRequested_CTATapped");
        }
    }

    protected void showSuccessMessage(Friend friend) {
        String firstName;
        if (friend != null) {
            firstName = friend.getFirstName();
        } else {
            firstName = Util.getString(R.string.your_friend);
        }

        // The label context supplies the friend's first name, or the your_friend string when no
        // friend came with the event, for the user placeholder of the shared message.
        DynamicLabel.Context context = new DynamicLabel.Context();
        context.put("user", firstName);
        String unformattedTitle = Util.getString(R.string.done_card_snackbar_message_shared);
        context.put("assets", Util.getAssetsText_C(0, 0));
        String title = new DynamicLabel("", unformattedTitle, context).getBody();
        EventBus.getDefault().post(new ShowSnackbarEvent(title));
    }

    protected Boolean tripMatches(String tripIdToSearch) {
        // Returns false without a lookup when there is no notification or no target id, and also
        // when the trip cannot be found or the id to search is null.
        if (notification == null || TextUtils.isEmpty(notification.targetId)) return false;

        if (trip == null) {
            trip = Trip.searchById(notification.targetId);
        }

        Boolean matches = false;
        if (tripIdToSearch != null && trip != null) {
            if (trip.tripId.equals(tripIdToSearch)) {
                matches = true;
            }
        }
        return matches;
    }


    public void onEvent(TripSharedEvent event) {
        // Only peek request cards react, and the trip must match the notification's target.
        Boolean matches = notification.kind(States.notificationType.peekCardRequest) &&
                tripMatches(event.getTrip().tripId);
        if (matches) {
            hasShownToast = true;
            if (event.getModel() != null) {
                if (event.getModel() instanceof Friend) {
                    showSuccessMessage((Friend) event.getModel());
                    // The notification id is added to the shared FeedData exclusion set before the
                    // row is updated, and this happens only when the event's model is a Friend.
                    FeedData.getInstance().excludedNotificationsIds.add(notification.notificationId);

                    changeUpdatedRecently();

                }
            }
        }
    }

    public void changeUpdatedRecently(){
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on ListElementExecutor rather than on the calling thread, and sets
                // UpdatedRecently to the failed state value for every row with this notification
                // id.
                new Update(Notification.class)
                        .set("UpdatedRecently = ?",
                                States.notificationState.failed.value())
                        .where("NotificationId = ?", notification.notificationId).execute();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The card is removed only in onPostExecute, after the database update has
                // finished.
                removeItem();
            }

        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }
}

/*
 * Builds the activity card list for one trip on a background task. getCardsData reads
 * notifications and sorts them newest first, keeps those NotificationPresenter accepts, counts
 * unread, suggestion and activity cards and marks the trip's notifications read. When the only
 * card has type 6, onPostExecute starts a first-time swap or share setup, chosen by get. Otherwise
 * it shows the list or the empty view. Either way it then updates the counters and the host
 * DetailViewActivityNew. TripSharedEvent and NotificationCreatedEvent for this trip trigger
 * reloads, but only after setTrip has supplied the trip.
 */
package com.brivora.shoto.fragments.activities;

import android.database.DatabaseUtils;
import android.view.View;

import com.activeandroid.query.Update;
import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.FirstTimeSwapAlbumActivityView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TripActivitiesFragment extends ActivitiesFragment {
    /**
     * The trip whose activity is shown. It is null until setTrip is called; while it is null,
     * getCardsData returns at once and both event handlers ignore events.
     */
    Trip trip;


    @Override
    protected void getCardsData() {
        if (trip == null) {
            return;
        }
        cardsTask = new VoidTask() {
            SafeArrayList<ActivityData> list;
            int unreadNotifications = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                list = new SafeArrayList<>();
                // These counters are reset per run and are written on the background thread, then
                // read in onPostExecute.
                suggestionsCount = 0;
                activitiesCount = 0;
                List<Notification> activityNotifications = getActivityNotifications();
                Collections.sort(activityNotifications, new Comparator<Notification>() {
                    @Override
                    public int compare(Notification lhs, Notification rhs) {
                        return rhs.lastUpdated.compareTo(lhs.lastUpdated);
                    }
                });

                    for (Notification notification : activityNotifications) {
                        NotificationPresenter presenter = new NotificationPresenter(notification, 1);
                        if ( presenter.isValid() ) {
                            if ( notification.unread() ) {
                                unreadNotifications++;
                            }
                            if (isSuggestionCard(notification.getKind())){
                                suggestionsCount++;
                            } else {
                                activitiesCount++;
                            }
                            // No extra card is inserted here, so list holds only accepted
                            // notifications in descending lastUpdated order.
                            list.add(new ActivityData(notification, presenter));
                        }
                    }

                if ( unreadNotifications > 0) {
                    // Marks every unread notification targeting this trip as read in the database
                    // once any unread card is found; the count from before the update is kept for
                    // the UI.
                    new Update(Notification.class).set("Read = 1").where("(Read IS NULL OR Read = 0) AND TargetId = ?", trip.tripId).execute();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // A single card of type 6 switches to a first-time flow. When get is above zero
                // the swap setup runs; when it is zero the share setup runs with that
                // notification's id and showViewShareFullView set; a negative get does nothing. In
                // this branch the list is not shown and cardsTask is not cleared.
                if (list.size() == 1 && list.get(0).getType() == 6) {
                    if (get > 0) {
                        setupForFirstTimeSwap(list.get(0).getNotification().notificationId);
                    } else if (get == 0){
                        notificationId = list.get(0).getNotification().notificationId;
                        showViewShareFullView = true;
                        setupForFirstTimeShare(notificationId);
                    }
                } else {
                    if ( list == null || list.isEmpty() ) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        if (firstTimeWrapper != null) {
                            firstTimeWrapper.setVisibility(View.GONE);
                        }


                        // The adapter update is delayed 300 ms, while the empty view and wrapper
                        // change at once.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setData(list);
                            }
                        }, 300);

                        if (!firstAsyncRun && unreadNotifications > 0) {
                            tvNewActivityCards.setText(String.valueOf(unreadNotifications + " " + Util.getString(R.string.new_activities)));
                            toggleNewCards(false);
                        }

                        cardsTask = null;

                        EventBus.getDefault().post(new UnreadActivitiesCountEvent(unreadNotifications));
                    }
                }
                // firstAsyncRun is cleared after every result, so only later runs can show the
                // new-cards banner.
                firstAsyncRun = false;
                // Runs in every branch, including the first-time flow.
                showActivityCounter(unreadNotifications);

                if (getContext() instanceof DetailViewActivityNew) {
                    ((DetailViewActivityNew) getContext()).setEventDataFromActivityFragment(suggestionsCount, activitiesCount);
                }
            }
        };

        cardsTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }


    @Override
    protected void setFirstTimeCardData (PhotoAdapterData photoAdapterData){
        // Fills only the first child, and only when it is a FirstTimeSwapAlbumActivityView. The
        // trip is wrapped in a TripGroupDecorator and passed with the inherited assets,
        // selectedAssets, matchedFriends, give and get.
        if (firstTimeWrapper.getChildCount() > 0 ) {
            View firstTimeCard = firstTimeWrapper.getChildAt(0);
            if (firstTimeCard instanceof FirstTimeSwapAlbumActivityView) {
                ((FirstTimeSwapAlbumActivityView) firstTimeCard).setData(new TripGroupDecorator(trip), assets, selectedAssets, photoAdapterData, matchedFriends, give, get);
            }
        }
    }

    @Override
    protected String getActivityNotificationKinds() {
        return ModelUtil.makeQuery(new String[]{States.notificationType.tripInvite.value(), States.notificationType.tripPhotosAdded.value(), States.notificationType.sharedPhoto.value(),
                States.notificationType.mediaCreated.value()});
    }

    @Override
    protected String getActivityNotificationsWhereClause() {

        // UpdatedRecently may take any value listed by validUpdatedRecently; tripId is escaped
        // with sqlEscapeString.
        return "UpdatedRecently IN (" + validUpdatedRecently() +") AND (Kind IN (" + getActivityNotificationKinds() + ")) AND TargetId = " + DatabaseUtils.sqlEscapeString(String.valueOf(trip.tripId)) + " AND Type = 'activity'";
    }

    public void onEvent(TripSharedEvent event) {
        // Reacts only to a share of this same trip, compared by tripId; loadData is then run on
        // the UI thread through ThreadUtil.
        if ( event.getTrip() != null && trip != null && event.getTrip().tripId.equals(trip.tripId)) {
            resetExpandedViewVisibility();
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }
    @Override
    public void onEvent(NotificationCreatedEvent event) {
        // Matches notifications that target either the inherited album, when both album and trip
        // are set, or this trip. Removing the pending runnable before posting it again with a 500
        // ms delay merges a burst into one load: three events 100 ms apart cause a single load 500
        // ms after the last.
        if ((album != null && trip != null && (event.getNotification().targetId.equals(album.albumId)))
                || (trip != null && event.getNotification().targetId.equals(trip.tripId))) {
            handler.removeCallbacks(runnableLoadNewNotifications);
            handler.postDelayed(runnableLoadNewNotifications, 500);
        }
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}

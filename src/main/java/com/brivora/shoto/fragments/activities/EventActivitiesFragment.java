/*
 * Builds the activity card list for one event, held as an Envelope, on a background task and shows
 * it. getCardsData reads notifications through the inherited getActivityNotifications and sorts
 * them newest first. While the event is running it puts an entry confirmation card at the top. It
 * counts unread, suggestion and activity cards and marks the event's notifications read.
 * onPostExecute then updates the adapter, empty view, unread banner and counters, and the host
 * DetailViewActivityNew. getCardsData does nothing until setEnvelope has supplied an envelope.
 */
package com.brivora.shoto.fragments.activities;

import android.database.DatabaseUtils;
import android.view.View;

import com.activeandroid.query.Update;
import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventActivitiesFragment extends ActivitiesFragment {
    /**
     * The event whose activity is shown. It is null until setEnvelope is called, and getCardsData
     * returns at once while it is null.
     */
    Envelope envelope;

    @Override
    protected void getCardsData() {
        if (envelope == null) {
            return;
        }
        cardsTask = new VoidTask() {
            SafeArrayList<ActivityData> list;
            int unreadNotifications = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                list = new SafeArrayList<>();
                // These inherited counters are reset so each run counts from zero; they are
                // written on the background thread and read in onPostExecute.
                suggestionsCount = 0;
                activitiesCount = 0;
                List<Notification> activityNotifications = getActivityNotifications();
                // Sorts by lastUpdated in descending order, so a notification updated later comes
                // before one updated earlier.
                Collections.sort(activityNotifications, new Comparator<Notification>() {
                    @Override
                    public int compare(Notification lhs, Notification rhs) {
                        return rhs.lastUpdated.compareTo(lhs.lastUpdated);
                    }
                });

                envelope.isUsers().booleanValue();
                // Both bounds are compared with the current ISO time. A startedAt in the past and
                // an endedAt in the future give started=true and ended=false, so the entry card is
                // added; an event that has finished or not yet started gets no card.
                boolean started = TimeUtil.stringToDate(envelope.startedAt).before(TimeUtil.stringToDate(TimeUtil.getISODate()));
                boolean ended = TimeUtil.stringToDate(envelope.endedAt).before(TimeUtil.stringToDate(TimeUtil.getISODate()));

                // The event is running: show the entry confirmation card first
                if (started && !ended) {
                    ActivityData entryConfirmationData = new ActivityData(39, "");
                    entryConfirmationData.setEnvelope(envelope);
                    list.add( entryConfirmationData);
                }

                for (Notification notification : activityNotifications) {
                    // Only notifications the presenter accepts become cards or add to the unread,
                    // suggestion and activity counts; the rest are dropped.
                    NotificationPresenter presenter = new NotificationPresenter(notification,1);
                    if ( presenter.isValid() ) {
                        if ( notification.unread() ) {
                            unreadNotifications++;
                        }
                        list.add(new ActivityData(notification,presenter));
                        if (isSuggestionCard(notification.getKind())){
                            suggestionsCount++;
                        } else {
                            activitiesCount++;
                        }
                    }
                }

                if ( unreadNotifications > 0) {
                    // Once at least one unread card is found, this marks every unread notification
                    // targeting this envelope as read in the database, not only the listed ones.
                    // unreadNotifications keeps the count from before the update, for the UI.
                    new Update(Notification.class).set("Read = 1").where("(Read IS NULL OR Read = 0) AND TargetId = ?", envelope.envelopeId).execute();

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Nothing is updated while no adapter exists, and cardsTask is then left set.
                if ( adapter != null ) {
                    // The adapter update is delayed 300 ms on the RecyclerView, while the empty
                    // view, banner and counters below update at once.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (firstTimeWrapper != null) {
                                firstTimeWrapper.setVisibility(View.GONE);
                            }

                            adapter.setData(list);


                        }
                    }, 300);
                    showEmptyView(list == null || list.isEmpty());
                    // The new-cards banner appears only on runs after the first, and only when
                    // unread cards exist; this class never changes firstAsyncRun.
                    if ( !firstAsyncRun && unreadNotifications > 0 ) {
                        tvNewActivityCards.setText(String.valueOf(unreadNotifications + " " + Util.getString(R.string.new_activities)));
                        toggleNewCards(false);
                    }

                    if(getContext() instanceof DetailViewActivityNew) {
                        ((DetailViewActivityNew) getContext()).setEventDataFromActivityFragment(suggestionsCount, activitiesCount);
                    }

                    showActivityCounter(unreadNotifications);

                    cardsTask = null;

                    // Posts this run's unread count on the default EventBus.
                    EventBus.getDefault().post(new UnreadActivitiesCountEvent(unreadNotifications));
                }
            }
        };

        cardsTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }
    @Override
    protected String getActivityNotificationKinds() {
        return ModelUtil.makeQuery(new String[]{States.notificationType.envelopeCreated.value(),
                States.notificationType.envelopeJoined.value(),
                States.notificationType.envelopeEnded.value(),
                States.notificationType.envelopeStarted.value(), States.notificationType.envelopeSubmit.value(),
                States.notificationType.envelopePhotosAdded.value(), States.notificationType.friendInvitedEnvelope.value(), States.notificationType.friendJoinedEnvelope.value(), States.notificationType.photoLike.value(),
                States.notificationType.photoComment.value()});
    }

    @Override
    protected String getActivityNotificationsWhereClause() {

        // envelopeId is escaped with sqlEscapeString before it goes into the clause; only rows
        // whose UpdatedRecently equals the valid state match.
        return "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND (Kind IN (" + getActivityNotificationKinds() + ")) AND TargetId = " + DatabaseUtils.sqlEscapeString(String.valueOf(envelope.envelopeId)) + " AND Type = 'activity'";
    }
    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    @Override
    protected void markReadToAllNotifications() {
        // Only sets the inherited flag; no database update happens here.
        shouldMarkReadToAllNotifications = true;
    }
}

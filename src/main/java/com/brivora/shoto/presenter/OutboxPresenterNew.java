/*
 * Loads the outbox feed page by page from the local Notification table into the shared reminders
 * list, running each load as a background task. loadAsyncLocalNotifications resets the paging
 * cursor lastNotificationTime to the current time and reads the first page. loadMoreNotifications
 * shows a loader row, waits, and reads the next page. readNotifications pulls rows older than the
 * cursor through getLocalNotifications, skips ids already in addedIds, wraps the rest as
 * OutboxData, sorts the list newest first, and moves the cursor to the oldest card. Every task is
 * kept in tasks so onDestroy can cancel it, and the callback is told once each task's background
 * work is done.
 */
package com.brivora.shoto.presenter;

import android.text.SpannableString;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.OutboxAdapterNew;
import com.brivora.shoto.callback.OutboxPresenterCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses replace getLocalNotifications and getUnreadNotificationsCount to change which rows
 * are shown, and reuse the paging, dedupe and sorting here.
 */
public class OutboxPresenterNew {

    /**
     * Milliseconds the load-more task sleeps before reading, so the loader row stays up at least
     * this long even when the query returns at once.
     */
    protected final int MIN_TIME_TO_SHOW_LOADER = 1000;
    /**
     * Written in the background step and read in onPostExecute of the same task.
     */
    protected int unreadNotificationsCount = 0;
    /**
     * The caller owns this list. It is appended to and re-sorted here, so every card the caller
     * shows comes through readNotifications.
     */
    protected List<OutboxData> reminders;
    /**
     * Ids already turned into cards. Set.add returns false for a repeat, which is how duplicates
     * across pages and reloads are skipped.
     */
    protected Set<String> addedIds;
    protected OutboxAdapterNew outboxAdapterNew;
    protected OutboxPresenterCallback callback;
    /**
     * Paging cursor: the queries only take rows whose LastUpdated is strictly less than this
     * value, and readNotifications sets it to the oldest card after each read.
     */
    protected String lastNotificationTime;
    /**
     * Every task started here, including finished ones, so cancelAllBackgroundTasks can reach them
     * all.
     */
    List<VoidTask> tasks = new ArrayList<>();

    public OutboxPresenterNew(Set<String> addedIds,
                              List<OutboxData> reminders,
                              OutboxAdapterNew outboxAdapterNew,
                              OutboxPresenterCallback callback) {
        this.addedIds = addedIds;
        this.reminders = reminders;
        this.outboxAdapterNew = outboxAdapterNew;
        this.callback = callback;
    }

    protected String getSpecialKinds() {
        String[] special = {States.notificationType.envelopePhotosAdded.value(), States.notificationType.userProfile.value()};
        return ModelUtil.makeQuery(special);
    }

    /**
     * The count comes from getUnreadNotificationsCount. Both this class and
     * OutboxYourActivityPresenter return 0 there, so the callback receives 0 from either.
     */
    public void prepareUnreadNotificationsCount() {
        VoidTask voidTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                unreadNotificationsCount = getUnreadNotificationsCount();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.onPrepareUnreadNotifications(unreadNotificationsCount);
            }
        };
        voidTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
        tasks.add(voidTask);
    }

    public void loadAsyncLocalNotifications() {
        VoidTask voidTask = new VoidTask() {
            boolean addedAnything = false;
            int addedCards = 0;

            @Override
            protected Void doInBackground(Void... params) {
                addedAnything = false;
                addedCards = 0;
                // Resetting the cursor to now makes this task start again from the newest rows.
                // Cards already shown stay in reminders and addedIds, so they are not added twice.
                lastNotificationTime = TimeUtil.getISODate();
                addedAnything = readNotifications();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.onLoadAsyncLocalNotifications();
            }
        };
        voidTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
        tasks.add(voidTask);
    }

    public void loadMoreNotifications() {
        VoidTask voidTask = new VoidTask() {
            boolean addedAnything;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LogUtil.controlledLog("Shoto Feed", "OnLoadMoreListener");
                // The loader row is only shown when a reminders list exists.
                if (reminders != null) {
                    outboxAdapterNew.removeLoader();
                    outboxAdapterNew.addLoader();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // The sleep and the read share one try block, so an interrupt from
                    // cancel(true) during the sleep lands in the catch and skips the read.
                    Thread.sleep(MIN_TIME_TO_SHOW_LOADER);
                    addedAnything = false;

                    addedAnything = readNotifications();
                    if (!addedAnything) {
                        outboxAdapterNew.setAllLoaded();
                    }

                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.onLoadMoreNotifications();
            }
        };
        tasks.add(voidTask);
        voidTask.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
    }

    /**
     * Returns true only if at least one new card was added. When nothing new is found, the adapter
     * is marked all loaded and no sort is done.
     */
    protected boolean readNotifications() {
        List<Notification> notifications = getLocalNotifications();
        boolean addedAnything = false;
        OutboxData reminderData;

        if (notifications != null && !notifications.isEmpty()) {
            for (Notification notification : notifications) {
                // A duplicate id is skipped. The id is recorded before parsing, so a notification
                // whose parsed data is null is not tried again on later pages.
                boolean added = addedIds.add(notification.notificationId);
                if (added) {
                    OutboxDataCreator notificationObject = new OutboxDataCreator(notification);
                    final Pair parsedData = notificationObject.getParsedData();
                    if (parsedData == null) {
                        continue;
                    }
                    reminderData = new OutboxData(notification, notificationObject);
                    // The second element of the parsed pair is cast to SpannableString and used as
                    // the card label.
                    reminderData.setLabel((SpannableString) parsedData.second);
                    reminders.add(reminderData);
                    addedAnything = true;
                }
            }
        }

        if (!addedAnything) {
            outboxAdapterNew.setAllLoaded();
        }

        if (addedAnything) {
            outboxAdapterNew.removeLoader();

            // Sorts newest first by lastUpdated, compared as strings. Null entries, or entries
            // with a null notification, go toward the front.
            Collections.sort(reminders, (datum1, datum2) -> {
                if (datum1 == null || datum1.getNotification() == null) {
                    return -1;
                } else {
                    if (datum2 == null || datum2.getNotification() == null) {
                        return 1;
                    }
                    return datum2.getNotification().lastUpdated.compareTo(datum1.getNotification().lastUpdated);
                }
            });
        }

        // After the newest-first sort the last card is the oldest, so its lastUpdated becomes the
        // next cursor. For example, cards updated at c > b > a leave the cursor at a, and the next
        // page asks for rows older than a.
        if (reminders != null && !reminders.isEmpty() && reminders.get(reminders.size() - 1) != null
                && reminders.get(reminders.size() - 1).getNotification() != null) {
            lastNotificationTime = reminders.get(reminders.size() - 1).getNotification().lastUpdated;
        }

        return addedAnything;
    }

    public Boolean hasAnyData() {
        return reminders != null && !reminders.isEmpty();
    }

    /**
     * Synchronized because the first load and load-more tasks run on different executors and could
     * otherwise query at the same time against a shared cursor.
     */
    protected synchronized List<Notification> getLocalNotifications() {
        String regularNotificationQuery = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND "
                + "(Kind IN (" + Notification.getNotificationOutboxKinds() + ")) AND "
                + "(Visibility = '" + States.notificationVisibility.normal.value() + "') "
                + " AND (LastUpdated < '" + lastNotificationTime + "')"
                + "  AND (Type IS NULL OR Type = '')"
                + " AND (Status NOT IN ('" + States.status.deleted.value() + "')  )";

        // At most 50 regular rows, those with no Type, newest first.
        List<Notification> notifications = new Select().from(Notification.class).where(regularNotificationQuery).limit(50).orderBy("LastUpdated DESC").execute();
        // Fetch activity notifications
        String activityNotificationQuery = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND "
                + "(Kind IN (" + Notification.getOutboxKindsForActivityType() + ")) AND "
                + "(Visibility = '" + States.notificationVisibility.normal.value() + "') "
                + " AND (LastUpdated < '" + lastNotificationTime + "') "
                + " AND (Type IS 'activity') "
                + " AND (Status NOT IN ('" + States.status.deleted.value() + "')  )";

        // A second query of up to 50 rows, for Type 'activity' and its own kind list.
        List<Notification> activityNotifications = new Select().from(Notification.class).where(activityNotificationQuery).limit(50).orderBy("LastUpdated DESC").execute();
        // When a query fills its limit, rows older than its oldest row may remain unread, so
        // rows of the other query older than that boundary are kept for the next page.
        String cutoff = null;
        // Worked case: both queries return 50 rows, with oldest values b (regular) and c
        // (activity), where c > b. The cutoff becomes c, and regular rows between b and c are
        // dropped here and found on the next page.
        if (notifications.size() >= 50) {
            cutoff = notifications.get(notifications.size() - 1).lastUpdated;
        }
        if (activityNotifications.size() >= 50) {
            String activityOldest = activityNotifications.get(activityNotifications.size() - 1).lastUpdated;
            if (cutoff == null || activityOldest.compareTo(cutoff) > 0) {
                cutoff = activityOldest;
            }
        }
        // Each query is already newest first, so the merged list only needs re-sorting when
        // activity rows were added.
        notifications.addAll(activityNotifications);
        if (activityNotifications.size() > 0) {
            Collections.sort(notifications, new Comparator<Notification>() {
                @Override
                public int compare(Notification obj1, Notification obj2) {
                    return obj2.lastUpdated.compareTo(obj1.lastUpdated);
                }
            });
        }

        if (cutoff != null) {
            for (int i = notifications.size() - 1; i >= 0; i--) {
                if (notifications.get(i).lastUpdated.compareTo(cutoff) < 0) {
                    notifications.remove(i);
                }
            }
        }

        // Drops notifications of these kinds whose subjectId is the current user, so the user's
        // own actions stay out of this outbox. The i-- re-checks the element that shifted into
        // slot i after a removal.
        if (notifications != null) {
            for (int i = 0; i < notifications.size(); i++) {
                Notification notification = notifications.get(i);
                if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                    if (notification.subjectId.equals(Constants.user_id())) {
                        notifications.remove(i);
                        i--;
                    }
                } else if (notification.kind(States.notificationType.userProfile)
                        || notification.kind(States.notificationType.photoLike) || notification.kind(States.notificationType.photoComment)
                        || notification.kind(States.notificationType.feedPost)) {
                    if (notification.subjectId.equals(Constants.user_id())) {
                        notifications.remove(i);
                        i--;
                    }
                }

            }
        }
        return notifications;
    }

    public void onDestroy() {
        cancelAllBackgroundTasks();
    }

    /**
     * cancel(true) also interrupts a running background step, such as the load-more sleep.
     */
    void cancelAllBackgroundTasks() {
        for (VoidTask task : tasks) {
            task.cancel(true);
        }
    }

    public int getUnreadNotificationsCount() {
        return 0;
    }

}

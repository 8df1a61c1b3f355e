/*
 * Pulls the user's notifications from the server in pages, merges them into the local Notification
 * table, and checks each one so that missing related records get fetched and its validity is
 * stored and announced on the event bus. processNotifications builds a request whose window is the
 * page size kept in preferences and whose cursor is either a saved creation time or the newest
 * local LastUpdated value, then hands each stored entry to validateNotification. A created-at
 * fetch that returns rows queues another fetch after a delay, while an empty fetch doubles the
 * page size, up to 1000, and queues a retry. The view-status helpers post unseen notification ids
 * to the seen endpoint on background executors and mark rows seen locally only after a successful
 * response.
 */
package com.brivora.shoto.lib.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.lib.States.notificationState;
import com.brivora.shoto.lib.States.notificationType;
import com.brivora.shoto.lib.States.notificationViewStatus;
import com.brivora.shoto.lib.States.status;
import com.brivora.shoto.lib.States.targetType;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.DeleteFriendTravellingEvent;
import com.brivora.shoto.lib.eventbus.events.DeletedNotification;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCountEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationSeenEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.NotificationFetchQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.EnvelopeFetchWorker;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.threads.workers.UserImporterWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Log tag used by validateNotification.
     */
    static final String TAG = "NotificationUtil";
    /**
     * Passed as the delay when queuing the follow-up created-at fetch after a non-empty page.
     */
    private static final int DELAY = 5000;

    /**
     * createdAtOrder picks both the sort field and the cursor source: true sorts by created_at and
     * resumes after the creation time saved in preferences, false sorts by last_updated and
     * resumes after the highest LastUpdated value among local rows.
     */
    public static void processNotifications(boolean createdAtOrder) {
        String sortCriteria = createdAtOrder ? "created_at" : "last_updated";

        SyncAPI api = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrl("/notifications");
        RequestParams params = new RequestParams();
        // start 0 and end getLimit() request the first page; its size grows when an empty response
        // reaches the doubling branch below.
        params.put("start", 0);
        params.put("end", getLimit());
        params.put("sort_by", sortCriteria);
        params.put("order_by", "asc");
        params.put("v2", true);
        // Set only when the server returns a non-empty array, and it alone decides whether
        // FeedDataFetchedEvent is posted at the end.
        boolean fetchSuccessfull = false;

        if (createdAtOrder) {
            String time = PreferencesUtil.getLastNotificationFetchCreatedTime();
            // The sort_time and sort_than pair is sent only when a time is known; otherwise the
            // request carries no cursor.
            if (!TextUtils.isEmpty(time)) {
                params.put("sort_time", time);
                params.put("sort_than", "gt");
            }
        } else {
            // The single local row with the highest LastUpdated serves as the cursor; an empty
            // table, or an empty value on that row, leaves the request without one.
            Notification notification = new Select().from(Notification.class).orderBy("LastUpdated DESC").executeSingle();
            if (notification != null) {
                String time = notification.lastUpdated;
                if (!TextUtils.isEmpty(time)) {
                    params.put("sort_time", time);
                    params.put("sort_than", "gt");
                }
            }
        }

        String jsonString = api.get(new Request(url, "users/notifications"), params);
        // When the call fails, nothing is stored, no limit changes and no event is posted.
        if (api.getSuccess()) {
            JSONArray jsonArray = JsonUtil.safeJsonArray(jsonString);
            if (jsonArray.length() > 0) {
                fetchSuccessfull = true;
                // Local rows are indexed by notificationId so each incoming entry finds its
                // existing row in one map lookup; an id with no local row hands null to
                // updateOrCreate.
                List<Notification> existingNotifications = Notification.getAll();
                HashMap<String, Notification> mapNotifications = new HashMap<>();

                for (Notification notification : existingNotifications) {
                    mapNotifications.put(notification.notificationId, notification);
                }

                List<Notification> processedNotifications = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element has its own try, so a bad entry is reported and skipped while
                    // the others are still stored and validated.
                    try {
                        JSONObject notificationJson = jsonArray.getJSONObject(i);
                        Map<String, Object> notificationMap = JsonUtil.convertJson(notificationJson);
                        Notification processedNotification = Notification.updateOrCreate(notificationMap, mapNotifications.get(notificationMap.get("id")));
                        processedNotifications.add(processedNotification);

                        // Remember the creation time of the last fetched notification.
                        if (createdAtOrder) {
                            String createdAt = processedNotification.createdAt;
                            if (!TextUtils.isEmpty(createdAt)) {
                                // The saved time is overwritten for every entry, so after the loop
                                // it holds the created_at of the last entry processed; with the
                                // ascending order requested, that is the final one in the page.
                                PreferencesUtil.setLastNotificationFetchCreatedTime(createdAt);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }

                existingNotifications.removeAll(processedNotifications);
                Boolean deleteSuccess = false;

                for (Notification processedNotification : processedNotifications) {
                    // Every stored entry goes through validateNotification, which may start
                    // further fetches for its related records.
                    validateNotification(processedNotification);
                }

                if (deleteSuccess) {
                    EventBus.getDefault().post(new NotificationDeletedEvent(""));
                }

                // Posted after every non-empty page so listeners can recount.
                EventBus.getDefault().post(new NotificationCountEvent());

                // After a non-empty page the page size returns to 100, the same value getLimit
                // installs when none is stored.
                PreferencesUtil.setLastNotificationIndex(100); // Reset notification limit back to the default.

                // Check if we need to load more notifications.
                if (createdAtOrder && !processedNotifications.isEmpty()) {
                    NotificationFetchQueue.getInstance().enqueueTask(new NotificationWorker(true), DELAY);
                }
            } else {
                // An empty array grows the page and retries at once: 100 becomes 200, 400, 800,
                // then 1600 is capped at 1000, and once the limit reaches 1000 no further retry is
                // queued from here.
                if (getLimit() < 1000) {
                    // Increase the limit.
                    int limit = PreferencesUtil.getLastNotificationIndex() * 2;
                    if (limit > 1000) {
                        limit = 1000;
                    }
                    PreferencesUtil.setLastNotificationIndex(limit);
                    NotificationFetchQueue.getInstance().enqueueTask(new NotificationWorker(createdAtOrder));

                    // sortCriteria is created_at exactly when createdAtOrder is true; the stored
                    // flag keeps NoFeed from being tracked more than once.
                    if ("created_at".equals(sortCriteria) && !PreferencesUtil.sentNoFeedUp()) {
                        AnalyticsLib.track("NoFeed");
                        PreferencesUtil.setSentNoFeedUp(true);
                    }
                }
            }
        }
        // Posted only when the server returned at least one notification.
        if (fetchSuccessfull) {
            EventBus.getDefault().post(new FeedDataFetchedEvent(false));
        }
    }

    /**
     * Works from updatedRecently: only entries marked updated or failed are checked for missing
     * related records and content, then the kind is checked against notificationType, and the
     * resulting state is saved and announced only when it differs from the starting value and the
     * notification is not hidden.
     */
    public static void validateNotification(Notification notification) {
        LogUtil.controlledLog(TAG, "validateNotification  kind = " + notification.kind + ", updated recently = " + notification.updatedRecently);

        // Deleted friend-travelling notifications are announced for removal.
        if (notification != null && notification.kind != null && notification.kind(notificationType.friendTravelling) && notification.status_2.equals(status.deleted.value())) {
            EventBus.getDefault().post(new DeletedNotification(notification));
        }

        try {
            // Starts as valid; only web and friendSubmit entries lacking content, or kinds outside
            // notificationType, end as failed.
            notificationState currentState = notificationState.valid;
            int currentValue = notification.updatedRecently;

            // Entries in any other state skip all fetching and content checks and only go through
            // the kind check below.
            if (currentValue == notificationState.updated.value() || currentValue == notificationState.failed.value()) {
                if (notification.kind(notificationType.friendJoined) || notification.kind(notificationType.friendJoinedInvite)) {
                    if (notification.getFriend() == null) {
                        // UserImporterWorker takes no argument, so the import is not tied to this
                        // notification's friend.
                        LongQueue.getInstance().enqueueTask(new UserImporterWorker());
                    }
                } else if (notification.kind(notificationType.albumInvite) || notification.kind(notificationType.photosAdded) || notification.kind(notificationType.startSharing)) {
                    if (notification.getAlbum() == null) {
                        notification.fetchPhotos();
                    }
                } else if (notification.kind(notificationType.userProfile)) {
                    AnalyticsLib.track("ppcardgenerate");
                } else if (notification.kind(notificationType.tripInvite) || notification.kind(notificationType.tripPhotosAdded)) {
                    if (notification.getTrip() == null) {
                        notification.fetchPhotos();

                        // If the notification is a trip invitation, hide the matching friendTravelling notifications.
                        if (notification.kind(notificationType.tripInvite)) {
                            // Only reached when the trip is not yet stored locally:
                            // friendTravelling notifications with no Type and the same TargetId
                            // are marked failed, written back off-thread and announced for
                            // removal.
                            List<Notification> notificationList = new Select()
                                    .from(Notification.class)
                                    .where("Type is null AND TargetId = ? AND Kind = ?", notification.targetId, notificationType.friendTravelling.value()).execute();

                            if (notificationList != null && notificationList.size() > 0) {
                                for (Notification tempNotification : notificationList) {
                                    // The in-memory visibility field and the stored
                                    // UpdatedRecently column both get the failed value; the
                                    // database write runs on the shared executor, so it may finish
                                    // after the event below is posted.
                                    tempNotification.visibility = notificationState.failed.value();
                                    RequestParams params = new RequestParams();
                                    params.put("UpdatedRecently", notificationState.failed.value());
                                    new ModelUpdaterTask(tempNotification, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                                    EventBus.getDefault().post(new DeleteFriendTravellingEvent(tempNotification.targetId));
                                }
                            }
                        }
                    }
                } else if (notification.isEnvelope()) {
                    if (notification.getEnvelope() == null) {
                        // run() is called directly, so the envelope fetch happens on the calling
                        // thread before validation continues.
                        new EnvelopeFetchWorker(true).run();
                    }
                } else if (notification.kind(notificationType.photosRequest)) {
                    if (notification.targetType(targetType.share)) {
                        if (notification.getShare() == null) {
                            Set<String> shareIds = new HashSet<>();
                            shareIds.add(notification.targetId);
                            // The value returned by get is not used; only the fetch's own effects
                            // matter here.
                            ModelUtil.fetchIndex(shareIds, Share.class).get(notification.targetId);
                        }
                    } else if (notification.targetType(targetType.trip)) {
                        Trip trip = notification.getTrip();
                        if (trip == null) {
                            // Uses the single-id form of fetchIndex, unlike the set form used for
                            // shares and trip notifications below.
                            ModelUtil.fetchIndex(notification.targetId, Trip.class);
                        }
                    } else if (notification.targetType(targetType.friend)) {
                        if (notification.getFriend() == null) {
                            LongQueue.getInstance().enqueueTask(new UserImporterWorker());
                        }
                    }
                } else if (notification.isTrip()) {
                    Trip trip = notification.getTrip();
                    if (trip == null) {
                        Set<String> tripIds = new HashSet<>();
                        tripIds.add(notification.targetId);
                        // As with shares, the trip is fetched through a one-element id set and the
                        // looked-up value is discarded.
                        ModelUtil.fetchIndex(tripIds, Trip.class).get(notification.targetId);
                    }
                } else if (notification.kind(notificationType.web)) {

                    // Web notifications stay valid only with both a non-empty targetId and a
                    // non-empty message; either one empty leaves them failed.
                    currentState = notificationState.failed;
                    if (notification.targetId != null && !TextUtils.isEmpty(notification.targetId)) {
                        if (notification.message != null && !TextUtils.isEmpty(notification.message)) {
                            currentState = notificationState.valid;
                        }
                    }

                } else if (notification.kind(notificationType.friendSubmit)) {

                    // Same rule as for web notifications: targetId and message must both be
                    // non-empty.
                    currentState = notificationState.failed;
                    if (!TextUtils.isEmpty(notification.targetId) && !TextUtils.isEmpty(notification.message)) {
                        currentState = notificationState.valid;
                    }

                }
            }

            // Notifications of an unknown kind are invalid.
            Boolean oneKindMatches = false;
            // Matching any notificationType value is enough; a kind outside all of them fails the
            // notification even when it skipped the checks above.
            for (notificationType kind : notificationType.values()) {
                if (notification.kind(kind)) {
                    oneKindMatches = true;
                    break;
                }
            }

            if (!oneKindMatches) {
                currentState = notificationState.failed;
            }

            // Store and announce a changed validity.
            if ((currentState.value() != currentValue) && !notification.isHidden()) {
                notification.setValidity(currentState);
                EventBus.getDefault().post(new NotificationCreatedEvent(notification));
            }

        } catch (Exception e) {
            // Any exception from the lookups or fetches is reported and swallowed, leaving the
            // stored validity as it was.
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Returns the already started task so callers can wait on or cancel it; the work runs on the
     * shared AsyncTaskExecutor.
     */
    public static AsyncTask<Void, Void, Void> setViewStatusForNotification(final List<Notification> notifications) {
        return new VoidTask() {
            boolean success = false;

            @Override
            protected Void doInBackground(Void... voids) {
                if (notifications != null && !notifications.isEmpty()) {
                    Set<String> notificationIds = new HashSet<>();

                    for (Notification notification : notifications) {
                        // Null entries, already seen ones and ids containing "generated" are left
                        // out of the request.
                        if (notification != null && !notification.viewStatus(notificationViewStatus.seen) && (notification.notificationId == null || !notification.notificationId.contains("generated"))) {
                            notificationIds.add(notification.notificationId);
                        }
                    }

                    // When no entry qualifies, no request is made and nothing is marked seen.
                    if (notificationIds.isEmpty()) {
                        return null;
                    }

                    SyncAPI api = SyncAPI.getInstance();
                    String url = SyncAPI.getUserUrl("/item_views/seen");
                    Request request = new Request(url, "item_views/seen");
                    RequestParams params = new RequestParams();
                    params.put("item_ids", JsonUtil.toArray(notificationIds));
                    params.put("item_type", targetType.notification.value());

                    api.post(request, params);
                    if (api.getSuccess()) {
                        // On success every notification in the passed list is marked seen,
                        // including those left out of the request; on failure none is.
                        for (Notification notification : notifications) {
                            notification.markAsSeen();
                        }
                    }

                }
                return null;
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * A zero or negative stored limit is replaced by 100 and saved, so callers get a positive page
     * size.
     */
    private static int getLimit() {
        int limit = PreferencesUtil.getLastNotificationIndex();
        if (limit <= 0) {
            limit = 100;
            PreferencesUtil.setLastNotificationIndex(limit);
        }
        return limit;
    }

    /**
     * Marks as seen the local sharedPhotoReminder, albumInvite and photosAdded notifications
     * sharing this notification's targetId, and posts a NotificationSeenEvent for each after a
     * successful request; runs on ListElementExecutor.
     */
    public void sendViewStatus(final Notification notification) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                Set<String> notificationIds = new HashSet<>();
                ArrayList<String> kinds = new ArrayList<>();
                kinds.add(notificationType.sharedPhotoReminder.value());
                kinds.add(notificationType.albumInvite.value());
                kinds.add(notificationType.photosAdded.value());
                // The kinds are joined into the text of the IN list, while targetId goes in as a
                // bound parameter.
                String strKinds = StringUtil.toCommaSeparatedString(kinds);

                List<Notification> targetNotifications = new Select()
                        .from(Notification.class)
                        .where("TargetId = ? AND KIND IN ( " + strKinds + " )", notification.targetId).execute();

                for (Notification targetNotification : targetNotifications) {
                    if (targetNotification != null && !targetNotification.viewStatus(notificationViewStatus.seen)
                            && (targetNotification.notificationId == null || !targetNotification.notificationId.contains("generated"))) {
                        notificationIds.add(targetNotification.notificationId);
                    }
                }

                SyncAPI api = SyncAPI.getInstance();
                String url = SyncAPI.getUserUrl("/item_views/seen");
                Request request = new Request(url, "item_views/seen");
                RequestParams params = new RequestParams();
                params.put("item_ids", JsonUtil.toArray(notificationIds));
                params.put("item_type", targetType.notification.value());
                api.post(request, params);
                if (api.getSuccess()) {
                    for (Notification targetNotification : targetNotifications) {
                        targetNotification.markAsSeen();
                        EventBus.getDefault().post(new NotificationSeenEvent(targetNotification));
                    }
                }
                return null;
            }

        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    public static void updateUpdatedRecently(List<String> notificationIds) {
        for (String id : notificationIds) {
            // Setting UpdatedRecently to the failed value makes validateNotification run its fetch
            // and content checks on these rows again; ids with no matching row change nothing.
            new Update(Notification.class).set("UpdatedRecently = '" + notificationState.failed.value() + "'").where("NotificationId = ?", id).execute();
        }
    }
}

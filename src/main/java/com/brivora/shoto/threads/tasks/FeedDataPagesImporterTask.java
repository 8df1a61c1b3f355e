/*
 * Pages the feed backwards through the local Notification table one calendar month at a time. The
 * walk starts at the month of the newest feed notification dated before now and ends after the
 * month whose lower bound passes the oldest one. For each month, getLocalNotifications loads that
 * month's rows and drops those whose target or photo FeedData has already registered. enqueueData
 * then turns at most 10 of the rest into NotificationData and hands them to FeedData.addData,
 * using the month's lower bound as the callback. Both steps read and write the shared FeedData
 * singleton: its target and photo-id sets and its notificationDataMap. So filtering must run
 * before enqueueing, and the order of months decides which notification survives for a target.
 */
package com.brivora.shoto.threads.tasks;

import android.text.SpannableString;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FeedDataPagesImporterTask extends VoidTask {
    /**
     * Set once the current month's lower bound passes the oldest notification; the loop also stops
     * early if the task is cancelled.
     */
    boolean doneFetching = false;
    /**
     * Month and year cursor, moved back one month per loop pass; months run 0 to 11, as the
     * wrap-around below shows.
     */
    int lastMonth = 0, lastYear = 0;
    /**
     * Month and year of the newest matching notification; both stay 0 when there is none.
     */
    int firstMonth = 0, firstYear = 0;
    /**
     * Captured when the task is constructed; doInBackground gives up at once if it is null.
     */
    FeedData feedData = FeedData.getInstance();

    /**
     * Loads one page for the range [lowerBound, upperBound). The cursor starts at firstYear and
     * only moves back, so year never exceeds firstYear. The widening below therefore happens for
     * every month whose year is earlier than the current year. In that case each month of year Y
     * queries the whole of Y instead of a single month.
     */
    private void fetchSecondPageForDate(String upperBound, String lowerBound) {
        String currentDate = TimeUtil.getISODate();

        int currentMonth = TimeUtil.getMonthInDate(currentDate), currentYear = TimeUtil.getYearInDate(currentDate);
        int month = TimeUtil.getMonthInDate(upperBound), year = TimeUtil.getYearInDate(upperBound);

        if(currentYear > year && firstYear >= year)
        {
            upperBound = TimeUtil.getLastDayOfYear(year);
            lowerBound = TimeUtil.getFirstDayOfYear(year);
        }

        List<Notification> notificationList = getLocalNotifications(upperBound, lowerBound);
        // Caps the page at 10 added items and passes lowerBound through as the callback object
        // given to FeedData.addData.
        int notAdded = enqueueData(notificationList, feedData, lowerBound, 10);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if(feedData == null) return null;
            String whereClause = FeedDataImporterTask.getFeedDataWhereClause();
            // Bounds are plain ISO date strings, so the database compares them as text; this keeps
            // rows dated in the future out of the paging.
            whereClause += " AND LastUpdated < '" + TimeUtil.getISODate() + "'";
            // The newest row before now seeds the starting month.
            Notification startNotification = new Select().from(Notification.class).where(whereClause).orderBy("LastUpdated DESC").executeSingle();
            if(startNotification != null) {
                firstMonth = TimeUtil.getMonthInDate(startNotification.lastUpdated);
                firstYear = TimeUtil.getYearInDate(startNotification.lastUpdated);
            }
            Notification lastNotif = new Select().from(Notification.class).where(whereClause).orderBy("LastUpdated ASC").executeSingle();
            // No matching rows means there is nothing to page, so the task ends here.
            if(lastNotif == null) return null;
            lastMonth = firstMonth;
            lastYear = firstYear;

            while(!doneFetching && !this.isCancelled()) {
                String upperBound = TimeUtil.getLastDayOfMonthWithYear(lastMonth, lastYear);
                String lowerBound = TimeUtil.getFirstDayOfMonthWithYear(lastMonth, lastYear);
                if(lastNotif != null) {
                    // Checked before the fetch, so the month that crosses the oldest notification
                    // is still loaded, and then the loop stops.
                    double timeDiff = TimeUtil.timeDiff(lastNotif.lastUpdated, lowerBound, TimeUnit.DAYS);
                    if (timeDiff > 0)
                        doneFetching = true;
                }
                fetchSecondPageForDate(upperBound, lowerBound);
                lastMonth--;
                // Stepping back from month 0 wraps to month 11 of the previous year.
                if(lastMonth < 0) {
                    lastMonth = 11;
                    lastYear--;
                }
            }
        } catch (Exception exception) {
            // Any failure is reported and ends the task with whatever pages were already added.
            ExceptionHandler.sendException(exception);
        }
        return null;
    }

    /**
     * Returns the month's rows newest first, in the half-open range [lowerBound, upperBound).
     * Album, envelope and trip notifications are dropped when FeedData.addTargetTypeObject returns
     * false for their target. Like, comment and envelope-photos-added notifications are dropped
     * when their subject is the current user. Likes and comments are also dropped when
     * addPhotoLikeId or addCommentPhotoId returns false for their photo.
     */
    protected List<Notification> getLocalNotifications(String upperBound, String lowerBound) {
        String whereClause = FeedDataImporterTask.getFeedDataWhereClause();
        whereClause += " AND LastUpdated < '" + upperBound + "' AND LastUpdated >= '" + lowerBound + "'";
        List<Notification> apiNotifications = new Select().from(Notification.class).where(whereClause).orderBy("LastUpdated DESC").execute();
        // Removals are collected and applied after the loop, because removing from the list while
        // the for-each iterates over it would throw ConcurrentModificationException.
        Set<Notification> removeNotificationList = new HashSet<>();

        for(Notification notification : apiNotifications) {
            boolean notTouching = false;

            if(notification.targetType(States.targetType.album) || notification.targetType(States.targetType.envelope) || notification.targetType(States.targetType.trip)) {
                String targetId = notification.targetId;
                notTouching = !feedData.addTargetTypeObject(targetId);
                if(notTouching) {
                    removeNotificationList.add(notification);
                }
            }
            else if(notification.kind(States.notificationType.photoLike) || notification.kind(States.notificationType.photoComment) || notification.kind(States.notificationType.envelopePhotosAdded)) {
                // Notifications whose subject is the current user are removed.
                if(notification.subjectId.equals(Constants.user_id())) removeNotificationList.add(notification);

                if(notification.kind(States.notificationType.photoLike)) {
                    String targetId = notification.targetId;
                    // This call also registers the photo id in FeedData, so it changes the result
                    // of the same call made later in enqueueData.
                    notTouching = !feedData.addPhotoLikeId(targetId);
                    if(notTouching) removeNotificationList.add(notification);
                }

                if(notification.kind(States.notificationType.photoComment)) {
                    String targetId = notification.targetId;
                    notTouching = !feedData.addCommentPhotoId(targetId);
                    if(notTouching) removeNotificationList.add(notification);
                }
            }
        }

        apiNotifications.removeAll(removeNotificationList);
        return apiNotifications;
    }

    /**
     * Walks the filtered list in order and returns how many items were added or replaced, stopping
     * as soon as countLimit is reached. callback is only passed on to FeedData.addData and
     * tryToReplaceWithLatestNotification.
     */
    private int enqueueData(List<Notification> data, FeedData feedData, Object callback, int countLimit) {
        int count = 0;
        if(data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                Notification notification = data.get(i);

                if(feedData.isDYKCard(notification)) continue;

                if (feedData.shouldAdd(notification.notificationId)) {
                    Pair<Friend, SpannableString> friendSpannableStringPair = notification.getLabel();

                    // Friend-travelling requests whose action is not yet complete are skipped.
                    if(notification.kind(States.notificationType.friendTravellingRequested) && !notification.isActionComplete()) continue;

                    // An item goes on only if it has a label and FeedData.add accepts its
                    // notification id.
                    if (friendSpannableStringPair != null && feedData.add(notification.notificationId)) {
                        NotificationData notificationData = new NotificationData(notification, friendSpannableStringPair.first, friendSpannableStringPair.second);
                        // type 1 items are dropped from this page
                        if(notificationData.getType() == 1) {
                            // Removing shifts the next element into index i, so i is stepped back
                            // to avoid skipping it; nothing is counted.
                            data.remove(i);
                            i--;
                            continue;
                        }

                        boolean isReallyEnvelopeNotification =  notification.kind(States.notificationType.firstPhotosShared) || notification.kind(States.notificationType.photosMemory) ||
                                notification.kind(States.notificationType.photosMemory) || notification.kind(States.notificationType.envelopeCreated) ||
                                notification.kind(States.notificationType.envelopeStarted) || notification.kind(States.notificationType.friendInvitedEnvelope) ||
                                notification.kind(States.notificationType.envelopeEnded) || notification.kind(States.notificationType.journal) ||
                                notification.kind(States.notificationType.friendJournalCard) || notification.kind(States.notificationType.peekCardRequest)
                                || notification.kind(States.notificationType.friendTravelling) || notification.kind(States.notificationType.openEnvelope)
                                || notification.kind(States.notificationType.envelopeJoined);

                        if(isReallyEnvelopeNotification)
                        {
                            // Envelope-type kinds with a null targetId are dropped without being
                            // counted.
                            if(notification.targetId != null)
                            {
                                // These kinds are added when no entry exists for the target, or
                                // when the stored entry holds a different notification id. This
                                // branch reads notificationDataMap but never writes to it.
                                NotificationData existingNotification = feedData.notificationDataMap.get(notification.targetId);
                                if(existingNotification == null)
                                {
                                    feedData.addData(callback, notificationData);
                                    count += 1;
                                }
                                else if(!existingNotification.getNotification().notificationId.equals(notificationData.getNotification().getNotificationId())) {
                                    feedData.addData(callback, notificationData);
                                    count += 1;
                                }
                            }
                        }
                        else if(notification.targetType(States.targetType.trip) || notification.kind(States.notificationType.albumInvite) ||
                                notification.kind(States.notificationType.photosAdded) || notification.targetType(States.targetType.envelope) ||
                                notification.kind(States.notificationType.photoLike) || notification.kind(States.notificationType.photoComment)) {
                            // For target-grouped kinds, the first notification for a target is
                            // stored in notificationDataMap and added. Later ones for the same
                            // target are added as new only if they are a like or comment and
                            // FeedData accepts the photo id. Otherwise they go through the
                            // newer-wins replacement.
                            String targetId = notification.targetId;
                            NotificationData existingNotification = feedData.notificationDataMap.get(targetId);
                            if(existingNotification == null)
                            {
                                feedData.notificationDataMap.put(targetId, notificationData);
                                feedData.addData(callback, notificationData);
                                count += 1;
                                // Registers the photo so that a later like or comment on it takes
                                // the replacement path.
                                if(notification.kind(States.notificationType.photoLike)) feedData.addPhotoLikeId(targetId);
                                if(notification.kind(States.notificationType.photoComment)) feedData.addCommentPhotoId(targetId);
                            }
                            else {
                                if(notification.kind(States.notificationType.photoLike)) {
                                    if(feedData.addPhotoLikeId(targetId)) {
                                        feedData.addData(callback, notificationData);
                                        count += 1;
                                    }
                                    else {
                                        boolean replaced = tryToReplaceWithLatestNotification(callback, existingNotification, notificationData);
                                        if(replaced) count += 1;
                                    }
                                }
                                else if (notification.kind(States.notificationType.photoComment)) {
                                    if(feedData.addCommentPhotoId(targetId)) {
                                        feedData.addData(callback, notificationData);
                                        count += 1;
                                    }
                                    else {
                                        boolean replaced = tryToReplaceWithLatestNotification(callback, existingNotification, notificationData);
                                        if(replaced) count += 1;
                                    }
                                }
                                else {
                                    boolean replaced = tryToReplaceWithLatestNotification(callback, existingNotification, notificationData);
                                    if(replaced) count += 1;
                                }
                            }
                        }
                        else {
                            // All other kinds are added with no per-target deduplication.
                            feedData.addData(callback, notificationData);
                            count += 1;
                        }
                    }

                    // Checked only after a notification passed shouldAdd; with countLimit 10, the
                    // call returns right after the tenth add or replacement.
                    if (count >= countLimit) return count;
                }
            }
        }

        return count;
    }

    /**
     * Replaces only when the stored entry's lastUpdated string compares lower than the new one's,
     * so equal timestamps keep the old entry. A replacement posts a ListItemRemovedEvent for the
     * old item, adds the new one and re-keys the map under the new notification's targetId.
     */
    public boolean tryToReplaceWithLatestNotification(Object callback, NotificationData existingNotification, NotificationData notificationData) {
        boolean replace = existingNotification.getNotification().lastUpdated.compareTo(notificationData.getNotification().lastUpdated) < 0;

        if(replace) {
            ListItemRemovedEvent removeEvent = new ListItemRemovedEvent(existingNotification, true);
            EventBus.getDefault().post(removeEvent);
            feedData.addData(callback, notificationData);
            feedData.notificationDataMap.put(notificationData.getNotification().targetId, notificationData);
        }

        return replace;
    }
}

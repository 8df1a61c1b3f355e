/*
 * Imports locally stored feed notifications into the shared FeedData feed one chunk at a time, and
 * chains a new import until the oldest notification is reached. doInBackground picks a date window
 * ending at startDate: normally the start of that month, or the whole year when the window lies in
 * an earlier year. It loads and filters that window through getLocalNotifications, adds up to 10
 * entries for the newest month or 3 otherwise through enqueueData, and records the next starting
 * point with feedData.setLastFetchedTime. onPostExecute then either starts another importer from
 * that point after 300 ms, or posts FeedDataAllFetchedEvent and starts FeedDataPagesImporterTask.
 * Entries that target the same object are collapsed through feedData.notificationDataMap, keeping
 * the newest.
 */
package com.brivora.shoto.threads.tasks;

import android.text.SpannableString;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States.notificationState;
import com.brivora.shoto.lib.States.notificationType;
import com.brivora.shoto.lib.States.notificationVisibility;
import com.brivora.shoto.lib.States.status;
import com.brivora.shoto.lib.States.targetType;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FeedDataAllFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.FeedDataFetchExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FeedDataImporterTask extends VoidTask {

    /**
     * Minimum number of days since the rating card was last dismissed before it may be added
     * again.
     */
    private static final int DAYS_TO_SHOW_APP_RATING_AGAIN = 5;

    FeedData feedData;
    String startDate;
    /**
     * Becomes true when enqueueData or fetchDYKCards adds any entry; onPostExecute posts
     * FeedDataFetchedEvent only then.
     */
    boolean addedAnything = false;
    boolean isFirst = false;
    /**
     * Becomes true when this chunk reaches the oldest notification; it decides whether
     * onPostExecute chains another import or finishes.
     */
    boolean doneFetchingFirst = false;
    String TAG = getClass().getSimpleName();

    /**
     * These stay -1 when no notification matches, which keeps the whole-year widening below from
     * applying.
     */
    int firstMonth = -1;
    int firstYear = -1;
    int curMonth = -1;
    int curYear = -1;

    public FeedDataImporterTask(String startDate) {
        this.startDate = startDate;
        feedData = FeedData.getInstance();
    }

    /**
     * Builds the shared feed filter: valid state, outbox kinds excluded, normal visibility, not
     * deleted, and an empty Type. The ids in excludedNotificationsIds are also excluded when that
     * set is not empty.
     */
    public static String getFeedDataWhereClause() {
        String whereCondition = "UpdatedRecently = '" + notificationState.valid.value() + "'"
                + " AND (Kind NOT IN (" + Notification.getExcludedOutboxNotificationKinds() + "))"
                + " AND Visibility = '" + notificationVisibility.normal.value() + "'"
                + " AND Status != '" + status.deleted.value() + "'" + " AND (Type IS NULL OR Type = '')";
        if (FeedData.getInstance().excludedNotificationsIds.size() > 0) {
            List<String> selectionArgs = new ArrayList<String>(FeedData.getInstance().excludedNotificationsIds);
            String inString = StringUtil.toCommaSeparatedString(selectionArgs);
            // The same clause with a NotificationId NOT IN list inserted, built only when there is
            // something to exclude.
            whereCondition = "UpdatedRecently = '" + notificationState.valid.value() + "'"
                    + " AND (Kind NOT IN (" + Notification.getExcludedOutboxNotificationKinds() + "))"
                    + " AND Visibility = '" + notificationVisibility.normal.value() + "'"
                    + " AND Status != '" + status.deleted.value() + "'"
                    + " AND NotificationId NOT IN (" + inString  + ")"
                    + " AND (Type IS NULL OR Type = '')";
        }
        return whereCondition;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            if (feedData == null) {
                return null;
            }
            // Despite the names, startDate is the exclusive upper bound and endDate the inclusive
            // lower bound.
            String startDate = this.startDate;
            String endDate = "";
            String curDate = TimeUtil.getISODate();
            curMonth = TimeUtil.getMonthInDate(curDate);
            curYear = TimeUtil.getYearInDate(curDate);
            int fetchedMonth = TimeUtil.getMonthInDate(startDate);
            if(fetchedMonth >= 0) {
                // The lower bound is the first day of startDate's month, or empty when the month
                // cannot be read.
                endDate = TimeUtil.getFirstDayOfMonthWithYear(fetchedMonth, TimeUtil.getYearInDate(startDate));
            }
            int fetchedYear = TimeUtil.getYearInDate(startDate);

            String whereCondition = getFeedDataWhereClause() + " AND LastUpdated < '" + TimeUtil.getISODate() + "'";

            // The newest notification marks the first month of the feed; loading that month sets
            // isFirst, which raises the entry limit from 3 to 10.
            Notification firstNotification = new Select().from(Notification.class).where(whereCondition).orderBy("LastUpdated DESC").executeSingle();
            if(firstNotification != null) {
                firstMonth = TimeUtil.getMonthInDate(firstNotification.lastUpdated);
                firstYear = TimeUtil.getYearInDate(firstNotification.lastUpdated);
                if (firstMonth == fetchedMonth && firstYear == fetchedYear) {
                    isFirst = true;
                }
            }

            // When no notification exists, or the oldest one's timeDiff against startDate in
            // seconds is zero or more, this chunk is treated as the last one.
            Notification lastNotification = new Select().from(Notification.class).where(whereCondition).orderBy("LastUpdated ASC").executeSingle();
            if(lastNotification == null || TimeUtil.timeDiff(lastNotification.lastUpdated, startDate, TimeUnit.SECONDS) >= 0) {
                doneFetchingFirst = true;
            }

            // For a past year that the newest notification does not predate, the window widens to
            // that whole year, from its first day to its last.
            if(curYear > fetchedYear && firstYear >= fetchedYear) {
                startDate = TimeUtil.getLastDayOfYear(fetchedYear);
                endDate = TimeUtil.getFirstDayOfYear(fetchedYear);
            }
            int countToImport = -1;
            if (isFirst) {
                countToImport = 10;
            } else {
                countToImport = 3;
            }

            // The upper bound is passed first, then the lower bound.
            List<Notification> notifications = getLocalNotifications(startDate, endDate, feedData);

            // Entries are keyed by the window's lower bound.
            if (enqueueData(notifications, feedData, endDate, countToImport) > 0) {
                addedAnything = true;
            }

            // notifications may have shrunk because enqueueData removes entries it drops from this
            // same list. Only a newest-month chunk that added something keeps that month as the
            // next starting point.
            if (isFirst && !(notifications.isEmpty()) && addedAnything) {
                feedData.setLastFetchedTime(TimeUtil.getLastDayOfMonthWithYear(fetchedMonth, fetchedYear));
            } else {
                // Months are 0-based, so stepping back from 0 wraps to 11 of the previous year.
                // For example, month 0 becomes the last day of month 11 one year earlier.
                fetchedMonth = fetchedMonth - 1;
                if (fetchedMonth < 0) {
                    fetchedMonth = 11;
                    fetchedYear = fetchedYear - 1;
                }
                feedData.setLastFetchedTime(TimeUtil.getLastDayOfMonthWithYear(fetchedMonth, fetchedYear));
            }
            // DYK cards are added only on the last chunk, and only if the user signed up more than
            // 60 minutes ago, the feed already has photo cards, or the preference was set by an
            // earlier run.
            if (doneFetchingFirst && (TimeUtil.timeDiff(TimeUtil.getISODate(), PreferencesUtil.getSignupDate(), TimeUnit.MINUTES) > 60 || feedData.hasPhotoCards() || PreferencesUtil.getShouldShowFeedDYKCards())) {
                fetchDYKCards(endDate);
            }

        }catch (Exception e){
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (feedData == null) {
            return;
        }
        if (addedAnything) {
            EventBus.getDefault().post(new FeedDataFetchedEvent(false));
        }

        // Each chain step is a fresh task that starts from the last fetched time stored in
        // doInBackground. It runs on the feed executor after 300 ms and is registered with
        // GlobalCache.
        if (!doneFetchingFirst) {
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    VoidTask feedDataFetcher = new FeedDataImporterTask(feedData.getLastFetchedTime());
                    feedDataFetcher.executeOnExecutor(FeedDataFetchExecutor.getExecutor(), new Void[0]);
                    GlobalCache.getInstance().queueFeedTasks(feedDataFetcher);
                }
            }, 300);
        } else {
            // Once this local import is finished, FeedDataPagesImporterTask takes over the next
            // stage.
            EventBus.getDefault().post(new FeedDataAllFetchedEvent());

            VoidTask feedDataFetcher = new FeedDataPagesImporterTask();
            feedDataFetcher.executeOnExecutor(FeedDataFetchExecutor.getExecutor(), new Void[0]);
            GlobalCache.getInstance().queueFeedTasks(feedDataFetcher);
        }
    }

    /**
     * Sets the preference first, so later imports pass the DYK check in doInBackground. This query
     * ignores the date window and Status, so it matches every valid, normal-visibility DYK card.
     */
    protected void fetchDYKCards(String startDate) {
        PreferencesUtil.setShouldShowFeedDYKCards(true);
        String whereCondition = "UpdatedRecently = '" + notificationState.valid.value() + "'"
                + " AND (Kind IN (" + Notification.getDYKCardKinds() + "))"
                + " AND Visibility = '" + notificationVisibility.normal.value() + "'";

        List<Notification> notifications = new Select().from(Notification.class).where(whereCondition).orderBy("LastUpdated DESC").execute();
        // The OR keeps an earlier true from the window import.
        addedAnything |= enqueueData(notifications, feedData, startDate, -1) > 0;
    }


    /**
     * Loads the window [startDate, endDate), newest first, then drops some entries. Card-style
     * kinds are always kept. Album invites, added photos and envelope or trip targets are dropped
     * when addTargetTypeObject returns false and the subject is not the current user. Likes,
     * comments and added envelope photos are dropped when the subject is the current user.
     */
    protected List<Notification> getLocalNotifications(String endDate, String startDate, FeedData feedData) {
        String whereCondition = getFeedDataWhereClause() + " AND LastUpdated < '" + endDate + "' AND LastUpdated >= '" + startDate + "'";
        List<Notification> items = new Select().from(Notification.class).where(whereCondition).orderBy("LastUpdated DESC").execute();
        // Drops are collected and removed after the loop, because removing during the for-each
        // would throw ConcurrentModificationException.
        Set<Notification> recordsToRemove = new HashSet<>();
        for (Notification notification : items) {
            if (notification.kind(notificationType.firstPhotosShared) || notification.kind(notificationType.photosMemory) || notification.kind(notificationType.feedPost) || notification.kind(notificationType.envelopeCreated)
                    || notification.kind(notificationType.envelopeStarted) || notification.kind(notificationType.journal) || notification.kind(notificationType.friendJournalCard)
                    || notification.kind(notificationType.friendInvitedEnvelope) || notification.kind(notificationType.envelopeEnded) || notification.kind(notificationType.peekCardRequest)
                    || notification.kind(notificationType.friendTravellingRequested) || notification.kind(notificationType.tripInvite) || notification.kind(notificationType.friendTravelling)
                    || notification.kind(notificationType.openEnvelope) || notification.kind(notificationType.envelopeJoined)) {
                continue;
            }
            if (notification.kind(notificationType.albumInvite) || notification.kind(notificationType.photosAdded) || notification.targetType(targetType.envelope) || notification.targetType(targetType.trip)) {
                if (!(feedData.addTargetTypeObject(notification.targetId)) && !(Constants.user_id().equals(notification.subjectId))) {
                    recordsToRemove.add(notification);
                }
            } else if (notification.kind(notificationType.photoLike) || notification.kind(notificationType.photoComment) || notification.kind(notificationType.envelopePhotosAdded)) {
                if (!notification.subjectId.equals(Constants.user_id())) continue;
                recordsToRemove.add(notification);
            }
        }
        items.removeAll(recordsToRemove);
        return items;
    }

    private int enqueueData(List<Notification> items, FeedData feedData, Object key, int countToLoad) {
        int countAdded = 0;
        boolean shouldAddAppRateCard = false;
        String lastAppRateTime = PreferencesUtil.getAppRatingCardLastDismissedTime();
        // The rating card needs at least DAYS_TO_SHOW_APP_RATING_AGAIN days since it was last
        // dismissed and an unrated app.
        shouldAddAppRateCard = TimeUtil.timeDiff(TimeUtil.getISODate(), lastAppRateTime, TimeUnit.DAYS) >= DAYS_TO_SHOW_APP_RATING_AGAIN && !PreferencesUtil.getIsAppRated();
        String lastFBCardShownTime = PreferencesUtil.getFBCardLastShownTime();
        int interval = (int) TimeUtil.timeDiff(TimeUtil.getISODate(), lastFBCardShownTime, TimeUnit.DAYS);
        if (items != null && !items.isEmpty()) {

            for (int i = 0; i < items.size(); i++) {
                Notification item = items.get(i);
                if (feedData.isDYKCard(item)) {
                    // The local rating card is skipped unless shouldAddAppRateCard is true; every
                    // other DYK card passes this check. DYK cards count toward countAdded but
                    // never trigger the limit break below.
                    if (shouldAddAppRateCard || !item.notificationId.equals("generated_" + notificationType.appRatingLocal.value())) {
                        Pair<Friend, SpannableString> label = item.getLabel();
                        if (label != null) {
                            if (feedData.add(item.notificationId)) {
                                NotificationData dykNotificationData = new NotificationData(item, label.first, label.second);
                                feedData.addDYKCard(dykNotificationData);
                                countAdded += 1;
                            }
                        }
                    }
                } else if (feedData.shouldAdd(item.notificationId)) {
                    Pair<Friend, SpannableString> label = item.getLabel();
                    if (item.kind(notificationType.friendTravellingRequested) && !item.isActionComplete())
                        continue;
                    if (label != null) {
                        if (feedData.add(item.notificationId)) {
                            NotificationData notificationData = new NotificationData(item, label.first, label.second);
                            if(notificationData.getType() == 1) {
                                // Entries of type 1 are dropped from the list instead of being shown
                                items.remove(i--);
                                continue;
                            }
                            // These card kinds are shown as separate entries without grouping.
                            if (item.kind(notificationType.firstPhotosShared) || item.kind(notificationType.photosMemory) || item.kind(notificationType.journal) || item.kind(notificationType.friendJournalCard) || item.kind(notificationType.feedPost) || item.kind(notificationType.envelopeCreated) || item.kind(notificationType.envelopeStarted) || item.kind(notificationType.friendInvitedEnvelope)
                                    || item.kind(notificationType.envelopeEnded) || item.kind(notificationType.peekCardRequest) || item.kind(notificationType.friendTravelling) || item.kind(notificationType.openEnvelope) || item.kind(notificationType.envelopeJoined)) {
                                feedData.addData(key, notificationData);
                                countAdded += 1;
                            } else if (item.targetType(targetType.trip) || item.kind(notificationType.albumInvite) || item.kind(notificationType.photosAdded) || item.targetType(targetType.envelope)
                                    || item.kind(notificationType.photoLike) || item.kind(notificationType.photoComment)) {
                                String targetId = item.targetId;
                                NotificationData existingNotificationData = feedData.notificationDataMap.get(targetId);
                                if (existingNotificationData == null) {
                                    feedData.notificationDataMap.put(targetId, notificationData);
                                    feedData.addData(key, notificationData);
                                    countAdded += 1;
                                    if (item.kind(notificationType.photoLike)) {
                                        feedData.addPhotoLikeId(targetId);
                                    }
                                    if (item.kind(notificationType.photoComment)) {
                                        feedData.addCommentPhotoId(targetId);
                                    }
                                } else if (item.kind(notificationType.photoLike)) {
                                    // For a target already in the map, a like that addPhotoLikeId
                                    // accepts becomes its own entry. Otherwise the newer
                                    // notification replaces the existing entry.
                                    if (feedData.addPhotoLikeId(targetId)) {
                                        feedData.addData(key, notificationData);
                                        countAdded += 1;
                                    } else if (tryToReplaceWithLatestNotification(key, existingNotificationData, notificationData)) {
                                        countAdded+=1;
                                    }
                                }
                                else if (item.kind(notificationType.photoComment)) {
                                    if (feedData.addCommentPhotoId(targetId)) {
                                        feedData.addData(key, notificationData);
                                        countAdded += 1;
                                    } else if (tryToReplaceWithLatestNotification(key, existingNotificationData, notificationData)) {
                                        countAdded+=1;
                                    }
                                } else if (tryToReplaceWithLatestNotification(key, existingNotificationData, notificationData)) {
                                    countAdded+=1;
                                }
                            } else {
                                feedData.addData(key, notificationData);
                                countAdded += 1;
                            }
                        }
                    }
                    // A limit of -1 means no limit. With a limit of 3, the loop stops after the
                    // third added or replaced entry.
                    if (countToLoad > -1 && countAdded >= countToLoad) {
                        break;
                    }
                }
            }
        }
        return countAdded;
    }

    /**
     * Replaces only when the existing entry's lastUpdated string sorts strictly before the new
     * one; equal times keep the existing entry and return false. The remove event is posted before
     * the new entry is added and stored in the map under the new notification's target id.
     */
    public boolean tryToReplaceWithLatestNotification(Object key, NotificationData existingNotificationData, NotificationData newData) {
        boolean shouldReplaceWithNewest = existingNotificationData.getNotification().lastUpdated.compareTo(newData.getNotification().lastUpdated) < 0;
        if (shouldReplaceWithNewest) {
            ListItemRemovedEvent removeEvent = new ListItemRemovedEvent(existingNotificationData, true);
            EventBus.getDefault().post(removeEvent);
            feedData.addData(key, newData);
            feedData.notificationDataMap.put(newData.getNotification().targetId, newData);
        }
        return shouldReplaceWithNewest;
    }
}

/*
 * Loads the locally stored notifications for one calendar month into the shared FeedData feed.
 * doInBackground widens the given date to the first and last day of its month and queries
 * notifications in that range through getLocalNotifications. enqueueData then adds each
 * notification that has a label and has not been added yet, keyed by the month's first day.
 * onPostExecute posts FeedDataFetchedEvent so listeners pick up the new entries.
 */
package com.brivora.shoto.threads.tasks;

import android.text.SpannableString;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.States.notificationType;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class FeedDataForSectionTask extends VoidTask {

    FeedData feedData;
    String startDate;
    boolean doneFetching = false;

    /**
     * The start date only selects the month to load; the full month range is worked out in
     * doInBackground.
     */
    public FeedDataForSectionTask(String startDate) {
        this.startDate = startDate;
        feedData = FeedData.getInstance();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            if (feedData == null) {
                return null;
            }
            LogUtil.controlledLog("ZEUS", "Inside doInBackground of FeedDataForSectionTask for startDate = "+startDate);
            // The field startDate becomes the upper bound, and the local startDate shadows it as
            // the lower bound.
            String endDate = this.startDate;
            String startDate = "";
            int curMonth = TimeUtil.getMonthInDate(endDate);
            int curYear = TimeUtil.getYearInDate(endDate);
            // Both bounds are recomputed only for a valid month; otherwise endDate stays the given
            // date and startDate stays empty.
            if (curMonth >= 0) {
                endDate = TimeUtil.getLastDayOfMonthWithYear(curMonth, curYear);
                startDate = TimeUtil.getFirstDayOfMonthWithYear(curMonth, curYear);
            }

            // The same feed filter the importer uses, limited to notifications updated before now.
            String whereCondition = FeedDataImporterTask.getFeedDataWhereClause() + " AND LastUpdated < '" + TimeUtil.getISODate() + "'";
            Notification lastNotification = new Select().from(Notification.class).where(whereCondition).orderBy("LastUpdated ASC").executeSingle();
            // Compares the oldest matching notification with the month start in whole days.
            if(lastNotification != null && TimeUtil.timeDiff(lastNotification.lastUpdated, startDate, TimeUnit.DAYS) > 0) {
                doneFetching = true;
            }

            // A limit of -1 becomes SQLite "LIMIT -1", which means no limit, so the whole month is
            // loaded. The month's first day is the key the entries are grouped under.
            enqueueData(getLocalNotifications(endDate, startDate, -1), feedData, startDate);
        }catch (Exception e){
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new FeedDataFetchedEvent(false));
    }

    /**
     * The arguments are the upper bound first, then the lower bound. The range is half-open
     * [startDate, endDate), compared as strings, which matches chronological order for ISO
     * timestamps, and results come newest first.
     */
    protected List<Notification> getLocalNotifications(String endDate, String startDate, int limit) {
        String whereCondition = FeedDataImporterTask.getFeedDataWhereClause() + " AND LastUpdated < '" + endDate + "' AND LastUpdated >= '" + startDate + "'";
        return new Select().from(Notification.class).where(whereCondition).limit(limit).orderBy("LastUpdated DESC").execute();
    }

    private int enqueueData(List<Notification> items, FeedData feedData, Object key) {
        int countAdded = 0;
        if (items != null && !items.isEmpty()) {
            for (Notification item : items) {
                // shouldAdd is checked before building the label, so filtered ids skip that work.
                if (feedData.shouldAdd(item.notificationId)) {
                    Pair<Friend, SpannableString> label = item.getLabel();
                    // Travel requests still awaiting an action are left out of the feed.
                    if (item.kind(notificationType.friendTravellingRequested) && !item.isActionComplete()) continue;
                    if (label != null) {
                        // The entry is stored and counted only when add returns true for the id.
                        if (feedData.add(item.notificationId)) {
                            NotificationData notificationData = new NotificationData(item, label.first, label.second);
                            feedData.addData(key, notificationData);
                            countAdded += 1;
                        }
                    }
                }
            }
        }
        return countAdded;
    }
}

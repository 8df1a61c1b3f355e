/*
 * Shared state for building the notification feed, reached through a lazily created singleton. It
 * records which notification ids and view types were added, and which target and photo ids are
 * already loaded. Feed entries are kept in a keyed HashArrayList that addData, removeData and the
 * key lookups access under a one-permit semaphore. Tip cards are kept in their own list, at most
 * one per type, and sortData orders entries by date.
 */
package com.brivora.shoto.adapters.lists.data;

import android.text.TextUtils;

import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class FeedData {
    /**
     * Created on first call to the synchronized getInstance; the public constructor can still make
     * separate instances.
     */
    static FeedData instance;
    public Set<String> excludedNotificationsIds = new HashSet<>();
    Set<String> addedIds;
    Set<Integer> addedTypes;
    HashArrayList<Object, NotificationData> dataHash;
    public Map<String, NotificationData> notificationDataMap;
    public Set<String> loadedTargetIds;
    public Set<String> loadedCommentPhotoIds;
    public Set<String> loadedLikePhotoIds;
    List<NotificationData> dykCards;
    String lastNotificationTime = "";
    String lastShownTime = "";
    int itemsSize;
    /**
     * One permit, so it works as a mutex around dataHash in addData, removeData, getLastKey and
     * getFirstKey.
     */
    Semaphore semaphore = new Semaphore(1);
    /**
     * Once set by addData it stays true; clear does not reset it.
     */
    boolean hasPhotoCards = false;



    public FeedData() {
        addedIds = new HashSet<>();
        addedTypes = new HashSet<>();
        dataHash = new HashArrayList<>();
        notificationDataMap = new HashMap<>();
        loadedTargetIds = new HashSet<>();
        loadedCommentPhotoIds = new HashSet<>();
        loadedLikePhotoIds = new HashSet<>();
        dykCards = new ArrayList<>();
    }

    public static synchronized FeedData getInstance() {
        if (instance == null) {
            instance = new FeedData();
        }
        return instance;
    }

    /**
     * Empties the tracking sets, entries and tip cards and sets both times to
     * TimeUtil.getISODate(); excludedNotificationsIds and hasPhotoCards are left as they are.
     */
    public void clear(){
        addedIds.clear();
        addedTypes.clear();
        dataHash.clear();
        notificationDataMap.clear();
        loadedTargetIds.clear();
        loadedCommentPhotoIds.clear();
        loadedLikePhotoIds.clear();
        dykCards.clear();
        lastNotificationTime = TimeUtil.getISODate();
        lastShownTime = TimeUtil.getISODate();
        itemsSize = 0;
    }

    public String getLastFetchedTime() {
        return lastNotificationTime;
    }

    public void setLastFetchedTime(String lastNotificationTime) {
        this.lastNotificationTime = lastNotificationTime;
    }

    public String getLastShownTime() {
        return lastShownTime;
    }

    public void setLastShownTime(String lastShownTime) {
        this.lastShownTime = lastShownTime;
    }

    /**
     * Deduplication by id: shouldAdd checks, add records, and add returns false if the id was
     * already present.
     */
    public boolean shouldAdd(String id) {
        return !addedIds.contains(id);
    }

    public boolean add(String id) {
        return addedIds.add(id);
    }

    /**
     * A null notification is never a tip card; the listed backup, Facebook and app-rating kinds
     * are.
     */
    public boolean isDYKCard(Notification notification) {
        if (notification == null)
            return false;
        return
            //Backups
            notification.kind(States.notificationType.askGDrivePermission) || notification.kind(States.notificationType.askDropboxPermission) || notification.kind(States.notificationType.enable_backup) ||
            notification.kind(States.notificationType.FBLocal) || notification.kind(States.notificationType.appRatingLocal);
    }

    public boolean hasPhotoCards(){
        return hasPhotoCards;
    }

    public boolean hasType(int type) {
        return addedTypes.contains(type);
    }

    public boolean hasTargetTypeObject(String targetId) {
        return loadedTargetIds.contains(targetId);
    }

    public boolean addTargetTypeObject(String targetId) {
        return loadedTargetIds.add(targetId);
    }

    public boolean addPhotoLikeId(String photoId) {
        return loadedLikePhotoIds.add(photoId);
    }

    public boolean addCommentPhotoId(String photoId) {
        return loadedCommentPhotoIds.add(photoId);
    }

    public void removeTargetTypeObject(String targetId) {
        loadedTargetIds.remove(targetId);
    }

    public void removePhotoLikeId(String photoId) {
        loadedLikePhotoIds.remove(photoId);
    }

    public void removeCommentPhotoId(String photoId) {
        loadedCommentPhotoIds.remove(photoId);
    }

    /**
     * itemsSize grows on every call, including null data or a key already present, so it counts
     * calls rather than distinct entries.
     */
    public void addData(Object key, NotificationData data) {
        semaphore.acquireUninterruptibly();
        dataHash.put(key, data);
        itemsSize++;
        if (data != null) {
            int type = data.getType();
            addedTypes.add(type);

            // Becomes true on the first entry whose notification has photos or is a journal,
            // swappable journal or startSharing kind.
            if (!hasPhotoCards && data.getNotification() != null && (
                    data.getNotification().hasPhotos() || data.getNotification().kind(States.notificationType.journal) || data.getNotification().kind(States.notificationType.swappable_journal) || data.getNotification().kind(States.notificationType.startSharing))){
                    hasPhotoCards = true;
            }
        }

        semaphore.release();
    }

    public Object getLastKey() {
        semaphore.acquireUninterruptibly();
        Set<Object> keySet = dataHash.keySet();
        List<Object> keyList = new ArrayList<Object>(keySet);
        // Non-String keys compare as the empty string, so they sort before every non-empty string
        // key; with keys "b", "a" and 5 the order is 5, "a", "b" and 5 is returned.
        Collections.sort(keyList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                lhs = lhs instanceof String ? ((String) lhs) : "";
                rhs = rhs instanceof String ? ((String) rhs) : "";
                return ((String) lhs).compareTo((String) rhs);
            }
        });
        // Returns the smallest key in string order, or null when there are no entries.
        Object lastKey = !keyList.isEmpty() ? keyList.get(0) : null;
        semaphore.release();
        return lastKey;
    }

    public Object getFirstKey() {
        semaphore.acquireUninterruptibly();
        Set<Object> keySet = dataHash.keySet();
        List<Object> keyList = new ArrayList<Object>(keySet);
        Collections.sort(keyList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                lhs = lhs instanceof String ? ((String) lhs) : "";
                rhs = rhs instanceof String ? ((String) rhs) : "";
                // Operands reversed, so this returns the largest String key; non-String keys land
                // at the end.
                return ((String) rhs).compareTo((String) lhs);
            }
        });
        Object firstKey = !keyList.isEmpty() ? keyList.get(0) : null;
        semaphore.release();
        return firstKey;
    }

    /**
     * When the removed value is a Notification, its targetId is dropped from all three loaded-id
     * sets so it can be loaded again.
     */
    public void removeData(Object key) {
        semaphore.acquireUninterruptibly();
        Object toBeRemoved = dataHash.removeValue(key);
        if (toBeRemoved != null && toBeRemoved instanceof Notification) {
            Notification notification = ((Notification) toBeRemoved);
            removeTargetTypeObject(notification.targetId);
            removeCommentPhotoId(notification.targetId);
            removePhotoLikeId(notification.targetId);
        }
        semaphore.release();
    }

    /**
     * Returns the live structure itself; reads and writes through it do not take the semaphore.
     */
    public HashArrayList<Object, NotificationData> getDataRef() {
        return dataHash;
    }

    /**
     * Keeps at most one tip card per type: a card whose type is already in the list is ignored, so
     * the first one added wins.
     */
    public void addDYKCard(NotificationData data) {
        int type = data.getType();
        boolean found = false;
        for (NotificationData notificationData : dykCards) {
            if (type == notificationData.getType()) {
                found = true;
                break;
            }
        }
        if (!found) {
            dykCards.add(data);
        }
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public List<NotificationData> sortData(List<NotificationData> data){
        Collections.sort(data, notificationsComparator);
        return data;
    }

    /**
     * Returns the live list rather than a copy; the null branch recreates it if it was ever set to
     * null.
     */
    public List<NotificationData> getDYKCardsToList() {
        if (dykCards != null)
            return dykCards;
        else {
            dykCards = new ArrayList<>();
            return dykCards;
        }
    }

    // Newest first; entries without any date sort to the front
    private Comparator notificationsComparator = new Comparator<NotificationData>() {
        @Override
        public int compare(NotificationData lhs, NotificationData rhs) {
            // Null entries sort before non-null ones, and two nulls compare equal.
            if (lhs == null)
                return rhs == null ? 0 : -1;
            else if (rhs == null)
                return 1;

            String lDateString = null;
            String rDateString = null;


            // The notification's lastUpdated takes priority; getDate is used only when that is
            // null and the date is non-empty, so an empty lastUpdated is still compared as-is.
            if (lhs.getNotification() != null)
                lDateString = lhs.getNotification().lastUpdated;
            if (rhs.getNotification() != null)
                rDateString = rhs.getNotification().lastUpdated;

            if (lDateString == null && !TextUtils.isEmpty(lhs.getDate()))
                lDateString = lhs.getDate();

            if (rDateString == null &&  !TextUtils.isEmpty(rhs.getDate()))
                rDateString = rhs.getDate();

            if (lDateString == null) {
                return rDateString == null ? 0 : -1;
            }
            if (rDateString == null) {
                return 1;
            }

            // Reversed string comparison puts larger date strings first: lhs "b" and rhs "a" give
            // a negative result, so lhs comes first.
            return rDateString.compareTo(lDateString);
        }
    };

}

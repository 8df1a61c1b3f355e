/*
 * Builds the activity feed for a friend's profile from the local notification tables. It resolves
 * the friend first and falls back to a contact when no friend is found. It then merges the
 * friend's activity notifications with the swappable-journal notifications, sorts them newest
 * first, keeps only those NotificationPresenter accepts as valid, and marks the unread ones as
 * read in a single update. getData is the only public entry point; the private helpers assemble
 * SQL where clauses from States values through ModelUtil.makeQuery, and every result goes back in
 * a Data holder.
 */
package com.brivora.shoto.presenter.fragments;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendProfileActivitiesFragmentPresenter {

    //this method can be used with either friend's otherID or contactID to retrieve all associated notifications for that friend
    public Data getData(String friendID, String otherID, String contactID) {

        // activity rows shown in the list
        SafeArrayList<ActivityData> list = new SafeArrayList<>();

        // for the unread notifications
        List<String> unreadNotifications = new ArrayList<>();
        Friend fr = null;
        Contact c = null;

        // friendID wins when both ids are given. With only otherID, a stored Friend is tried first
        // and then the temporary event friend kept in preferences. With neither id, fr stays null.
        if (friendID == null && otherID != null) {
            fr = Friend.searchByOtherId(otherID);
            if (fr == null) {
                fr = PreferencesUtil.getTemporaryEventFriend(otherID);
            }
        } else if (friendID != null) {
            fr = Friend.searchById(friendID);
        }

        // A contact is only looked up when no friend was resolved, so the returned Data never
        // carries both a friend and a contact, though it can carry neither.
        if (fr == null && !TextUtils.isEmpty(contactID)){
            c = Contact.searchById(contactID);
        }

        String firstWallpaperNotification = null;
        int unread = 0;

        // Without a friend the result has an empty list, zero unread and no wallpaper notification
        // id, and nothing is marked read.
        if (fr != null) {
            List<Notification> notifications;
            List<Notification> toRemove = new ArrayList<>();
            notifications = getActivityNotifications(fr.otherId);
            if (null != notifications && !notifications.isEmpty()) {
                for (Notification item : notifications) {
                    // The query also matches wallpaper_downloaded rows that the current user
                    // raised, so only wallpaper_downloaded rows whose user id is the current
                    // user's survive this filter.
                    if (item.kind(States.notificationType.wallpaper_downloaded) && !Constants.user_id().equals(item.getUserId())) {
                        toRemove.add(item);
                    }
                }
                if (!toRemove.isEmpty()) {
                    notifications.removeAll(toRemove);
                }
            }
            // The two queries are each ordered on their own, so the merged list is re-sorted. The
            // comparator puts rhs first, which gives descending lastUpdated.
            notifications.addAll(getSJNotifications(fr.otherId));
            Collections.sort(notifications, (lhs, rhs) -> rhs.lastUpdated.compareTo(lhs.lastUpdated));

            for (Notification item : notifications) {
                NotificationPresenter notificationVM = new NotificationPresenter(item, 1);
                if (notificationVM.isValid()) {
                    // Because the list is already sorted newest first, this keeps the id of the
                    // most recent valid wallpaper notification.
                    if (item.kind(States.notificationType.wallpaper) && TextUtils.isEmpty(firstWallpaperNotification)) {
                        firstWallpaperNotification = item.notificationId;
                    }
                    list.add(new ActivityData(item, notificationVM));
                    // Only valid notifications are counted and collected, so invalid unread ones
                    // are neither shown nor marked read.
                    if (item.unread()) {
                        unread ++;
                        unreadNotifications.add(item.notificationId);
                    }
                }
            }
            // One UPDATE marks every collected id as read. Its own guard skips rows that are
            // already read, and the returned unread count still reflects the state before the
            // update.
            if (unread > 0) {
                // Mark the collected unread notifications as read
                new Update(Notification.class).set("Read" + " = 1").where("(Read IS NULL OR Read = 0) AND NotificationId IN(" + ModelUtil.makeQuery(unreadNotifications.toArray(new String[0])) + ")").execute();
            }
        }
        return new Data(fr, c, firstWallpaperNotification, list, unread);
    }

    // Get All SwapJournal Notifications for a Friend
    private List<Notification> getSJNotifications(String userOtherId) {

        // Get All the SJ Journals for this Friend...
        String[] sharesForOtherUser = ModelUtil.search(Share.class, "AlbumId", "CreatedStatus = 'recommended' AND OtherId = ?", new String[]{userOtherId}).toArray(new String[0]);

        // Get All the Notifications that Friend's Journals...
        String where = "UpdatedRecently IN (" + validUpdatedRecently() + ") AND (Kind = '" + States.notificationType.swappable_journal.value() + "') AND (TargetId IN (" + ModelUtil.makeQuery(sharesForOtherUser) + ")) AND Type = 'activity'";
        // Notifications are tied to the friend through album ids: first the AlbumId of each
        // 'recommended' Share whose OtherId is the friend, then the swappable_journal activity
        // notifications in a valid or updated state whose TargetId is one of those albums.
        return new Select().from(Notification.class).where(where).orderBy("LastUpdated DESC").execute();
    }

    // Placeholders in order: friend id, friend id LIKE pattern, own user id, friend id
    private String getActivityNotificationsWhereClause() {
        // A row matches when the friend is its subject, when the friend id appears anywhere inside
        // ObjectIds, when the current user is the subject of a wallpaper_downloaded row, or when
        // the friend is the target of a mediaCreated row. The LIKE is a substring test, so friend
        // "12" also matches ObjectIds holding "123".
        return "UpdatedRecently IN (" + validUpdatedRecently() + ") AND (Kind IN (" + getActivityNotificationKinds() + ")) AND (SubjectId = ? OR (ObjectIds LIKE ?) OR (SubjectId = ? AND Kind = '" + States.notificationType.wallpaper_downloaded.value() + "')" + "OR (TargetId = ? AND Kind = '" + States.notificationType.mediaCreated.value() + "')) AND Type = 'activity'";
    }

    private List<Notification> getActivityNotifications(String friendId) {
        String where = getActivityNotificationsWhereClause();
        // The four arguments must follow the placeholder order of the where clause: friend id,
        // LIKE pattern, own user id, friend id.
        return new Select().from(Notification.class).where(where, friendId, "%" + friendId + "%", Constants.user_id(), friendId).orderBy("LastUpdated DESC").execute();
    }

    private String validUpdatedRecently() {
        // Restricts queries to notifications whose UpdatedRecently is either the valid or the
        // updated state value.
        return ModelUtil.makeQuery(new String[]{String.valueOf(States.notificationState.valid.value()), String.valueOf(States.notificationState.updated.value())});
    }

    private String getActivityNotificationKinds() {
        // Lists the fourteen kinds shown as activities. swappable_journal is not among them and is
        // fetched separately by getSJNotifications.
        return ModelUtil.makeQuery(new String[]{States.notificationType.albumInvite.value(), States.notificationType.photosAdded.value(), States.notificationType.tripInvite.value(), States.notificationType.tripPhotosAdded.value(), States.notificationType.face_tagged_photos.value(), States.notificationType.sharedPhotosAction.value(), States.notificationType.photoLike.value(), States.notificationType.photoComment.value(), States.notificationType.friendJournalCard.value(), States.notificationType.envelopePhotosAdded.value(), States.notificationType.mediaCreated.value(), States.notificationType.sharedPhoto.value(), States.notificationType.wallpaper.value(), States.notificationType.wallpaper_downloaded.value()});
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the presenter that built it.
     * notificationId holds the newest valid wallpaper notification id, or null, and
     * unreadNotifications is the count of valid unread items found before they were marked read.
     */
    public class Data {

        Friend friend = null;
        Contact contact = null;

        String notificationId = null;
        SafeArrayList<ActivityData> list;
        int unreadNotifications = 0;

        public Data(Friend friend, Contact contact, String notificationId, SafeArrayList<ActivityData> list, int unreadNotifications) {
            this.friend = friend;
            this.contact = contact;
            this.notificationId = notificationId;
            this.list = list;
            this.unreadNotifications = unreadNotifications;
        }

        public Friend getFriend() {
            return friend;
        }

        public Contact getContact() {
            return contact;
        }

        public String getNotificationId() {
            return notificationId;
        }

        public SafeArrayList<ActivityData> getList() {
            return list;
        }

        public int getUnreadNotifications() {
            return unreadNotifications;
        }
    }
}

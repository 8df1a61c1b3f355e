/*
 * Shows only the signed-in user's own activity, reusing the paging, dedupe and sorting of
 * OutboxPresenterNew. The getLocalNotifications override runs the same two queries, regular rows
 * with no Type and rows of Type 'activity', but with the "my activity" kind lists. It merges the
 * two results, sorts them newest first, and keeps only those entries of the filtered kinds whose
 * subjectId is the current user. Rows of other kinds pass through.
 */
package com.brivora.shoto.presenter;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.OutboxAdapterNew;
import com.brivora.shoto.callback.OutboxPresenterCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class OutboxYourActivityPresenter extends OutboxPresenterNew {
    public OutboxYourActivityPresenter(Set<String> addedIds, List<OutboxData> reminders, OutboxAdapterNew outboxAdapterNew, OutboxPresenterCallback callback) {
        super(addedIds, reminders, outboxAdapterNew, callback);
    }

    /**
     * Extends the base set with photoLike and photoComment. Neither class calls this method here.
     */
    protected String getSpecialKinds() {
        String[] special = {States.notificationType.envelopePhotosAdded.value(), States.notificationType.userProfile.value(),
                States.notificationType.photoLike.value(), States.notificationType.photoComment.value()};
        return ModelUtil.makeQuery(special);
    }

    /**
     * Both queries are bounded by the inherited lastNotificationTime cursor and capped at 50 rows
     * each. The merged list can therefore hold up to 100 rows for readNotifications to turn into
     * cards.
     */
    @Override
    protected synchronized List<Notification> getLocalNotifications() {
        String regularNotificationQuery = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND "
                + "(Kind IN (" + Notification.getMyActivityOutboxKinds() + ")) AND "
                + "(Visibility = '" + States.notificationVisibility.normal.value() + "')"
                + "  AND (LastUpdated < '" + lastNotificationTime + "')"
                + "  AND (Type IS NULL OR Type = '')"
                + " AND (Status NOT IN ('" + States.status.deleted.value() + "')  )";

        List<Notification> notifications = new Select().from(Notification.class).where(regularNotificationQuery).limit(50).orderBy("LastUpdated DESC").execute();
        // Fetch activity notifications
        String activityNotificationQuery = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND "
                + "(Kind IN (" + Notification.getMyActivityOutboxKindsForActivityType() + ")) AND "
                + "(Visibility = '" + States.notificationVisibility.normal.value() + "')"
                + "  AND (LastUpdated < '" + lastNotificationTime + "') "
                + " AND (Type IS 'activity') "
                + " AND (Status NOT IN ('" + States.status.deleted.value() + "')  )";

        List<Notification> activityNotifications = new Select().from(Notification.class).where(activityNotificationQuery).limit(50).orderBy("LastUpdated DESC").execute();
        notifications.addAll(activityNotifications);
        // Each query already returns rows newest first, so a re-sort is needed only once activity
        // rows are mixed in.
        if (activityNotifications.size() > 0) {
            Collections.sort(notifications, (obj1, obj2) -> obj2.lastUpdated.compareTo(obj1.lastUpdated));
        }

        if (notifications != null) {
            for (int i = 0; i < notifications.size(); i++) {
                Notification notification = notifications.get(i);
                // Rows with a null kind skip every check and are kept.
                if (notification.kind != null) {
                    if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                        // This is the reverse of the base filter: here a row of these kinds is
                        // removed when someone other than the current user is its subject. The i--
                        // keeps the loop from skipping the element that moves into slot i.
                        if (!notification.subjectId.equals(Constants.user_id())) {
                            notifications.remove(i);
                            i--;
                        }
                    } else if (
                            notification.kind(States.notificationType.userProfile)
                                    || notification.kind(States.notificationType.photoLike)
                                    || notification.kind(States.notificationType.photoComment)
                                    || notification.kind(States.notificationType.feedPost)
                    ) {
                        if (!notification.subjectId.equals(Constants.user_id())) {
                            notifications.remove(i);
                            i--;
                        }
                    }
                }
            }
        }
        return notifications;
    }

    public int getUnreadNotificationsCount() {
        return 0;
    }
}

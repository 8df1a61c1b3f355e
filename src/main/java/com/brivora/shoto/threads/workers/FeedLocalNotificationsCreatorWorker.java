/*
 * Creates two kinds of local notification, each at most once. A Notification row whose id is
 * "generated_" followed by the type marks that it already exists. The rating notification is also
 * skipped once the app has been rated.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Notification;

public class FeedLocalNotificationsCreatorWorker extends Worker {

    @Override
    public void run() {

        // get FB Local
        String type = States.notificationType.FBLocal.value();

        // Checks for the "generated_" marker row; this assumes createLocalNotifications stores
        // that id, since that is what keeps the notification from being created twice.
        if (!new Select().from(Notification.class).where("NotificationId = ?", "generated_" + type).exists()) {
            Notification.createLocalNotifications(type);
        }

        // get Rate Local
        type = States.notificationType.appRatingLocal.value();

        if (!new Select().from(Notification.class).where("NotificationId = ?", "generated_" + type).exists() && !PreferencesUtil.getIsAppRated()) {
            Notification.createLocalNotifications(type);
        }
    }
}

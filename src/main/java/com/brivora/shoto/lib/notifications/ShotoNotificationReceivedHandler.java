/*
 * When a push arrives, logs its additionalData if the payload has any; it does nothing else.
 */
package com.brivora.shoto.lib.notifications;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.brivora.shoto.lib.util.LogUtil;

import org.json.JSONObject;

public class ShotoNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    private static final String logTag = "PUSH";

    @Override
    public void notificationReceived(OSNotification notification) {
        JSONObject data = notification.payload.additionalData;
        // Pushes with no additional data are skipped without any log entry.
        if (data != null) {
            LogUtil.controlledLog(logTag,"Received push notification. Alert: " + data.toString());
            int androidNotificationId = notification.androidNotificationId;
        }
    }
}

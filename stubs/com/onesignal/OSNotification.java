// Stand-in for com.onesignal.OSNotification (OneSignal push SDK 3.x): a push and the id of the
// Android notification that shows it.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
    public int androidNotificationId;

    OSNotification(OSNotificationPayload payload, int androidNotificationId) {
        this.payload = payload;
        this.androidNotificationId = androidNotificationId;
    }
}

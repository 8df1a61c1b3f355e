// Stand-in for com.onesignal.OSNotificationOpenResult (OneSignal push SDK 3.x): the notification the
// user opened and the action taken.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;
}

// Stand-in for com.onesignal.OSNotificationAction (OneSignal push SDK 3.x): what the user did with a
// notification: opened it, or pressed one of its buttons (actionID).
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType {
        Opened, ActionTaken
    }

    public ActionType type;
    public String actionID;
}

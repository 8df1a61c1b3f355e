// Stand-in for com.onesignal.OSNotificationPayload (OneSignal push SDK 3.x): the content of a push,
// read from its JSON: "alert" is the body, "custom" holds the id ("i") and the app's data ("a").
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String notificationID;
    public String body;
    public JSONObject additionalData;
    public String rawPayload;

    OSNotificationPayload(JSONObject json) {
        rawPayload = json.toString();
        body = json.optString("alert", null);
        JSONObject custom = json.optJSONObject("custom");
        if (custom == null) {
            try {
                custom = new JSONObject(json.optString("custom", "{}"));
            } catch (org.json.JSONException e) {
                custom = new JSONObject();
            }
        }
        notificationID = custom.optString("i", null);
        additionalData = custom.optJSONObject("a");
    }
}

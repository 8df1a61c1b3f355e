/*
 * Turns a tapped OneSignal push into an Intent that opens RoutingActivity. notificationOpened
 * parses the raw payload into JSON, passes it with the body text to getIntent, and then posts the
 * activity start to the UI thread. getIntent reads routing fields from the payload, fills an empty
 * dlink or co from nested objects, and adds extras chosen by the dlink value. Any exception raised
 * while handling the tap goes to ExceptionHandler.sendException.
 */
package com.brivora.shoto.lib.notifications;

import android.content.Intent;
import android.text.TextUtils;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.brivora.shoto.RoutingActivity;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;

import org.json.JSONObject;

public class ShotoNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private static final String logTag = "PUSH";

    public static Intent getIntent(String text, JSONObject additionalData) {

        String dlink = JsonUtil.safeJsonString(additionalData,"dlink");
        String view = JsonUtil.safeJsonString(additionalData,"view");
        String mt = JsonUtil.safeJsonString(additionalData,"mt");
        String mi = JsonUtil.safeJsonString(additionalData,"mi");
        String co = JsonUtil.safeJsonString(additionalData,"co");

        // Fall back to the "custom" payload string and its nested "a" object.
        JSONObject custom = JsonUtil.safeJsonObject(JsonUtil.safeJsonString(additionalData,"custom"));
        // The first non-empty value wins, checked top level, then custom, then custom.a; for
        // example, an empty top-level dlink with custom holding "pl" takes "pl", and custom.a is
        // not read.
        if(TextUtils.isEmpty(dlink)) {
            dlink = JsonUtil.safeJsonString(custom,"dlink");
        }
        if(TextUtils.isEmpty(co)) {
            co = JsonUtil.safeJsonString(custom,"co");
        }
        JSONObject customA = JsonUtil.safeJsonObject(custom,"a");
        if(TextUtils.isEmpty(dlink)) {
            dlink = JsonUtil.safeJsonString(customA,"dlink");
        }
        if(TextUtils.isEmpty(co)) {
            co = JsonUtil.safeJsonString(customA,"co");
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Marks the intent as coming from a push, whether or not any routing fields were found.
        intent.putExtra(States.extras.push.value(),true);
        intent.setClass(CustomApplication.getContext(), RoutingActivity.class);
        // Only null skips this block, so an empty dlink is still attached but matches none of the
        // branches.
        if (dlink != null) {
            intent.putExtra("dlink", dlink);
            // Timeline puts mt and mi under the keys type and id, while pc and pl keep the names
            // mt and mi.
            if (dlink.equals("timeline")) {
                intent.putExtra("type", mt);
                intent.putExtra("id", mi);
            } else if (dlink.equals("web")) {
                // The url is read only from the top level, with no custom fallback.
                String url = JsonUtil.safeJsonString(additionalData, "url");
                intent.putExtra("url", url);
            } else if (dlink.equals("pc") || dlink.equals("pl")) {
                intent.putExtra("mt", mt);
                intent.putExtra("mi", mi);
            }
        }
        if (view != null) {
            intent.putExtra("view", view);
        }
        if (co != null) {
            intent.putExtra(States.extras.notificationCode.value(), co);
        }
        intent.putExtra("alert", text);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("" + Math.random()); // unique action so each intent keeps its own extras
        return intent;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        try {
            OSNotificationAction.ActionType actionType = result.action.type;
            // A payload that fails to parse throws JSONException, which the catch below reports.
            final JSONObject data = new JSONObject(result.notification.payload.rawPayload);
            String text = result.notification.payload.body;

            LogUtil.controlledLog(logTag, "User clicked notification. Message: " + text);
            LogUtil.controlledLog(logTag, data);
            final Intent intent = getIntent(text, data);
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomApplication.getContext().startActivity(intent);
                }
            });

            // A button press is only logged; the intent is built and started the same way as for a
            // tap on the body.
            if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                LogUtil.controlledLog(logTag, "Button pressed with id: " + result.action.actionID);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

}

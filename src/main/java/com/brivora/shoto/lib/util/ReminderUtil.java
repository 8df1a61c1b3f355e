/*
 * Sends a remind request for a notification on a background executor and then, on completion,
 * posts a ReminderSent event whether or not the call worked. Both overloads store the notification
 * object returned in the response through Notification.updateOrCreate. The first overload also
 * stamps and saves the local notification, calls an optional callback and shows a toast naming the
 * reminded person. The second overload posts an event that carries the friend's name and the list
 * position instead.
 */
package com.brivora.shoto.lib.util;

import android.text.TextUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import org.json.JSONObject;

public class ReminderUtil {
    /**
     * notificationId is sent as "id", and shareId is added as "share_id" only when it is
     * non-empty. A non-empty friendId chooses whose name appears in the toast; otherwise the
     * notification's subjectId is looked up as a Friend first and then as a Contact.
     */
    public static void sendReminder(final Notification notification, final String notificationId, final String friendId, final String shareId, final ReminderCallback reminderCallback) {
        AnalyticsLib.track("ReminderCard_Tapped");
        new VoidTask() {
            // These fields carry results from doInBackground to onPostExecute. userName stays
            // empty when no name is found, and an empty name suppresses the toast.
            boolean success = false;
            String userName = "";
            @Override
            protected Void doInBackground(Void... voids) {
                success = false;
                SyncAPI api = SyncAPI.getInstance();
                String url =  SyncAPI.getUserUrl("/notifications/remind");
                Request req = new Request(url, "remind");
                RequestParams rParams = new RequestParams();
                rParams.put("id", notificationId);
                if (!TextUtils.isEmpty(shareId)) {
                    rParams.put("share_id", shareId);
                }
                String result = api.get(req, rParams);
                if(api.getSuccess()) {
                    success = true;
                    if(notification != null) {
                        // The remind time is recorded and saved only on success, before the
                        // callback runs.
                        notification.remindedAt = TimeUtil.getISODate();
                        notification.save();
                    }
                    // The callback is called from doInBackground, so it runs off the main thread,
                    // and it only ever receives true because failures never reach this branch.
                    if (reminderCallback!=null)
                        reminderCallback.onRemind(success);

                    // notification api returns notification object in response
                    JSONObject jsonNotificationObject = JsonUtil.safeJsonObject(result);
                    Notification.updateOrCreate(JsonUtil.convertJson(jsonNotificationObject));

                    if(notification != null) {
                        // The name is resolved only when a Notification object was passed in, so a
                        // null notification means no toast.
                        if (TextUtils.isEmpty(friendId)){
                            Friend friend = Friend.searchById(notification.subjectId);
                            if (friend == null) {
                                Contact contact = Contact.searchById(notification.subjectId);
                                if (contact != null)
                                    userName = contact.getFirstName();
                            }
                            else
                                userName = friend.getFirstName();
                        } else {
                            Friend friend = Friend.searchById(friendId);
                            if (friend != null)
                                userName = friend.getFirstName();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The event is posted on failure too, with success false and the given friendId,
                // which may be null.
                ReminderSent event = new ReminderSent(notificationId, success);
                event.setFriendId(friendId);
                EventBus.getDefault().post(event);
                if (!userName.isEmpty())
                    ToastUtil.makeLongToast(Util.getString(R.string.you_have_reminded_to) + " " + userName);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * This overload sends no share_id, saves nothing locally, calls no callback and shows no
     * toast.
     */
    public static void sendReminder(final String id, final NotificationData notificationData, final int adapterPosition) {
        AnalyticsLib.track("ReminderCard_Tapped");
        new VoidTask() {
            boolean success = false;
            @Override
            protected Void doInBackground(Void... params) {
                success = false;
                SyncAPI api = SyncAPI.getInstance();
                String url =  SyncAPI.getUserUrl("/notifications/remind");
                Request req = new Request(url, "remind");
                RequestParams rParams = new RequestParams();
                rParams.put("id", id);
                String result = api.get(req, rParams);
                if(api.getSuccess()) {
                    success = true;

                    // notification api returns notification object in response
                    JSONObject jsonNotificationObject = JsonUtil.safeJsonObject(result);
                    Notification.updateOrCreate(JsonUtil.convertJson(jsonNotificationObject));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The friend name is read from notificationData at post time, and adapterPosition
                // lets list receivers find the row that was tapped.
                EventBus.getDefault().post(new ReminderSent(id, success, notificationData.getFriend().name, adapterPosition));
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public interface ReminderCallback {

        void onRemind(boolean isSuccessful);
    }
}

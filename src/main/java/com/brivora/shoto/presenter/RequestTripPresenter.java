/*
 * Asks the server to reveal a trip for a notification, stores the shares and notifications it
 * returns, and stamps the notification as updated. requestTrip runs the network call and the
 * database writes on the list-element executor, then reports one success flag to the callback. The
 * flag is true only when the friend exists, the post succeeds, and every step after parsing the
 * shares completes.
 */
package com.brivora.shoto.presenter;

import com.activeandroid.query.Update;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTripPresenter {

    /**
     * May be null, in which case the result is dropped.
     */
    RequestTripCallback requestTripCallback;
    Notification notification;

    public RequestTripPresenter(RequestTripCallback requestTripCallback, Notification notification) {
        this.requestTripCallback = requestTripCallback;
        this.notification = notification;
    }

    public void requestTrip() {
        new VoidTask() {
            boolean success;
            Friend friend;

            @Override
            protected Void doInBackground(Void... params) {
                // Starts false, so every early return or caught error reports failure.
                this.success = false;
                this.friend = notification.getFriend();
                // With no friend for this notification, no request is sent and the callback
                // receives false.
                if (friend == null)
                    return null;

                SyncAPI api = SyncAPI.getInstance();

                Request request = new Request(SyncAPI.getUserUrlV2("/requests/peek_request"), "peek_request");
                RequestParams requestParams = new RequestParams();
                // The notification's target is sent as the trip and its subject as the user.
                requestParams.put("trip_id", notification.targetId);
                requestParams.put("user_id", notification.subjectId);

                String response = api.post(request, requestParams);
                if (api.getSuccess()) {
                    try {
                        JSONObject responseJson = JsonUtil.safeJsonObject(response);
                        JSONArray shares = JsonUtil.safeJsonArray(responseJson, "shares");
                        JSONArray notifications = JsonUtil.safeJsonArray(responseJson, "notifications");
                        // A share that fails to parse is reported and skipped, and the remaining
                        // shares are still saved.
                        for (int i = 0; i < shares.length(); i++) {
                            try {
                                Share.updateOrCreate(JsonUtil.convertJson(shares.getJSONObject(i)));
                            } catch (JSONException e) {
                                ExceptionHandler.sendException(e);
                            }
                        }

                        // A notification that fails to parse is caught by the outer handler. That
                        // stops this loop, skips both timestamp updates, and leaves success false.
                        for (int i = 0; i < notifications.length(); i++) {
                            NotificationUtil.validateNotification(Notification.updateOrCreate(JsonUtil.convertJson(notifications.getJSONObject(i))));
                        }

                        String updatedAt = TimeUtil.getISODate();

                        // The local row for this notification gets the current time as UpdatedAt.
                        // The same field is then sent through ModelUpdaterTask in the background.
                        new Update(Notification.class)
                                .set("UpdatedAt = ?", updatedAt)
                                .where("NotificationId = ?", notification.notificationId)
                                .execute();

                        RequestParams updateParams = new RequestParams();
                        updateParams.put("updated_at", TimeUtil.getISODate());

                        ModelUpdaterTask task = new ModelUpdaterTask(notification, updateParams);
                        task.executeBackground();

                        this.success = true;
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void vo) {
                super.onPostExecute(vo);
                // Runs after doInBackground finishes and passes on the flag it set.
                if (requestTripCallback != null)
                    requestTripCallback.onApiResult(success);
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    public interface RequestTripCallback {

        /**
         * @param success whether the API executed successfully
         */
        void onApiResult(boolean success);
    }

}

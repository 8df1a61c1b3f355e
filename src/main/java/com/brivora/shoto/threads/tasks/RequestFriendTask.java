/*
 * Sends a friend request to the server and, when it is accepted, updates local state. The friend
 * is flagged as requested, the returned notifications are stored, and recommended shares with that
 * person get a request time. Element-requested events are posted for each affected album and trip,
 * followed by a friend-requested event. When allowed and the screen still exists, a dialog offers
 * to share photos with the friend.
 */
package com.brivora.shoto.threads.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestControllerFriend;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFriendTask extends RequestTask {
    Boolean success = false;
    /**
     * When false, the follow-up dialog is never shown, even on success.
     */
    boolean showShareAlert = true;

    public RequestFriendTask(RequestControllerFriend requestController, boolean showShareAlert, Context context) {
        super(new WeakReference<>(context), requestController);
        this.showShareAlert = showShareAlert;
    }
    /**
     * The constructor takes only a RequestControllerFriend, so this cast holds for any task built
     * through it.
     */
    private RequestControllerFriend getController() {
        return (RequestControllerFriend)controller;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SyncAPI syncAPI = SyncAPI.getInstance();
        RequestParams requestParams = new RequestParams();
        requestParams.put("friend_id", getController().getFriend().friendId);
        String response = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/requests/friend")), requestParams, context);
        // Every later step depends on the server accepting the request; on failure nothing local
        // changes and the task returns false.
        if (syncAPI.getSuccess()) {
            success = true;
            getController().getFriend().setRequest(true);
            GlobalCache.getInstance().addToRequestedFriendsList(getController().getFriend().otherId);
            // Notifications come from the response's "notifications" array, and each is stored or
            // updated locally, then validated. A malformed entry is reported and skipped, so one
            // bad item does not stop the rest.
            JSONArray notifications = JsonUtil.safeJsonArray(JsonUtil.safeJsonObject(response), "notifications");
            for (int i = 0; i < notifications.length(); ++i) {
                try {
                    JSONObject notificationJson = notifications.getJSONObject(i);
                    Notification notification = Notification.updateOrCreate(JsonUtil.convertJson(notificationJson));
                    NotificationUtil.validateNotification(notification);
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
            String requestAt = TimeUtil.getISODate();
            Set<String> requestedIds = new HashSet<>();
            Set<String> requestedTripIds = new HashSet<>();
            // Only shares with this person that are still in the recommended status are stamped,
            // all with one shared request time, and each is saved in turn.
            List<Share> shares = new Select().from(Share.class).where("OtherId = ? AND CreatedStatus = ?", getController().getFriend().otherId, States.status.recommended.value()).execute();
            for (Share share : shares) {
                share.requestedAt = requestAt;
                share.save();
                requestedIds.add(share.albumId);
                // Album and trip ids are collected in sets, so an album with several shares, or a
                // trip holding several such albums, yields a single event.
                Trip trip = GlobalCache.getInstance().getTripForAlbum(share.albumId);
                if (trip != null) {
                    requestedTripIds.add(trip.tripId);
                }
            }
            for (String requestedId : requestedIds) {
                EventBus.getDefault().post(new ElementRequestedEvent(requestedId, true));
            }
            for (String requestedTripId : requestedTripIds) {
                EventBus.getDefault().post(new ElementRequestedEvent(requestedTripId, true));
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Reads the field rather than the result parameter; both hold the value from
        // doInBackground.
        if (success) {
            EventBus.getDefault().post(new FriendRequestedEvent(getController().getFriend(), getController().getNotification()));

            // The context is held weakly, so if the screen is gone the dialog is skipped instead
            // of being built on a dead context.
            if (showShareAlert && context != null && context.get() != null) {
                final Friend friend = getController().getFriend();
                android.app.AlertDialog dialog = new AlertDialog.Builder(context.get()) //
                        .setMessage(new DynamicLabel("label:user_profile:alert:message", Util.getString(R.string.request_friend_photos_prompt_message), new DynamicLabel.Context("user", friend.getFirstName())).getBody()) //
                        .setPositiveButton(Util.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A yes answer opens the friend share dialog for the same friend,
                                // using the context the task holds.
                                new FriendShareDialog(RequestFriendTask.this.context.get(), friend).slideUp();
                            }
                        }) //
                        .setNegativeButton(Util.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }) //
                        .create();
                dialog.show();
            }
        }
    }
}

/*
 * Invite dialog for an envelope. When sharing starts, it sorts the chosen items into friends and
 * contacts and sends up to two POST requests on a background executor: one invites friends by
 * friend id to the envelope's code, the other invites contacts by contact id to the envelope id.
 * On a successful friend invite, the returned notifications are stored and validated. Back on the
 * result step, it shows a success toast and dismisses, or shows a failure toast and stays open.
 * setEnvelope must be called before sharing starts.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMembersForEvents extends AddMembersFriendChooserDialogNew {
    Envelope envelope;

    public AddMembersForEvents(Context context, int themeResId, int[] tabHeaders) {
        super(context, themeResId, tabHeaders);
        this.setArrayHeaders(tabHeaders);
    }

    @Override
    protected void afterShareStarted(List<Object> data) {

        new VoidTask() {
            // Written by the background step and read in onPostExecute to pick the toast.
            boolean success = true;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SyncAPI syncAPI = SyncAPI.getInstance();
                    JSONArray friendsIds = new JSONArray();
                    JSONObject contacts = new JSONObject();
                    JSONArray emptyArray = new JSONArray();

                    // Friend and Contact items are split apart; items of any other type are
                    // ignored.
                    for (Object object : data) {
                        if (object instanceof Friend) {
                            friendsIds.put(((Friend) object).friendId);
                        } else if (object instanceof Contact) {
                            // Each contact id maps to the same empty JSONArray instance.
                            contacts.put(((Contact) object).contactId, emptyArray);
                        }
                    }

                    // With no friends selected this request is skipped. If the selection is empty,
                    // neither request is sent and success stays true, so the success toast is
                    // shown and the dialog closes.
                    if (friendsIds.length() > 0) {
                        RequestParams params1 = new RequestParams();
                        params1.put("friend_ids", friendsIds);
                        params1.put("user_id", Constants.user_id());

                        // The envelope's code is part of the path, so envelope must be set by this
                        // point.
                        String path = "e/invite_friends/" + envelope.code;
                        String token = syncAPI.post(new Request(SyncAPI.getUrlV2(path)), params1);

                        success = syncAPI.getSuccess();

                        if (success) {
                            // The response is read as an array of notifications; each is updated
                            // or created locally and then validated.
                            JSONArray notifications = JsonUtil.safeJsonArray(token);

                            for (int i = 0; i < notifications.length(); i++) {
                                NotificationUtil.validateNotification(Notification.updateOrCreate(JsonUtil.convertJson(notifications.getJSONObject(i))));
                            }
                        }
                    }

                    // The contact request is still sent if the friend request failed.
                    if (contacts.length() > 0) {
                        RequestParams params2 = new RequestParams();
                        params2.put("envelope_id", envelope.envelopeId);
                        params2.put("contacts", contacts);
                        params2.put("user_id", Constants.user_id());

                        syncAPI.post(new Request(SyncAPI.getUserUrlV2("/invites")), params2);
                        // The result is ANDed, so a failure in either request reports failure. For
                        // example, friends succeeding and contacts failing gives false.
                        success = success && syncAPI.getSuccess();
                    }
                } catch (JSONException e) {
                    // A JSON error while building or parsing marks the whole invite as failed and
                    // is reported.
                    success = false;
                    ExceptionHandler.sendException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success) {
                    ToastUtil.makeShortToast(Util.getString(R.string.invite_sent));
                    // The dialog closes only on success; after a failure it stays open for another
                    // try.
                    dismiss();
                } else {
                    ToastUtil.makeShortToast(Util.getString(R.string.unable_to_invite_sent));
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }
}

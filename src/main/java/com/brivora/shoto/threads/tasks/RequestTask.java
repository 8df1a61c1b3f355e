/*
 * Requests photos of one album from chosen people in a single bulk POST. The selected people are
 * split into friend ids and contact ids, and the ids are wrapped under the album id. A successful
 * response is passed with the contact ids to the shared response parsing. Afterwards,
 * viewer-change and element-requested events report the outcome.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.util.Pair;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.RequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends BaseShareTask {
    RequestController controller;
    Boolean success;

    public RequestTask(WeakReference<Context> context, RequestController controller) {
        this.context = context;
        this.controller = controller;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Reset at the start, so a run reports false unless the POST succeeds.
            success = false;
            String requestedAt = TimeUtil.getISODate();
            Album album = controller.getAlbum();
            // With no album there is nothing to request; the task returns false and onPostExecute
            // still posts a failed event.
            if (album == null) {
                return success;
            }
            Pair pair = generateFriendLists(controller.getSelectedPeople());
            JSONObject albums = new JSONObject();
            JSONObject friendIds = new JSONObject();
            JSONArray otherIds = new JSONArray();
            JSONArray contactIds = new JSONArray();
            for (String friendId : (Set<String>) pair.first) {
                // Ids that isContact finds in the pair's map go to contact_ids, and the rest go to
                // other_ids. Example: two friends and one contact give other_ids of length 2 and
                // contact_ids of length 1.
                if (isContact(friendId, (Map) pair.second)) {
                    contactIds.put(friendId);
                } else {
                    otherIds.put(friendId);
                }
            }

            if (otherIds.length() > 0) {
                friendIds.put("other_ids", otherIds);
            }
            if (contactIds.length() > 0) {
                friendIds.put("contact_ids", contactIds);
            }
            // The counts are logged even when both lists are empty and no request is sent.
            AnalyticsLib.requestedAlbum(album.albumId, otherIds.length(), contactIds.length());

            // Empty arrays are left out, so friendIds is empty only when nobody was selected; then
            // no POST happens and success stays false. The body takes the form {"albums":
            // {albumId: {"other_ids": [...], "contact_ids": [...]}}, "requested_at": time}.
            if (friendIds.length() > 0) {
                albums.put(album.albumId, friendIds);
                SyncAPI syncAPI = SyncAPI.getInstance();
                JSONObject payload = new JSONObject();
                payload.put("albums", albums);
                payload.put("requested_at", requestedAt);
                String response = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/requests/bulk")), payload, context);
                if (syncAPI.getSuccess()) {
                    success = true;
                    parseShareResponse(contactIds, response, new ArrayList<>(), album);
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (success) {
            EventBus.getDefault().post(new AlbumViewersChangedEvent(controller.getAlbum()));
        }
        // The event is posted on every outcome, with an empty id when there is no album, so
        // listeners waiting on the request always hear back.
        String albumId = controller.getAlbum() == null ? "" : controller.getAlbum().albumId;
        EventBus.getDefault().post(new ElementRequestedEvent(albumId, success));
    }

    @Override
    protected void createInvite(JSONArray contactIds, JSONObject respObj, AlbumInterface albums) {

    }
}

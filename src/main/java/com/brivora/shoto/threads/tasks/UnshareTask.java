/*
 * Removes the shares between the controller's subject and the people selected in it. It loads the
 * existing shares of a single album, or the active shares across all albums of a trip. It keeps
 * only those whose other party is among the selected user ids. Trips are unshared with one POST to
 * the trip share endpoint, followed by pruning and saving the trip's other ids. Single albums are
 * handed to an UpdateShareTask with deleted status. onPostExecute posts a TripSharedEvent with
 * false for trip subjects. createInvite is empty here.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnshareTask extends BaseShareTask {
    String albumId;
    ShareController controller;

    public UnshareTask(Context context, ShareController controller) {
        this.controller = controller;
        this.context = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Void... a) {
        AlbumInterface album = controller.getSubject();
        List<Share> existingShares = new ArrayList<>();

        // A subject that is neither Album nor TripGroupDecorator leaves existingShares empty, so
        // nothing is sent.
        if (album instanceof Album) {
            existingShares = Share.searchByAlbum(((Album) album).albumId);
        } else if (album instanceof TripGroupDecorator) {
            // For trips, shares are gathered across every album id of the decorator and limited to
            // rows whose Status is active.
            existingShares = ModelUtil.searchIn(Share.class, "AlbumId", "Status = 'active'", new ModelUtil.ParamsList(((TripGroupDecorator) album).getAlbumIds()));
        }

        // Only the first element of the pair, the set of user ids, is used to match shares by
        // otherId.
        Set<String> userIds = generateFriendLists(controller.getSelectedPeople()).first;
        List<Share> sharesToUpdate = new ArrayList<>();

        for (Share share : existingShares) {
            if (userIds.contains(share.otherId)) {
                sharesToUpdate.add(share);
            }
        }

        // With no matching shares, no request is made and the task still returns true.
        if (!sharesToUpdate.isEmpty()) {
            // Trips and images have different ways of handling the unshare action. Trips have a separate API.
            if (album instanceof TripGroupDecorator) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject shareJsonObject = new JSONObject();
                    // This builds a body shaped like {"share_ids": {shareId: {"status": deleted
                    // value}}, "trip_id": id}. Two matching shares give two keys under share_ids.
                    for (Share share : sharesToUpdate) {
                        JSONObject statusObject = new JSONObject();
                        statusObject.put("status", States.status.deleted.value());
                        shareJsonObject.put(share.shareId, statusObject);
                    }
                    jsonObject.put("share_ids", shareJsonObject);
                    jsonObject.put("trip_id", controller.getTrip().getTripId());

                    SyncAPI syncAPI = SyncAPI.getInstance();
                    Request request = new Request(SyncAPI.getUserUrlV2("/data/share_trip"));
                    String resp = syncAPI.post(request, jsonObject, context);

                    if (syncAPI.getSuccess()) {
                        // The response is handed to parseShareResponse with empty collections, so
                        // only the response and subject carry data.
                        parseShareResponse(new JSONArray(), resp, new ArrayList<>(), controller.getSubject());

                        // Remove the unshared people from the trip's other ids
                        Trip trip = ((TripGroupDecorator) album).getTrip();
                        // Other ids are removed and saved only after a successful POST, and they
                        // are stored back as a JSON array string.
                        Set<String> otherIds = trip.getOtherIds();
                        otherIds.removeAll(userIds);
                        trip.otherIds = JsonUtil.toArray(otherIds).toString();

                        trip.save();
                    }
                } catch (JSONException ex) {
                    // A JSON failure is reported and swallowed, so doInBackground still returns
                    // true.
                    ExceptionHandler.sendException(ex);
                }
            } else {
                UpdateShareTask updateShares = new UpdateShareTask(context, States.status.deleted, sharesToUpdate);
                // An unshare sends no share notification; this task has neither the single share
                // nor the settings one needs.
                updateShares.setExtraData(new HashSet<String>(), false, null);
                updateShares.executeBackground();
            }
        }
        return true;
    }

    @Override
    protected void createInvite(JSONArray array, JSONObject toShare, AlbumInterface album) {}

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (controller.getSubject() instanceof TripGroupDecorator) {
            // Have the UI update for the unshared trip
            EventBus.getDefault().post(new TripSharedEvent(controller.getTrip().getTrip(), false));
        }
    }
}

/*
 * Builds one bulk POST that covers several trips, each with the friends and contacts chosen for
 * it. On success it stamps the request time on each trip and on the matching shares of the trip's
 * albums. A controller adds an entry keyed by trip id only when it has selected people. Contact
 * ids from all trips are gathered into one array for the shared response parsing, which targets
 * the first trip. After the background step, any controller that asks to share starts a
 * TripSharingTask, and a success posts an element-requested event for the first trip.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.Model;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.RequestControllerTrip;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one bulk request for photos of the given trips to the selected friends and contacts.
 */
public class RequestTripsTask extends BaseShareTask {
    List<RequestControllerTrip> requestControllers;
    Boolean success;
    Boolean fromRequest = false;

    public RequestTripsTask(List<RequestControllerTrip> requestControllers, Boolean fromRequest, WeakReference<Context> context) {
        this.requestControllers = requestControllers;
        this.fromRequest = fromRequest;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            success = false;
            String requestedAt = TimeUtil.getISODate();
            JSONObject tripRequestsList = new JSONObject();
            SyncAPI syncAPI = SyncAPI.getInstance();
            JSONObject payload = new JSONObject();
            JSONArray allContactIds = new JSONArray();
            // Counts only non-contact friends across all trips, for the analytics summary.
            int friends = 0;
            for (RequestControllerTrip requestController : requestControllers) {
                Trip trip = requestController.getTrip();
                // Falls back to the controller's stored trip id when getTrip returns null, so the
                // payload still gets a key.
                String tripId = trip == null ? requestController.getTripId() : trip.tripId;
                JSONObject friendsJson = new JSONObject();
                Set<Model> selectedPeople = requestController.getSelectedPeople();
                // Controllers with no people selected add nothing to the payload.
                if (selectedPeople != null && !selectedPeople.isEmpty()) {
                    Pair pair = generateFriendLists(selectedPeople);
                    JSONArray otherIds = new JSONArray();
                    JSONArray contactIds = new JSONArray();
                    for (String friendId : (Set<String>) pair.first) {
                        if (isContact(friendId, (Map) pair.second)) {
                            contactIds.put(friendId);
                            // Contacts are also collected across all trips for the response
                            // parsing after the POST.
                            allContactIds.put(friendId);
                        } else {
                            otherIds.put(friendId);
                        }
                    }
                    if (otherIds.length() > 0) {
                        friendsJson.put("other_ids", otherIds);
                    }
                    if (contactIds.length() > 0) {
                        friendsJson.put("contact_ids", contactIds);
                    }
                    friends += otherIds.length();

                    // A trip enters the request only if it has at least one id. Example: trip A
                    // with one friend and trip B with none yield a payload holding only A.
                    if (friendsJson.length() > 0) {
                        tripRequestsList.put(tripId, friendsJson);
                        AnalyticsLib.requestedTrip(tripId, otherIds.length(), contactIds.length());
                    }
                }
            }
            // The summary event is sent even when no trip qualifies and nothing is posted.
            AnalyticsLib.track("Requested Trips", new EventProperties(
                    "trips", tripRequestsList.length(),
                    "friends", friends,
                    "contacts", allContactIds.length()
            ));

            // Success can become true only inside this branch, which needs at least one
            // controller; that is why the later get(0) calls always find an element.
            if (tripRequestsList.length() > 0) {
                payload.put("trips", tripRequestsList);
                payload.put("requested_at", requestedAt);
                String response = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/requests/bulk")), payload, context);
                if (syncAPI.getSuccess()) {
                    success = true;
                    for (RequestControllerTrip requestController : requestControllers) {
                        Trip trip = requestController.getTrip();
                        // The local updates need the Trip model, so controllers that carry only a
                        // trip id are skipped here.
                        if (trip != null) {
                            trip.setRequestedAt(requestedAt);
                        }
                        Set<Model> selectedPeople = requestController.getSelectedPeople();
                        List<String> friendIds = new ArrayList<>();
                        if (selectedPeople != null) {
                            for (Model selectedPerson : selectedPeople) {
                                // Only Friend objects contribute ids; other selected models are
                                // ignored when stamping shares.
                                if (selectedPerson instanceof Friend) {
                                    friendIds.add(((Friend)selectedPerson).otherId);
                                }
                            }
                        }
                        if (trip != null) {
                            // Every share on any album of the trip is fetched, and only those
                            // whose otherId matches a selected friend get the request time.
                            List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", new ModelUtil.ParamsList(trip.getAlbumIds()));
                            for (Share share : shares) {
                                if (friendIds.contains(share.otherId)) {
                                    share.setRequestedAt(requestedAt);
                                }
                            }
                        }
                    }

                    // Response parsing targets only the first trip and is skipped if that
                    // controller has no Trip model.
                    Trip firstTrip = requestControllers.get(0).getTrip();
                    if (firstTrip != null) {
                        parseShareResponse(allContactIds, response, new ArrayList<>(), new TripGroupDecorator(firstTrip));
                    }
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
        // Sharing tasks start for every controller that asks for it, whether or not the request
        // succeeded, each on the shared share-and-request executor.
        for (RequestControllerTrip requestControllerTrip : requestControllers) {
            if (requestControllerTrip.shouldShare()) {
                // The weak context may be gone, and null is passed in that case.
                TripSharingTask task = new TripSharingTask(context != null ? context.get() : null, requestControllerTrip.getShareController());
                task.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
            }
        }
        if (success) {
            Trip firstTrip = requestControllers.get(0).getTrip();
            if (firstTrip != null) {
                EventBus.getDefault().post(new ElementRequestedEvent(firstTrip.tripId, success));
            }
        }
    }

    @Override
    protected void createInvite(JSONArray contactIds, JSONObject invitesJson, AlbumInterface albums) {

    }
}

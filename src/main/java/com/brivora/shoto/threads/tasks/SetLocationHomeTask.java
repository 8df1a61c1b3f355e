/*
 * Saves the user's home location on the server. The constructor posts HomeLocationUpdatingEvent
 * and tracks the selection in analytics. setLocation, run by the base class in the background,
 * sends the coordinates as a two-element "home" array. On success it stores the response's "home"
 * object in preferences. onPostExecute posts HomeLocationUpdatedEvent whether or not the request
 * succeeded.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatingEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public class SetLocationHomeTask extends SetLocationTask {
    public SetLocationHomeTask(WeakReference<Context> context, PlacesClient client, String placeId, Place place) {
        super(context, client, placeId, place);
        EventBus.getDefault().post(new HomeLocationUpdatingEvent());
        AnalyticsLib.track("Select Location");
    }

    @Override
    protected void setLocation(Place place) throws JSONException {
        SyncAPI api = SyncAPI.getInstance();

        RequestParams params = new RequestParams();
        JSONArray coordinates = new JSONArray();
        LatLng ll = place.getLatLng();
        // Longitude goes at index 0 and latitude at index 1, so a place at lat 48.1, lng 11.5 is
        // sent as [11.5, 48.1].
        coordinates.put(0, ll.longitude);
        coordinates.put(1, ll.latitude);
        params.put("home", coordinates);

        Request request = new Request(SyncAPI.getUserUrlV2(""));
        String response = api.put(request, params, context);
        if (api.getSuccess()) {
            // The "home" member of the response object is stored as JSON text, not the coordinates
            // that were sent.
            PreferencesUtil.setHomeLocation(JsonUtil.safeJsonObject(
                    JsonUtil.safeJsonObject(response), "home").toString());
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        EventBus.getDefault().post(new HomeLocationUpdatedEvent());
    }
}

/*
 * Sets an album's location from a chosen place. The constructor posts AlbumLocationUpdatingEvent
 * as soon as the task is built, before it runs. The base class calls setLocation in the
 * background, which sends the place name and coordinates to the album endpoint and, on success,
 * replaces the album field with the model rebuilt from the response. onPostExecute posts
 * AlbumLocationUpdatedEvent with whichever album the field then holds.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatingEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Album;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationAlbumTask extends SetLocationTask {
    Album album;

    public SetLocationAlbumTask(WeakReference<Context> context, Album album,
                                PlacesClient client, String placeId, Place place) {
        super(context, client, placeId, place);
        this.album = album;

        EventBus.getDefault().post(new AlbumLocationUpdatingEvent(album));
    }

    @Override
    protected void setLocation(Place place) throws JSONException {
        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        LatLng ll = place.getLatLng();
        params.put("name", place.getName());
        params.put("lat", ll.latitude);
        params.put("lng", ll.longitude);
        Request request = new Request(SyncAPI.getUserUrlV2("/albums/" + album.albumId));
        String response = api.put(request, params, context);
        if (api.getSuccess()) {
            Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
            // Replaced only on success; after a failed request the event carries the album passed
            // to the constructor.
            this.album = Album.updateOrCreate(result);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        EventBus.getDefault().post(new AlbumLocationUpdatedEvent(album));
    }
}

/*
 * Resolves a place for an album through SetLocationTask and reports the outcome as events. The
 * constructor posts an AlbumLocationUpdatingEvent at once, on the constructing thread, before the
 * task runs. The base class hands the resolved Place to setLocation, which stores its coordinates
 * and name. onPostExecute then posts an AlbumLocationReceivedEvent carrying them. If setLocation
 * was never called, both values in that event are null.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationReceivedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatingEvent;
import com.brivora.shoto.models.Album;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class GetLocationAlbumTask extends SetLocationTask {
    Album album;
    LatLng latLng;
    String locationName;

    public GetLocationAlbumTask(WeakReference<Context> contextWeakReference, Album album, PlacesClient placesClient, String locationId, Place place) {
        super(contextWeakReference, placesClient, locationId, place);
        this.album = album;
        this.latLng = null;

        AlbumLocationUpdatingEvent updatingEvent = new AlbumLocationUpdatingEvent(this.album);
        EventBus.getDefault().post(updatingEvent);
    }

    @Override
    protected void setLocation(Place place) throws JSONException {
        this.latLng = place.getLatLng();
        // A Place without a name gives an empty string rather than null.
        this.locationName = place.getName() != null ? place.getName().toString() : "";
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        AlbumLocationReceivedEvent receivedEvent = new AlbumLocationReceivedEvent(album, latLng, locationName);
        EventBus.getDefault().post(receivedEvent);
    }
}

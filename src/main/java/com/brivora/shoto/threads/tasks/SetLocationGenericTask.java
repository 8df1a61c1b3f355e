/*
 * Gives the chosen place to a callback from the caller instead of sending a request. The callback
 * call is wrapped between a LocationUpdatingEvent posted at construction and a
 * LocationUpdatedEvent posted after the task finishes. Because the base doInBackground calls
 * setLocation, the callback runs on the background thread.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.interfaces.LocationPickerCallback;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.LocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.LocationUpdatingEvent;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class SetLocationGenericTask extends SetLocationTask {
    LocationPickerCallback callback;

    public SetLocationGenericTask(WeakReference<Context> context,
                                  PlacesClient client, String placeId,
                                  LocationPickerCallback callback, Place place) {
        super(context, client, placeId, place);
        this.callback = callback;
        EventBus.getDefault().post(new LocationUpdatingEvent());
    }

    @Override
    protected void setLocation(Place place) throws JSONException {
        // With no callback nothing is set, but LocationUpdatedEvent is still posted.
        if (callback != null)
            callback.setLocation(place);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        EventBus.getDefault().post(new LocationUpdatedEvent());
    }
}

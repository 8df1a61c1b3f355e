/*
 * Base class for the location tasks. It holds the context, Places client, place id and chosen
 * place. doInBackground hands the stored place to the subclass's setLocation on the background
 * thread. A JSONException is only printed, so the task still completes and the subclass's
 * onPostExecute still posts its event.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public abstract class SetLocationTask extends VoidTask {
    WeakReference<Context> context;
    PlacesClient client;
    String placeId;
    Place place;

    public SetLocationTask(WeakReference<Context> context, PlacesClient client, String placeId, Place place) {
        this.context = context;
        this.client = client;
        this.placeId = placeId;
        this.place = place;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            setLocation(place);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected abstract void setLocation(Place place) throws JSONException;
}

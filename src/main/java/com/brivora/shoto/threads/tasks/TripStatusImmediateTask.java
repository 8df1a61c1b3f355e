package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies a hide or unhide to a trip's assets locally first, then starts TripStatusAsyncTask to
 * update the server. It can be built from a Trip or a trip id, with or without an explicit asset
 * list.
 */
public class TripStatusImmediateTask extends VoidTask {
    States.status status;
    WeakReference<Context> context;
    List<AssetInterface> assets;
    Trip trip;
    String tripId;

    public TripStatusImmediateTask(WeakReference<Context> context, Trip trip, States.status status) {
        this.context = context;
        this.status = status;
        this.trip = trip;
    }

    public TripStatusImmediateTask(WeakReference<Context> context, Trip trip, List<AssetInterface> assets, States.status status) {
        this.context = context;
        this.status = status;
        this.trip = trip;
        this.assets = assets;
    }

    public TripStatusImmediateTask(WeakReference<Context> context, String tripId, List<AssetInterface> assets, States.status status) {
        this.context = context;
        this.status = status;
        this.tripId = tripId;
        this.assets = assets;
    }

    public TripStatusImmediateTask(WeakReference<Context> context, String tripId, States.status status) {
        this.context = context;
        this.status = status;
        this.tripId = tripId;
    }

    @Override
    protected Void doInBackground(Void... values) {
        // If we haven't set the trip yet find it based on the tripId.
        if (trip == null && tripId != null) {
            // A Trip given to the constructor takes precedence, and tripId is used only when no
            // Trip was given.
            this.trip = Trip.searchById(tripId);
        }

        TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);

        // If we haven't set our assets based on the constructor parameters make assets all of the photos and videos
        // from the decorator.
        if (assets == null || assets.isEmpty()) {
            // An empty list is treated like null, so every photo and video of the trip is changed.
            assets = new ArrayList<>();
            assets.addAll(tripGroupDecorator.allPhotos());
            assets.addAll(tripGroupDecorator.allVideos());
        }

        // Change the status of all of the assets: hide them for the hidden status, unhide them otherwise.
        for(AssetInterface asset : assets) {
            // Any status other than hidden unhides.
            if (status == States.status.hidden) {
                asset.hide();
            } else {
                asset.unHide();
            }
        }

        // Fire off an async task to change all of the albums statuses on the server as well.
        TripStatusAsyncTask tripStatusAsyncTask = new TripStatusAsyncTask(context, tripGroupDecorator, assets, status);
        // The server update runs on the shared executor without being awaited. It receives the
        // same asset list so it can revert the assets of albums whose update failed.
        tripStatusAsyncTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Posted once the local change is done, before the server result is known.
        EventBus.getDefault().post(new TripStatusEvent(trip.tripId, status, assets));
    }
}

/*
 * Lets the user search for a place and, on picking one, fetches its details and starts a
 * GetLocationAlbumTask for the dialog's album in place of the parent's SetLocationAlbumTask. The
 * picked item is a place ID sent to the Places client, and the task runs on the dialog loader
 * executor. The dialog then waits on the event bus: it shows the spinner on an updating event for
 * its album and closes on a received event for the same album.
 */
package com.brivora.shoto.views.dialogs.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationReceivedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatingEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.GetLocationAlbumTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class AlbumGetLocationDialog extends AlbumLocationPickerDialog {

    public AlbumGetLocationDialog(Context context, Album album) {
        super(context, album);
    }

    @Override
    public void onItemClicked(Object object) {
        // The clicked object is used as the place ID in the fetch request, so the adapter has to
        // hand over a String.
        String item = (String) object;

        searchView.hideKeyboard(getContext());
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.newInstance(item, placeFields);

        client.fetchPlace(request).addOnSuccessListener((response) -> {

            try {
                // The context goes in a WeakReference so the background task does not keep the
                // dialog's context from being freed.
                AsyncTask task = new GetLocationAlbumTask(new WeakReference<>(getContext()),
                        album, client, item, response.getPlace());

                task.executeOnExecutor(DialogLoaderExecutor.getExecutor(), new Void[]{});

                AnalyticsLib.track("loctionenter");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                apiException.getStatusCode();
                Log.e("DEBUG", "Place not found: " + exception.getMessage());
            }
        });
    }

    @Override
    public void onEvent(AlbumLocationUpdatingEvent event) {
        if (albumMatches(event.getAlbum())) {
            centeredLoadingScreen.startLoading();
        }
    }

    /**
     * A received event for a matching album ends the wait: the spinner stops, and dismiss
     * unregisters the dialog from the bus.
     */
    public void onEvent(AlbumLocationReceivedEvent event){
        if (albumMatches(event.getAlbum())) {
            centeredLoadingScreen.stopLoading();
            dismiss();
        }
    }
}

/*
 * Base album location picker. Once the user picks a suggestion, it fetches the place's ID, name,
 * address and coordinates, then hands them with the album to SetLocationAlbumTask on the dialog
 * loader executor. Progress comes back over the event bus, and each handler first checks
 * albumMatches so that events about other albums leave this dialog alone. An updating event starts
 * the spinner, and an updated event stops it and dismisses the dialog.
 */
package com.brivora.shoto.views.dialogs.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatingEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.SetLocationAlbumTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class AlbumLocationPickerDialog extends LocationPickerDialog {
    /**
     * Album whose location is being set; it is compared by albumId against the album of every
     * incoming event.
     */
    Album album;

    public AlbumLocationPickerDialog(Context context, final Album album) {
        super(context);
        this.album = album;
    }

    @Override
    protected String getDescription() {
        return new DynamicLabel("label:location_picker:album",
                Util.getString(R.string.location_picker_album)).getBody();
    }

    @Override
    public void onItemClicked(Object object) {

        String item = (String) object;

        searchView.hideKeyboard(getContext());
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(item, placeFields);

        client.fetchPlace(request).addOnSuccessListener((response) -> {

            try {
                // With no album no task starts, but the analytics event below is still tracked.
                if (album != null) {
                    AsyncTask task = new SetLocationAlbumTask(new WeakReference<>(getContext()),
                            album, client, item, response.getPlace());

                    task.executeOnExecutor(DialogLoaderExecutor.getExecutor(), new Void[]{});
                }

                AnalyticsLib.track("loctionenter");
            } catch (Exception e) {
                // Any exception while building or launching the task is reported here and skips
                // the analytics call.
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

    /**
     * Compares by albumId with equals, so two distinct Album objects carrying equal albumId values
     * count as a match.
     */
    protected Boolean albumMatches(final Album album) {
        return this.album.albumId.equals(album.albumId);
    }

    public void onEvent(AlbumLocationUpdatingEvent event) {
        if (albumMatches(event.getAlbum())) {
            centeredLoadingScreen.startLoading();
        }
    }

    /**
     * Stopping the spinner and dismissing also unregisters the dialog from the bus through
     * LocationPickerDialog.dismiss.
     */
    public void onEvent(AlbumLocationUpdatedEvent event) {
        if (albumMatches(event.getAlbum())) {
            centeredLoadingScreen.stopLoading();
            dismiss();
        }
    }
}

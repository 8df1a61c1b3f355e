/*
 * Location picker that passes the chosen place on through a caller-supplied
 * LocationPickerCallback. A picked suggestion's place ID is fetched with its ID, name, address and
 * coordinates. The place, the client, the ID and the callback then go to SetLocationGenericTask on
 * the dialog loader executor. Generic location updating and updated events on the bus drive the
 * spinner and close the dialog.
 */
package com.brivora.shoto.views.dialogs.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.LocationPickerCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.LocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.LocationUpdatingEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.SetLocationGenericTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class GenericLocationPickerDialog extends LocationPickerDialog {
    /**
     * Handed to SetLocationGenericTask as is; this dialog never calls it itself.
     */
    LocationPickerCallback callback;

    public GenericLocationPickerDialog(Context context, LocationPickerCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected String getDescription() {
        return new DynamicLabel("label:location_picker:generic",
                Util.getString(R.string.location_picker_generic)).getBody();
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
                // The task gets a weak context reference so it does not keep the dialog's context
                // alive while it runs.
                AsyncTask task = new SetLocationGenericTask(new WeakReference<>(getContext()),
                        client, item, callback, response.getPlace());

                task.executeOnExecutor(DialogLoaderExecutor.getExecutor(), new Void[]{});

                AnalyticsLib.track("loctionenter");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

        }).addOnFailureListener((exception) -> {
            // Only ApiException failures are logged; any other failure is dropped silently and the
            // dialog stays open.
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                apiException.getStatusCode();
                Log.e("DEBUG", "Place not found: " + exception.getMessage());
            }
        });
    }

    /**
     * There is no filtering here: any LocationUpdatingEvent on the bus starts the spinner,
     * whichever picker triggered it.
     */
    public void onEvent(LocationUpdatingEvent event) {
        centeredLoadingScreen.startLoading();
    }

    public void onEvent(LocationUpdatedEvent event) {
        centeredLoadingScreen.stopLoading();
        dismiss();
    }
}

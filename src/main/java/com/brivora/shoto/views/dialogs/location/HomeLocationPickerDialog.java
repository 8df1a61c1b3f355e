/*
 * Location picker for the home location. A picked suggestion's place ID is fetched with its ID,
 * name, address and coordinates, and the place, client and ID go to SetLocationHomeTask on the
 * dialog loader executor. The dialog holds no extra state. It reacts to home location events on
 * the bus, starting the spinner while the location is updating, then stopping it and closing once
 * the update is done.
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
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatingEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.SetLocationHomeTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class HomeLocationPickerDialog extends LocationPickerDialog {

    public HomeLocationPickerDialog(Context context) {
        super(context);
    }

    @Override
    protected String getDescription() {
        // The text comes from a DynamicLabel built from this key and the home picker string
        // resource.
        return new DynamicLabel("label:location_picker:home",
                Util.getString(R.string.location_picker_home)).getBody();
    }

    @Override
    public void onItemClicked(Object object) {

        // The item is the place ID of the chosen suggestion and is used as given in the fetch
        // request.
        String item = (String) object;

        searchView.hideKeyboard(getContext());
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(item, placeFields);

        client.fetchPlace(request).addOnSuccessListener((response) -> {

            try {
                AsyncTask task = new SetLocationHomeTask(new WeakReference<>(getContext()),
                        client, item, response.getPlace());

                task.executeOnExecutor(DialogLoaderExecutor.getExecutor(), new Void[]{});

                // Tracked only after the task has been launched without an exception.
                AnalyticsLib.track("loctionenter");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                apiException.getStatusCode();
                // The failure is only logged; the spinner keeps its state and the dialog stays
                // open.
                Log.e("DEBUG", "Place not found: " + exception.getMessage());
            }
        });
    }

    public void onEvent(HomeLocationUpdatingEvent event) {
        centeredLoadingScreen.startLoading();
    }

    /**
     * Dismiss hides the keyboard and unregisters from the bus before closing.
     */
    public void onEvent(HomeLocationUpdatedEvent event) {
        centeredLoadingScreen.stopLoading();
        dismiss();
    }
}

/*
 * Drives the autocomplete list as the user types. Every text change sends a prediction request
 * over the dialog's Places client. On success, it turns the predictions into (full text, place ID)
 * pairs, sorts them by text and hands them to the dialog's adapter. It reads and writes the
 * dialog's search view, list, description and mResult directly, so it works only once the dialog
 * has built those views and its client.
 */
package com.brivora.shoto.views.dialogs.location;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.brivora.shoto.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SearchTextWatcher implements TextWatcher {
    final LocationPickerDialog dialog;

    SearchTextWatcher(LocationPickerDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * One request is sent per change. Responses may complete in any order; only one whose query
     * still matches the field's text sets the list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Use the builder to create a FindAutocompletePredictionsRequest.

        RectangularBounds bounds = RectangularBounds.newInstance(
                new LatLng(-85, 180),
                new LatLng(85, -180));

        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // The query is read from the field itself rather than from s, and it is captured for the
        // staleness check below.
        String query = dialog.searchView.getText().toString();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setSessionToken(token)
                .setQuery(query)
                .build();

        Task<FindAutocompletePredictionsResponse> task = dialog.client.findAutocompletePredictions(request);

        task.addOnSuccessListener((response) -> {
            // Example: typing 'Par' then 'Pari' sends two requests; if the 'Par' response arrives
            // after the text has become 'Pari', it is dropped.
            if (!query.equals(dialog.searchView.getText().toString()))
                return;
            dialog.mResult = new StringBuilder();
            List<Pair<String, String>> objects = new ArrayList<>();

            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // getFullText(null) gives plain text with no styling; the place ID is kept as the
                // pair's second value.
                objects.add(new Pair<>(prediction.getFullText(null).toString(), prediction.getPlaceId()));
            }

            // The order ignores case, so 'berlin' and 'Paris' sort as berlin, Paris.
            Collections.sort(objects, new PredictionComparator());

            boolean isEmpty = objects.isEmpty();

            // With no predictions the list hides and the description shows again in its place.
            dialog.recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            dialog.description.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

            if (!isEmpty) {
                dialog.searchView.setBackgroundResource(R.drawable.semi_rounded_white_background_2dp);
            } else {
                dialog.searchView.setBackgroundResource(R.drawable.rounded_white_background);
            }

            // The adapter gets the sorted pairs, while mResult below keeps the response's unsorted
            // order.
            dialog.adapter.changeData(objects);

            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                dialog.mResult.append(" ").append(prediction.getFullText(null) + "\n");
            }

        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                Log.e("DEBUG", "Place not found: " + apiException.getStatusCode());
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

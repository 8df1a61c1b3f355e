/*
 * Lets the user search for a place and hands its name and coordinates back to the calling screen
 * as an activity result. While the search field is empty, the list shows recent places read as
 * JSON from the "recent_places" preferences. Each edit that leaves text sends a region-only
 * autocomplete query, and the list is replaced with the predictions that come back. Tapping a row
 * fetches the coordinates when they are still unknown, then finishes with RESULT_OK.
 * placesArrayList is the one list handed to the adapter and read on selection, so a reported
 * position indexes straight into it.
 */
package com.brivora.shoto.fragments.activities.mapview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.RecyclerViewPlacesAdapter;
import com.brivora.shoto.callback.PlaceSelectedCallable;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.PlaceLocation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChangeLocationActivity extends AppCompatActivity implements View.OnClickListener, PlaceSelectedCallable {

    private ImageView imgBack;
    private EditText edtSearchPlaces;
    private TextView txtClear;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewPlacesAdapter recyclerViewPlacesAdapter;
    private SharedPreferences sharedPreferences;

    /**
     * Holds either the recent places or the current predictions. It is cleared and refilled in
     * place rather than replaced, so the adapter keeps the same list object.
     */
    private ArrayList<PlaceLocation> placesArrayList = new ArrayList<>();

    private RecyclerView recyclerViewPlaces;

    private PlacesClient geoDataClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_location);

        initControls();
    }

    private void initControls() {
        // Private preferences file; this activity only reads it, under the key
        // "recent_places_data".
        sharedPreferences = getSharedPreferences("recent_places", Context.MODE_PRIVATE);

        // Construct a PlacesClient for the Google Places API for Android.
        geoDataClient = Places.createClient(this);
        // Views are set up last because setInitialDataIntoRecyclerView needs the preferences to be
        // loaded already.
        initViews();
    }

    private void initViews() {

        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        edtSearchPlaces = findViewById(R.id.edtSearchPlaces);
        edtSearchPlaces.addTextChangedListener(new MyTextWatcher());
        txtClear = findViewById(R.id.txtClear);
        txtClear.setOnClickListener(this);
        // Hidden at start because the field is empty; the text watcher shows it again once text is
        // typed.
        txtClear.setVisibility(View.GONE);
        recyclerViewPlaces = findViewById(R.id.recyclerViewPlaces);
        setInitialDataIntoRecyclerView();
    }

    private void setInitialDataIntoRecyclerView() {
        Gson gson = new Gson();
        // The value 1 is passed to the adapter for the recent-places list, and 0 is passed for
        // search predictions.
        int typeOfData = 1;
        // The default is "" when nothing is stored yet; Gson returns null for empty input, which
        // the null check below turns into an empty list.
        String placesString = sharedPreferences.getString("recent_places_data", "");
        ArrayList<PlaceLocation> placesList = new ArrayList<>();
        // The anonymous TypeToken subclass captures List<PlaceLocation>, so Gson builds
        // PlaceLocation elements and not generic maps.
        Type listType = new TypeToken<List<PlaceLocation>>() {
        }.getType();
        placesList = gson.fromJson(placesString, listType);

        if (placesList == null) {
            placesList = new ArrayList<>();
        }

        placesArrayList.clear();
        placesArrayList.addAll(placesList);
        setUpRecyclerView(typeOfData);
    }

    /**
     * Creates the adapter and layout manager on the first call only. Later calls reuse the
     * adapter, update its data type, callback and list, and redraw every row with
     * notifyDataSetChanged.
     */
    private void setUpRecyclerView(int typeOfData) {
        if (recyclerViewPlacesAdapter == null) {
            layoutManager = new LinearLayoutManager(this);

            recyclerViewPlacesAdapter = new RecyclerViewPlacesAdapter(this, placesArrayList, typeOfData);
            recyclerViewPlacesAdapter.setPlaceSelectedCallable(this);
            recyclerViewPlaces.setLayoutManager(layoutManager);
            recyclerViewPlaces.setAdapter(recyclerViewPlacesAdapter);
        } else {
            recyclerViewPlacesAdapter.setTypeOfData(typeOfData);
            recyclerViewPlacesAdapter.setPlaceSelectedCallable(this);
            recyclerViewPlacesAdapter.setPlacesArrayList(placesArrayList);
            recyclerViewPlacesAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Predictions arrive asynchronously, so one request may finish after the user has typed more.
     */
    private void retrivePlacesDataList(String queryString) {

        Task<FindAutocompletePredictionsResponse> task = getAutoCompletePlaces(queryString);
        task.addOnCompleteListener(task1 -> {
            // Drops stale responses. For example, typing "Par" and then "Pari" sends two requests,
            // and a late "Par" response is ignored because "Par" no longer equals the field text.
            if (task1.isSuccessful() && queryString.equals(edtSearchPlaces.getText().toString())) {
                FindAutocompletePredictionsResponse predictions = task1.getResult();
                placesArrayList.clear();
                for (AutocompletePrediction prediction : predictions.getAutocompletePredictions()) {
                    // A null style returns the full prediction text with no highlighting of the
                    // matched part.
                    String placeName = prediction.getFullText(null).toString();
                    PlaceLocation placeLocation = new PlaceLocation();
                    placeLocation.setPlaceId(prediction.getPlaceId());
                    placeLocation.setPlaceName(placeName);

                    // Predictions carry only an ID and a name, so their coordinates stay null
                    // until the row is selected.
                    placesArrayList.add(placeLocation);
                }
                setUpRecyclerView(0);
            }
        });
    }

    private final class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Every edit that leaves the field non-empty sends a fresh request.
            if (!TextUtils.isEmpty(edtSearchPlaces.getText().toString())) {
                txtClear.setVisibility(View.VISIBLE);
                retrivePlacesDataList(edtSearchPlaces.getText().toString());
            } else {
                // An emptied field hides the clear button and brings back the recent-places list.
                txtClear.setVisibility(View.GONE);
                placesArrayList.clear();
                setInitialDataIntoRecyclerView();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private Task<FindAutocompletePredictionsResponse> getAutoCompletePlaces(String query) {
        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.REGIONS)
                .setSessionToken(token)
                .setQuery(query)
                .build();

        return geoDataClient.findAutocompletePredictions(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                backToMap();
                break;
            case R.id.txtClear:
                clearEditText();
                break;
        }
    }

    /**
     * Returns RESULT_CANCELED with no extras, so the caller receives no place.
     */
    private void backToMap() {
        Intent intent = new Intent();

        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void clearEditText() {
        txtClear.setVisibility(View.GONE);
        // Setting empty text also runs the watcher's empty branch, which restores the recent list
        // in the same way.
        edtSearchPlaces.setText("");
        placesArrayList.clear();
        setInitialDataIntoRecyclerView();
    }

    @Override
    public void onPlaceSelected(int position) {

        getLatLngPlaceAPI(position);
    }


    // Fetches the coordinates of the selected place if they are not known yet, then returns to the map.
    public void getLatLngPlaceAPI(int position) {
        // Recent entries may already carry coordinates and go straight back to the map.
        // Predictions always need a fetch first.
        if (placesArrayList.get(position).getPlaceLatLng() == null) {

            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

            // Construct a request object, passing the place ID and fields array.
            FetchPlaceRequest request = FetchPlaceRequest.newInstance(placesArrayList.get(position).getPlaceId(), placeFields);

            // The fetched coordinates are written into the list entry, so moveToMap can read them
            // from there.
            geoDataClient.fetchPlace(request).addOnSuccessListener((response) -> {
                try {
                    Place place = response.getPlace();
                    Log.i("DEBUG", "Place found: " + place.getName());
                    LatLng dataLatLng = place.getLatLng();
                    if (dataLatLng != null) {
                        placesArrayList.get(position).setPlaceLatLng(dataLatLng);
                        moveToMap(position);
                    } else {
                        // Without coordinates the activity stays open and only shows a toast.
                        Toast.makeText(this, "Location not found.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Any exception thrown while handling the response is reported instead of
                    // crashing the screen.
                    ExceptionHandler.sendException(ex);
                }

            }).addOnFailureListener((exception) -> {
                // A failed fetch is only logged, so the user sees nothing and stays on this
                // screen.
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    int statusCode = apiException.getStatusCode();
                    Log.e("DEBUG", "Place not found: " + exception.getMessage());
                }
            });
        } else {
            moveToMap(position);
        }
    }

    private void moveToMap(int position) {
        Intent intent = new Intent();
        intent.putExtra("place_name", placesArrayList.get(position).getPlaceName());
        // LatLng is Parcelable, so it travels in the result intent as-is; the caller reads
        // "place_name" and "place_lat_lng".
        intent.putExtra("place_lat_lng", placesArrayList.get(position).getPlaceLatLng());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

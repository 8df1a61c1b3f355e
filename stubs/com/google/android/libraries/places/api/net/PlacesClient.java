// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Google Places SDK): no
// Places server is reached. Suggestions come from Android's own Geocoder (none where the device has
// no geocoder); a suggested place can then be fetched by its id.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PlacesClient {

    private static final int MAX_RESULTS = 5;
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /** Places given out in suggestions, by place id. */
    private static final Map<String, Place> PLACES = new ConcurrentHashMap<>();

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        return Tasks.call(EXECUTOR, new Callable<FindAutocompletePredictionsResponse>() {
            @Override
            public FindAutocompletePredictionsResponse call() throws Exception {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                String query = request.getQuery();
                if (query.isEmpty() || !Geocoder.isPresent()) return new FindAutocompletePredictionsResponse(predictions);
                List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
                for (Address address : addresses != null ? addresses : new ArrayList<Address>()) {
                    if (!address.hasLatitude() || !address.hasLongitude()) continue;
                    StringBuilder fullText = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (fullText.length() > 0) fullText.append(", ");
                        fullText.append(address.getAddressLine(i));
                    }
                    String name = address.getFeatureName() != null ? address.getFeatureName() : fullText.toString();
                    if (fullText.length() == 0) fullText.append(name);
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    String placeId = "geo:" + latLng.latitude + "," + latLng.longitude;
                    PLACES.put(placeId, new Place(name, latLng));
                    predictions.add(new AutocompletePrediction(placeId, fullText.toString(), query));
                }
                return new FindAutocompletePredictionsResponse(predictions);
            }
        });
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Place place = request.getPlaceId() != null ? PLACES.get(request.getPlaceId()) : null;
        if (place == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Place not found: " + request.getPlaceId())));
        }
        return Tasks.forResult(new FetchPlaceResponse(place));
    }
}

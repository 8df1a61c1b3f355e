// Stand-in for com.google.android.libraries.places.api.net.FetchPlaceRequest (Google Places SDK): asks
// for the details of one place by id.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {

    private final String placeId;

    private FetchPlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> placeFields) {
        return new FetchPlaceRequest(placeId);
    }

    String getPlaceId() {
        return placeId;
    }
}

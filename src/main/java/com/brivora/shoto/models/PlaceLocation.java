package com.brivora.shoto.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place picked in ChangeLocationActivity. Autocomplete results carry only id and name; the
 * coordinates are fetched on selection. Stored as Gson JSON in the recent places list.
 */
public class PlaceLocation {
    private String placeId;
    private String placeName;
    private LatLng placeLatLng;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public LatLng getPlaceLatLng() {
        return placeLatLng;
    }

    public void setPlaceLatLng(LatLng placeLatLng) {
        this.placeLatLng = placeLatLng;
    }
}

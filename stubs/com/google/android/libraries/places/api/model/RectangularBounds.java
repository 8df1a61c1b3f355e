// Stand-in for com.google.android.libraries.places.api.model.RectangularBounds (Google Places SDK):
// the area that results are biased to.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class RectangularBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    @Override
    public String toString() {
        return southwest + " - " + northeast;
    }
}

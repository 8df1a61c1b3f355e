/*
 * Hands over a Places API Place to use as the location.
 */
package com.brivora.shoto.interfaces;

import com.google.android.libraries.places.api.model.Place;

public interface LocationPickerCallback {
    void setLocation(Place place);
}

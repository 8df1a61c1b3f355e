// Stand-in for com.google.android.libraries.places.api.model.TypeFilter (Google Places SDK): the kind
// of places asked for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    REGIONS
}

package com.brivora.shoto;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which the Places stand-in asks for place suggestions: it knows the
 * places a test gives it (@Config(shadows = GeocoderHost.class)) and answers a search with those whose
 * name contains the text.
 */
@Implements(Geocoder.class)
public class GeocoderHost {
    private static final List<Address> places = new ArrayList<>();

    public static void knows(String name, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, name);
        address.setLatitude(lat);
        address.setLongitude(lng);
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocationName(String text, int max, double lowerLeftLat, double lowerLeftLng, double upperRightLat,
                                       double upperRightLng, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (found.size() < max && place.getFeatureName().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) found.add(place);
        }
        listener.onGeocode(found);
    }

    /** A reverse lookup (the map names its centre) answers at once with the known places, nearest first. */
    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort(Comparator.comparingDouble(place -> Math.hypot(place.getLatitude() - lat, place.getLongitude() - lng)));
        listener.onGeocode(nearest.subList(0, Math.min(max, nearest.size())));
    }
}

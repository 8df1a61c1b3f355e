package com.brivora.shoto.lib.util;

import android.content.Context;
import android.location.LocationManager;

import com.brivora.shoto.lib.CustomApplication;

public class GPSUtil {

    /**
     * Whether the given location provider (e.g. LocationManager.NETWORK_PROVIDER) is switched on.
     */
    public static boolean isGpsEnabled(String provider) {
        LocationManager locationManager = (LocationManager) CustomApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }
}

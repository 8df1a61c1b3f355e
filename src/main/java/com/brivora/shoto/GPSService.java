/*
 * Listens for network-provider location updates and posts each reported location as a check-in for
 * the user. The listener is registered in onCreate only if location is enabled, auto check-in is
 * on, location permission is granted and the provider exists; otherwise the service stays idle.
 * onDestroy removes the listener so updates stop with the service. Failures are reported through
 * ExceptionHandler and never thrown.
 */
package com.brivora.shoto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.brivora.shoto.interfaces.ResponseHandler;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.GPSUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;

/**
 * GPS Service that posts location check-ins
 */
public class GPSService extends Service {
    /**
     * 1000 × 60 × 60 milliseconds, one hour between updates at the least.
     */
    final long minTime = 1000l * 60l * 60l;
    /**
     * LocationManager takes this distance in meters, so updates need a move of 8000 meters.
     */
    final float minDistance = 8000f;
    /**
     * The same provider is checked in setupGPS and used for the update request.
     */
    String providerType= LocationManager.NETWORK_PROVIDER;
    LocationListener locationListener;




    @Override
    public void onCreate() {
        super.onCreate();
        setupGPS();
    }

    @Override
    public void onDestroy() {
        if (locationListener != null) {
            // The listener is removed before it is cleared, so no check-in fires after the service
            // ends.
            LocationManager locationManager = (LocationManager) CustomApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = null;
        }
        super.onDestroy();
    }

    public void setupGPS() {
        try {
            //setup gps if it's enabled
            if (GPSUtil.isGpsEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (PreferencesUtil.getAutoCheckIn()) {

                    LocationManager locationManager = (LocationManager) CustomApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
                    // The manager, location permission and provider must all be present, or no
                    // listener is registered.
                    if (locationManager !=null && PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsLocation()) && locationManager.getProvider(providerType)!=null) {

                        locationListener = new LocationListener() {
                            public void onLocationChanged(Location location) {
                                checkIn(location);
                            }

                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }

                            public void onProviderEnabled(String provider) {
                            }

                            public void onProviderDisabled(String provider) {
                            }
                        };

                        // Both limits go to LocationManager, which decides when onLocationChanged
                        // fires.
                        locationManager.requestLocationUpdates(providerType, minTime, minDistance, locationListener);
                    }
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * The service cannot be bound; it only runs when started.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }


    private void checkIn(Location location){
        try {
            RequestParams params = new RequestParams();
            // Coordinates are sent as strings, with the current time in ISO form as the check-in
            // time.
            params.put("lng", "" + location.getLongitude());
            params.put("lat", "" + location.getLatitude());
            params.put("started_at", TimeUtil.getISODate());
            // The post is asynchronous; the default ResponseHandler receives the reply.
            SyncAPI.asyncPost(new Request(SyncAPI.getUserUrl("/checkins"), "users/checkins"), params, new ResponseHandler());

        }
        catch(Exception e){
            ExceptionHandler.sendException(e);
        }
    }


}

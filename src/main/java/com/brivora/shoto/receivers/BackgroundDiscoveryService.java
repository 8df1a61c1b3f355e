/*
 * Watches the public DCIM folder for newly created photos and hands each to a background importer,
 * first attaching a device location when the photo carries no GPS tags. On creation it queues a
 * photo-posting worker when a user is signed in, starts a recursive file observer and connects a
 * Google API client for fused location. For each qualifying file the EXIF GPS check decides the
 * path: tagged files go straight to the media scanner, while untagged files get a recent
 * last-known fix or one fresh fix. That fix is stored in the global cache's location map under the
 * file path before scanning, and the import is queued when the scan completes.
 */
package com.brivora.shoto.receivers;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.RecursiveFileObserver;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.workers.BackgroundPhotoImporter;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

public class BackgroundDiscoveryService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    FusedLocationProviderApi locationManager = LocationServices.FusedLocationApi;

    RecursiveFileObserver observer;
    /**
     * Shared between onCreate and the observer's event thread; users check isConnected before each
     * use.
     */
    GoogleApiClient client;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service only runs through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setupDiscovery();
        // The observer starts before the client connects, so early photos take the no-location
        // branch in correctExif.
        setupGPS();

    }

    private void setupGPS() {
        client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() is asynchronous and the callbacks below are empty, so readiness is only seen
        // through isConnected.
        if (client != null) client.connect();

    }

    private void setupDiscovery() {

        // Post discovered photos only when a user is signed in
        if (Constants.user_id() != null) {
            HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
        }

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

        // Only CREATE events are requested, so photos moved or copied in by other means are not
        // seen.
        observer = new RecursiveFileObserver(path, FileObserver.CREATE) {

            @Override
            public void onEvent(int event, String path) {
                // Photos created before onboarding completes are dropped and never revisited.
                if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete)) {

                    if (event == FileObserver.CREATE) {

                        // Skips any path containing ".thumbnail" so generated thumbnails are not
                        // imported as photos.
                        if (!path.contains(".thumbnail")) {

                            if (CustomApplication.getInstance().getDisableBackgroundImporter() == false) {
                                correctExif(path);
                            }

                        }
                    }
                }

            }
        };
        observer.startWatching();

    }

    private void createImage(String path) {
        MediaScannerConnection.scanFile(this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                HighPriorityQueue.getInstance().enqueueTask(new BackgroundPhotoImporter(path));
            }
        });
    }

    private void correctExif(final String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLng = new float[2];
            // getLatLong returns false when the file has no usable GPS tags, which is the case
            // that needs a fallback location.
            Boolean save = exif.getLatLong(latLng);

            if (save == false) {

                LogUtil.controlledLog("NOX", "NO available gps");

                Location lastLocation = null;

                // Without a connected client the photo is still imported, just with no location
                // cached.
                if (client == null || !client.isConnected()) {
                    processLocation(path, null);
                    return;
                }

                lastLocation = locationManager.getLastLocation(client);

                if (lastLocation == null || locationExpired(lastLocation)) {
                    // Request a single fresh fix on the UI thread
                    ThreadUtil.postToUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The request is posted to the UI thread because listener
                                // callbacks are delivered on the calling thread's looper.
                                locationManager.requestLocationUpdates(client, getLocationRequest(),
                                        new LocationListener() {

                                            @Override
                                            public void onLocationChanged(Location location) {

                                                // For this branch, the photo is imported only when
                                                // this callback fires.
                                                processLocation(path, location);

                                                locationManager.removeLocationUpdates(client, this);

                                            }
                                        });
                            } catch (Exception e) {
                                // If the request cannot be made, the error is reported and this
                                // photo is not imported.
                                ExceptionHandler.sendException(e);
                            }

                        }
                    });

                } else {
                    processLocation(path, lastLocation);
                }

            } else {
                LogUtil.controlledLog("NOX", "Valid gps");
                createImage(path);
            }
        } catch (Exception e) {
            // Errors such as an unreadable file are reported and that photo is skipped.
            ExceptionHandler.sendException(e);
        }

    }

    protected void processLocation(String path, Location location) {

        if (location != null) {
            // A repeated path overwrites its earlier location.
            GlobalCache.getInstance().getLocationHashMap().put(path, location);

        }
        createImage(path);

    }

    private Boolean locationExpired(Location lastLocation) {
        // Threshold is 18000 ms; a fix taken 20000 ms ago counts as expired and triggers a fresh
        // request, one taken 5000 ms ago is reused.
        return System.currentTimeMillis() - lastLocation.getTime() >= 18000;
    }

    private LocationRequest getLocationRequest() {
        LocationRequest currentRequest = null;
        currentRequest = LocationRequest.create();
        // One update only, so the request ends after the first fix even before the listener
        // removes itself.
        currentRequest.setNumUpdates(1);
        currentRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return currentRequest;

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDestroy() {
        // Stops file events and releases the location connection when the service ends.
        if (observer != null) observer.stopWatching();
        if (client != null) client.disconnect();
        super.onDestroy();
    }

}

/*
 * Shows a Google map with a marker for each known location of one album, trip, envelope, photo or
 * video named in the launch intent. onCreate reads the ids, and setupViews requests the map
 * asynchronously. Only when the map arrives does getData collect Location points on a background
 * executor. onPostExecute then passes them to setupMap on the UI thread, which adds the markers
 * and moves the camera. The first id present wins, in the order album, trip, envelope without
 * photo, photo, then video.
 */
package com.brivora.shoto;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends AbstractFragmentActivity {

    /**
     * Any of these may be null; getData picks one source by the fixed priority above.
     */
    String albumId, tripId, envelopeId, photoId, videoId;
    /**
     * Null until the getMapAsync callback runs. getData is started only from that callback, so
     * setupMap always sees the map set.
     */
    private GoogleMap mapView;

    // ========================================================
    // Callbacks
    // ========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Bundle extras = getIntent().getExtras();
        albumId = extras.getString(States.extras.albumId.value(), null);
        tripId = extras.getString(States.extras.tripId.value(), null);
        envelopeId = extras.getString(States.extras.envelopeId.value(), null);
        photoId = extras.getString(States.extras.map_photo_id.value(), null);
        videoId = extras.getString(States.extras.map_video_id.value(), null);
        setupViews();
    }

    // ========================================================
    // Setup
    // ========================================================
    private void setupViews() {
        // The callback assigns the map before calling getData, which is the order setupMap depends
        // on.
        mapView = null;
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
            mapView = googleMap;
            getData();
        });
    }

    protected void setupMap(List<Location> locationList) {
        try {
            // Each point adds a marker and widens the bounds. The camera then centres on the
            // bounds at a fixed zoom of 15, however far apart the points are. For example, points
            // at (10, 20) and (12, 22) centre at (11, 21).
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng latLng;
            for (Location location: locationList) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                builder.include(latLng);
                mapView.addMarker(new MarkerOptions().position(latLng).draggable(false));
            }

            // Update the camera to focus on the center of the bounds
            if (!locationList.isEmpty()) {
                LatLngBounds bounds = builder.build();
                mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15.0f));
            }
        } catch (Exception e) {

            // Reporting and the Play Services error dialog happen only when ACTIVATE_CRASHLYTICS
            // is on; otherwise the failure is swallowed and the map shows whatever was added
            // before it.
            if (Constants.ACTIVATE_CRASHLYTICS) {
                Crashlytics.logException(e);
                ExceptionHandler.sendException(e);
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                // A non-SUCCESS status gets the Play Services error dialog with request code 0.
                if (status != ConnectionResult.SUCCESS) {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
                    dialog.show();
                }
            }
        }
    }
    // ========================================================
    // Data
    // ========================================================
    protected void getData() {
        new VoidTask() {

            // Filled on the background thread and read in onPostExecute on the UI thread; each run
            // replaces it with a new list.
            List<Location> markers;
            @Override
            protected Void doInBackground(Void... params) {
                markers = new ArrayList<>();
                if (albumId != null) {
                    // Every branch records the same event name, with a property key that names
                    // which kind of id opened the map.
                    AnalyticsLib.track("Opened Map View", new EventProperties("album_id", albumId));
                    Album album = Album.searchByAlbumId(albumId);
                    if (album != null) {
                        // One marker per photo in the album; photos without a location point are
                        // skipped.
                        for (Photo photo : album.photos()) {
                            Location loc = photo.getLocationPoint();
                            if (loc != null) {
                                markers.add(loc);
                            }
                        }

                    }
                } else if (tripId != null) {
                    AnalyticsLib.track("Opened Map View", new EventProperties("trip_id", tripId));
                    Trip trip = Trip.searchById(tripId);
                    // Use decorator to be able to grab all of the albums for the trip
                    TripGroupDecorator tripDecorator = new TripGroupDecorator(trip);

                    // Iterate through albums
                    Location loc;
                    // One point per album in the trip, taken from the album's own location rather
                    // than its photos.
                    for (Album album : tripDecorator.getAlbums()) {
                        loc = album.getLocationPoint();
                        if (loc != null) {
                            markers.add(loc);
                        }
                    }
                } else if (envelopeId != null && photoId == null) {
                    AnalyticsLib.track("Opened Map View", new EventProperties("envelope_id", envelopeId));
                    Envelope envelope = Envelope.searchById(envelopeId);
                    if (envelope != null) {
                        for (Photo photo : ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(envelope.getPhotoIdList()))) {
                            Location loc = photo.getLocationPoint();
                            if (loc != null) {
                                markers.add(loc);
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(photoId)) {

                    AnalyticsLib.track("Opened Map View", new EventProperties("photo_id", photoId));

                    Photo photo = Photo.searchById(photoId);
                    if (photo != null) {

                        Location loc = photo.getLocationPoint();
                        if (loc == null) {
                            Album album = Album.searchByAlbumId(photo.getAlbumId());

                            if (album != null) {
                                Location location =album.getLocationPoint();
                                if (location != null) {
                                    markers.add(location);
                                }
                            } else {
                                if (!TextUtils.isEmpty(envelopeId)) {
                                    Envelope envelope = Envelope.searchById(envelopeId);
                                    Location location;
                                    if (envelope != null) {
                                        for (Envelope.Location loc2 : envelope.getLocationList()) {
                                            // Converts each envelope coordinate pair into a
                                            // Location so setupMap can treat all sources the same
                                            // way.
                                            location = new Location("");
                                            location.setLongitude(loc2.getLng());
                                            location.setLatitude(loc2.getLat());
                                            markers.add(location);
                                        }
                                    }
                                }
                            }
                        } else {
                            markers.add(loc);
                        }
                    }

                } else if (!TextUtils.isEmpty(videoId)) {
                    AnalyticsLib.track("Opened Map View", new EventProperties("video_id", videoId));
                    Video video = Video.searchById(videoId);

                    if (video != null) {
                        Location loc = video.getLocationPoint();
                        if (loc == null) {
                            Album album = Album.searchByAlbumId(video.getAlbumId());
                            Location location;

                            if (album != null) {
                                location = album.getLocationPoint();
                                if (location != null) {
                                    markers.add(location);
                                }
                            } else {
                                if (!TextUtils.isEmpty(envelopeId)) {
                                    Envelope envelope = Envelope.searchById(envelopeId);
                                    if (envelope != null) {
                                        for (Envelope.Location loc2 : envelope.getLocationList()) {
                                            location = new Location("");
                                            location.setLongitude(loc2.getLng());
                                            location.setLatitude(loc2.getLat());
                                            markers.add(location);
                                        }
                                    }
                                }
                            }

                        } else {
                            markers.add(loc);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so markers and camera changes are applied where the map
                // can be touched.
                setupMap(markers);
            }

        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }
}

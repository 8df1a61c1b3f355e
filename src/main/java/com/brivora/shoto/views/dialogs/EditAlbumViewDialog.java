/*
 * Edits a trip's or an album's title, location and cover, or creates a new album from a set of
 * assets, depending on which constructor built the dialog. setupDialog wires the views and labels
 * for that mode, then getData counts assets and looks up a cover on a background executor before
 * setAlbum fills the fields. Saving writes the title and cover to the model, then, if a location
 * was picked, saveLocation sends it to the server and posts AlbumLocationUpdatedEvent, whose
 * handler closes the dialog. The mode fields, the picked location and the cover are shared by the
 * click handlers, the background tasks and the event handlers, and each dismiss posts
 * AlbumEditedEvent when a trip or album id is known.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCoverChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationReceivedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.NewAlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.AlbumUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.CreateAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.location.AlbumGetLocationDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;

/**
 * Each constructor sets only one of trip, album or assetInterfaceList, and every branch below
 * tests trip first, then album, then the asset list, so that field decides the dialog's mode.
 */
public class EditAlbumViewDialog extends AbstractDialog {
    Album album;
    Trip trip;
    TripGroupDecorator decorator;
    BaseEditText editTitle;
    AlphaImageButton back;
    BaseTextView editLocation, txtAlbumName, txtAlbumLoc;
    AlphaBaseText deleteAlbum;
    SpinnerButton spinnerButton;
    AlbumGetLocationDialog albumGetLocationDialog;
    /**
     * Picked location, filled only by the AlbumLocationReceivedEvent handler; while it is null,
     * saveDetails skips saveLocation and create mode sends empty lat and lng strings.
     */
    LatLng albumLatLng = null;
    String locationName = null;
    /**
     * Cover found by getData, used as the baseline when deciding whether newCoverAsset is a real
     * change.
     */
    AssetInterface coverAsset = null;
    /**
     * Cover chosen elsewhere and delivered by AlbumCoverChangedEvent; it is only applied when
     * saveDetails runs.
     */
    AssetInterface newCoverAsset = null;
    CenteredLoadingScreen centeredLoadingScreen;
    BaseTextView pageTitle;
    /**
     * Assets for a new album; a non-empty list puts the dialog in create mode.
     */
    SetNotifier<AssetInterface> assetInterfaceList;
    private Context context;

    /**
     * Album mode: the dialog edits this album's title, location and cover.
     */
    public EditAlbumViewDialog(Context context, Album album) {
        super(context);
        this.context = context;
        this.album = album;
        AnalyticsLib.track("Opened Album View - Edit");
    }

    /**
     * Trip mode: title and cover can be edited, but the location field is disabled in setupDialog.
     */
    public EditAlbumViewDialog(Context context, Trip trip) {
        super(context);
        this.context = context;
        this.trip = trip;
        AnalyticsLib.track("Opened Trip View - Edit");
    }

    /**
     * Create mode: no trip or album exists yet, so the Done button builds a new album from these
     * assets.
     */
    public EditAlbumViewDialog(Context context, SetNotifier<AssetInterface> assetInterfaces) {
        super(context);
        this.context = context;
        assetInterfaceList = assetInterfaces;
        AnalyticsLib.track("Opened cretae album View - Edit");
    }

    /**
     * Closing first and then calling sendEvent means every exit path, including back, Done and a
     * hidden status, notifies listeners.
     */
    public void dismiss() {
        super.dismiss();
        sendEvent();
    }

    /**
     * A trip id wins over an album id; in create mode the id stays empty and no event is posted.
     */
    public void sendEvent() {
        String tripId = "";
        if (trip != null)
            tripId = trip.tripId;
        else if (album != null)
            tripId = album.albumId;

        if (!TextUtils.isEmpty(tripId))
            EventBus.getDefault().post(new AlbumEditedEvent(tripId));
    }

    /**
     * The layout must be set before setupDialog, since every findViewById there depends on it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(R.layout.dialog_edit_album_view);
        setupDialog();
    }


    public void setupDialog() {
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.changeBackground(R.color.transparent);

        back = findViewById(R.id.action_back);
        pageTitle = findViewById(R.id.pageTitle);
        editTitle = findViewById(R.id.editTitle);
        editLocation = findViewById(R.id.editLocation);
        txtAlbumName = findViewById(R.id.txtAlbumName);
        txtAlbumLoc = findViewById(R.id.txtAlbumLoc);
        deleteAlbum = findViewById(R.id.deleteAlbum);
        spinnerButton = (SpinnerButton) findViewById(R.id.spinnerButton);
        spinnerButton.setBackgroundResource(R.drawable.button_blue_gradient);
        spinnerButton.setBackgroundColor(ContextCompat.getColor(context, R.color.nav_teal), true);
        // Trip and album modes refuse a blank trimmed title. Create mode needs at least one asset
        // and fills in defaults for title, place name and coordinates. Empty lat and lng strings
        // mean no location was chosen.
        spinnerButton.setOnClickListener(view -> {
            String title = editTitle.getText().toString().trim();
            if (trip != null || album != null) {
                if (title.isEmpty()) {
                    ToastUtil.makeShortToast(Util.getString(R.string.album_name_cannot_empty));
                    return;
                }
                saveDetails();
            } else if (assetInterfaceList != null && assetInterfaceList.size() > 0) {
                if (TextUtils.isEmpty(title)) {
                    title = "Untitled Album";
                }
                if (TextUtils.isEmpty(locationName)) {
                    locationName = "";
                }

                String lat = "", lng = "";
                if (albumLatLng != null) {
                    lat = String.valueOf(albumLatLng.latitude);
                    lng = String.valueOf(albumLatLng.longitude);
                }
                // The loading screen keeps spinning until the NewAlbumCreatedEvent handler stops
                // it.
                centeredLoadingScreen.startLoading();
                // Coordinates go to the task as strings, so a missing location is sent as two
                // empty strings rather than zeros.
                new CreateAlbumTask(context, title, locationName, lat, lng, assetInterfaceList).executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            }
        });
        // Puts the button in its idle, tappable state before the first click.
        spinnerButton.stopLoading();
        spinnerButton.setText(Util.getString(R.string.done));
        spinnerButton.activate();
        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In album mode the picker is tied to the album and its result is accepted by
                // albumMatches; in create mode the picker is kept in a field so the
                // received-location handler can dismiss it. Trip mode has no branch, and its field
                // is disabled anyway.
                if (album != null) {
                    new AlbumGetLocationDialog(getContext(), album).slideUp();
                } else if (assetInterfaceList != null && assetInterfaceList.size() > 0) {
                    albumGetLocationDialog = new AlbumGetLocationDialog(getContext(), null);
                    albumGetLocationDialog.slideUp();
                }
            }
        });
        deleteAlbum.setOnClickListener(view -> hideAlbum());
        back.setOnClickListener(view -> dismiss());

        // Labels are chosen per mode; create mode also renames the button from Done to Create.
        if (trip != null) {
            pageTitle.setText(Util.getString(R.string.edit_trip_title_text));
            txtAlbumName.setText(Util.getString(R.string.trip_edit_name));
            txtAlbumLoc.setText(Util.getString(R.string.trip_edit_location));
            deleteAlbum.setText(Util.getString(R.string.album_edit_delete_trip));
            editLocation.setEnabled(false);
        } else if (album != null) {
            pageTitle.setText(Util.getString(R.string.edit_album_title_text));
            txtAlbumName.setText(Util.getString(R.string.album_edit_name));
            txtAlbumLoc.setText(Util.getString(R.string.album_edit_location));
            deleteAlbum.setText(Util.getString(R.string.album_edit_delete_album));
            editLocation.setEnabled(true);
        } else {
            spinnerButton.setText(Util.getString(R.string.create));
            pageTitle.setText(Util.getString(R.string.create_new_album));
            editLocation.setEnabled(true);
        }
        // Starts the background load that fills the title, location and cover once it finishes.
        getData();
    }

    /**
     * Hides the trip or album but does not close the dialog itself; the status handlers below
     * close it on a hidden status. Create mode does nothing here.
     */
    private void hideAlbum() {
        if (trip != null) {
            AlbumUtil.hideTrip(getContext(), trip);
            ToastUtil.makeShortToast(Util.getString(R.string.toast_trip_removed));

        } else if (album != null) {
            AlbumUtil.hideAlbum(getContext(), album);
            ToastUtil.makeShortToast(Util.getString(R.string.toast_album_removed));
        }
    }

    /**
     * The button is disabled and spinning first, so repeated taps cannot start a second save while
     * the location request is running.
     */
    public void saveDetails() {
        spinnerButton.deactivate();
        spinnerButton.startLoading();

        if (trip != null) {
            // The text is not trimmed here, so surrounding spaces that passed the trimmed check in
            // the click handler are kept in the saved title.
            String temp = editTitle.getText().toString();
            if (!TextUtils.isEmpty(temp))
                trip.setTitle(temp);
        } else if (album != null) {
            String temp = editTitle.getText().toString();
            if (!TextUtils.isEmpty(temp))
                album.setTitle(temp);
        }
        if (newCoverAsset != null) {
            // A cover counts as changed when there was none before or the asset ids differ
            // ignoring case; for example, ids "AB12" and "ab12" count as the same cover and
            // nothing is saved.
            boolean changed = coverAsset == null || !newCoverAsset.getAssetId().equalsIgnoreCase(coverAsset.getAssetId());
            // Only a Photo is applied as a cover, and the setter runs on the UI thread; a chosen
            // Video is left unsaved.
            if (newCoverAsset instanceof Photo && changed)
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trip != null)
                            trip.setCoverPhoto((Photo) newCoverAsset);
                        else if (album != null)
                            album.setCoverPhoto2((Photo) newCoverAsset);
                    }
                });
        }
        // With a location, the dialog stays open and spinning until AlbumLocationUpdatedEvent
        // arrives; without one, it resets the button and closes right away.
        if (albumLatLng != null) saveLocation();
        else {
            spinnerButton.activate();
            spinnerButton.stopLoading();
            dismiss();
        }
    }

    private void saveLocation() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only album mode sends a request, and only when the album has no stored location
                // or either coordinate differs exactly from the picked one; in trip mode this is
                // false.
                boolean locationUpdated = album != null && (album.getLocationPair() == null || albumLatLng.latitude != album.getLocationPair().latitude || albumLatLng.longitude != album.getLocationPair().longitude);
                if (locationUpdated) {
                    AnalyticsLib.track("Opened Album View - Edit Location", new EventProperties("from", album.getName(), "to", locationName));
                    SyncAPI api = SyncAPI.getInstance();
                    RequestParams rParams = new RequestParams();
                    LatLng latLng = albumLatLng;

                    rParams.put("name", locationName);
                    rParams.put("lat", latLng.latitude);
                    rParams.put("lng", latLng.longitude);

                    // Sends a PUT with the name and coordinates to the user's album URL; on
                    // success the album is rebuilt from the response, so the event below carries
                    // the server's copy, and on failure the old album stays.
                    String JSONData = api.put(new Request(SyncAPI.getUserUrlV2("/albums/" + album.albumId)), rParams, new WeakReference<Context>(getContext()));
                    if (api.getSuccess()) {
                        album = Album.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(JSONData)));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Posted even when nothing was sent or the request failed, so this dialog's own
                // handler still resets the button and closes.
                EventBus.getDefault().post(new AlbumLocationUpdatedEvent(album));
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * An empty title shows a hint instead, and the cursor is placed after a filled title; an empty
     * location name falls back to the select-location prompt.
     */
    public void setAlbumDetails(String title, String name) {
        if (title != null && !title.isEmpty()) {
            editTitle.setText(title);
            editTitle.setSelection(title.length());
        }
        else
            editTitle.setHint(Util.getString(R.string.album_title_hint));

        if (name != null && !name.isEmpty()) {
            editLocation.setText(name);
        } else {
            editLocation.setText(Util.getString(R.string.location_select));
        }
    }


    protected void getData() {
        new VoidTask() {
            int myPhotos       = 0,
                    myVideos       = 0,
                    receivedPhotos = 0,
                    receivedVideos = 0,
                    totalPhotoCount = 0,
                    totalVideoCount = 0;
            boolean shouldShowChangeCover = false;


            @Override
            protected Void doInBackground(Void... params) {
                // Each count is read once with false and once with true for the current user, and
                // both are summed below into the totals.
                if (trip != null) {
                    decorator = new TripGroupDecorator(trip);
                    myPhotos = decorator.getPhotoCount(Constants.user_id(), false);
                    myVideos = decorator.getVideoCount(Constants.user_id(), false);
                    receivedPhotos = decorator.getPhotoCount(Constants.user_id(), true);
                    receivedVideos = decorator.getVideoCount(Constants.user_id(), true);
                    coverAsset = decorator.getCoverPhoto();
                } else if (album != null) {
                    myPhotos = album.getPhotoCount(Constants.user_id(), false);
                    myVideos = album.getVideoCount(Constants.user_id(), false);
                    receivedPhotos = album.getPhotoCount(Constants.user_id(), true);
                    receivedVideos = album.getVideoCount(Constants.user_id(), true);
                    coverAsset = album.getCoverPhoto2();
                }
                shouldShowChangeCover = true;

                // When there is no photo cover, the first active video is used instead: for a
                // trip, from the albums listed in trip.albumIds, and for an album, from that
                // album. shouldShowChangeCover is then cleared.
                if (coverAsset == null) {
                    if (trip != null) {
                        coverAsset = new Select().from(Video.class).where("AlbumId IN ('" + trip.albumIds + "') AND Status = '" + States.status.active.value() + "'").executeSingle();
                    } else if (album != null) {
                        coverAsset = new Select().from(Video.class).where("AlbumId = ? AND Status = ?", album.albumId, States.status.active.value()).executeSingle();
                    }
                    shouldShowChangeCover = false;
                }
                // For example, 3 photos for false and 2 for true give totalPhotoCount 5.
                totalPhotoCount = myPhotos + receivedPhotos;
                totalVideoCount = myVideos + receivedVideos;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after the counts are ready, then hides the loading screen
                // that was shown during the load.
                setAlbum(coverAsset, totalPhotoCount, totalVideoCount);
                centeredLoadingScreen.stopLoading();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * A trip shows the first entry of getNames() as its location; any exception while reading is
     * reported through ExceptionHandler, and the fields keep what they had. Create mode sets
     * nothing, so the layout defaults stay.
     */
    public void setAlbum(AssetInterface coverAsset, int photoCount, int videoCount) {
        try {
            if (trip != null) {
                setAlbumDetails(trip.getFormattedTitle(), trip.getNames().getString(0));
                AnalyticsLib.track("Opening Edit trip dialog", new EventProperties("tripId", trip.tripId));
            } else if (album != null) {
                setAlbumDetails(album.title, album.name);
                AnalyticsLib.track("Opening Edit album dialog", new EventProperties("albumId", album.albumId));
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Trips give their raw start time, albums their own unformatted date, and create mode an empty
     * string.
     */
    protected String getUnformattedDate() {
        if (trip != null)
            return trip.startedAt;
        else if (album != null)
            return album.getUnformattedDate();
        else
            return "";
    }

    /**
     * Always false in trip and create modes, because album is null there.
     */
    protected Boolean albumMatches(String albumId) {
        return albumId != null && album != null && album.albumId.equals(albumId);
    }

    public void onEvent(AlbumCoverChangedEvent event) {
        newCoverAsset = event.getCoverPhoto();
    }

    /**
     * The location label changes only for a matching album, but any location update resets the
     * button and closes the dialog, because this event is what ends saveLocation.
     */
    public void onEvent(AlbumLocationUpdatedEvent event) {
        // Location updated
        if (event.getAlbum() != null) {
            if (albumMatches(event.getAlbum().albumId)) {
                String name = event.getAlbum().getName();
                if (name != null && !name.trim().isEmpty()) editLocation.setText(name);
            }
        }

        spinnerButton.activate();
        spinnerButton.stopLoading();
        dismiss();
    }

    /**
     * In album mode, only a matching album takes the new coordinates and name. In create mode, any
     * event's location is taken, because album is null and albumMatches fails, and the picker
     * opened from editLocation is closed.
     */
    public void onEvent(AlbumLocationReceivedEvent event) {
        if (event.getAlbum() != null) {
            if (albumMatches(event.getAlbum().albumId)) {
                albumLatLng = event.getLatLng();
                locationName = event.getLocationName();
                if (locationName != null && !locationName.trim().isEmpty())
                    editLocation.setText(locationName);
            }
        }

        if (assetInterfaceList != null && assetInterfaceList.size() > 0) {
            albumLatLng = event.getLatLng();
            locationName = event.getLocationName();
            if (locationName != null && !locationName.trim().isEmpty())
                editLocation.setText(locationName);
            albumGetLocationDialog.dismiss();
        }
    }

    public void onEvent(TripSharedEvent event) {
        // Reloads only when the share brought new content to this dialog's trip.
        if (event.getNewContent() && trip != null && event.getTrip() != null && TextUtils.equals(trip.tripId, event.getTrip().tripId)) {
            trip = event.getTrip();
            getData();
        }
    }

    @SuppressWarnings({"unused"})
    public void onEvent(AlbumViewersChangedEvent event) {
        if (event.getAlbum() == null || !albumMatches(event.getAlbum().albumId)) return;
        album = event.getAlbum();
        getData();
    }

    public void onEvent(UnsharedEvent event) {
        // Anything that is not an Album is treated as a TripGroupDecorator and its trip replaces
        // the current one when the ids match.
        if (event.getAlbumInterface() instanceof Album) {
            Album unsharedAlbum = (Album) event.getAlbumInterface();
            if (!albumMatches(unsharedAlbum.albumId)) return;
            album = unsharedAlbum;
        } else {
            Trip unsharedTrip = ((TripGroupDecorator) event.getAlbumInterface()).getTrip();
            if (trip == null || unsharedTrip == null || !TextUtils.equals(trip.tripId, unsharedTrip.tripId)) return;
            trip = unsharedTrip;
        }

        // Runs only after one of the two branches above has accepted and stored the unshared album
        // or trip.
        getData();
    }

    public void onEvent(AlbumStatusEvent event) {
        // There is no id check, so any album hidden while the dialog is open closes it, including
        // the one hidden by hideAlbum.
        if (event.getStatus() == States.status.hidden) {
            dismiss();
        }
    }

    public void onEvent(TripStatusEvent event) {
        // Likewise, any hidden trip closes the dialog.
        if (event.getStatus() == States.status.hidden) {
            dismiss();
        }
    }

    /**
     * Completes create mode: stops the loading screen started by the Create click, closes the
     * dialog and opens the new album.
     */
    public void onEvent(NewAlbumCreatedEvent event) {
        centeredLoadingScreen.stopLoading();
        dismiss();
        openAlbumView(event.getAlbumId());
    }

    /**
     * Starts the album screen through the dialog's context with the album id and with both layout
     * flags set to false.
     */
    protected void openAlbumView(String albumId) {
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), albumId);
        intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        intent.putExtra("collapseAppBarInitially", false);
        context.startActivity(intent);
    }
}

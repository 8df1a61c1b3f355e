/*
 * Shows and edits the smart-share settings for one set of albums or for one trip, and saves every
 * change straight away. setupDialog calls initUi to bind the views and hide both timers.
 * setDataFromPreference then loads the two settings maps on SmartSettingsExecutor, copies them
 * onto the toggles, and only afterwards attaches the listeners. Each listener keeps the toggles
 * mutually consistent, writes their state back into the shared maps through
 * updateShotoShareSettings or updateExternalShareSettings, and calls saveSmartShareSettings. The
 * public and non-public choices also send privacy PATCH requests through SyncAPI for each album
 * and for the trip.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.AppShareType;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.SmartSettingsExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.MultilineToggle;
import com.brivora.shoto.views.SingleCheckableLinearLayout;
import com.brivora.shoto.views.TimerView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartShareAllSettingDialog extends ShotoBottomSheetDialog {
    /**
     * Milliseconds to wait before scrolling to the bottom after the web link rows are shown while
     * saved settings are restored.
     */
    private final long EXTER_VIEW_TOGGLE_DELAY = 1000;

    private BaseTextView tvDone;
    private MultilineToggle mtShotoPublic, mtShotoStory, mtShotoOriginalImage;
    private MultilineToggle mtExternalViaWebLink, mtExternalWithoutLink, mtExternalExpiringLink, mtExternalOriginalImage;
    private SingleCheckableLinearLayout shotoSettingsLayout, externalSettingsLayout;
    private ScrollView mScrollView;
    private TimerView externalTimerViewWebLink, shotoTimerView;
    /**
     * Starts as the default map and is replaced by the loaded album's or trip's map. If nothing is
     * found, the defaults stay and are still copied onto the toggles.
     */
    private HashMap<AppShareSettings, Boolean> externalShareSettings = AppShareSettings.getDefault();
    private HashMap<SmartShareSettings, Boolean> shotoShareSettings = SmartShareSettings.getDefault();
    /**
     * Set only by the background load; it decides whether saveSmartShareSettings writes to an
     * Album or to a trip. While it is null, saving does nothing.
     */
    AlbumInterface albumInterface;
    String tripId;
    /**
     * For the trip constructor this starts null and is filled from the trip's album ids, so
     * privacy updates reach every album of the trip.
     */
    ArrayList<String> albumIds;

    /**
     * The trip constructor leaves albumIds null, which makes setDataFromPreference take the trip
     * branch.
     */
    public SmartShareAllSettingDialog(Context context, String tripId) {
        super(context);
        this.tripId = tripId;
    }

    /**
     * A non-null albumIds list always takes precedence over a trip in setDataFromPreference.
     */
    public SmartShareAllSettingDialog(Context context, ArrayList<String> albumIds) {
        super(context);
        this.albumIds = albumIds;
    }

    /**
     * initUi must run before setDataFromPreference, because its onPostExecute writes to the views
     * found here.
     */
    @Override
    protected void setupDialog() {
        super.setupDialog();
        initUi();
        setDataFromPreference();
        sendAnalytics();
    }

    private void sendAnalytics() {
        AnalyticsLib.track("SS_SettingsScreen");
    }

    /**
     * Both toggleTimerView calls start the timers hidden. For the external timer this also hides
     * the expiring-link toggle and disables the timer.
     */
    protected void initUi() {
        tvDone = findViewById(R.id.tvDone);
        mtShotoPublic = findViewById(R.id.mtShotoPublic);
        mtShotoStory = findViewById(R.id.mtShotoStory);
        mtShotoOriginalImage = findViewById(R.id.mtShotoOriginalImage);
        shotoTimerView = findViewById(R.id.shotoTimerView);
        externalTimerViewWebLink = findViewById(R.id.externalTimerViewWebLink);
        mtExternalOriginalImage = findViewById(R.id.mtExternalOriginalImage);
        mtExternalWithoutLink = findViewById(R.id.mtExternalWithoutLink);
        mtExternalViaWebLink = findViewById(R.id.mtExternalViaWebLink);
        mtExternalExpiringLink = findViewById(R.id.mtExternalExpiringLink);
        shotoSettingsLayout = findViewById(R.id.shotoSettingsLayout);
        externalSettingsLayout = findViewById(R.id.externalSettingsLayout);
        mScrollView = findViewById(R.id.scrollView);
        toggleTimerView(shotoTimerView, false);
        toggleTimerView(externalTimerViewWebLink, false);
    }

    /**
     * Reads the settings off the UI thread, then applies them on the UI thread in onPostExecute.
     */
    private void setDataFromPreference() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                if (albumIds != null) {
                    final String albumQuery = ModelUtil.makeQuery(
                            albumIds.toArray(new String[0])
                    );
                    // limit(1) means a single album row matched by the IN clause supplies the
                    // settings shown for the whole selection of albums.
                    final Album album = new Select().from(Album.class)
                            .where("AlbumId IN (" + albumQuery + ") ")
                            .limit(1).executeSingle();
                    if (album != null) {
                        albumInterface = album;
                        shotoShareSettings = album.getSmartShareSettings();
                        externalShareSettings = album.getAppShareSettings();
                    }
                } else if (tripId != null) {
                    final Trip trip = Trip.searchById(tripId);
                    if (trip != null) {
                        // Replaces the null list with the trip's album ids, so updateAlbumPrivacy
                        // patches each album as well as the trip.
                        albumIds = new ArrayList<>();
                        albumIds.addAll(trip.getAlbumIds());
                        // The decorator is what saveSmartShareSettings later recognises in order
                        // to save through the trip.
                        albumInterface = new TripGroupDecorator(tripId);
                        shotoShareSettings = trip.getSmartShareSettings();
                        externalShareSettings = trip.getAppShareSettings();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateAppShareSettingsTags();
                updateShotoShareSettingsTags();
                // Listeners are attached only after the restored state has been written to the
                // toggles. Restoring therefore triggers no save, privacy request or analytics
                // event. Until the second has passed, taps change toggles without being saved.
                ThreadUtil.postToUiThreadDelayed(() ->
                        setClicks(), 1000);
            }
        }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
    }

    /**
     * Only entries whose flag is true touch the UI. A false entry leaves its toggle as initUi left
     * it.
     */
    private void updateShotoShareSettingsTags() {
        for (Map.Entry<SmartShareSettings, Boolean> shareSettings : shotoShareSettings.entrySet()) {
            SmartShareSettings appShareSetting = shareSettings.getKey();
            if (shareSettings.getValue()) {
                switch (appShareSetting.getType()) {
                    case STORY_OPTIONS:
                        mtShotoStory.setChecked(true);
                        // The story timer is shown and enabled, and the saved duration is taken
                        // from the key object's own value rather than from the map's flag.
                        toggleTimerView(shotoTimerView, true);
                        shotoTimerView.setEnabled(true);
                        shotoTimerView.setTime(appShareSetting.getValue());
                        break;
                    case QUALITY_OPTIONS:
                        mtShotoOriginalImage.setChecked(true);
                        break;
                    case PUBLIC_OPTIONS:
                        mtShotoPublic.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Copies the external flags onto the toggles. LINK stands for "none of the other options", so
     * when LINK is true all four external toggles are cleared.
     */
    private void updateAppShareSettingsTags() {
        for (Map.Entry<AppShareSettings, Boolean> appShareSettings : externalShareSettings.entrySet()) {
            AppShareSettings appShareSetting = appShareSettings.getKey();
            if (appShareSettings.getValue()) {
                switch (appShareSetting.getType()) {
                    case QUALITY:
                        mtExternalOriginalImage.setChecked(true);
                        break;
                    case RAW:
                        mtExternalWithoutLink.setChecked(true);
                        break;
                    case LINK:
                        mtExternalOriginalImage.setChecked(false);
                        mtExternalViaWebLink.setChecked(false);
                        mtExternalWithoutLink.setChecked(false);
                        mtExternalExpiringLink.setChecked(false);
                        break;
                    case PUBLIC: {
                        mtExternalViaWebLink.setChecked(true);
                        toggleTimerView(externalTimerViewWebLink, true);
                        // The delay lets the newly visible timer rows lay out before fullScroll
                        // measures how far down to go.
                        mScrollView.postDelayed(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN), EXTER_VIEW_TOGGLE_DELAY);
                        break;
                    }
                    case TIMED:
                        // The timer is enabled here directly, because toggleTimerView for PUBLIC
                        // may have run before or after this entry, depending on map iteration.
                        mtExternalExpiringLink.setChecked(true);
                        externalTimerViewWebLink.setEnabled(true);
                        mtExternalExpiringLink.setVisibility(View.VISIBLE);
                        externalTimerViewWebLink.setEnabled(true);
                        externalTimerViewWebLink.setTime(appShareSetting.getValue());
                        break;
                }
            }
        }
    }

    /**
     * Wires every control. Each handler follows the same order: adjust the other toggles, copy the
     * toggles into the maps, then save.
     */
    protected void setClicks() {
        tvDone.setOnClickListener(v1 -> dismiss());
        shotoSettingsLayout.setSingleSwitchListener(new SingleCheckableLinearLayout.SingleSwitchListener() {
            @Override
            public void onChecked(MultilineToggle currentToggle) {
                switch (currentToggle.getId()) {
                    // High-resolution sharing excludes story and public, so it also moves the
                    // albums back to the non-public privacy.
                    case R.id.mtShotoOriginalImage:
                        mtShotoStory.setChecked(false);
                        mtShotoPublic.setChecked(false);
                        updateAlbumPrivacy(false);
                        toggleTimerView(shotoTimerView, false);
                        updateShotoShareSettings();
                        AnalyticsLib.track("SS_HighResolutionSettingTapped",
                                new EventProperties("Trigger", "Album 3 dot Settings")
                        );
                        break;
                    // Public excludes the other two choices and hides the story timer, then
                    // patches the albums and trip to the public privacy value.
                    case R.id.mtShotoPublic:
                        mtShotoOriginalImage.setChecked(false);
                        mtShotoStory.setChecked(false);
                        toggleTimerView(shotoTimerView, false);
                        updateAlbumPrivacy(true);
                        updateShotoShareSettings();
                        AnalyticsLib.track("SS_ShotoPublicSettingTapped",
                                new EventProperties("Trigger", "Album 3 dot Settings")
                        );
                        break;
                }
                // Runs for any toggle reported by the group, including ids not matched above.
                saveSmartShareSettings();
            }

            @Override
            public void nonChecked() {
                // Privacy follows the public toggle's current state, so clearing public sends the
                // non-public privacy value.
                updateAlbumPrivacy(mtShotoPublic.isChecked());
                updateShotoShareSettings();
                saveSmartShareSettings();
            }
        });
        // The story toggle has its own listener and clears public and original-image by hand to
        // keep the three choices exclusive.
        mtShotoStory.setCheckedChangeListener((toggle, isChecked) -> {
            if (isChecked) {
                mtShotoPublic.setChecked(false);
                mtShotoOriginalImage.setChecked(false);
                updateAlbumPrivacy(false);
                // Showing the story timer lets the user pick a duration, which the shotoTimerView
                // listener saves.
                toggleTimerView(shotoTimerView, true);
                AnalyticsLib.track("SS_StorySettingTapped",
                        new EventProperties("Trigger", "Album 3 dot Settings")
                );
            } else {
                toggleTimerView(shotoTimerView, false);
            }
            updateShotoShareSettings();
            saveSmartShareSettings();
        });

        // External sharing choices: without link, original image, web link and, under the web
        // link, an expiring link with its timer.
        externalSettingsLayout.setSingleSwitchListener(new SingleCheckableLinearLayout.SingleSwitchListener() {
            @Override
            public void onChecked(MultilineToggle currentToggle) {
                switch (currentToggle.getId()) {
                    // Sharing without a link excludes the web link, so the timer and the
                    // expiring-link toggle are hidden.
                    case R.id.mtExternalWithoutLink:
                        mtExternalViaWebLink.setChecked(false);
                        mtExternalOriginalImage.setChecked(false);
                        toggleTimerView(externalTimerViewWebLink, false);
                        updateExternalShareSettings();
                        AnalyticsLib.track("SS_RawShareSetting",
                                new EventProperties("Trigger", "Album 3 dot Settings")
                        );
                        break;
                    case R.id.mtExternalOriginalImage:
                        mtExternalWithoutLink.setChecked(false);
                        mtExternalViaWebLink.setChecked(false);
                        toggleTimerView(externalTimerViewWebLink, false);
                        updateExternalShareSettings();
                        AnalyticsLib.track("SS_HighResolutionLinkSettingTapped",
                                new EventProperties("Trigger", "Album 3 dot Settings")
                        );
                        break;
                }
                saveSmartShareSettings();
            }

            @Override
            public void nonChecked() {
                updateExternalShareSettings();
                saveSmartShareSettings();
            }
        });
        // The expiring link exists only under the web link, so this toggle shows or hides the
        // timer and the expiring-link toggle.
        mtExternalViaWebLink.setCheckedChangeListener((toggle, isChecked) -> {
            toggleTimerView(externalTimerViewWebLink, isChecked);
            if (isChecked) {
                mtExternalWithoutLink.setChecked(false);
                mtExternalOriginalImage.setChecked(false);
                // A shorter delay than EXTER_VIEW_TOGGLE_DELAY is used here, because only the
                // just-shown timer rows need to lay out.
                mScrollView.postDelayed(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN), 300);
                AnalyticsLib.track("SS_PublicLinkSettingTapped",
                        new EventProperties("Trigger", "Album 3 dot Settings")
                );
            } else {
                // Clearing the expiring link and resetting the timer means a later re-check of the
                // web link starts from no expiry and the default time.
                mtExternalExpiringLink.setCheckedSilent(false);
                externalTimerViewWebLink.setDefaultTime();
            }
            updateExternalShareSettings();
            saveSmartShareSettings();
        });
        mtExternalExpiringLink.setCheckedChangeListener((toggle, isChecked) -> {
            // The timer can be edited only while the expiring link is on. Its value is still
            // stored in the TIMED key whenever the web link is on.
            externalTimerViewWebLink.setEnabled(isChecked);
            if (isChecked)
                AnalyticsLib.track("SS_TimedLinkSettingTapped",
                        new EventProperties("Trigger", "Album 3 dot Settings")
                );
            updateExternalShareSettings();
            saveSmartShareSettings();
        });
        // The picked time is already in the settings by the time the maps are saved, because
        // updateExternalShareSettings reads externalTimerViewWebLink.getTime().
        externalTimerViewWebLink.setOnTimePickListener(time -> {
            updateExternalShareSettings();
            saveSmartShareSettings();
            EventProperties properties = new EventProperties();
            properties.put("Trigger", "Album 3 dot Settings");
            properties.put("Duration (mins)", time);
            AnalyticsLib.track("SS_PublicLinkSettingTimerApplied", properties);
        });
        shotoTimerView.setOnTimePickListener(time -> {
            updateShotoShareSettings();
            saveSmartShareSettings();
            EventProperties properties = new EventProperties();
            properties.put("Trigger", "Album 3 dot Settings");
            // The story timer value is divided by 60 before it is logged under the minutes
            // property. The web link value above is logged unchanged.
            properties.put("Duration (mins)", time / 60);
            AnalyticsLib.track("SS_StorySettingTimerApplied", properties);
        });
    }

    /**
     * Writes through the map entries, so the shared map itself changes. The story duration is
     * stored on the SmartShareSettings key object, not in the map value.
     */
    private void updateShotoShareSettings() {
        for (Map.Entry<SmartShareSettings, Boolean> smartShareSettingsBooleanEntry : shotoShareSettings.entrySet()) {
            SmartShareSettings smartShareSettings = smartShareSettingsBooleanEntry.getKey();
            switch (smartShareSettings.getType()) {
                case STORY_OPTIONS:
                    smartShareSettingsBooleanEntry.setValue(mtShotoStory.isChecked());
                    smartShareSettingsBooleanEntry.getKey().setValue(shotoTimerView.getTime());
                    break;
                case QUALITY_OPTIONS:
                    smartShareSettingsBooleanEntry.setValue(mtShotoOriginalImage.isChecked());
                    break;
                case PUBLIC_OPTIONS:
                    smartShareSettingsBooleanEntry.setValue(mtShotoPublic.isChecked());
                    break;
            }
        }
    }

    /**
     * Rebuilds every external flag from the toggles' current state. The TIMED key object also
     * carries the chosen duration.
     */
    private void updateExternalShareSettings() {

        for (Map.Entry<AppShareSettings, Boolean> appShareSettingsBooleanEntry : externalShareSettings.entrySet()) {
            AppShareSettings settings = appShareSettingsBooleanEntry.getKey();
            switch (settings.getType()) {
                case QUALITY:
                    appShareSettingsBooleanEntry.setValue(mtExternalOriginalImage.isChecked());
                    break;
                case LINK:
                    // True only when all four toggles are off. For example, with everything
                    // cleared LINK becomes true, and with the web link on it becomes false.
                    appShareSettingsBooleanEntry.setValue(
                            !mtExternalWithoutLink.isChecked() &&
                                    !mtExternalViaWebLink.isChecked() &&
                                    !mtExternalOriginalImage.isChecked() &&
                                    !mtExternalExpiringLink.isChecked()
                    );
                    break;
                case PUBLIC:
                    appShareSettingsBooleanEntry.setValue(mtExternalViaWebLink.isChecked());
                    break;
                case TIMED:
                    // The timed flag and duration count only under a web link. Otherwise the flag
                    // is false and the key's value goes back to the fixed 86400000L.
                    if (mtExternalViaWebLink.isChecked()) {
                        appShareSettingsBooleanEntry.setValue(mtExternalExpiringLink.isChecked());
                        appShareSettingsBooleanEntry.getKey().setValue(externalTimerViewWebLink.getTime());
                    } else {
                        appShareSettingsBooleanEntry.setValue(false);
                        appShareSettingsBooleanEntry.getKey().setValue(86400000L);
                    }
                    break;
                case RAW:
                    appShareSettingsBooleanEntry.setValue(mtExternalWithoutLink.isChecked());
                    break;
            }
        }
    }

    /**
     * Any view other than shotoTimerView is treated as the external web link timer.
     */
    public void toggleTimerView(View view, boolean isEnable) {
        view.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        if (view == shotoTimerView) {
            shotoTimerView.setEnabled(isEnable);
            // The story toggle's divider shows only while the timer below it is hidden, and the
            // timer's own divider shows only while it is visible. This keeps exactly one divider
            // under the story row.
            mtShotoStory.showDivider(!isEnable);
            shotoTimerView.setDividerVisibility(isEnable);
        } else {
            mtExternalExpiringLink.setVisibility(isEnable ? View.VISIBLE : View.GONE);
            if (isEnable) {
                // When shown, the external timer's enabled state follows the stored TIMED flag,
                // not the expiring-link toggle. This is why updateExternalShareSettings must run
                // before a later show if that flag has changed.
                for (Map.Entry<AppShareSettings, Boolean> appShareSettingsBooleanEntry : externalShareSettings.entrySet()) {
                    if (appShareSettingsBooleanEntry.getKey().getType() == AppShareType.TIMED) {
                        boolean isChecked = appShareSettingsBooleanEntry.getValue();
                        externalTimerViewWebLink.setEnabled(isChecked);
                    }
                }
            } else {
                externalTimerViewWebLink.setEnabled(false);
            }
        }

    }

    /**
     * Sends the privacy change in the background. Public maps to States.privacy.friendsOf and
     * non-public to States.privacy.friends. When albumIds is null, no album is patched, but the
     * trip still is.
     */
    public void updateAlbumPrivacy(boolean isPublic) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                final RequestParams params = new RequestParams();
                params.put("privacy", isPublic ? States.privacy.friendsOf.value() : States.privacy.friends.value());
                final SyncAPI api = SyncAPI.getInstance();
                if (albumIds != null) for (final String id : albumIds) {
                    final String response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + id)), params);
                    // Success is read from the SyncAPI instance after each request. The local
                    // Album is refreshed from the response only then, and a failed album is
                    // skipped without a retry.
                    if (api.getSuccess()) {
                        Album.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
                    }
                }
                // Runs on the same background thread, after all album requests have finished.
                updateTripPrivacy(isPublic);
                return null;
            }
        }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
    }

    /**
     * Does something only for a dialog opened with a trip id, and it patches that trip with the
     * same privacy value sent to its albums.
     */
    private void updateTripPrivacy(boolean isPublic) {
        if (tripId != null) {
            final RequestParams params = new RequestParams();
            params.put("privacy", isPublic ? States.privacy.friendsOf.value() : States.privacy.friends.value());
            final SyncAPI api = SyncAPI.getInstance();
            final String response = api.patch(new Request(SyncAPI.getUserUrlV2("/trips/" + tripId)), params);
            if (api.getSuccess()) {
                Trip.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
            }
        }
    }

    /**
     * Persists both maps as they stand when the task runs. Any later change therefore needs its
     * own save, and each listener calls this after updating the maps.
     */
    public void saveSmartShareSettings() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                // An Album saves the settings on itself. A trip saves them through the trip
                // returned by the decorator.
                if (albumInterface instanceof Album)
                    ((Album) albumInterface).saveSmartSettings(shotoShareSettings, externalShareSettings);
                else if (albumInterface instanceof TripGroupDecorator)
                    ((TripGroupDecorator) albumInterface).getTrip().saveSmartSettings(shotoShareSettings, externalShareSettings);
                return null;
            }
        }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
    }

    /**
     * The layout holds every view id looked up in initUi.
     */
    @Override
    protected int getLayout() {
        return R.layout.dialog_smart_share_all_settings;
    }


}

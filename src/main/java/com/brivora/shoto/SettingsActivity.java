/*
 * Builds a settings screen whose toggles mirror values kept by PreferencesUtil and, for the
 * notification toggles, by the server as well. onCreate inflates the layout and reads the
 * enable_backup extra. setupViews then looks up each view, fills in its text, restores checked
 * states and only afterwards attaches listeners. Notification toggles save locally and then PUT to
 * the device endpoint, reverting on failure; backup toggles go through setBackupState's
 * confirmation dialog to enqueue or cancel AssetBackupWorker. Backup events from EventBus re-run
 * the backup count on the UI thread, and logout deletes the device record, preferences and model
 * tables before opening MainActivity.
 */
package com.brivora.shoto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetBackupFinishedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetBackupStartedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetBackupUpdateEvent;
import com.brivora.shoto.lib.eventbus.events.DropboxToggleEvent;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.eventbus.events.OnBackupAlertEvent;
import com.brivora.shoto.lib.eventbus.events.SettingsChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.AssetBackupWorker;
import com.brivora.shoto.views.SettingsItemToggle;
import com.brivora.shoto.views.SettingsSubtitleItem;
import com.brivora.shoto.views.SettingsSubtitleItemToggle;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.contextual.DeleteAccountDialog;
import com.brivora.shoto.views.dialogs.contextual.SoundsSettingsDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SettingsActivity extends AbstractAppCompatActivity {
    /**
     * Guards updateBackupCount so that calls made while a count query is running are dropped
     * rather than queued. The flag is set inside the background step and cleared in onPostExecute.
     */
    AtomicBoolean updatingBackupCount = new AtomicBoolean(false);

    // Views
    SettingsSubtitleItem buildNumber;
    SettingsItemToggle dropboxToggle;
    SettingsItemToggle gdriveToggle;
    BaseTextView messageUs;
    BaseTextView visitOurWebsite;
    BaseTextView rateUs;
    BaseTextView terms;
    BaseTextView logout;
    BaseTextView sounds;
    BaseTextView btnAllSettings;
    BaseTextView deleteAccount;
    SettingsSubtitleItem userId;
    SettingsItemToggle backupWifiToggle;
    SettingsItemToggle backupDataWifiToggle;
    SettingsSubtitleItem phoneNumber;
    SettingsSubtitleItemToggle getPhotosToggle;
    SettingsSubtitleItemToggle sharePhotosToggle;
    SettingsSubtitleItemToggle friendsPhotosToggle;
    SettingsSubtitleItemToggle nearbyEventsToggle;
    SettingsSubtitleItemToggle allowDownloadToggle;
    SettingsSubtitleItemToggle groupFacesToggle;
    SettingsSubtitleItemToggle allowRecognitionToggle;
    SettingsSubtitleItemToggle screenshotToggle;
    BaseTextView backupHeading;
    SettingsSubtitleItemToggle suggestNamesToggle;
    SettingsItemToggle ftueToggle;

    SettingsSubtitleItemToggle allowSharingToggle;


    /**
     * Set from the enable_backup intent extra. When it is true and auto-upload is off,
     * setupBackupSection opens the backup confirmation dialog as soon as the screen is built, with
     * no toggle as the trigger.
     */
    boolean shouldEnableBackup = false;
    /**
     * Passed to SoundsSettingsDialog. It starts true, is replaced by the server value when
     * getSavedSettings succeeds, and is updated by SettingsChangedEvent payloads. getSavedSettings
     * writes it from a background thread.
     */
    boolean enable_notification_sound = true;
    /**
     * Active photos plus active videos of the current user. It is written by updateBackupCount's
     * background step and used there as the denominator of the backup heading.
     */
    int totalPhotos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        BaseToolbar toolbar = (BaseToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Read before setupViews because setupBackupSection, reached through setupClicks, checks
        // it to decide whether to open the backup dialog immediately.
        shouldEnableBackup = getIntent().getBooleanExtra(States.extras.enable_backup.value(), false);
        setupViews();
        // Registered only after the views exist, because the onEvent handlers reach backupHeading
        // through updateBackupCount; onDestroy undoes the registration before the superclass
        // teardown.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the import state every time the screen returns to the foreground, for example
        // after Util.openGDrive or Util.openDropbox has handed off. Only the stored state counts,
        // not the tap that opened the flow. The null checks cover a layout that lacks these ids.
        if (gdriveToggle != null) {
            gdriveToggle.setChecked(PreferencesUtil.isDriveSyncActive(), false);
        }

        if (dropboxToggle != null) {
            dropboxToggle.setChecked(PreferencesUtil.isDropboxSyncActive(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Only the toolbar's home button is handled here, and it closes the screen; every other
        // item goes to the superclass.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void setupViews() {
        //set view
        btnAllSettings = (BaseTextView) findViewById(R.id.btn_all_settings);
        backupHeading = (BaseTextView) findViewById(R.id.backupHeading);
        backupWifiToggle = (SettingsItemToggle) findViewById(R.id.backupWifiToggle);
        backupDataWifiToggle = (SettingsItemToggle) findViewById(R.id.backupDataWifiToggle);
        gdriveToggle = (SettingsItemToggle) findViewById(R.id.gdriveToggle);
        dropboxToggle = (SettingsItemToggle) findViewById(R.id.dropboxToggle);
        getPhotosToggle = (SettingsSubtitleItemToggle) findViewById(R.id.getPhotosToggle);
        sharePhotosToggle = (SettingsSubtitleItemToggle) findViewById(R.id.sharePhotosToggle);
        friendsPhotosToggle = (SettingsSubtitleItemToggle) findViewById(R.id.friendsPhotosToggle);
        nearbyEventsToggle = (SettingsSubtitleItemToggle) findViewById(R.id.nearbyEventsToggle);
        sounds = (BaseTextView) findViewById(R.id.sounds);
        allowDownloadToggle = (SettingsSubtitleItemToggle) findViewById(R.id.allowDownloadToggle);
        allowSharingToggle = (SettingsSubtitleItemToggle) findViewById(R.id.allowSharingToggle);
        screenshotToggle = (SettingsSubtitleItemToggle) findViewById(R.id.screenshotToggle);
        groupFacesToggle = (SettingsSubtitleItemToggle) findViewById(R.id.groupFacesToggle);
        allowRecognitionToggle = (SettingsSubtitleItemToggle) findViewById(R.id.allowRecognitionToggle);
        suggestNamesToggle = (SettingsSubtitleItemToggle) findViewById(R.id.suggestNamesToggle);
        messageUs = (BaseTextView) findViewById(R.id.messageUs);
        visitOurWebsite = (BaseTextView) findViewById(R.id.visitOurWebsite);
        rateUs = (BaseTextView) findViewById(R.id.rateUs);
        terms = (BaseTextView) findViewById(R.id.terms);
        buildNumber = (SettingsSubtitleItem) findViewById(R.id.buildNumber);
        logout = (BaseTextView) findViewById(R.id.logout);
        deleteAccount = (BaseTextView) findViewById(R.id.deleteAccount);
        userId = (SettingsSubtitleItem) findViewById(R.id.userId);
        phoneNumber = (SettingsSubtitleItem) findViewById(R.id.phoneNumber);
        ftueToggle = (SettingsItemToggle) findViewById(R.id.ftueToggle);

        // Order matters here. Checked states and text are set before setupClicks attaches
        // listeners, and each section sets its toggles again just before attaching their
        // listeners, so the initial setChecked calls do not run save, analytics or network
        // handlers.
        updateViewBySharedPreferences();
        setupCopies();
        setupClicks();
        showViewsForStaging();
        // Fetched last and asynchronously. Until the request completes, the sounds dialog receives
        // the default true.
        getSavedSettings();
    }

    protected void getSavedSettings() {
        new VoidTask() {
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {
                final String url = SyncAPI.getUserUrlV2("/settings");

                SyncAPI api = SyncAPI.getInstance();
                String result = api.get(new Request(url, "v2/settings"));

                // Only a successful response changes the field; a failed GET leaves the current
                // value. true is passed as the fallback for the key, so a reply without it yields
                // true.
                if (api.getSuccess()) {
                    success = true;

                    JSONObject resultJson = JsonUtil.safeJsonObject(result);
                    JSONObject settings = JsonUtil.safeJsonObject(resultJson, "settings");
                    enable_notification_sound = JsonUtil.safeJsonBool(settings, "enable_notification_sound", true);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());

    }

    protected void setupCopies() {
        backupWifiToggle.setTitle(Util.getString(R.string.settings_backup_wifi));
        backupDataWifiToggle.setTitle(Util.getString(R.string.settings_backup_data_wifi));
        // This title is replaced by setupTutorialSection, which runs later through setupClicks and
        // appends the discover-items counter.
        ftueToggle.setTitle(Util.getString(R.string.setting_discover_features));

        gdriveToggle.setTitle(Util.getString(R.string.google_drive));
        dropboxToggle.setTitle(Util.getString(R.string.dropbox));

        getPhotosToggle.setTitle(Util.getString(R.string.settings_get_photos));
        getPhotosToggle.setSubtitle(Util.getString(R.string.settings_get_photos_subtitle));

        sharePhotosToggle.setTitle(Util.getString(R.string.settings_share_photos));
        sharePhotosToggle.setSubtitle(Util.getString(R.string.settings_share_photos_subtitle));

        friendsPhotosToggle.setTitle(Util.getString(R.string.settings_friends_photos));
        friendsPhotosToggle.setSubtitle(Util.getString(R.string.settings_friends_photos_subtitle));

        nearbyEventsToggle.setTitle(Util.getString(R.string.settings_nearby_events));
        nearbyEventsToggle.setSubtitle(Util.getString(R.string.settings_nearby_events_subtitle));

        sounds.setText(Util.getString(R.string.sounds));

        allowDownloadToggle.setTitle(Util.getString(R.string.settings_allow_download));
        allowDownloadToggle.setSubtitle(Util.getString(R.string.settings_allow_download_subtitle));

        allowSharingToggle.setTitle(Util.getString(R.string.settings_allow_sharing));
        allowSharingToggle.setSubtitle(Util.getString(R.string.settings_allow_sharing_subtitle));

        screenshotToggle.setTitle(Util.getString(R.string.settings_screenshot));
        screenshotToggle.setSubtitle(Util.getString(R.string.settings_screenshot_subtitle));

        groupFacesToggle.setTitle(Util.getString(R.string.settings_group_faces));
        groupFacesToggle.setSubtitle(Util.getString(R.string.settings_group_faces_subtitle));

        allowRecognitionToggle.setTitle(Util.getString(R.string.settings_allow_recognition));
        allowRecognitionToggle.setSubtitle(Util.getString(R.string.settings_allow_recognition_subtitle));

        suggestNamesToggle.setTitle(Util.getString(R.string.settings_suggest_names));
        suggestNamesToggle.setSubtitle(Util.getString(R.string.settings_suggest_names_subtitle));

        buildNumber.setTitle(Util.getString(R.string.settings_build_number));
        // The build-number, user-id and phone rows show runtime values as subtitles instead of
        // fixed resource text.
        buildNumber.setSubtitle(Util.getFullVersion());

        userId.setTitle(Util.getString(R.string.settings_user_id));
        userId.setSubtitle(Constants.user_id());

        phoneNumber.setTitle(Util.getString(R.string.settings_phone_number));
        phoneNumber.setSubtitle(PreferencesUtil.getPhone());
    }

    protected void setupClicks() {

        // setupBackupSection runs first and may open the backup dialog straight away when the
        // enable_backup extra was passed. The other sections only restore state and attach
        // listeners.
        setupBackupSection();
        setupImportSection();
        setupAboutSection();
        setupSharedPhotosSection();
        setupNotificationsSection();
        setupFacesSection();
        setupTutorialSection();

        // Logout is confirmed in a dialog. Only the confirm button reaches logoutFromApp, and the
        // cancel listener does nothing.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("logout");

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutFromApp();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                Util.createAlertDialog(getContext(), Util.getString(R.string.logout), Util.getString(R.string.logout_alert_message), confirmListener, cancelListener);
            }
        });

        sounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("sounds");
                // Hands the dialog the sound flag as currently known: the value left by
                // getSavedSettings or by the last SettingsChangedEvent, or true if neither has
                // arrived.
                SoundsSettingsDialog dialog = new SoundsSettingsDialog(getContext(), enable_notification_sound);
                dialog.slideUp();
            }
        });

        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("delete");
                DeleteAccountDialog dialog = new DeleteAccountDialog(getContext());
                dialog.slideUp();
            }
        });

        // The user-id copy action and the debug activity button are wired only when
        // Constants.MODE_DEBUG is set. Otherwise this class gives these views no click handler.
        if (Constants.MODE_DEBUG) {
            userId.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SupportUtil.copyToClipboard(getContext(), Constants.user_id());
                }
            });

            btnAllSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, AllSettingsDebugActivity.class);
                    startActivity(i);
                }
            });
        }
    }

    private void logoutFromApp() {

        new VoidTask() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the UI thread before the background work. The progress
                // dialog created here stays up until onPostExecute dismisses it.
                Util.startPhotoService(0, false);

                String title = Util.getString(R.string.logging_out);
                progressDialog = SupportUtil.createProgressDialog(getContext(), title);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The steps run in a fixed order: the server device record is deleted first, then
                // the external login is cleared, then local preferences and tables. The DELETE
                // result is not checked, so local data is wiped even if that request fails.
                String url = SyncAPI.getDeviceUrlV2("");
                SyncAPI.getInstance().delete(new Request(url, "v2/devices/delete"));

                // LoginManager.logOut is only called when SocialProfile reports a Facebook
                // connection.
                if (SocialProfile.isConnectedToFacebook()) {
                    LoginManager.getInstance().logOut();
                }

                PreferencesUtil.wipeAllData();

                // The AA_MODELS metadata holds a comma-separated list of model class names. Each
                // resolvable model gets an unconditional Delete of all its rows. If the metadata
                // is absent, no table is cleared, though preferences were already wiped.
                String stringList = (String) ReflectionUtils.getMetaData(getContext(), "AA_MODELS");
                if (stringList != null) {
                    List<Class<? extends Model>> models = loadModelList(stringList.split(","));
                    for (Class<? extends Model> model : models) {

                        new Delete()
                                .from(model)
                                .execute();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                // The dialog is dismissed before MainActivity is started. This activity is not
                // finished here.
                progressDialog.dismiss();

                Intent i = new Intent(getContext(), MainActivity.class);
                getContext().startActivity(i);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());


    }

    private List<Class<? extends Model>> loadModelList(String[] models) {
        List<Class<? extends Model>> classes = new ArrayList<Class<? extends Model>>();

        // Classes are loaded with the application's class loader and initialize set to false, so
        // testing a name does not run its static initializers.
        ClassLoader classLoader = CustomApplication.getContext().getClass().getClassLoader();
        for (String model : models) {
            try {
                // Names are trimmed, so an entry list like "a.Photo, a.Video" resolves both items.
                // A class that is not a Model is skipped silently, and a missing class is logged
                // and skipped. The result can therefore be shorter than the input, or empty.
                Class<?> discoveredClass = Class.forName(model.trim(), false, classLoader);
                if (ReflectionUtils.isModel(discoveredClass)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Model> modelClass = (Class<? extends Model>) discoveredClass;
                    classes.add(modelClass);
                }
            } catch (ClassNotFoundException e) {
                Log.e("Couldn't create class.", e);
            }
        }

        return classes;
    }

    private void setupTutorialSection() {
        // Taps on the switch are debounced. The touch listener consumes every event, so the switch
        // never flips on its own, and each finger-up restarts a one-second timer that calls
        // toggle. Three taps 300 ms apart produce one toggle about 1000 ms after the last tap.
        final Handler ftueHandler = new Handler();
        final Runnable ftueRunnable = new Runnable() {
            @Override
            public void run() {
                ftueToggle.toggle();
            }
        };

        boolean showDiscoverItems = PreferencesUtil.getShowDiscoverItems();
        // Restored before the listener is attached, so loading the saved value does not post feed
        // events.
        ftueToggle.setChecked(showDiscoverItems);

        ftueToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reached when the delayed toggle changes the switch. It stores the choice and
                // notifies the feed.
                handleSwitchTutorialsCheckChange(isChecked);
            }
        });

        ftueToggle.getSettingSwitch().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ftueHandler.removeCallbacks(ftueRunnable);
                    ftueHandler.postDelayed(ftueRunnable, 1000);
                }
                return true;
            }
        });



        // The title shows the stored discover-items count out of a fixed 5; a count of 3 appends
        // "(3/5)" to the resource text.
        String counter = "(" + PreferencesUtil.getShowDiscoverItemsCount() + "/5)";
        String title = Util.getString(R.string.discover_features) + " " + counter;
        ftueToggle.setTitle(title);
    }

    /**
     * Turning backup on always goes through a confirmation dialog, while turning it off acts only
     * when auto-upload is currently on. switchToggle is the toggle that triggered the call, or
     * null when the enable_backup extra triggered it from setupBackupSection.
     */
    private void setBackupState(final boolean checked, final SettingsItemToggle switchToggle) {
        if (checked) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferencesUtil.setAutoUpload(true);
                    // With a null toggle no switch has moved yet, so both toggles are synced from
                    // their preferences after the master flag is saved, using the two-argument
                    // setChecked with false.
                    if (switchToggle == null) {
                        backupWifiToggle.setChecked(PreferencesUtil.getAutoUploadWifi(), false);
                        backupDataWifiToggle.setChecked(PreferencesUtil.getAutoUploadDataWifi(), false);
                    }
                    // Backup starts now unless it is restricted to wifi while the device is off
                    // wifi. With DataWifi off, Wifi on and no wifi connection, all three terms are
                    // false and nothing is enqueued. Auto-upload is still saved and
                    // OnBackupAlertEvent(true) is still posted.
                    if (PreferencesUtil.getAutoUploadDataWifi() || !PreferencesUtil.getAutoUploadWifi() || Util.getWifiConnected()) {
                        UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
                        updateBackupCount();

                        // A failure to log the event is reported to ExceptionHandler instead of
                        // escaping the dialog callback.
                        try {
                            AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                            logger.logEvent("Photo back up is on");
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }

                    EventBus.getDefault().post(new OnBackupAlertEvent(true));
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After a toggle tap, cancel unchecks that toggle with the one-argument
                    // setChecked. Unlike the silent two-argument form, this can run the toggle's
                    // listener, which stores false for its wifi or data preference and calls
                    // setBackupState(false); that call does nothing more while auto-upload is off.
                    // With a null toggle, cancel does nothing.
                    if (switchToggle != null) {
                        switchToggle.setChecked(false);
                        EventBus.getDefault().post(new OnBackupAlertEvent(false));
                    }
                }
            };

            String title = Util.getString(R.string.settings_backup);
            String message = Util.getString(R.string.shoto_feed_message_backup_alert);

            Util.createAlertDialog(getContext(), title, message, confirmListener,
                    cancelListener);
        } else if(PreferencesUtil.getAutoUpload()) {
            PreferencesUtil.setAutoUpload(checked);
            EventBus.getDefault().post(new OnBackupAlertEvent(false));
            if (AssetBackupWorker.getInstance() != null) {
                AssetBackupWorker.getInstance().cancel();
            }

            backupHeading.setText(Util.getString(R.string.backup_and_sync));
        }
    }

    private void setupBackupSection() {
        // The extra only opens the dialog when auto-upload is off; if auto-upload is already on,
        // it has no effect.
        if (shouldEnableBackup && !PreferencesUtil.getAutoUpload()) {
            setBackupState(true, null);
        }

        // A toggle shows checked only when both the master auto-upload flag and its own preference
        // are on. For example, Wifi true with AutoUpload false shows unchecked.
        backupWifiToggle.setChecked(PreferencesUtil.getAutoUpload() && PreferencesUtil.getAutoUploadWifi());

        backupWifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored before setBackupState runs, so the dialog's confirm
                // path reads the new value when deciding whether to enqueue a worker.
                PreferencesUtil.setAutoUploadWifi(isChecked);

                // Turning on wifi-only while the device is off wifi stops a running backup at
                // once.
                if (isChecked && !Util.getWifiConnected() && AssetBackupWorker.getInstance() != null) {
                    AssetBackupWorker.getInstance().cancel();
                }
                if(isChecked){
                    AnalyticsLib.track("Enable Backup on WiFi");
                }else{
                    AnalyticsLib.track("Disable Backup on WiFi");
                }
                setBackupState(isChecked, backupWifiToggle);
            }
        });

        backupDataWifiToggle.setChecked(PreferencesUtil.getAutoUpload() && PreferencesUtil.getAutoUploadDataWifi());

        backupDataWifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesUtil.setAutoUploadDataWifi(isChecked);

                // Checking this toggle cancels any running worker. setBackupState's confirm path
                // may then enqueue a fresh one under the new rule.
                if (isChecked && AssetBackupWorker.getInstance() != null) {
                    AssetBackupWorker.getInstance().cancel();
                }
                if(isChecked){
                    AnalyticsLib.track("Enable Backup");
                }else{
                    AnalyticsLib.track("Disable Backup");
                }
                setBackupState(isChecked, backupDataWifiToggle);
            }
        });

        // The count is only computed at startup when auto-upload is on; otherwise the heading
        // keeps its layout text.
        if (PreferencesUtil.getAutoUpload()) {
            updateBackupCount();
        }
    }

    /**
     * The PUT runs after the caller has already stored the new preference. On failure, the UI and
     * the stored preference are flipped back, without notifying the toggle's listener. A null toggler means a failure
     * leaves the UI as it is.
     */
    protected void callSettingsAPI(final RequestParams params, final SettingsItemToggle toggler) {
        new VoidTask() {
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params0) {
                // The varargs parameter is named params0 so that params in the put call refers to
                // the captured RequestParams.
                String url = SyncAPI.getDeviceUrlV2("");
                SyncAPI api = SyncAPI.getInstance();
                api.put(new Request(url, "v2/device/update"), params);
                if (api.getSuccess()) {
                    success = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                // Revert the toggle if the server rejected the change
                if (!success && toggler != null) {
                    // The revert negates the toggle's state at the moment the reply arrives. It
                    // restores the pre-tap value only if the user has not tapped the toggle again
                    // in the meantime. Only the four notification toggles get a preference written
                    // back; any other toggle would only flip on screen.
                    boolean reverted = !toggler.isChecked();
                    toggler.setChecked(reverted, false);
                    if (toggler == getPhotosToggle) {
                        PreferencesUtil.setGetPhotosSetting(reverted);
                    } else if (toggler == sharePhotosToggle) {
                        PreferencesUtil.setSharePhotosSetting(reverted);
                    } else if (toggler == friendsPhotosToggle) {
                        PreferencesUtil.setFriendsPhotosSetting(reverted);
                    } else if (toggler == nearbyEventsToggle) {
                        PreferencesUtil.setNearbyEventsSetting(reverted);
                    }
                }
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected void updateBackupCount() {
        if (!updatingBackupCount.get()) {
            new VoidTask() {
                int count;

                @Override
                protected Void doInBackground(Void... params) {
                    updatingBackupCount.set(true);

                    // The denominator counts all active photos and videos of the current user. The
                    // numerator below counts the subset stored with External = 1.
                    int photoCount = ModelUtil.getCount(Photo.class, "UserId = ? AND Status = ?", new String[]{Constants.user_id(), States.status.active.value()});
                    int videoCount = ModelUtil.getCount(Video.class, "UserId = ? AND Status = ?", new String[]{Constants.user_id(), States.status.active.value()});
                    totalPhotos = photoCount + videoCount;

                    LogUtil.controlledLog("NOX", "Updating backup count in updateBackupCount");
                    count = new Select().
                            from(Photo.class).
                            where("UserId = ? AND Status = ? AND (External = 1)", Constants.user_id(), States.status.active.value()).count();

                    count += new Select().
                            from(Video.class).
                            where("UserId = ? AND Status = ? AND (External = 1)", Constants.user_id(), States.status.active.value()).count();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The heading changes only if auto-upload is still on when the count finishes,
                    // so turning backup off during the query keeps the plain heading. With 3 of 10
                    // the suffix is "(3 / 10 " plus the plural string. A count of 0 or 1 uses the
                    // singular string, because the test is count > 1.
                    if (PreferencesUtil.getAutoUpload()) {
                        String postfix = Integer.toString(count) + " / " + totalPhotos + " " + Util.getString(count > 1 ? R.string.photos : R.string.photo);
                        backupHeading.setText(Util.getString(R.string.backup_and_sync) + " (" + postfix + ")");
                    }
                    // Cleared on the UI thread. The next updateBackupCount call after this starts
                    // a new query.
                    updatingBackupCount.set(false);
                }
            }.executeOnExecutor(ListAdapterExecutor.getExecutor());
        }
    }

    private void setupImportSection() {
        gdriveToggle.setChecked(PreferencesUtil.isDriveSyncActive());

        // Checking opens the import flow, and unchecking asks whether to log out of that source.
        // onResume later re-syncs the checked state from PreferencesUtil.
        gdriveToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AnalyticsLib.track("Import from Google Drive Tapped");
                    Util.openGDrive(getContext());
                } else {
                    logoutImportDialog(1, gdriveToggle);
                }
            }
        });

        // Tapping the row checks an unchecked toggle, which runs the listener above and opens the
        // flow. On a checked toggle it reopens the flow directly, without unchecking it.
        gdriveToggle.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!gdriveToggle.isChecked()) {
                    gdriveToggle.setChecked(true);
                }else{
                    AnalyticsLib.track("Import from Google Drive Tapped");
                    Util.openGDrive(getContext());
                }
            }
        });

        dropboxToggle.setChecked(PreferencesUtil.isDropboxSyncActive());

        dropboxToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AnalyticsLib.track("Import from Dropbox Tapped");
                    Util.openDropbox(getContext());
                } else {
                    logoutImportDialog(2, dropboxToggle);
                }

                // Posted on every change, including the uncheck that only opens the logout dialog;
                // cancelling that dialog posts true again.
                EventBus.getDefault().post(new DropboxToggleEvent(isChecked));
            }
        });

        dropboxToggle.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dropboxToggle.isChecked()) {
                    dropboxToggle.setChecked(true);
                }else{
                    AnalyticsLib.track("Import from Dropbox Tapped");
                    Util.openDropbox(getContext());
                    EventBus.getDefault().post(new DropboxToggleEvent(true));
                }
            }
        });
    }

    // type: 1 = Google Drive, 2 = Dropbox
    private void logoutImportDialog(final int type, final SettingsItemToggle toggler) {
        // Confirm logs out of the chosen source and leaves the toggle unchecked. Any type other
        // than 1 or 2 does nothing.
        DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
            if (type == 1) {
                Util.logoutGDrive(getContext());
            } else if (type == 2) {
                Util.logoutDropbox(getContext());
            }
        };

        // Cancel restores the toggle with the two-argument setChecked. For the dropbox toggle it
        // also posts a true event to offset the false event its listener already sent.
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
            if (toggler != null) {
                toggler.setChecked(true, false);

                if (toggler == dropboxToggle) {
                    EventBus.getDefault().post(new DropboxToggleEvent(true));
                }
            }
        };

        // An unknown type leaves importOption empty in the message.
        String importOption = "";

        if (type == 1) {
            importOption = Util.getString(R.string.google_drive);
        } else if (type == 2) {
            importOption = Util.getString(R.string.dropbox);
        }

        // The source's display name goes in under the "medium" key of the label context, and
        // getBody yields the text the dialog shows.
        DynamicLabel message = new DynamicLabel("", Util.getString(R.string.import_logout_alert_message), new DynamicLabel.Context("medium", importOption));
        String messageString = message.getBody();

        Util.createAlertDialog(getContext(), Util.getString(R.string.logout),
                messageString, confirmListener,
                cancelListener);
    }

    private void setupAboutSection() {
        messageUs.setOnClickListener(view -> {
            // With Constants.ACTIVATE_INTERCOM off, tapping this row does nothing.
            if (Constants.ACTIVATE_INTERCOM) {
                Util.openIntercom();
            }
        });

        visitOurWebsite.setOnClickListener(view -> {
            AnalyticsLib.track("View About Us");
            Intent webView = new Intent(getContext(), WebViewActivity.class);
            webView.putExtra(States.extras.url.value(), "photos-app.example");
            getContext().startActivity(webView);
        });

        rateUs.setOnClickListener(view -> Util.openPlayStore(getContext()));

        terms.setOnClickListener(view -> {
            // Unlike visitOurWebsite, this intent carries no url extra.
            Intent terms = new Intent(getContext(), WebViewActivity.class);
            getContext().startActivity(terms);
        });
    }

    private void setupSharedPhotosSection() {
        // These three settings are only stored locally. Unlike the notifications section, no
        // server call is made and nothing is ever reverted.
        allowDownloadToggle.setChecked(PreferencesUtil.getAllowDownloadSetting());
        allowDownloadToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsLib.track("Allowdownload");
            PreferencesUtil.setAllowDownloadSetting(isChecked);
        });

        allowSharingToggle.setChecked(PreferencesUtil.getAllowSharingSetting());
        allowSharingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesUtil.setAllowSharingSetting(isChecked));

        screenshotToggle.setChecked(PreferencesUtil.getAllowOtherScreenShotSetting());
        screenshotToggle.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesUtil.setAllowOtherScreenShotSetting(isChecked));
    }

    private void setupNotificationsSection() {
        // Each toggle saves its preference first and then PUTs the matching server key.
        // callSettingsAPI flips the toggle and the preference back if the request fails.
        getPhotosToggle.setChecked(PreferencesUtil.getGetPhotosSetting());
        getPhotosToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesUtil.setGetPhotosSetting(isChecked);
            RequestParams params = new RequestParams();
            params.put("notify_request_photos", isChecked);
            callSettingsAPI(params, getPhotosToggle);
            AnalyticsLib.track("getphotos");
        });

        sharePhotosToggle.setChecked(PreferencesUtil.getSharePhotosSetting());
        sharePhotosToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesUtil.setSharePhotosSetting(isChecked);
            RequestParams params = new RequestParams();
            // This single toggle drives two server keys, both with the same value.
            params.put("notify_start_sharing", isChecked);
            params.put("notify_swappable_journal", isChecked);
            callSettingsAPI(params, sharePhotosToggle);
            AnalyticsLib.track("sharephotos");
        });

        friendsPhotosToggle.setChecked(PreferencesUtil.getFriendsPhotosSetting());
        friendsPhotosToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesUtil.setFriendsPhotosSetting(isChecked);
            RequestParams params = new RequestParams();
            params.put("notify_friends_face_card", isChecked);
            callSettingsAPI(params, friendsPhotosToggle);
            AnalyticsLib.track("friendsphotos");
        });

        nearbyEventsToggle.setChecked(PreferencesUtil.getNearbyEventsSetting());
        nearbyEventsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesUtil.setNearbyEventsSetting(isChecked);
            RequestParams params = new RequestParams();
            params.put("notify_open_envelope", isChecked);
            callSettingsAPI(params, nearbyEventsToggle);
            AnalyticsLib.track("nearbyevent");
        });
    }

    private void setupFacesSection() {
        boolean groupFaces = PreferencesUtil.getGroupFacesSetting();
        boolean suggestName = PreferencesUtil.getSuggestNamesSetting();

        // The master toggle shows checked when either child setting is on.
        allowRecognitionToggle.setChecked((groupFaces || suggestName));
        // Changing the master sets both children with the one-argument setChecked, so their
        // listeners save the preferences and resync the master. Unchecking with both children on:
        // grouping goes false first and the master resyncs to true because suggest names is still
        // on. Then suggest names goes false and the master resyncs to false.
        allowRecognitionToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsLib.track("Allowrecognition");
            groupFacesToggle.setChecked(isChecked);
            suggestNamesToggle.setChecked(isChecked);
        });

        groupFacesToggle.setChecked(groupFaces);
        groupFacesToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsLib.track("groupfaces");
            PreferencesUtil.setGroupFacesSetting(isChecked);
            // The photo service's second argument is true only when grouping and name suggestions
            // are both on after this change.
            Util.startPhotoService(0, isChecked && PreferencesUtil.getSuggestNamesSetting());
            // The master is resynced with the two-argument setChecked to the OR of the two stored
            // settings, so it follows whichever child changed.
            allowRecognitionToggle.
                    setChecked(PreferencesUtil.getGroupFacesSetting() || PreferencesUtil.getSuggestNamesSetting(),
                            false);
        });

        suggestNamesToggle.setChecked(suggestName);
        suggestNamesToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsLib.track("suggestname");
            PreferencesUtil.setSuggestNamesSetting(isChecked);
            Util.startPhotoService(0, isChecked && PreferencesUtil.getGroupFacesSetting());
            allowRecognitionToggle.
                    setChecked(PreferencesUtil.getGroupFacesSetting() || PreferencesUtil.getSuggestNamesSetting(),
                            false);
        });
    }

    public void onEvent(AssetBackupStartedEvent event) {
        // Each backup event posts to the UI thread before updateBackupCount starts its task and
        // later updates backupHeading. A burst of events while a count is running adds no extra
        // query.
        ThreadUtil.postToUiThread(this::updateBackupCount);
    }

    public void onEvent(AssetBackupFinishedEvent event) {
        ThreadUtil.postToUiThread(this::updateBackupCount);
    }

    public void onEvent(AssetBackupUpdateEvent event) {
        ThreadUtil.postToUiThread(this::updateBackupCount);
    }

    public void onEvent(SettingsChangedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            JSONObject settings = event.getChangedSettings();
            // A null payload becomes an empty object. Because the current value is the fallback,
            // the flag is kept unless the event carries enable_notification_sound.
            if (settings == null) {
                settings = new JSONObject();
            }

            enable_notification_sound = JsonUtil.safeJsonBool(settings, "enable_notification_sound", enable_notification_sound);
        });
    }

    private void showViewsForStaging() {
        View userId_divider;
        View phoneNumber_divider;
        View userId;
        View phoneNumber;

        userId = findViewById(R.id.userId);
        userId_divider = findViewById(R.id.userId_divider);
        phoneNumber = findViewById(R.id.phoneNumber);
        phoneNumber_divider = findViewById(R.id.phoneNumber_divider);

        List<View> viewArray = new ArrayList<View>();
        viewArray.add(userId);
        viewArray.add(userId_divider);
        viewArray.add(phoneNumber);
        viewArray.add(phoneNumber_divider);

        // All four views are hidden on every run; no build flag is checked here.
        for (View v : viewArray) {
            v.setVisibility(View.GONE);
        }
    }

    private void updateViewBySharedPreferences() {

        // This runs before setupClicks. setupNotificationsSection and setupSharedPhotosSection
        // later set these two toggles again from their own preferences, so the values set here
        // hold only until then.
        boolean isAllowSharingOn = PreferencesUtil.getAllowSharingSetting();
        sharePhotosToggle.setChecked(isAllowSharingOn);


        boolean isScreenshotOn = PreferencesUtil.getAllowOtherScreenShotSetting();
        screenshotToggle.setChecked(isScreenshotOn);


    }

    private void handleSwitchTutorialsCheckChange(boolean isChecked) {

        PreferencesUtil.setShowDiscoverItem(isChecked);

        // Turning the setting off posts a ListItemRemovedEvent for a NotificationData built with
        // the fixed position 40 and the current ISO time. Turning it on posts
        // FeedDataFetchedEvent(true) instead.
        if(!isChecked) {
            int pos = 40;
            NotificationData item = new NotificationData(pos, TimeUtil.getISODate());
            EventBus.getDefault().post(new ListItemRemovedEvent(item, true));
        } else {
            EventBus.getDefault().post(new FeedDataFetchedEvent(true));
        }
    }

    /**
     * Returns the activity itself, so dialogs and started activities use this activity as their
     * context. Inner classes and lambdas call it instead of naming SettingsActivity.this.
     */
    private Context getContext() {
        return this;
    }
}

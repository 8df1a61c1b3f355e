/*
 * Runs the home screen that hosts the main timeline fragment and a side panel for album-match
 * suggestions, and starts background work on create and on every resume. Incoming intent extras
 * choose a timeline view, open an envelope's upload dialog or show an invite dialog. Work that
 * needs the network or the database runs in VoidTask subclasses, whose results return on
 * onPostExecute to show dialogs or post EventBus events. The suggestion panel slides in from the
 * right as an overscroll drags it. The flags enableOverscroll and isFmSuggestionVisible track that
 * panel and are kept opposite by toggleOverScroll. A repeating handler posts a tag animation event
 * while the activity is resumed.
 */
package com.brivora.shoto;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.fragments.AlbumMatchFragment;
import com.brivora.shoto.fragments.PeopleFragment;
import com.brivora.shoto.fragments.TimelineFragment;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.EventOBAssetsCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatingEvent;
import com.brivora.shoto.lib.eventbus.events.NewTagAnimationEvent;
import com.brivora.shoto.lib.eventbus.events.OpenMeSectionEvent;
import com.brivora.shoto.lib.eventbus.events.RefreshEnvelopeBarEvent;
import com.brivora.shoto.lib.eventbus.events.ShowMeSectionEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.eventbus.events.recyclerView.OverscrollEvent;
import com.brivora.shoto.lib.eventbus.events.recyclerView.SwipeDirection;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JobUtil;
import com.brivora.shoto.lib.util.FetchUserDetailsFromDeviceUtil;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.presenter.TimelinePresenter;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.NotificationFetchQueue;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.AssetBackupWorker;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.FeedLocalNotificationsCreatorWorker;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.threads.workers.TriggerGenericCampaignsWorker;
import com.brivora.shoto.threads.workers.UploadFacesWorker;
import com.brivora.shoto.views.SwipeableFrameLayout;
import com.brivora.shoto.views.dialogs.location.LocationPickerDialog;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUploadDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.tabItems.HomeTabItem;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivity extends AbstractAppCompatActivity {
    private TimelinePresenter timelinePresenter;
    private FrameLayout parentLayout;
    BaseTextView actionBarTitle;
    HashMap<String, AbstractFragment> fragmentHash;
    public View hideBtn;

    /**
     * Drives the repeating tag-animation tick. It runs on the thread that created the activity, so
     * the runnable's EventBus post happens there too.
     */
    final Handler infiniteHandler = new Handler();
    /**
     * Set false in onResume and true in onPause. It only records the state; the handler is stopped
     * and restarted separately.
     */
    Boolean paused = false;
    String currentFragmentId = null;
    /**
     * Guards setupFetchLocation so it builds and connects at most one GoogleApiClient. It is set
     * before the connection result arrives and is never reset here.
     */
    boolean connected = false;
    /**
     * Stays null until location permission is granted and setupFetchLocation runs. onDestroy
     * disconnects it only if it was built.
     */
    GoogleApiClient client = null;
    int screenWidth = 0;
    /**
     * Set in onCreate from the device width. It is the off-screen resting X position of the
     * suggestion panel.
     */
    String TAG = this.getClass().getSimpleName();

    /**
     * While false, onOverscrollEvent ignores every event, so the panel stays where it is.
     */
    boolean enableOverscroll = true;
    boolean isFmSuggestionVisible = false;

    /**
     * Added once in onCreate into the fm_suggestion container. It also serves as the container's
     * swipe callback.
     */
    AlbumMatchFragment albumMatchFragment;
    SwipeableFrameLayout fmSuggestion;
    /**
     * A single event instance is reused for every tick rather than allocated every 700 ms.
     */
    NewTagAnimationEvent newTagAnimationEvent = new NewTagAnimationEvent();
    /**
     * One tenth of screenWidth. A pull past this many pixels completes the suggestion slide on its
     * own.
     */
    int thresholdOffsetToPerformAutoSwipe = 0;

    String viewScreen;
    SwipeDirection swipeDirection;


    Runnable infiniteRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending callbacks first keeps at most one chain of ticks alive. Without it,
            // a tick posted while another is queued would double the animation rate.
            infiniteHandler.removeCallbacks(infiniteRunnable);
            // Reschedules itself before posting, so the event fires every 700 ms until onPause
            // removes the callback.
            infiniteHandler.postDelayed(this, 700);
            EventBus.getDefault().post(newTagAnimationEvent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline);

        parentLayout = (FrameLayout) findViewById(R.id.fm_root);

        actionBarTitle = (BaseTextView) findViewById(R.id.actionBarTitle);
        hideBtn = findViewById(R.id.hideBtn);
        // Starts the sharing-settings download at once, in the background. Nothing here waits for
        // it.
        fetchSharingSettings();
        fragmentHash = new HashMap<>();

        // Eventbus Register
        EventBus.getDefault().register(this);

        HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
        HighPriorityQueue.getInstance().enqueueTask(new FeedLocalNotificationsCreatorWorker());
        NotificationFetchQueue.getInstance().enqueueTask(new NotificationWorker(true));
        // Shares whose uploads a restart cut off resume from their saved jobs.
        JobUtil.INSTANCE.loadAllJobs(this);
        viewScreen = null;
        this.swipeDirection = new SwipeDirection(0);
        // Set from the intent extras just below. If it is true, the onboarding analytics fire once
        // the fragment is in place.
        Boolean onboarding = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle local_extras = getIntent().getExtras();

            // viewScreen is also read by createFragment, which passes the intent extras on to the
            // TimelineFragment only when this value is non-empty.
            viewScreen = local_extras.getString("view", "");
            if (!TextUtils.isEmpty(viewScreen)) {
                if ("invite".equals(viewScreen)) {
                    showInviteAppDialog();
                } else if ("profile".equals(viewScreen)) {
                }
            }

            // Show invite to facebook dialog
            String deepLink = local_extras.getString("dlink", "");
            if ("invite_facebook_friends".equals(deepLink)) {
                showFacebookInviteToApp();
            }

            onboarding = local_extras.getBoolean(States.extras.onboarding.value(), false);
        }

        // Must run after viewScreen is read from the extras. On a recreated activity it adds
        // nothing, because the fragment manager restores the existing TimelineFragment.
        createFragment(savedInstanceState);

        if (onboarding) {
            // Analytics failures are reported and then swallowed, so they cannot stop the screen
            // from opening.
            try {
                AnalyticsLib.enterHomeScreen();
                AnalyticsLib.appOpen("");
                AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                logger.logEvent("Completed Onboarding");
            } catch (Exception ex) {
                ExceptionHandler.sendException(ex);
            }
        }
        screenWidth = Util.deviceDimensions().x;
        // Worked example: a 1080-pixel-wide screen gives a threshold of 108 pixels.
        thresholdOffsetToPerformAutoSwipe = screenWidth / 10;

        albumMatchFragment = new AlbumMatchFragment();
        // Uses an empty tag, so this fragment cannot be found by tag later. The activity keeps its
        // own reference in albumMatchFragment.
        getSupportFragmentManager().beginTransaction().add(R.id.fm_suggestion, albumMatchFragment, "").commit();
        fmSuggestion = (SwipeableFrameLayout) findViewById(R.id.fm_suggestion);
        fmSuggestion.setSwipeableLayoutCallback(albumMatchFragment);

        // The first tick comes 1500 ms after this call, and later ticks every 700 ms.
        runInfiniteHandler();
        timelinePresenter = new TimelinePresenter();
        timelinePresenter.handleCustomNotificationsShuffleTime();
    }

    /**
     * Safe to call repeatedly from onCreate and onResume. Clearing pending callbacks first leaves
     * exactly one scheduled tick.
     */
    public void runInfiniteHandler(){
        infiniteHandler.removeCallbacks(infiniteRunnable);
        infiniteHandler.postDelayed(infiniteRunnable, 1500);
    }


    private void showInviteAppDialog() {
        PhotosShareDialog shareDialog = new PhotosShareDialog(this, PhotosShareDialog.TYPE_INVITE_TO_APP, false);
        shareDialog.slideUp();
    }

    /**
     * Handles extras delivered to an activity that is already running. An envelope id opens that
     * envelope's upload dialog, and "view" switches the visible timeline section.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Bundle local_extras = intent.getExtras();
            if (local_extras != null) {
                String envelopeId = local_extras.getString(States.extras.envelopeId.value());
                // Called whenever extras exist, even without an envelope id. The task then skips
                // the database lookup and shows nothing.
                getEnvelopeData(envelopeId);

                String viewScreen = local_extras.getString("view", "");
                if (!TextUtils.isEmpty(viewScreen)) {
                    if ("timeline".equals(viewScreen)) {
                        // The first two arguments pick the section: timeline is (0,0), albums is
                        // (1,0) and trips is (0,2). This is the same mapping used by onEvent for
                        // TimelineViewsOpenEvent.
                        getMainFragment().showLibraryTimeline(0, 0, false);
                    } else if ("albums".equals(viewScreen)) {
                        TimelineFragment mainFragment = getMainFragment();
                        if (mainFragment != null) {
                            mainFragment.showLibraryTimeline(1, 0, false);
                        }
                    } else if ("trips".equals(viewScreen)) {
                        TimelineFragment mainFragment = getMainFragment();
                        if (mainFragment != null) {
                            mainFragment.showLibraryTimeline(0, 2, false);
                        }
                    }
                }

                if (Boolean.valueOf(local_extras.getBoolean("invite_to_app", false))) {
                    PhotosShareDialog shareDialog = new PhotosShareDialog(this, PhotosShareDialog.TYPE_INVITE_TO_APP, false);
                    shareDialog.slideUp();
                }
            }
        }
    }

    /**
     * Asks the server to create a generic Facebook invite, then shows the Facebook app-invite
     * dialog with the returned code. The request runs on the dialog-loader executor and the dialog
     * opens on the UI thread.
     */
    protected void showFacebookInviteToApp() {
        // Get referral code and show invite to facebook screen
        final VoidTask referralTask = new VoidTask() {
            String code = "";
            boolean success;

            @Override
            protected Void doInBackground(Void... params) {
                success = false;

                RequestParams localParams = new RequestParams();
                localParams.put("generic", Boolean.valueOf(true));
                localParams.put("network", InviteUtil.ShareExternalTypes.facebook.value());

                SyncAPI syncApi = SyncAPI.getInstance();

                String url = SyncAPI.getUserUrlV2("/invites");

                Request request = new Request(url);

                String response = syncApi.post(request, localParams);

                // Only the first entry of the "invites" array is used. A parse failure is reported
                // and leaves code at its initial value.
                if (syncApi.getSuccess()) {
                    success = true;
                    JSONObject diffJsonObject = JsonUtil.safeJsonObject(response);
                    try {
                        JSONArray invitesArray = diffJsonObject.getJSONArray("invites");
                        code = JsonUtil.safeJsonString(invitesArray.getJSONObject(0), "code");
                    } catch (JSONException ex) {
                        ExceptionHandler.sendException(ex);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // On a failed request nothing is shown; no error is given to the user.
                if (success) {
                    shareToFacebook(code);
                }
            }
        };

        referralTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Loads an envelope by id off the UI thread and, if it exists locally, slides up its photo
     * upload dialog. A null or empty id, or an id with no stored envelope, shows nothing.
     */
    protected void getEnvelopeData(final String envelopeId) {
        final VoidTask task = new VoidTask() {
            Envelope envelope = null;

            @Override
            protected Void doInBackground(Void... params) {
                if (!TextUtils.isEmpty(envelopeId)) {
                    this.envelope = Envelope.searchById(envelopeId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (envelope != null) {
                    EnvelopeSubmitController envelopeSubmitController = new EnvelopeSubmitController(envelope);
                    final EventPhotosUploadDialog uploadDialog = new EventPhotosUploadDialog(TimelineActivity.this, envelopeSubmitController);
                    uploadDialog.slideUp();
                }
            }
        };

        task.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Joins an event by its code and then opens the event screen. When isEventOb is true, the code
     * comes instead from the stored onboarding event: that local envelope is deleted and its
     * preference is cleared before the join.
     */
    private void joinEvent(final String code, final boolean isEventOb) {
        final VoidTask task = new VoidTask() {
            Envelope envelope;
            Boolean success = false;

            @Override
            protected Void doInBackground(Void... voids) {
                String eventCode = code;
                if (isEventOb) {
                    // This looks up the envelope saved during event onboarding. Its code replaces
                    // the code argument, so the server join can recreate the envelope cleanly
                    // after the local copy is deleted.
                    this.envelope = new Select().from(Envelope.class).where("EnvelopeId = ?", PreferencesUtil.getEventOBEventID()).executeSingle();

                    if (envelope != null) {
                        eventCode = envelope.code;
                        envelope.cleanDelete();
                        // The local copy is deleted and then forgotten. The lookup by code below
                        // therefore misses it and the join goes to the server.
                        this.envelope = null;
                    }

                    // Cleared even when no envelope was found, so the onboarding event is not
                    // processed twice.
                    PreferencesUtil.setEventOBEventID("");
                }

                SyncAPI syncApi = SyncAPI.getInstance();

                JSONObject localParams = new JSONObject();
                try {
                    envelope = new Select().from(Envelope.class).where("Code = ?", eventCode).executeSingle();
                    // If the event is already stored locally, the join counts as done without a
                    // network call, and the existing envelope is opened.
                    if (envelope == null) {
                        localParams.put("code", eventCode);

                        // The invite code is sent only when one is stored. Otherwise the request
                        // carries just "code".
                        if (!TextUtils.isEmpty(PreferencesUtil.getBranchEventInviteCode())) {
                            localParams.put("event_invite_code", PreferencesUtil.getBranchEventInviteCode());
                        }
                    } else {
                        success = true;
                        return null;
                    }
                } catch (JSONException ex) {
                    ExceptionHandler.sendException(ex);
                }

                String url = SyncAPI.getUserUrlV2("/envelopes/join");

                Request request = new Request(url, "envelopes/join");

                String responseString = syncApi.post(request, localParams);

                // Only an HTTP 200 counts as success here; the other tasks use
                // syncApi.getSuccess() instead. The response is stored with updateOrCreate, so a
                // repeated join updates the existing row.
                if (syncApi.getResponseCode() == 200) {
                    AnalyticsLib.joinedEvent(eventCode);
                    success = true;
                    this.envelope = Envelope.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(responseString)));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (success) {
                    // The pending code is cleared only after a successful non-onboarding join.
                    // launchWorkers calls joinEvent again on every resume until this happens.
                    if (!isEventOb) {
                        PreferencesUtil.setBranchEventCode("");
                    }

                    if (envelope != null) {
                        // Listeners learn about the envelope before the event screen opens.
                        EventBus.getDefault().post(new EnvelopeCreatedEvent(envelope.envelopeId, false));

                        Intent i = new Intent(TimelineActivity.this, EventViewActivityNew.class);
                        i.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                        TimelineActivity.this.startActivity(i);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Opens the Facebook app-invite dialog for the given referral code. If the dialog cannot be
     * shown, nothing happens. If building or showing it throws, the error is reported and a toast
     * tells the user the Facebook app is needed.
     */
    private void shareToFacebook(String code) {
        try {
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(Util.generateInviteUrl(code) + ".html")
                        .setPreviewImageUrl(Util.generateInvitePreviewUrl(code))
                        .build();
                AppInviteDialog.show(this, content);
            }
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
            ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, Util.getString(R.string.invite_app_button_facebook)));
        }
    }

    /**
     * Back is handled in layers: first the suggestion panel, then the active timeline child
     * fragment, then this activity's back stack. Only when all of those have nothing left does it
     * send the user to the device home screen instead of finishing.
     */
    @Override
    public void onBackPressed() {
        // If the suggestion (album match) is shown, only slide it out and reset that state.
        if (isFmSuggestionVisible) {
            isFmSuggestionVisible = false;
            toggleOverScroll(true);
            // Slides the panel off to the right edge. toggleOverScroll(true) has already
            // re-enabled overscroll and told the fragment its translation is zero.
            fmSuggestion.animate().translationX(screenWidth).start();
            return;
        }

        boolean skipSuper = false;
        TimelineFragment mainFragment = getMainFragment();

        if (mainFragment != null) {
            AbstractFragment activeTimelineFragment = mainFragment.getActiveTimelineFragment();

            if (activeTimelineFragment != null && activeTimelineFragment.isVisible()) {
                PeopleFragment peopleFragment = null;
                try {
                    // A ClassCastException here just means the active fragment is not a
                    // PeopleFragment. It is reported, and peopleFragment stays null, so the
                    // face-group check is skipped.
                    peopleFragment = (PeopleFragment) activeTimelineFragment;
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                // When the fragment is in edit mode or has faces grouped, back goes to that
                // fragment alone, so it can leave that state. Otherwise the main fragment gets the
                // first chance to handle back.
                if (!activeTimelineFragment.isEditable() && (peopleFragment == null || peopleFragment.getFaceGroupSize() <= 0)) {
                    // When mainFragment.onBackPressed() returns false, skipSuper blocks the jump
                    // to the home screen further down.
                    skipSuper = !mainFragment.onBackPressed();

                    // Back with entries on the child back stack returns to the home tab by
                    // clicking it, instead of popping entries one at a time.
                    if (!skipSuper && mainFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                        HomeTabItem homeTabItem = (HomeTabItem) mainFragment.getTabView().findViewById(R.id.tabActivityFeed);
                        if (homeTabItem != null) {
                            homeTabItem.tabHome.performClick();
                        }
                        return;
                    }
                } else {
                    activeTimelineFragment.onBackPressed();
                    return;
                }
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The activity's back stack is popped even when skipSuper is true. skipSuper only blocks
        // the home-screen launch.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        }

        // Nothing left to go back to: send the app to the home screen
        else if (!skipSuper) {
            // Launching the launcher in a new task puts the app in the background. The activity is
            // kept alive rather than finished.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so each worker queued here is enqueued again each time the screen
        // returns to the foreground.
        launchWorkers();
        EventBus.getDefault().post(new RefreshEnvelopeBarEvent());
        // getMainFragment() is dereferenced without a null check here and in onPause, so the
        // TimelineFragment must already be attached by the time the activity resumes.
        getMainFragment().setUserVisibleHint(true);
        paused = false;
        // Restarts the tag-animation tick that onPause stopped.
        runInfiniteHandler();

    }

    @Override
    public void onPause() {
        super.onPause();

        getMainFragment().setUserVisibleHint(false);
        paused = true;
        // Stopping the tick keeps NewTagAnimationEvent from being posted while the screen is
        // hidden.
        infiniteHandler.removeCallbacks(infiniteRunnable);

    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no event handler runs on an activity that is
        // being torn down.
        EventBus.getDefault().unregister(this);
        if (client != null) {
            client.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Shows or hides the main fragment's bottom tab bar. The visibility changes only between
     * VISIBLE and GONE, and nothing happens if the current fragment is not a TimelineFragment.
     */
    public void toggleBottomTabView(boolean isGone) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentId);

        // Check for library timeline fragment
        if (currentFragment instanceof TimelineFragment) {
            TimelineFragment timelineFragment = (TimelineFragment) currentFragment;
            View tabView = timelineFragment.getTabView();

            if (isGone) {
                if (tabView.getVisibility() == View.VISIBLE) {
                    tabView.setVisibility(View.GONE);
                }
            } else {
                if (tabView.getVisibility() == View.GONE) {
                    tabView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adds the TimelineFragment only on a fresh start. The class's simple name is used as its tag,
     * and getMainFragment looks it up by that same tag.
     */
    private void createFragment(Bundle savedInstanceState) {
        if (null == savedInstanceState) {

            currentFragmentId = TimelineFragment.class.getSimpleName();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new TimelineFragment();

            if (!TextUtils.isEmpty(viewScreen)) {
                fragment.setArguments(getIntent().getExtras());
            }

            transaction.add(R.id.container, fragment, currentFragmentId);
            transaction.commit();
        }
    }

    /**
     * Queues the resume-time background work. A failure while enqueuing is reported but does not
     * stop the photo service start or the pending event join below it.
     */
    protected void launchWorkers() {
        try {
            UploadQueue.getInstance().enqueueTask(new UploadFacesWorker());
            HighPriorityQueue.getInstance().enqueueTask(new NotificationWorker(false));
            LowPriorityQueue.getInstance().enqueueTask(new TriggerGenericCampaignsWorker());

            // Asset backup is queued only when the user has auto-upload turned on.
            if (PreferencesUtil.getAutoUpload()) {
                UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
            }
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        Util.startPhotoService(0, true);

        // A pending event code stays stored until joinEvent succeeds, so each resume retries the
        // join.
        if (!TextUtils.isEmpty(PreferencesUtil.getBranchEventCode())) {
            joinEvent(PreferencesUtil.getBranchEventCode(), false);
        }
    }

    /**
     * Returns null if the fragment has not been added yet. Some callers check for null and some do
     * not.
     */
    protected TimelineFragment getMainFragment() {
        return (TimelineFragment) getSupportFragmentManager().findFragmentByTag(TimelineFragment.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentId);
        // Uses an exact class match, so a subclass of TimelineFragment would not receive the
        // result.
        if (fragment != null && fragment.getClass().equals(TimelineFragment.class)) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array means the request was interrupted rather than answered. That
        // case gets the alert dialog that points to settings; an explicit denial gets a snackbar
        // instead.
        boolean permissionsDenied = (permissions == null || permissions.length == 0);
        boolean isPermissionsGranted = PermissionUtil.isPermissionsGranted(this, permissions);

        // These three analytics events fire on every permission result, whatever was requested,
        // and report the current state of the storage, contact and location permissions.
        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            AnalyticsLib.track("Photos Permission Approved");
        } else {
            AnalyticsLib.track("Photos Permission Denied");
        }
        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
            AnalyticsLib.track("Contacts Permission Approved");
        } else {
            AnalyticsLib.track("Contacts Permission Denied");
        }
        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsLocation())) {
            AnalyticsLib.track("Location Permission Approved");
        } else {
            AnalyticsLib.track("Location Permission Denied");
        }

        if (requestCode == PermissionUtil.REQUEST_STORAGE) {
            if (isPermissionsGranted) {
                // With storage access granted, local photo creation is queued again.
                HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
            } else {
                if (permissionsDenied) {
                    PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_storage_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
                } else {
                    PermissionUtil.showInfoSnackbar(this, parentLayout, R.string.permission_storage_denied_message, PermissionUtil.REQUEST_STORAGE);
                }
            }
        } else if (requestCode == PermissionUtil.REQUEST_CONTACT) {
            if (isPermissionsGranted) {
                LongQueue.getInstance().enqueueTask(new ContactsImporter());
                // Once contacts are granted, the importer runs on the long-task queue and the
                // owner's details are read from the device.
                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            } else {
                if (permissionsDenied) {
                    PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_contact_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
                } else {
                    PermissionUtil.showInfoSnackbar(this, parentLayout, R.string.permission_contact_denied_message, PermissionUtil.REQUEST_CONTACT);
                }
            }
        } else if (requestCode == PermissionUtil.REQUEST_LOCATION) {
            if (isPermissionsGranted) {
                // A location grant leads to a one-time location fetch that is uploaded as the home
                // location.
                setupFetchLocation();
            } else {
                if (permissionsDenied) {
                    PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_location_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
                } else {
                    PermissionUtil.showInfoSnackbar(this, parentLayout, R.string.permission_location_denied_message, PermissionUtil.REQUEST_LOCATION);
                }
            }
        } else if (requestCode == PermissionUtil.REQUEST_ALL) {
            // For a combined request, only the contact permission triggers follow-up work here.
            if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every request code, including ones passed to super, so the fragments redraw
        // with the new permission state.
        getMainFragment().refreshFragments();
    }

    /**
     * Uploads the given location as the user's home location and stores the server's "home" object
     * in preferences. HomeLocationUpdatingEvent is posted before the request and
     * HomeLocationUpdatedEvent after it, whether or not it succeeded.
     */
    protected void autoFetchCurrentLocation(final Location location) {
        final VoidTask task = new VoidTask() {
            boolean success = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                EventBus.getDefault().post(new HomeLocationUpdatingEvent());
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                try {
                    SyncAPI syncApi = SyncAPI.getInstance();

                    RequestParams localParams = new RequestParams();

                    JSONArray currentLocation = new JSONArray();
                    // The array is ordered longitude first, then latitude. For example, a point at
                    // latitude 48.1 and longitude 11.5 is sent as [11.5, 48.1].
                    currentLocation.put(0, location.getLongitude());
                    currentLocation.put(1, location.getLatitude());

                    localParams.put("home", currentLocation);

                    String url = SyncAPI.getUserUrlV2("");

                    Request request = new Request(url);

                    // An empty path means the PUT targets the user resource itself.
                    String responseString = syncApi.put(request, localParams, new WeakReference<Context>(TimelineActivity.this));

                    if (syncApi.getSuccess()) {
                        success = true;
                        JSONObject userObj = JsonUtil.safeJsonObject(JsonUtil.safeJsonObject(responseString), "home");
                        // Saved to preferences only
                        PreferencesUtil.setHomeLocation(userObj.toString());
                    }
                } catch (JSONException ex) {
                    ExceptionHandler.sendException(ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A cancelled task posts no completion event and shows no toast.
                if (isCancelled()) {
                    return;
                }

                super.onPostExecute(result);
                EventBus.getDefault().post(new HomeLocationUpdatedEvent());

                if (!success) {
                    ToastUtil.makeShortToast(Util.getString(R.string.ob_perm_location_fetching_failed_message));
                }
            }
        };

        task.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Builds and connects a Google Play services client once location permission is granted. When
     * it connects, the device's last known location is read and uploaded.
     */
    private void setupFetchLocation() {
        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsLocation()) && !connected) {
            connected = true;

            client = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            ToastUtil.makeShortToast(Util.getString(R.string.ob_perm_location_fetching_message));
                            // getLastLocation can return null, for example when the device has no
                            // cached fix. That case gets only the failure toast and no upload.
                            Location location = LocationServices.FusedLocationApi.getLastLocation(client);

                            if (location != null) {
                                autoFetchCurrentLocation(location);
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.ob_perm_location_fetching_failed_message));
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new LocationPickerDialog(this) {
                        @Override
                        protected String getDescription() {
                            ToastUtil.makeShortToast(Util.getString(R.string.ob_perm_location_fetching_failed_message));
                            return null;
                        }

                        @Override
                        public void onItemClicked(Object clickedItem) {

                        }
                    })
                    .build();

            client.connect();
        }
    }

    /**
     * Maps the selected item to a section of the main fragment: 1 is the timeline, 2 is smart
     * albums, 3 is the Me section and 4 is section (0,1). Any other value does nothing. The work
     * is posted to the UI thread because the event may arrive on another thread.
     */
    public void onEvent(final TimelineViewsOpenEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (event.getSelectedItem() == 1) {
                TimelineFragment mainFragment = getMainFragment();
                if (mainFragment != null) {
                    mainFragment.showLibraryTimeline(0, 0, event.isEditable());
                }
            } else if (event.getSelectedItem() == 2) {
                TimelineFragment mainFragment = getMainFragment();
                if (mainFragment != null) {
                    mainFragment.openSmartAlbums();
                }
            } else if (event.getSelectedItem() == 3) {
                TimelineFragment mainFragment = getMainFragment();
                if (mainFragment != null) {
                    // Reuses the main fragment's OpenMeSectionEvent handler by passing a null
                    // event, so that handler must not read its argument.
                    mainFragment.onEvent((OpenMeSectionEvent) null);
                }
            } else if (event.getSelectedItem() == 4) {
                TimelineFragment mainFragment = getMainFragment();
                if (mainFragment != null) {
                    mainFragment.showLibraryTimeline(0, 1, event.isEditable());
                }
            }
        });
    }

    public void onEvent(final EventOBAssetsCreatedEvent event) {
        // The onboarding-event submission runs on the UI thread once its assets exist.
        ThreadUtil.postToUiThread(EnvelopeUtil::submitToEventOB);
    }

    public void onEvent(final ShowMeSectionEvent event) {
        ThreadUtil.postToUiThread(() -> {
            TimelineFragment mainFragment = getMainFragment();
            if (mainFragment != null) {
                // Index 2 selects the Me section within the main fragment.
                mainFragment.showAndGetFragment(2);
            }
        });
    }

    /**
     * Downloads the sharing settings and stores the raw response string. Nothing is stored on
     * failure, so any earlier saved value remains.
     */
    private void fetchSharingSettings(){
        final VoidTask task = new VoidTask(){
            @Override
            protected Void doInBackground(Void... params) {
                SyncAPI syncApi = SyncAPI.getInstance();

                String url = SyncAPI.getUserUrlV2("/shares/sharing_settings");
                Request settingRequest = new Request(url);
                String responsString = syncApi.get(settingRequest);
                if (syncApi.getSuccess()) {
                    PreferencesUtil.setSharingSettings(responsString);
                }
                return null;
            }
        };
        // Unlike the other tasks, this one runs on the default AsyncTask executor rather than one
        // of the app's executors.
        task.execute();
    }

    /**
     * Both flags change together, so enableOverscroll is always the opposite of
     * isFmSuggestionVisible after this call.
     */
    public void toggleOverScroll(boolean toggle) {
        // Overscroll is on exactly while the suggestion is hidden. Turning it back on (back, or the
        // suggestion swiped off to the right) tells the fragment it is out of sight.
        enableOverscroll = toggle;
        isFmSuggestionVisible = !toggle;
        if (toggle) albumMatchFragment.onTranslate(0);
    }

    public void onEvent(final SwipeDirection swipeDirection) {

    }

    /**
     * Called with the drag offset of an overscroll. The panel's X position is screenWidth plus the
     * offset, so the offset must be zero or negative to bring the panel on screen.
     */
    public void onOverscrollEvent(final OverscrollEvent event) {
        // The suggestion follows in from the right as the album match pager is pulled past its end
        // (negative offset); a pull past the threshold completes the slide and loads its data.
        if (!enableOverscroll) return;
        // Worked example: with screenWidth 1080 and an offset of -50, the panel sits at X 1030 and
        // the fragment is told onTranslate(50). At an offset of -120, 120 is greater than the
        // 108-pixel threshold, so the panel animates to X 0.
        fmSuggestion.setTranslationX(screenWidth + event.getOffset());
        fmSuggestion.setVisibility(View.VISIBLE);
        albumMatchFragment.onTranslate((int) -event.getOffset());
        if (-event.getOffset() > thresholdOffsetToPerformAutoSwipe) {
            fmSuggestion.animate().translationX(0).start();
            // Turning overscroll off stops later events from moving the panel. It stays open until
            // back is pressed or toggleOverScroll(true) is called.
            toggleOverScroll(false);
            albumMatchFragment.onTransitionComplete();
        }
    }

    public void onEvent(final OverscrollEvent overScrollEvent) {

    }
}

/*
 * Splash screen that positions and fades in the logo, then prepares app state in the background
 * and sends the user on to the next screen. onCreate binds views, registers for events and waits
 * for the first layout pass, which runs setupMargins and then startLogoAnimation. The end of the
 * second fade calls setupInitial once. setupInitial loads caches, runs migrations and looks up the
 * device record off the UI thread, then either calls routeUser at once or enqueues a full data
 * fetch whose AllDataFetchedEvent calls routeUser later. ContactMigrationStateEvent updates the
 * progress bar while that work runs.
 */
package com.brivora.shoto;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AllDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.ContactMigrationStateEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.split.SplitAPI;
import com.brivora.shoto.lib.util.AnimationUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.onboarding.WelcomeActivity;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.DataAllWorker;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;
import com.brivora.shoto.threads.workers.DeviceUpdaterWorker;
import com.brivora.shoto.threads.workers.PeriodicWorker;
import com.brivora.shoto.threads.workers.ScopedDataAllWorker;
import com.brivora.shoto.threads.workers.Worker;

import io.intercom.android.sdk.Intercom;

import org.json.JSONArray;
import org.sqlite.database.sqlite.SQLiteException;

public class MainActivity extends AbstractFragmentActivity {

    /**
     * Milliseconds for each of the two chained fades, so setupInitial starts about 1600 ms after
     * the first layout pass.
     */
    private final static int LOGO_ANIMATION_DURATION = 800;
    /**
     * Read once in onCreate; routeUser strips the push key from this bundle before forwarding it.
     */
    Bundle extras;
    /**
     * Written on the background thread in setupInitial from SocialProfile.isFacebookTokenValid,
     * and only when a device record exists.
     */
    Boolean needsFacebookRelogin = false;
    ImageView icon1, icon2, icon3;
    /**
     * Keeps the offline toast to one showing per activity instance, even though onResume runs on
     * every return to the screen.
     */
    boolean shownNetworkMessage = false;
    ProgressBar progressBar;
    /**
     * Both fades end in callbacks, and layout can repeat, so this flag ensures setupInitial and
     * its routing run at most once.
     */
    boolean startedSetup = false;
    View iconWrap;
    View shotoText;
    /**
     * Read by setupMargins to decide whether the status bar height shifts the icon up or the text
     * down.
     */
    boolean hasSoftKey = false;
    View splashScreen;
    // ========================================================
    // Callbacks
    // ========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalculatedConstants.getInstance().getStatusBarHeight();
        setContentView(R.layout.activity_splash);
        // Registration is what lets the two onEvent methods below receive AllDataFetchedEvent and
        // ContactMigrationStateEvent.
        EventBus.getDefault().register(this);
        extras = getIntent().getExtras();
        splashScreen = findViewById(R.id.splashScreen);
        progressBar = (ProgressBar) findViewById(R.id.assetsPieChart);
        icon1 = (ImageView) findViewById(R.id.icon1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        icon3 = (ImageView) findViewById(R.id.icon3);
        iconWrap = findViewById(R.id.iconWrap);
        shotoText = findViewById(R.id.shotoText);

        hasSoftKey = Util.hasSoftKeys(getWindowManager(), this);

        //
        // Resize logo
        //
        ViewTreeObserver vto = splashScreen.getViewTreeObserver();

        // setupMargins needs iconWrap's measured height, so it waits for a layout pass. If the
        // observer is absent or no longer alive, neither the margins nor the animation run, and
        // setupInitial is not reached from this path.
        if (vto != null && vto.isAlive()){
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps later layout passes from re-applying the
                    // margins and restarting the logo fades.
                    splashScreen.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setupMargins();
                    startLogoAnimation();
                }
            });
        }

        // An early check on the UI thread, so device creation is queued before the logo animation
        // finishes. A SQLiteException is reported and swallowed, so the splash still continues.
        try {
            if (Device.getDevice() == null) {
                createDevice(true);
            }
        } catch (SQLiteException e){
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toast appears only when there is no network, it has not been shown yet, and
        // onboarding is not complete.
        if (!Util.getNetworkAvailable() && !shownNetworkMessage && !PreferencesUtil.getOnboardingState(States.onboardingStage.complete)) {
            shownNetworkMessage = true;
            ThreadUtil.postToUiThread(() -> ToastUtil.makeLongToast(Util.getString(R.string.no_network_message)));
        }
    }

    @Override
    public int getStatusBarColor() {
        return Util.getColor(R.color.splash_bg_color_light);
    }

    private void setupMargins(){

        // Worked example: with a 24 px status bar and no soft keys, the icon's top margin becomes
        // -24 + dpToPx(11). With soft keys, the text's top margin becomes 24 + dpToPx(30) + half
        // of iconWrap's measured height, for example 24 + dpToPx(30) + 100 for a 200 px wrap.
        int statusOffset = CalculatedConstants.getInstance().getStatusBarHeight();
        FrameLayout.LayoutParams layoutParamsIcon = (FrameLayout.LayoutParams) iconWrap.getLayoutParams();
        if (layoutParamsIcon == null){
            layoutParamsIcon = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // Only here is the icon margin overwritten. Otherwise the += below adds to whatever margin
        // the layout already set.
        if (!hasSoftKey || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            layoutParamsIcon.topMargin = -statusOffset;
        }
        layoutParamsIcon.topMargin += Util.dpToPx(11);
        iconWrap.setLayoutParams(layoutParamsIcon);

        FrameLayout.LayoutParams layoutParamsText = (FrameLayout.LayoutParams) shotoText.getLayoutParams();
        if (layoutParamsText == null){
            layoutParamsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        if (hasSoftKey) {
            layoutParamsText.topMargin = statusOffset;
        }
        // Places the text below the icon's centre line. Half the measured height is taken from the
        // layout pass that triggered this method.
        layoutParamsText.topMargin += Util.dpToPx(30) + iconWrap.getMeasuredHeight()/2;
        shotoText.setLayoutParams(layoutParamsText);
        // The icon becomes visible only after its margins are set, so it never flashes at its
        // unadjusted position.
        iconWrap.setVisibility(View.VISIBLE);
    }


    @Override
    public void onNewIntent(Intent intent) {
        // getIntent now returns the newest intent, but the extras field still holds the bundle
        // read in onCreate.
        setIntent(intent);
    }

    private void startLogoAnimation() {
        // Logo animation
        ValueAnimator animation = AnimationUtil.createAlphaAnimator(0f, 1f, icon2);

        animation.setDuration(LOGO_ANIMATION_DURATION);
        animation.setStartDelay(0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //
                // Secondary animation
                //
                ValueAnimator animation2 = AnimationUtil.createAlphaAnimator(0f, 1f, icon3);

                animation2.setDuration(LOGO_ANIMATION_DURATION);
                animation2.setStartDelay(0);
                animation2.setInterpolator(new AccelerateInterpolator());
                animation2.addListener(new AnimationCallbacks() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Set before calling setupInitial, so a repeated end callback does
                        // nothing.
                        if (!startedSetup) {
                            startedSetup = true;
                            setupInitial();
                        }
                    }
                });
                animation2.start();
            }
        });
        animation.start();
    }

    // ========================================================
    // Setup
    // ========================================================
    private Boolean fetchDataAll(){
        return PreferencesUtil.Migrations.requiresAPIMigration();
    }

    public void setupInitial() {

        new VoidTask(){

            // Stays true unless a device record exists, so a first launch with no device routes
            // straight away.
            Boolean proceed = true;
            Device device = null;

            @Override
            protected Void doInBackground(Void... params) {

                // Caches load, the session start time is recorded and migrations run before the
                // device lookup and before fetchDataAll reads the migration flag.
                GlobalCache.getInstance();  // Load all of the model caches
                PreferencesUtil.setAppLastOpened();     // Set session start time
                PreferencesUtil.Migrations.performMigrations();


                device = Device.getDevice();
                boolean newDevice = false;

                // With no device, the creation worker is only enqueued. device stays null, so the
                // analytics block below is skipped for this launch.
                if (device == null) {
                    createDevice(true);
                    newDevice = true;
                }

                if (newDevice) {
                    // A freshly created device starts with both autosync settings off. apply()
                    // writes them without blocking this thread.
                    SharedPreferences.Editor editor = PreferencesUtil.getPreferences().edit();
                    editor.putBoolean("autosync_backup", false);
                    editor.putBoolean("autosync_wifi", false);
                    editor.apply();
                }

                if (device != null) {
                    // Identify the device so that Analytics can have more info
                    AnalyticsLib.identifyDevice(device);
                    // Check if there's an update available
                    PreferencesUtil.checkUpdateAvailable();

                    // Send analytics to intercom
                    if (PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
                        AnalyticsLib.identifyIntercom();
                    }

                    if (Constants.MODE_SPLIT) {
                        SplitAPI.getInstance().createUser();
                        Split.getInstance().fetchUser();
                    }
                    // For example, with the API migration still pending, proceed becomes false and
                    // onPostExecute enqueues a fetch instead of routing.
                    proceed = !fetchDataAll();  // If the API migration hasn't been performed yet, fetch all data instead of routing
                    needsFacebookRelogin = !SocialProfile.isFacebookTokenValid();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the UI thread and starts a trip refresh only for fully onboarded users
                // whose trips are not yet in the cache.
                if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete) && !GlobalCache.getInstance().hasFetchedTripData()) {
                    GlobalCache.getInstance().refreshTrips();
                }

                // When proceed is false the full fetch runs first; AllDataFetchedEvent then clears
                // the API migration flag and routes.
                if (proceed) {
                    routeUser();
                } else {
                    // The location migration takes precedence over the stored filters. Each flag
                    // is cleared, or the filters reset to an empty array, right after enqueueing
                    // rather than when the fetch finishes.
                    if (PreferencesUtil.Migrations.requiresLocationMigrationRequired()) {
                        HighPriorityQueue.getInstance().enqueueTask(new ScopedDataAllWorker());
                        PreferencesUtil.Migrations.setLocationMigrationRequired(false);
                    } else {
                        HighPriorityQueue.getInstance().enqueueTask(new DataAllWorker(PreferencesUtil.Migrations.getDataAllFilters()));
                        PreferencesUtil.Migrations.setDataAllFilters(new JSONArray());
                    }

                }
            }

        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    public void routeUser() {
        // First route: an active event onboarding with a non-empty event id opens that event and
        // finishes this activity. The other two routes leave it open.
        if (PreferencesUtil.getEventOBActive() && !TextUtils.isEmpty(PreferencesUtil.getEventOBEventID())) {
            Intent intent = new Intent(MainActivity.this, EventViewOBActivity.class);
            intent.putExtra(States.extras.envelopeId.value(), PreferencesUtil.getEventOBEventID());
            startActivity(intent);
            finish();
        } else if (PreferencesUtil.getOnboardingState() <= States.onboardingStage.initial.value()) {
            Intercom intercom = AnalyticsLib.getIntercom();

            if (intercom != null) {
                intercom.setLauncherVisibility(Intercom.GONE);
                intercom.setInAppMessageVisibility(Intercom.GONE);
            }
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            overridePendingTransition(0, R.anim.slide_down);

            LowPriorityQueue.getInstance().enqueueTask(new Worker() {
                @Override
                public void run() {
                    Util.getCountryList();  // Populate the country list
                }
            });
        } else {
            // Third route: an onboarded user gets a device update and the periodic worker queued
            // before leaving the splash.
            LowPriorityQueue.getInstance().enqueueTask(new DeviceUpdaterWorker());
            PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());

            Boolean shouldRoute = false;
            // shouldRoute is true only when the launch extras carry the push key. Removing it
            // means RoutingActivity receives the remaining extras without it, and a later call
            // would open the timeline.
            if (extras != null) {
                shouldRoute = extras.containsKey(States.extras.push.value());
                extras.remove(States.extras.push.value());
            }

            Intent intent;
            if (shouldRoute) {
                intent = new Intent(MainActivity.this, RoutingActivity.class);
                intent.putExtras(extras);
            } else {
                intent = new Intent(MainActivity.this, TimelineActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(0, R.anim.slide_down);
        }
    }

    // ========================================================
    // Create devices
    // ========================================================
    private void createDevice(boolean update){
        PreferencesUtil.setUserStatus(States.userStatus.firstLaunch.value());    // Toggle what level the device is at
        DeviceCreatorWorker worker = new DeviceCreatorWorker(update);
        HighPriorityQueue.getInstance().enqueueTask(worker);
    }

    /**
     * Clears the API migration flag so the next launch routes directly. Posting to the UI thread
     * keeps routeUser's activity starts on the main thread, whichever thread delivered the event.
     */
    public void onEvent(AllDataFetchedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            PreferencesUtil.Migrations.setAPIMigrationRequired(false);
            routeUser();
        });
    }


    // ========================================================
    // Contact migration
    // ========================================================
    protected void setAnimatedProgress(int progress) {
        // Animates from the bar's current value to the target over 200 ms, for example 40 to 70
        // when state 2 follows state 1.
        ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), progress);
        animator.addUpdateListener(animation -> progressBar.setProgress(((int) animation.getAnimatedValue())));
        animator.setDuration(200);
        animator.start();
    }

    public void onEvent(ContactMigrationStateEvent event) {
        ThreadUtil.postToUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            // States 1, 2 and 3 map to 40, 70 and 100. Any other state maps to 0, which animates
            // the bar back down. The bar is also shown and raised above the splash views.
            int progress = 0;
            progress = event.getState() == 1 ? 40 : progress;
            progress = event.getState() == 2 ? 70 : progress;
            progress = event.getState() == 3 ? 100 : progress;

            setAnimatedProgress(progress);
        });
    }
}

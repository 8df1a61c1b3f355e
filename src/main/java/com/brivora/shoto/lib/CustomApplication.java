package com.brivora.shoto.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.brivora.shoto.lib.notifications.ShotoNotificationOpenedHandler;
import com.brivora.shoto.lib.notifications.ShotoNotificationReceivedHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Delta;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.PhotosRequest;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.onesignal.OneSignal;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.Map;
import java.util.WeakHashMap;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

/**
 * The application: sets up the database, image pipeline, push, analytics and Facebook SDK once
 * per process, and follows the activities' lifecycles so that Util knows whether the app is in the
 * background and which activity is in front.
 */
public class CustomApplication extends Application {
    private static final String DATABASE_NAME = "Shoto.db";
    private static final int DATABASE_VERSION = 1;
    /** Intercom account keys; Intercom runs only with Constants.ACTIVATE_INTERCOM. */
    private static final String INTERCOM_API_KEY = "";
    private static final String INTERCOM_APP_ID = "";

    private static CustomApplication instance;

    private final boolean disableBackgroundImporter = false;
    private final Map<Activity, Integer> activityStates = new WeakHashMap<>();

    public static Context getContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    /**
     * While true, the discovery services ignore new files in the camera folders.
     */
    public boolean getDisableBackgroundImporter() {
        return disableBackgroundImporter;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        ActiveAndroid.initialize(new Configuration.Builder(this)
                .setDatabaseName(DATABASE_NAME)
                .setDatabaseVersion(DATABASE_VERSION)
                .addModelClasses(Album.class, Contact.class, Delta.class, Device.class, Envelope.class,
                        EnvelopeAlbum.class, Face.class, Friend.class, InvitedUser.class, Job.class,
                        Like.class, Notification.class, Photo.class, PhotoComment.class,
                        PhotosRequest.class, Share.class, SocialProfile.class, Trip.class, Video.class)
                .create());

        Fresco.initialize(this);
        // The emoji text views and the comments' emoji keyboard draw their emoji from this set.
        EmojiManager.install(new GoogleEmojiProvider());

        // The player id is what SyncAPI sends as onesignal_player_id, the push token as push_token.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new ShotoNotificationOpenedHandler())
                .setNotificationReceivedHandler(new ShotoNotificationReceivedHandler())
                .init();
        OneSignal.idsAvailable((userId, registrationId) -> Util.getGCMPreferences(this).edit()
                .putString(Util.PROPERTY_NOTIFICATION_UNIQUE_ID, userId)
                .putString(Util.PROPERTY_REG_ID, registrationId)
                .apply());

        if (Constants.ACTIVATE_BRANCH) {
            Branch.getAutoInstance(this);
        }
        if (Constants.ACTIVATE_INTERCOM) {
            Intercom.initialize(this, INTERCOM_API_KEY, INTERCOM_APP_ID);
        }

        // The app id comes from the manifest's com.facebook.sdk.ApplicationId meta-data.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                track(activity, ActivityLifecycleStates.ON_CREATE);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Integer state = activityStates.get(activity);
                track(activity, state != null && state == ActivityLifecycleStates.ON_STOP
                        ? ActivityLifecycleStates.ON_RESTART : ActivityLifecycleStates.ON_START);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Util.setActivityRef(activity);
                track(activity, ActivityLifecycleStates.ON_RESUME);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                track(activity, ActivityLifecycleStates.ON_STOP);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                track(activity, ActivityLifecycleStates.ON_DESTROY);
                activityStates.remove(activity);
            }
        });
    }

    /**
     * The app is in the foreground while any activity is started; Util is told only on a change,
     * so the time it went to the background is the time of the last stop.
     */
    private void track(Activity activity, @ActivityLifecycleStates int state) {
        activityStates.put(activity, state);
        boolean visible = false;
        for (int each : activityStates.values()) {
            visible |= each == ActivityLifecycleStates.ON_START || each == ActivityLifecycleStates.ON_RESTART
                    || each == ActivityLifecycleStates.ON_RESUME;
        }
        if (visible == Util.inBackground()) {
            Util.setAppInBackground(!visible);
        }
    }
}

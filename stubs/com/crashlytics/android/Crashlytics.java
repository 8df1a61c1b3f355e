// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): crash reports, log lines,
// keys and the user's identity go to the device log instead of a remote crash-report service.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id = " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name = " + name);
    }
}

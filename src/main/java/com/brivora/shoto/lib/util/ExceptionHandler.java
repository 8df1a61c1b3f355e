/*
 * Forwards caught throwables to Crashlytics as non-fatal reports when
 * Constants.ACTIVATE_CRASHLYTICS is on; both overloads log only the throwable.
 */
package com.brivora.shoto.lib.util;

import com.crashlytics.android.Crashlytics;
import com.brivora.shoto.lib.Constants;

public class ExceptionHandler {
    public static void sendException(Throwable e) {
        if (Constants.ACTIVATE_CRASHLYTICS) {
            Crashlytics.logException(e);
        }
    }

    public static void sendException(String message, Throwable e) {
        if (Constants.ACTIVATE_CRASHLYTICS) {
            Crashlytics.logException(e);
        }
    }
}

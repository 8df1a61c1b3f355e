// Stand-in for com.onesignal.OneSignal (OneSignal push SDK 3.x): keeps the app's handlers and a
// player id made on this device. It registers with no push server; pushes reach the app through
// NotificationExtenderService.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static Context appContext;
    static NotificationOpenedHandler openedHandler;
    static NotificationReceivedHandler receivedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public void init() {
            appContext = context;
            openedHandler = opened;
            receivedHandler = received;
        }
    }

    /**
     * Gives the player id of this install (made once and kept in preferences). The registration id
     * is null: no push service registration takes place.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (appContext == null) throw new IllegalStateException("OneSignal.startInit(..).init() was not called");
        SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String playerId = prefs.getString("player_id", null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", playerId).apply();
        }
        handler.idsAvailable(playerId, null);
    }

    public static void syncHashedEmail(String email) {
        Log.d("OneSignal", "syncHashedEmail " + (email != null));
    }
}

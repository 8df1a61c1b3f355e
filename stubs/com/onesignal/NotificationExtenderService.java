// Stand-in for com.onesignal.NotificationExtenderService (OneSignal push SDK 3.x): a service the app
// extends to process each push before it is shown. It is started with the push as JSON in the extra
// "json_payload" (keys "alert", "custom": {"i": id, "a": data}) and processes pushes one at a time on a
// worker thread. A push is shown (through NotificationManager) when the subclass calls
// displayNotification, or when onNotificationProcessing returns false.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NotificationExtenderService extends Service {

    public static final String EXTRA_PAYLOAD = "json_payload";
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private OSNotificationReceivedResult current;
    private boolean displayed;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String json = intent != null ? intent.getStringExtra(EXTRA_PAYLOAD) : null;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (json != null) process(new JSONObject(json));
                } catch (JSONException e) {
                    Log.e("OneSignal", "Bad push payload", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void process(JSONObject json) {
        current = new OSNotificationReceivedResult(new OSNotificationPayload(json));
        displayed = false;
        if (!onNotificationProcessing(current) && !displayed) displayNotification(null);
    }

    /** Shows the push being processed, changed by the settings' extender if one is given. */
    protected void displayNotification(OverrideSettings overrideSettings) {
        if (current == null || displayed) return;
        displayed = true;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String body = current.payload.body;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (overrideSettings != null && overrideSettings.extender != null) builder.extend(overrideSettings.extender);
        int androidNotificationId = current.payload.notificationID != null
                ? current.payload.notificationID.hashCode() : (int) System.currentTimeMillis();
        manager.notify(androidNotificationId, builder.build());
        if (OneSignal.receivedHandler != null) {
            OneSignal.receivedHandler.notificationReceived(new OSNotification(current.payload, androidNotificationId));
        }
    }
}

/*
 * Runs face detection as a foreground service. Each start shows a notification and queues a
 * FaceDetectorWorker on the low priority queue, delayed by the optional DELAY extra. On API 24 and
 * above, creation also arms a repeating alarm for PhotoOperationsServiceAlarmReceiver, which
 * starts the service again while photos still need scanning. A PhotoProcessingCompleteEvent from
 * the event bus takes the service out of the foreground and removes its notification.
 */
package com.brivora.shoto.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.PhotoProcessingCompleteEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.workers.FaceDetectorWorker;

public class PhotoOperationsService extends Service {

    private static PhotoOperationsService instance;

    /**
     * This is also the request code of the alarm PendingIntent, so the FLAG_NO_CREATE lookup finds
     * the alarm only when both the code and the intent match the ones it was created with.
     */
    public static final int SERVICE_ID = 123456789;
    /**
     * 5 * 1000 = 5000 ms, so the alarm repeats every five seconds.
     */
    private static final int ALARM_INTERVAL = 5*1000;

    public static PhotoOperationsService getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.controlledLog("FaceDetector", "onCreate in PhotoOperationsService");
        EventBus.getDefault().register(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            //create intent which will be called after certain interval to check if service is alive
            Intent alarmIntent = new Intent(getApplicationContext(), PhotoOperationsServiceAlarmReceiver.class);

            //check if alarm is already running
            boolean alarmRunning = PendingIntent.getBroadcast(getApplicationContext(), SERVICE_ID, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null;
            LogUtil.controlledLog("FaceDetector", "Alarm running : "+alarmRunning);

            //if no alarm(alive service) is running
            if(!alarmRunning){
                //Start the alarm that would periodically check if the service is alive
                LogUtil.controlledLog("FaceDetector", "Start the alarm!");
                // Flag 0 creates the PendingIntent, so a later onCreate finds it and does not arm
                // a second alarm.
                PendingIntent aPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),SERVICE_ID,alarmIntent,0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The start time is the current elapsed time, so the first alarm fires at once and
                // then repeats every ALARM_INTERVAL, waking the device if needed.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ALARM_INTERVAL, aPendingIntent);
            }
        }
        super.onCreate();
    }

    /**
     * startForeground and the cancel in onEvent share this ID, so both act on the same
     * notification.
     */
    private final int NOTIFICATION_ID = 7745;
    boolean hasDhashCompleted = false;
    boolean hasFacesCompleted = false;

    /**
     * The platform constructs the service. The static instance points at the most recently
     * constructed one until it is destroyed.
     */
    public PhotoOperationsService() {
        instance = this;
    }

    public void runFaceDetectorWorker(int waitTime){
        try{
            LogUtil.controlledLog("ZEUS", "Started FaceDetectorWorker in service");
            // The worker runs on the low priority queue's thread after waitTime ms, so this method
            // returns at once. Failures while queueing are reported, not thrown.
            LowPriorityQueue.getInstance().enqueueTask(new FaceDetectorWorker(), waitTime);
        } catch(Exception e){
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // startForeground comes first because a service started with startForegroundService must
        // call it promptly, or the system ends the service with an error.
        startForeground(NOTIFICATION_ID, createPushNotification());

        LogUtil.controlledLog("FaceDetector", "onStartCommand in PhotoOperationsService");

        // A null intent, as in a sticky restart, or an intent without extras gives a delay of 0,
        // so the worker is queued to run immediately.
        int delayInMillis = 0;
        if(intent != null) {
            if (intent.getExtras() != null)
                delayInMillis = intent.getIntExtra("DELAY", 0);
        }

        runFaceDetectorWorker(delayInMillis);
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.controlledLog("FaceDetector", "onDestroy in PhotoOperationsService");
        EventBus.getDefault().unregister(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public void onEvent(final PhotoProcessingCompleteEvent event) {
        LogUtil.controlledLog("FaceDetector", "PhotoProcessingCompleteEvent");
        // Posting to the UI thread runs the flag updates and stopForeground on the main thread,
        // whichever thread delivered the event.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // type 0: dhash processing, type 1: face processing
                if (event.getType() == 0)
                    hasDhashCompleted = true;
                else if (event.getType() == 1)
                    hasFacesCompleted = true;

                // Any event type, including types other than 0 and 1, removes the service from the
                // foreground and cancels the notification. The service itself keeps running.
                stopForeground(true);
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            }
        });
    }

    private Notification createPushNotification() {
        // Channels exist only on API 26 and above. Creating an existing channel again does no
        // harm, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Photo Service";
            int importance = NotificationManager.IMPORTANCE_NONE;

            NotificationChannel mChannel = new NotificationChannel("PhotoOperationService", name, importance);

            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        final String textTitle = Util.getString(R.string.shoto);
        String textContent = Util.getString(R.string.detecting_faces_in_your_photos);

        // The channel ID must match the channel created above; older releases ignore it. The
        // second setContentIntent replaces the null one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"PhotoOperationService")
                .setContentTitle(textTitle)
                .setContentText(textContent)
                .setContentIntent(null)
                .setTicker("Ticker")
                .setContentIntent(getTimeLinePendingIntent())
                .setChannelId("PhotoOperationService");

        builder.setSmallIcon(R.drawable.launcher);

        // On Lollipop and above, the notification icon replaces the launcher icon set above, and
        // the app blue becomes the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(Util.getColor(R.color.app_blue));
        }

        return builder.build();
    }

    private PendingIntent getTimeLinePendingIntent() {
        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing TimelineActivity to the front and closes
        // the activities above it, instead of opening a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}

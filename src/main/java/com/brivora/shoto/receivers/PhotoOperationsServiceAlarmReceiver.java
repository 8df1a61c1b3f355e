/*
 * Handles each alarm tick. It checks, off the main thread, whether face scanning is enabled and
 * whether any photo still lacks a face count, and only then starts the photo operations service in
 * the foreground. The database check runs as a background task on the shared executor, and the
 * service starts in onPostExecute.
 */
package com.brivora.shoto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

public class PhotoOperationsServiceAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        //check if facial scan is required: not if the setting is off or the face count is already calculated
        new VoidTask() {

            //flag which notifies whether there are any faces to scan
            boolean pendingFacesToScan = false;

            @Override
            protected Void doInBackground(Void... voids) {
                // Both the group-faces and suggest-names settings must be on. Otherwise the query
                // is skipped and the flag stays false.
                boolean shouldScan = PreferencesUtil.getGroupFacesSetting() && PreferencesUtil.getSuggestNamesSetting();
                if (shouldScan) {
                    // Matches the current user's active, named, non-GIF photos whose FaceCount is
                    // null or -1. exists() only reports whether at least one such row is found.
                    pendingFacesToScan = new Select().from(Photo.class).where("UserId = ? AND MediaType != ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status == 'active'", Constants.user_id(), States.mediaType.gif.value()).exists();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(pendingFacesToScan){
                    try{
                        LogUtil.controlledLog("FaceDetector", "onReceive in PhotoOperationsServiceAlarmReceiver");
                        Intent serviceIntent = new Intent(context, PhotoOperationsService.class);
                        // Uses startForegroundService on API 26 and above and startService below;
                        // the service then calls startForeground in onStartCommand. Any failure to
                        // start is reported instead of crashing the receiver.
                        ContextCompat.startForegroundService(context, serviceIntent);
                    } catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }
}

/*
 * Uploads onboarding data and imports the server's answer. run posts empty contacts, photos and
 * videos arrays, then creates local photos, albums and videos from the response. It then repeats
 * GetUserDataTask every five seconds until the task is processed, marks data as imported on the
 * OverlappingBarrier and queues a PeriodicWorker. A failed post calls run again after a growing
 * delay, which continues until a post succeeds or the thread is interrupted.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.barriers.OverlappingBarrier;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.tasks.GetUserDataTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingWorker extends DataAllWorker {
    /**
     * Number of failed posts so far; it sets the retry delay and is never reset.
     */
    int retryCount = 0;

    public void run() {
        TimeUtil.Timer timer = new TimeUtil.Timer();

        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        JSONArray contacts = new JSONArray();

        params.put("contacts", contacts);
        params.put("photos", new JSONArray());
        params.put("videos", new JSONArray());

        // The read timeout is set to 0 only around this post and restored right after.
        SyncAPI.setReadTimeOut(0);
        String response = api.post(new Request(SyncAPI.getUserUrlV2("/onboarding/upload")), params);
        SyncAPI.resetReadTimeOut();

        timer.logDuration("Response from onboarding upload");

        if (api.getSuccess()) {
            timer.logDuration("got onboarding/upload response");

            JSONObject responseJson = JsonUtil.safeJsonObject(response);

            PhotoCreatorWorker.createPhotosAndAlbums(
                    JsonUtil.safeJsonArray(responseJson, "photos"),
                    JsonUtil.safeJsonArray(responseJson, "albums"),
                    true,
                    true);

            PhotoCreatorWorker.createVideos(
                    JsonUtil.safeJsonArray(responseJson, "videos"),
                    true,
                    true);

            timer.logDuration("parsed and created albums,photos,friends,contacts");

            GetUserDataTask getUserDataTask = new GetUserDataTask(true);

            // The condition is checked before each attempt, and each attempt is followed by a
            // five-second sleep. An interrupt restores the interrupt flag, reports it and returns
            // without marking data imported or queuing periodic work.
            while (!getUserDataTask.isProcessed()) {
                getUserDataTask.executeBackground();
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    ExceptionHandler.sendException(e);
                    return;
                }
            }
            OverlappingBarrier.getInstance().setDataImported();

            PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());

        } else {
            try {
                // The delay in ms is ceil(0.5 × (2^retryCount − 1)): 0, 1, 2, 4, 8, … up to 32768
                // (about half a minute) at retryCount 16 and after. retryCount is a field, so it
                // keeps growing across the recursive retries.
                Thread.sleep((long) Math.ceil((0.5f * (Math.pow(2, Math.min(retryCount, 16)) - 1))));
                retryCount++;
                // The retry rebuilds the parameters and posts again from the start, and each
                // failed attempt adds a nested call.
                run();

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ExceptionHandler.sendException(e);
            }
        }
    }
}

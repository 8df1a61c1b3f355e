/*
 * Runs a fixed round of sync steps while the app is in the foreground, then schedules a new
 * instance of itself on the periodic queue, so the round recurs every twelve seconds. The steps
 * are delta import, delta processing, queuing a notification fetch, user import and re-enqueueing
 * stored non-share jobs. Each step has its own try block, so a failing step is reported and the
 * later steps still run. A one-time check posts a faces-album event once a named, active photo
 * with faces exists.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FacesAlbumFoundEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.NotificationFetchQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;

import java.util.List;

public class PeriodicWorker extends Worker {

    /**
     * Delay between rounds in seconds; it is multiplied by 1000 when rescheduling, so the next
     * round is queued 12000 ms later.
     */
    private final int INTERVAL_SECONDS = 12;

    private final Boolean repeat = true;

    public PeriodicWorker() {
    }

    @Override
    public void run() {
        // In background the whole round is skipped, but the reschedule below still happens, so the
        // loop keeps polling until the app returns to the foreground.
        if (!Util.inBackground()) {
            GlobalCache.getInstance().signalAlbumMatchLoader();
            try {
                new DeltaImporterWorker().run();
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            try {
                new DeltaProcessorWorker().run();
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            try {
                NotificationFetchQueue.getInstance().enqueueTask(new NotificationWorker(false));
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            try {
                new UserImporterWorker().run();
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            try {
                // Every stored non-share job is rebuilt and enqueued again on each round;
                // deserializeAndEnqueue reports its own errors per job.
                List<Job> jobs = Job.getAllNonShareJobs();
                for (Job job : jobs) {
                    PersistedWorker.deserializeAndEnqueue(job);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            // The stored flag limits this query and event to one success: once the event is posted
            // the flag is set and later rounds skip the branch.
            if (!PreferencesUtil.getFacesFoundEventSignal()) {
                boolean facePhotoExists = new Select().from(Photo.class).where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount > 0) AND Status == ?", Constants.user_id(), States.status.active.value()).orderBy("StartedAt DESC").exists();
                if (facePhotoExists) {
                    EventBus.getDefault().post(new FacesAlbumFoundEvent());
                    PreferencesUtil.setFacesFoundEventSignal(true);
                }
            }
        }
        // repeat is always true, so every run schedules exactly one successor, and that new
        // instance is what keeps the cycle going.
        if (repeat) {
            PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker(), INTERVAL_SECONDS * 1000);
        }
    }

}

/*
 * Tracks share uploads per share target id through the SnackbarQueue singleton and mirrors each
 * state change as an EventBus event. The enqueue methods proceed only when
 * addShareTargetIdInProgress returns true. They then queue an action of kind 1 and post
 * SharingStartedEvent. Percentage updates change that action, and the success, failure and cancel
 * methods remove both the actions and the in-progress entry for the id. On success, any pending
 * notification for the target is sent afterwards.
 */
package com.brivora.shoto.lib.util;

import android.text.TextUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.share.SendNotificationAsyncTask;
import com.brivora.shoto.feature.share.SendNotificationHelper;
import com.brivora.shoto.feature.share.SendNotificationModel;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.PhotoUploadProgressEvent;
import com.brivora.shoto.lib.eventbus.events.SharingCompletedEvent;
import com.brivora.shoto.lib.eventbus.events.SharingErrorEvent;
import com.brivora.shoto.lib.eventbus.events.SharingStartedEvent;
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent;
import com.brivora.shoto.threads.queues.SnackbarQueue;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;

/**
 * <p>
 * Use this util function for initiating any common operation related to snack bar
 *
 */
public class ShotoSnackBarUtil {
    public static String PROFILE_UPLOAD = "profile_upload";
    public static String FEED_POST = "FEED_POST";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private ShotoSnackBarUtil() {

    }

    /**
     * The in-progress size is read after adding, so a value above 1 means another share was
     * already running. For example, if one upload is active and a second id is added, the size is
     * 2 and the queued toast appears.
     */
    public static void enqueueShareProgress(String shareTargetId) {
        if (SnackbarQueue.getInstance().addShareTargetIdInProgress(shareTargetId)) {
            if (SnackbarQueue.getInstance().getShareTargetIdInProgressSize() > 1) {
                ToastUtil.makeLongToast(Util.getString(R.string.photos_added_to_queue));
            }

            SnackbarQueue.getInstance().enqueueAction(new SnackbarQueue.Action(shareTargetId, 1));
            EventBus.getDefault().post(new SharingStartedEvent(shareTargetId));
        }
    }

    /**
     * This variant records totalAssets on the action and posts the toast to the UI thread, so it
     * can be called from a background thread.
     */
    public static void enqueueShareProgress(final String shareTargetId, int totalAssets) {
        if (SnackbarQueue.getInstance().addShareTargetIdInProgress(shareTargetId)) {
            if (SnackbarQueue.getInstance().getShareTargetIdInProgressSize() > 1) {
                ThreadUtil.postToUiThread(() -> ToastUtil.makeLongToast(Util.getString(R.string.photos_added_to_queue)));
            }

            SnackbarQueue.Action action = new SnackbarQueue.Action(shareTargetId, 1);
            action.setTotalAssets(totalAssets);
            SnackbarQueue.getInstance().enqueueAction(action);
            EventBus.getDefault().post(new SharingStartedEvent(shareTargetId));
        }
    }

    /**
     * This variant shows the toast directly on the calling thread, with no hop to the UI thread.
     */
    public static void enqueueShareProgressSameThread(String shareTargetId) {
        if (SnackbarQueue.getInstance().addShareTargetIdInProgress(shareTargetId)) {
            if (SnackbarQueue.getInstance().getShareTargetIdInProgressSize() > 1) {
                ToastUtil.makeLongToast(Util.getString(R.string.photos_added_to_queue));
            }

            SnackbarQueue.getInstance().enqueueAction(new SnackbarQueue.Action(shareTargetId, 1));
            EventBus.getDefault().post(new SharingStartedEvent(shareTargetId));
        }
    }

    /**
     * The error event is posted first, and only then are the queue actions and the in-progress
     * entry for the id cleared.
     */
    public static void enqueueSharingFailed(String shareTargetId) {
        EventBus.getDefault().post(new SharingErrorEvent(shareTargetId));
        SnackbarQueue.getInstance().removeAllActions(shareTargetId);
        SnackbarQueue.getInstance().removeShareTargetIdInProgress(shareTargetId);
    }

    /**
     * Updates the kind-1 action with the asset counts, while percentage only travels in the event.
     * The event is posted without checking whether the id is still in progress.
     */
    public static void enqueueSharingPercentage(String shareTargetId, int uploadedAssets, int totalAssets, int percentage) {
        SnackbarQueue.getInstance().updateShareProgressAction(shareTargetId, 1, uploadedAssets, totalAssets);
        EventBus.getDefault().post(new PhotoUploadProgressEvent(shareTargetId, uploadedAssets, totalAssets, percentage, true));
    }

    /**
     * Clears the queue state, posts completion, and then hands off to sendNotificationToOtherUser.
     */
    public static void enqueueSharingSuccess(String shareTargetId, boolean isGroup) {
        SnackbarQueue.getInstance().removeAllActions(shareTargetId);
        SnackbarQueue.getInstance().removeShareTargetIdInProgress(shareTargetId);
        SharingCompletedEvent event = new SharingCompletedEvent(shareTargetId);
        EventBus.getDefault().post(event);

        sendNotificationToOtherUser(shareTargetId);
    }

    /**
     * Queue state is cleared only for a non-empty target id, but the given event is reposted in
     * every case.
     */
    public static void enqueueSharingCancelled(UnsharedEvent event) {
        if (!TextUtils.isEmpty(event.getShareTargetId())) {
            SnackbarQueue.getInstance().removeAllActions(event.getShareTargetId());
            SnackbarQueue.getInstance().removeShareTargetIdInProgress(event.getShareTargetId());
        }
        EventBus.getDefault().post(event);
    }

    /**
     * send the pending notification for the share target, if any, through an async task
     *
     * @param shareTargetId share_targetId
     */
    public static void sendNotificationToOtherUser(String shareTargetId) {
        // A null or empty id sends nothing. When a model exists, it is removed from the helper
        // before the task that sends it is started.
        if (!TextUtils.isEmpty(shareTargetId)) {
            SendNotificationHelper sendNotificationHelper = SendNotificationHelper.getInstance();
            SendNotificationModel sendNotificationModel = sendNotificationHelper.getNotificationModal(shareTargetId);
            if (sendNotificationModel != null) {
                sendNotificationHelper.removeSendNotification(shareTargetId, true);
                new SendNotificationAsyncTask(sendNotificationModel).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
            }
        }
    }
}

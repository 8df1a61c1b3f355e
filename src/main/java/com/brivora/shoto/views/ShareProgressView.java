/*
 * A progress bar row for one share target, shown inside a ShotoShareStatusBar. setElementId binds
 * it to a target id, then EventBus events update the text, the progress and a state code, and
 * dismiss the bar when sharing finishes, fails or is undone. Two extra stacked views appear when
 * SnackbarQueue reports two or more targets in progress. The close button cancels a running share:
 * it either runs an unshare through the share controller or cancels pending tasks and deletes
 * shares already made, then dismisses the bar and cancels the file upload. A semaphore-guarded
 * flag makes sure the bar is dismissed only once per binding.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.share.SendNotificationHelper;
import com.brivora.shoto.feature.share.UnShareAsyncTask;
import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.feature.share.UnShareModal;
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.PhotoUploadProgressEvent;
import com.brivora.shoto.lib.eventbus.events.SharingCompletedEvent;
import com.brivora.shoto.lib.eventbus.events.SharingErrorEvent;
import com.brivora.shoto.lib.eventbus.events.SharingStartedEvent;
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.threads.queues.SnackbarQueue;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.UnshareTask;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class ShareProgressView extends RelativeLayout {

    AppCompatImageView imageClose;
    BaseTextView text;
    AnimatingProgressView animatingProgressBar;
    ShotoShareStatusBar snackBarRef;
    String elementId;

    View dummy1;
    View dummy2;


    String albumId;

    /**
     * Cleared in setElementId and set in dismissSafely, so each new binding can be dismissed once.
     */
    boolean dismissed = false;
    Semaphore semaphore = new Semaphore(1);
    boolean isUnshared = false;
    /**
     * Starts at 5 and is set to 0 on start, 1 on progress, 3 on completion, 4 on unshare and 6 on
     * error; the close button checks only for 3.
     */
    int sharingState = 5;

    public ShareProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        dummy1 = findViewById(R.id.dummy1);
        dummy2 = findViewById(R.id.dummy2);
        imageClose = (AppCompatImageView) findViewById(R.id.image_close);
        dummy1.setVisibility(GONE);
        dummy2.setVisibility(GONE);
        text = (BaseTextView) findViewById(R.id.text);
        animatingProgressBar = (AnimatingProgressView) findViewById(R.id.animatingProgressBar);

        animatingProgressBar.setProgressDrawable(Util.getDrawable(R.drawable.share_progress_bar));
        animatingProgressBar.setMax(100);

        setClicks();

        resetElement();

        EventBus.getDefault().register(this);
    }

    public Boolean resetElement() {
        return true;
    }

    /**
     * Visibility of the stacked views is reset first, then set from the in-progress count: up to 1
     * shows none, 2 shows one, 3 or more shows both. A starting progress of 100 dismisses the bar
     * at once.
     */
    public void setElementId(String eId, ShotoShareStatusBar ref, int progress) {
        elementId = eId;
        snackBarRef = ref;
        animatingProgressBar.setProgress(progress);
        String message = Util.getString(R.string.sharing);
        text.setText(message);

        int count = SnackbarQueue.getInstance().getShareTargetIdInProgressSize();
        dummy1.setVisibility(GONE);
        dummy2.setVisibility(GONE);
        if (count == 2) {
            dummy1.setVisibility(VISIBLE);
        } else if (count > 2) {
            dummy1.setVisibility(VISIBLE);
            dummy2.setVisibility(VISIBLE);
        }
        dismissed = false;
        if (progress == 100) {
            dismissSafely();
        }
    }

    /**
     * Only ever turns stacked views on, never off; a count below 2 leaves them as they are.
     */
    public void setCount(int count) {
        if (count == 2) {
            dummy1.setVisibility(VISIBLE);
        } else if (count > 2) {
            dummy1.setVisibility(VISIBLE);
            dummy2.setVisibility(VISIBLE);
        }
    }

    // Guards against dismissing the snack bar more than once.
    private void dismissSafely() {
        // The one-permit semaphore works as a lock so checking and setting the flag, and the
        // animated dismissal, happen for one caller at a time.
        semaphore.acquireUninterruptibly();


        if (dismissed) {
            semaphore.release();
            return;
        }

        dismissed = true;
        snackBarRef.dismissAnimated();

        semaphore.release();

    }


    /**
     * Only events for this view's target that report active sharing are applied, e.g. done 3 of
     * total 10 shows "Sharing 3/10"; a profile upload uses the uploading text instead.
     */
    public void onEvent(PhotoUploadProgressEvent event) {

        if (event.getShareTargetId() != null && event.getShareTargetId().equals(elementId)) {
            if (event.isSharing()) {
                String message = Util.getString(R.string.sharing);
                if (elementId.equals(ShotoSnackBarUtil.PROFILE_UPLOAD)) {
                    message = Util.getString(R.string.uploading);
                }
                int current = event.getDone();
                int total = event.getTotal();
                message += " " + current + "/" + total;
                text.setText(message);
                isUnshared = false;
                animatingProgressBar.setProgressAnimated(event.getPercentage());
                sharingState = 1;
            }

        }
    }

    /**
     * Not filtered by target id, so every registered view with the queue on action 1 refreshes its
     * count and resets its state.
     */
    public void onEvent(SharingStartedEvent event) {
        if (SnackbarQueue.getInstance().isCurrentAction(1)) {

            int count = SnackbarQueue.getInstance().getShareTargetIdInProgressSize();
            setCount(count);
            isUnshared = false;
            sharingState = 0;
        }
    }

    public void onEvent(SharingErrorEvent event) {

        if (SnackbarQueue.getInstance().isCurrentAction(1)) {
            String targetId = event.getTargetId();

            if (targetId != null && targetId.equals(elementId)) {
                dismissSafely();
                sharingState = 6;
            }

        }
    }


    /**
     * If the share was already undone, the queued action is dequeued instead of dismissing the
     * bar. An offscreen bar is dismissed quietly without animation. The target is removed from the
     * in-progress set even when it belongs to another view.
     */
    public void onEvent(SharingCompletedEvent event) {
        if (SnackbarQueue.getInstance().isCurrentAction(1)) {
            String targetId = event.getTargetId();

            if (targetId != null && targetId.equals(elementId)) {

                if (snackBarRef != null) {
                    sharingState = 3;
                    if (isUnshared) {
                        SnackbarQueue.getInstance().dequeueAction();
                        isUnshared = false;
                        return;
                    }

                    if (!snackBarRef.isOffscreen()) {
                        dismissSafely();
                    } else {
                        snackBarRef.dismissQuietly();
                    }

                }
            }

            SnackbarQueue.getInstance().removeShareTargetIdInProgress(event.getTargetId());
        }
    }

    /**
     * Applies whatever target the event carries: every registered view dismisses, shows the
     * cancelled toast and drops its own target from the in-progress set.
     */
    public void onEvent(UnsharedEvent event) {
        showUnShareView();
        SnackbarQueue.getInstance().removeShareTargetIdInProgress(elementId);
        isUnshared = true;
        sharingState = 4;
    }

    private void setClicks() {
        imageClose.setOnClickListener(view -> {
            // A completed share cannot be cancelled; the tap is ignored.
            if (sharingState == 3)
                return;
            AnalyticsLib.track("cancel share");
            SnackbarQueue.getInstance().updateShareProgressResultAction(elementId, 5);
            UnShareModal unShareModal = UnShareHelper.getInstance().getUnShareModal(elementId);
            if (unShareModal != null) {
                SendNotificationHelper.getInstance().removeSendNotification(
                        unShareModal.getShareTargetId(), false);
                ShareController shareController = unShareModal.getShareController();
                // With a share controller the unshare is delegated to UnshareTask; otherwise the
                // share is marked for cancelling, the live weak task is cancelled or, failing
                // that, every queued void task is, and each share id already created is deleted in
                // its own UnShareAsyncTask.
                if (shareController != null) {
                    new UnshareTask(view.getContext(), shareController).execute();
                } else {
                    unShareModal.setShouldCancel(true);
                    UnShareHelper.getInstance().addCancelAbleShareTargetIdSet(unShareModal.getShareTargetId());
                    WeakReference<AsyncTask> task = unShareModal.getWeakTask();
                    if (task != null && task.get() != null) {
                        task.get().cancel(true);
                    } else {
                        for (AsyncTask voidTask : unShareModal.getVoidTaskList()) {
                            voidTask.cancel(true);
                        }
                    }
                    for (String deleteId : unShareModal.getShareIds()) {
                        new UnShareAsyncTask(deleteId,
                                States.status.active,
                                true, unShareModal).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
                    }

                }
                SnackbarQueue.getInstance().removeShareTargetIdInProgress(unShareModal.getShareTargetId());

                if (!snackBarRef.isOffscreen()) {
                    dismissSafely();
                } else {
                    snackBarRef.dismissQuietly(100);
                }
                cancelFileUpload(unShareModal.getShareTargetId());
            } else {
                // With no unshare record for this target there is nothing to undo, so the bar is
                // only dismissed.
                dismissSafely();
            }
        });
        // The empty listener makes the row clickable so taps on it do not reach views behind it.
        setOnClickListener(view -> {
        });
    }

    private void showUnShareView() {
        dismissSafely();
        ToastUtil.makeShortToast(Util.getString(R.string.photo_share_cancelled));
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    private void cancelFileUpload(String shareTargetId) {
        ShareDataHolder.INSTANCE.cancelUpload(shareTargetId);
    }

    protected int getLayout() {
        return R.layout.view_share_progress_view;
    }
}

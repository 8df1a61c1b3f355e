/*
 * Uploads a list of assets for an album share or a share target in order of their start time, and
 * reports progress while doing so. Construction adds the album to GlobalCache's in-progress set
 * and posts EventUploadingEvent. run() sorts the list, skips uploading if the linked Share is
 * inactive, and calls upload(). It then clears the album's in-progress entry and posts the event
 * again. For manual share-target runs it finally shows a result snackbar and plays a sound. The
 * unshare set in UnShareHelper is checked before and after each share-target asset, and again once
 * uploading ends.
 */
package com.brivora.shoto.threads.workers;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EventUploadingEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoUploadProgressEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.SnackbarQueue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadShareWorker extends UploadWorker {

    /**
     * Set only by the shareId constructor; when non-null, run() looks up the Share and uploads
     * nothing if it is inactive.
     */
    String shareId = null;

    Album album;
    /**
     * Reset to true at the start of run(), set false on cancellation or an exception, and passed
     * to the sharing result snackbar.
     */
    boolean success = true;
    /**
     * Set only by the allAssets constructor; when true, run() delays the final EventUploadingEvent
     * by 500 ms.
     */
    Boolean allAssets = false;
    /**
     * The allAssets constructor passes "" and the shareId constructor passes null; either value
     * sends upload() down the album branch.
     */
    String shareTargetId = null;
    boolean manualTrigger = true;
    String TAG = this.getClass().getSimpleName();

    int comingFrom = SOURCE_DEFAULT;

    public static final int SOURCE_DELTA = 0;

    public static final int SOURCE_DEFAULT = 1;

    /**
     * Compile-time constraint so comingFrom arguments annotated with this can only be
     * SOURCE_DEFAULT or SOURCE_DELTA.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SOURCE_DEFAULT, SOURCE_DELTA})

    public @interface UploadShareWorkerSource {

    }

    /**
     * Primary constructor that the other three delegate to; the album registration below runs for
     * every constructor.
     */
    public UploadShareWorker(Album album, List<AssetInterface> uploadList, boolean isManualTrigger,
        String sharetargetid, int comingFrom) {
        this.uploadList = uploadList;
        this.comingFrom = comingFrom;
        this.album = album;
        this.manualTrigger = isManualTrigger;
        shareTargetId = sharetargetid;
        // Registering only when absent keeps a second worker for the same album from posting a
        // duplicate uploading event; the album is marked shared before any upload happens.
        if (album != null && (!GlobalCache.getInstance().getAlbumUploadsInProgress()
            .contains(album.albumId))) {
            GlobalCache.getInstance().getAlbumUploadsInProgress().add(album.albumId);
            EventBus.getDefault().post(new EventUploadingEvent(album.albumId));
            if (!album.shared()) {
                album.shared(true);
            }
        }
        if ( comingFrom == SOURCE_DEFAULT) {
            LogUtil.controlledLog(this.getClass().getSimpleName(), " uploadShareWorker shareTargetId: " + sharetargetid );
        }
    }

    /**
     * The empty target makes upload() take the album branch, even though manualTrigger may be
     * true.
     */
    public UploadShareWorker(Album album, List<AssetInterface> list,
        Boolean allassets, boolean isManualTrigger, int  comingFrom) {
        this(album, list, isManualTrigger, "", comingFrom);
        this.allAssets = allassets;
    }

    /**
     * A null target and manualTrigger false mean no snackbars; the share's active flag gates the
     * upload in run().
     */
    public UploadShareWorker(String shareId, Album album, List<AssetInterface> list, int comingFrom) {
        this(album, list, false, null , comingFrom);
        this.shareId = shareId;
    }


    /**
     * There is no album, so in-progress tracking and album events are skipped entirely.
     */
    public UploadShareWorker(List<AssetInterface> list, String shareTargetId, int comingFrom) {
        this(null, list, true, shareTargetId, comingFrom);
    }


    /**
     * Sorts in place with String.compareTo on getStartedAt(), so uploads go in lexicographic order
     * of that string; the caller's list object is reordered.
     */
    private void sortUploadList() {
        if (uploadList != null && !uploadList.isEmpty()) {
            Collections.sort(uploadList, new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface first, AssetInterface second) {
                    String firstStartedAt = first.getStartedAt();
                    String secondStartedAT = second.getStartedAt();
                    return firstStartedAt.compareTo(secondStartedAT);
                }
            });
        }
    }


    public boolean isSuccess() {
        return success;
    }


    @Override
    public void upload() {
        try {
            int size = uploadList.size();
            int index = 0;
            for (AssetInterface asset : uploadList) {
                index++;
                // Progress after this asset, e.g. asset 1 of 3 gives round(33.3) = 33 and asset 3
                // of 3 gives 100.
                int percentage = Math.round((float) index / size * 100);
                // Share-target path: cancellation is checked around each asset, and progress goes
                // to the snackbar queue instead of the event bus.
                if (!TextUtils.isEmpty(shareTargetId) && manualTrigger) {
                    if(cancelUploadIfRequested(shareTargetId)){
                        success = false;
                        return;
                    }
                    uploadPhoto(asset, 0, shareTargetId);
                    if(cancelUploadIfRequested(shareTargetId)){
                        success = false;
                        return;
                    }
                    // Pauses between assets; with 2 items that is 2000 ms each, 4 s in total,
                    // while 10 items take 500 ms each.
                    int sleepDelayMillis = 500;
                    if(size <=2){
                        sleepDelayMillis = 2000;    // wait longer when only a few items are shared
                    }
                    Thread.sleep(sleepDelayMillis);
                    ShotoSnackBarUtil.enqueueSharingPercentage(shareTargetId, percentage, index, size);
                } else {
                    // This branch uploads the asset, then posts progress only for album uploads
                    // from the default source.
                    uploadPhoto(asset, 0, shareTargetId);
                    // Album uploads from the delta source post no per-asset progress.
                    if (album != null && comingFrom == SOURCE_DEFAULT) {
                        EventBus.getDefault().post(new PhotoUploadProgressEvent(
                            shareTargetId,
                            percentage,
                            index,
                            size, true));
                    }
                }
            }
        } catch (InterruptedException e) {
            // Only Thread.sleep throws this; the interrupt flag is restored and the loop stops,
            // but success keeps its current value.
            Thread.currentThread().interrupt();
            ExceptionHandler.sendException(e);
        }
    }


    @Override
    public void run() {
        // A share that is missing from the local store is treated as active.
        Boolean shareActive = true;
        success = true;
        sortUploadList();
        if (shareId != null) {
            Share share = Share.searchById(shareId);
            if (share != null) {
                shareActive = share.active();
            }
        }

        if (shareActive) {
            // Forces thumbnail, medium and large uploads regardless of the Wi-Fi-only preference
            // that UploadWorker.run() applies.
            thumbnailOnly = false;
            try {
                upload();
            } catch (Exception e) {
                success = false;
                ExceptionHandler.sendException(e);
            }
        }

        // A cancelled share returns here, before the in-progress entry is removed and before any
        // snackbar or sound.
        if (cancelUploadIfRequested(shareTargetId)) {
            LogUtil.controlledLog( TAG, "unshare -> cancelling in run()");
            return;
        }


        if(album != null){

            // The album counts as shared once any asset in the list reports uploaded().
            if(!album.shared()){
                for(AssetInterface asset : uploadList){
                    if(asset.uploaded()){
                        //album has at least 1 uploaded asset
                        this.album.shared(true);
                        break;
                    }
                }
            }
            // Removing the entry before re-posting the event lets listeners see that the upload
            // has finished.
            if(album != null && GlobalCache.getInstance().getAlbumUploadsInProgress().contains(album.albumId)){
                GlobalCache.getInstance().getAlbumUploadsInProgress().remove(album.albumId);
                long delay = 0;
                if(allAssets){
                    // delay the uploading event when all assets were uploaded
                    delay = 500;
                }
                ThreadUtil.postToUiThreadDelayed(() -> EventBus.getDefault().post(new EventUploadingEvent( album.albumId)), delay);
            }
        }

        // The snackbar is shown only if this target is still registered in SnackbarQueue; removing
        // it first stops a second worker from showing it again.
        if (!TextUtils.isEmpty(shareTargetId)
            && SnackbarQueue.getInstance().hasShareTargetIdInProgress(shareTargetId)) {
            SnackbarQueue.getInstance().removeShareTargetIdInProgress(shareTargetId);
            if (manualTrigger) {
                ShotoSnackBarUtil.enqueueSharingSuccess(shareTargetId, success);
                try {
                    // Blocks this worker thread for 4.25 s so the sound follows the snackbar;
                    // run() does not return until afterwards.
                    Thread.sleep(4250);
                    SoundHelper.getInstance().playSuccess();
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                    ExceptionHandler.sendException(e);
                }
            }
        }
    }
}

/*
 * Uploads photo and video renditions (thumbnail, medium and large) through SyncAPI and records the
 * result on the server and locally. run() either wraps a single asset or seeds every pending photo
 * and video. It picks full or thumbnail-only uploads from the manual flag and the auto-upload and
 * Wi-Fi preferences, then upload() walks the list. uploadPhoto fills missing upload data
 * (checkUrl), regenerates missing files (checkPhoto), uploads each rendition and calls
 * markAsUploaded. cleanup then posts a shared event, and an asset gets up to three attempts while
 * it is not marked external. Subclasses override upload() and use cancelUploadIfRequested to stop
 * share uploads.
 */
package com.brivora.shoto.threads.workers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.feature.share.UnShareModal;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.PhotoSharedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.tasks.UpdateShareTask;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class UploadWorker extends BatchWorker {

    /**
     * Filled by seed(), by run() for a single asset, or by a subclass constructor before upload()
     * runs.
     */
    List<AssetInterface> uploadList;

    @NonNull
    String name = "UPLOADWORKER";

    @Nullable
    AssetInterface singleAsset = null;

    /**
     * True only through the single-asset constructor; run() then uploads just singleAsset and
     * never seeds.
     */
    @Nullable
    Boolean singleOnly = false;

    /**
     * Read by uploadPhoto to skip medium uploads, by cleanup to suppress the shared event, and by
     * the retry check.
     */
    @NonNull
    Boolean thumbnailOnly = false;

    /**
     * Set true whenever uploadPhoto is entered, so run() re-enqueues a new worker only if the
     * seeded list was non-empty.
     */
    @NonNull
    Boolean recurse = false;

    @NonNull
    Boolean manualUpload = false;

    JSONObject uploadInformation;

    public UploadWorker() {
        uploadInformation = new JSONObject();
    }

    /**
     * Marks the worker as single-asset; when manual is true, run() uploads even while the app is
     * in the background.
     */
    public UploadWorker(@Nullable AssetInterface singleAsset, @NonNull Boolean manual) {
        super();
        this.singleAsset = singleAsset;
        singleOnly = true;
        manualUpload = manual;
    }


    @Override
    public void seed() {
        // Photos are queued before videos, and upload() keeps that order.
        uploadList = new ArrayList<>();
        uploadList.addAll(Photo.getAllForUpload());
        uploadList.addAll(Video.getAllForUpload());
    }

    /**
     * If any one of the three rendition files is missing, all of them are regenerated
     * synchronously on this thread before the upload.
     */
    protected void checkPhoto(@NonNull AssetInterface asset) {
        File thumb = new File(asset.getThumbnailPath());
        File medium = new File(asset.getMediumPath());
        File large = new File(asset.getLargePath());
        if (!thumb.exists() || !medium.exists() || !large.exists()) {
            new ImageResizeWorker(asset, null).run();
        }
    }

    /**
     * Returns true without network use if the large rendition is already flagged as uploaded. A
     * missing or zero-length file returns false. After a successful upload the local file is
     * deleted, so a later attempt depends on the flag.
     */
    protected Boolean uploadLarge(@NonNull AssetInterface asset) throws Exception {
        Boolean result = false;
        if (asset.uploadedLarge()) {
            result = true;
        } else {
            String path = asset.getLargePath();
            FileBarrier.checkWriting(path);

            File largeFile = new File(path);
            if (largeFile.exists() && largeFile.isFile()
                && largeFile.length() > 0) {
                SyncAPI syncAPI = SyncAPI.getInstance();
                result = syncAPI.uploadMultipart(asset.getUploadKey("large_key"),
                    asset.getUploadParams(),
                    largeFile);
                if (result) {
                    largeFile.delete();
                }
            }

        }
        return result;
    }

    /**
     * Same flow as uploadLarge for the thumbnail rendition, under the "thumbnail_key" upload key.
     */
    protected Boolean uploadThumbnail(@NonNull AssetInterface asset) throws Exception {
        Boolean result = false;
        if (asset.uploadedThumbnail()) {
            result = true;
        } else {
            String path = asset.getThumbnailPath();
            FileBarrier.checkWriting(path);
            File thumb = new File(path);
            if (thumb.exists() && thumb.isFile() && thumb.length() > 0) {
                SyncAPI syncAPI = SyncAPI.getInstance();
                result = syncAPI.uploadMultipart(asset.getUploadKey("thumbnail_key"),
                    asset.getUploadParams(),
                    thumb);
                if (result) {
                    thumb.delete();
                }
            }

        }
        return result;
    }

    /**
     * Same flow for the medium rendition; it declares only IOException, unlike the other two.
     */
    protected Boolean uploadMedium(@NonNull AssetInterface asset) throws IOException {
        Boolean result = false;
        if (asset.uploadedMedium()) {
            result = true;
        } else {
            String path = asset.getMediumPath();
            FileBarrier.checkWriting(path);
            File medium = new File(path);
            if (medium.exists() && medium.isFile() && medium.length() > 0) {
                SyncAPI syncAPI = SyncAPI.getInstance();
                result = syncAPI.uploadMultipart(asset.getUploadKey("medium_key"),
                    asset.getUploadParams(),
                    medium);
                if (result) {
                    medium.delete();
                }
            }
        }
        return result;
    }

    /**
     * Thumbnail and medium flags are stored on the asset's upload info, while the large flag is
     * sent only as a request parameter. The PUT goes to /videos/ or /photos/ followed by the asset
     * id.
     */
    public void markAsUploaded(@NonNull AssetInterface asset, @NonNull Boolean thumbnail,
            @NonNull Boolean medium, @NonNull Boolean large, @Nullable String shareTargetId) {
        SyncAPI syncAPI = SyncAPI.getInstance();
        Boolean isVideo = asset instanceof Video;
        String path = isVideo ? "/videos/" : "/photos/";
        String uploadUrl = SyncAPI.getUserUrlV2(path + asset.getAssetId());

        RequestParams params = new RequestParams();
        if (thumbnail) {
            asset.setUploadInfo(States.AssetKeys.uploadedThumbnail, true);
        }
        if (medium) {
            asset.setUploadInfo(States.AssetKeys.uploadedMedium, true);
        }
        if (large) {
            params.put(States.AssetKeys.uploadedLarge.value(), true);
        }
        // Both renditions uploaded means the asset is external: the server gets "external" and the
        // local field becomes 1, the value the retry check in uploadPhoto compares getExternal()
        // against.
        if (thumbnail && medium) {
            params.put("external", true);
            if (asset instanceof Photo) {
                ((Photo) asset).external = 1;
            } else if (isVideo) {
                ((Video) asset).external = 1;
            }
        }
        syncAPI.put(new Request(uploadUrl, "users/photos"), params);

        Set<String> cancelableShareTargetIds = UnShareHelper.getInstance().getcancelAbleShareTargetIdSet();
        // For a target being unshared, each of its shares is updated as a background task instead
        // of saving the asset locally.
        if(shareTargetId != null && cancelableShareTargetIds.contains(shareTargetId)){
            UnShareModal unShareModal = UnShareHelper.getInstance().getUnShareModal(shareTargetId);
            for(String shareId : unShareModal.getShareIds()){
                UpdateShareTask updateTask = new UpdateShareTask(shareId, States.status.active, true, unShareModal);
                updateTask.executeBackground();
            }

        } else {
            // The local save happens only when the PUT just made reported success.
            if (syncAPI.getSuccess()) {
                if (asset instanceof Photo) {
                    ((Photo) asset).save();
                } else if (isVideo) {
                    ((Video) asset).save();
                }
            }
        }
    }

    public void upload() {
        for (int i = 0; i < uploadList.size(); i++) {
            AssetInterface asset = uploadList.get(i);
            uploadPhoto(asset, 0);
        }
    }

    /**
     * attempt is incremented on entry, so a call with 0 runs attempts 1, 2 and 3 and stops once
     * attempt reaches 3. Assets that are just taken or already uploaded are skipped.
     */
    public void uploadPhoto(@NonNull AssetInterface asset, int attempt) {
        attempt++;
        recurse = true;
        Boolean success = true;
        if (!asset.status(States.status.justTaken) && !asset.uploaded()) {
            try {
                Boolean thumbnail = false, medium = false, large = false;
                // May replace the asset with a freshly loaded instance, so every step below uses
                // the reloaded object.
                asset = checkUrl(asset);
                checkPhoto(asset);
                if (thumbnailOnly) {
                    thumbnail = uploadThumbnail(asset);
                    success = success && thumbnail;
                } else {
                    thumbnail = uploadThumbnail(asset);
                    medium = uploadMedium(asset);
                    success = success && thumbnail && medium;
                }
                // The large rendition is tried only when its upload URL is longer than 5
                // characters. Success then also needs medium, so in thumbnail-only mode it is
                // false because medium stays false.
                String largeUrl = asset.getUploadUrl(BaseImageView.size.large);
                if (!TextUtils.isEmpty(largeUrl) && largeUrl.length() > 5) {
                    large = uploadLarge(asset);
                    success = success && medium && large;
                }
                // Called even after partial failure, with each rendition's own flag, so successful
                // parts are still recorded.
                markAsUploaded(asset, thumbnail, medium, large, "");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                success = false;
            }
            cleanup(success, asset);
            // The retry condition does not check success: any non-external asset is retried (in
            // full mode) until the third attempt, with its upload info cleared first.
            if (asset.getExternal() != 1 && attempt != 3 && !thumbnailOnly) {
                asset.setUploadInfo(null);
                uploadPhoto(asset, attempt);
            }
        }
    }

    /**
     * Share-target variant. The large rendition is gated on the "large_key" upload key rather than
     * the URL, and it returns right after markAsUploaded if the target is being unshared, skipping
     * cleanup and retry. Retries call the two-argument overload, which passes "" as the target.
     */
    public void uploadPhoto(AssetInterface asset, int attempt, @Nullable String shareTargetId) {
        attempt++;
        recurse = true;
        Boolean success = true;
        if (!asset.status(States.status.justTaken) && !asset.uploaded()) {
            try {
                Boolean thumbnail = false, medium = false, large = false;
                asset = checkUrl(asset);
                checkPhoto(asset);
                if (thumbnailOnly) {
                    thumbnail = uploadThumbnail(asset);
                    success = success && thumbnail;
                } else {
                    thumbnail = uploadThumbnail(asset);
                    medium = uploadMedium(asset);
                    success = success && thumbnail && medium;
                }
                String largeUrl = asset.getUploadKey("large_key");
                if (!TextUtils.isEmpty(largeUrl) && largeUrl.length() > 5) {
                    large = uploadLarge(asset);
                    success = success && medium && large;
                }
                markAsUploaded(asset, thumbnail, medium, large, shareTargetId);
                if (cancelUploadIfRequested(shareTargetId) ) {
                    return;
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                success = false;
            }
            cleanup(success, asset);
            if (asset.getExternal() != 1 && attempt != 3 && !thumbnailOnly) {
                asset.setUploadInfo(null);
                uploadPhoto(asset, attempt);
            }
        }
    }

    /**
     * Posts PhotoSharedEvent only for a successful full upload of an asset that is shared.
     */
    protected void cleanup(@NonNull Boolean success, AssetInterface asset) {
        if (success && !thumbnailOnly) {
            if (asset.shared()) {
                EventBus.getDefault().post(new PhotoSharedEvent(asset.getAssetId(),
                    asset.getAlbumId()));
            }
        }
    }

    /**
     * Runs PhotoUploadDataWorker synchronously, then reloads the asset by id so the new upload
     * data is visible to the caller.
     */
    public AssetInterface checkUrl(@NonNull AssetInterface asset) {
        if (asset.missingUploadData()) {
            new PhotoUploadDataWorker(asset).run();
            if (asset instanceof Photo) {
                asset = Photo.searchById(asset.getAssetId());
            } else if (asset instanceof Video) {
                asset = Video.searchById(asset.getAssetId());
            }
        }
        return asset;
    }

    @Override
    public void run() {
        // Automatic uploads run only while the app is in the foreground; manual ones run
        // regardless.
        if (!Util.inBackground() || manualUpload) {
            if (singleOnly) {
                uploadList = new ArrayList<>();
                uploadList.add(singleAsset);
            }
            if (manualUpload) {
                thumbnailOnly = false;
                upload();
            } else if (PreferencesUtil.getAutoUpload()) {
                Boolean isWifi = Util.getWifiConnected();
                Boolean uploadWifi = PreferencesUtil.getAutoUploadWifi();
                // With the Wi-Fi-only preference on, anything off Wi-Fi uploads thumbnails only;
                // with it off, thumbnailOnly keeps its current value.
                if (uploadWifi) {
                    thumbnailOnly = !isWifi;
                }
                if (!singleOnly) {
                    seed();
                    upload();
                    // Queues a fresh worker that reseeds, so assets still pending after this pass
                    // are picked up again.
                    if (recurse) {
                        UploadWorker worker = new UploadWorker();
                        UploadQueue queue = UploadQueue.getInstance();
                        queue.enqueueTask(worker);
                    }
                }
            }
        }
    }


    /**
     * A null or empty target never cancels; otherwise the upload is cancelled exactly when the
     * target is in UnShareHelper's cancelable set.
     */
    protected boolean cancelUploadIfRequested(String shareTargetId){
        if(shareTargetId != null && !shareTargetId.isEmpty()){
            return UnShareHelper.getInstance().getcancelAbleShareTargetIdSet().contains(shareTargetId);
        }
        return false;
    }

}

/*
 * Saves a persisted job's photos and videos into local download files, reports progress per asset,
 * and deletes the job only when every asset succeeded. The album, trip or envelope id from the job
 * parameters names the batch in the in-progress set and in the events sent at the start, per asset
 * and at the end. A photo is taken from an existing download file, else copied from the image
 * pipeline's disk cache, else fetched from its remote download URL; videos skip the cache step.
 * Saved photos get an EXIF user comment marking them as downloaded, and a toast with the asset
 * count ends the run.
 */
package com.brivora.shoto.threads.workers;

import android.media.ExifInterface;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.DownloadCompletedEvent;
import com.brivora.shoto.lib.eventbus.events.EventUploadingEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoUploadProgressEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.runnables.DownloadImageRunnable;
import com.brivora.shoto.threads.runnables.DownloadVideoRunnable;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class DownloadWorker extends PersistedWorker {

    public DownloadWorker(Long jobId, JSONObject params) {
        super(jobId, params);
    }

    @Override
    public void run() {
        // The same key is added to downloadsInProgress here and removed at the end, so both must
        // come from this one lookup.
        String identifier = getIdentifier(parameters);

        GlobalCache.getInstance().getDownloadsInProgress().add(identifier);
        EventBus.getDefault().post(new EventUploadingEvent(identifier, true));

        // total below counts the models these searches return, not the ids in the parameters.
        List<String> photoIds = JsonUtil.toList(JsonUtil.safeJsonArray(parameters, States.extras.photoIds.value()));
        List<String> videoIds = JsonUtil.toList(JsonUtil.safeJsonArray(parameters, States.extras.videoIds.value()));
        List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(photoIds));
        List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(videoIds));

        List<AssetInterface> assets = new ArrayList<AssetInterface>();

        assets.addAll(photos);
        assets.addAll(videos);

        Boolean failures = false;

        // With no assets total is zero, the loop never runs, failures stays false and the job is
        // deleted.
        final int total = assets.size();
        int count = 0;

        for (final AssetInterface asset : assets) {
            count++;

            // Progress is sent before the asset is handled, and the float cast avoids integer
            // division: with 4 assets the events are 25, 50, 75, 100.
            float uploadProgress = (float) count / total * 100.0f;
            int progress = Math.round(uploadProgress);
            EventBus.getDefault().post(new PhotoUploadProgressEvent(identifier, progress));

            Boolean downloaded = false;
            String downloadPath = getDownloadPath(asset);

            File downloadFile = new File(downloadPath);
            // A file already at the destination counts as done, with no copy, download or EXIF
            // tagging.
            if (downloadFile.exists()) {
                downloaded = true;
            } else if (asset instanceof Photo) {
                // The cache key is built from the full-size URL the same way the image pipeline
                // builds it, so a photo already loaded at full size is copied from disk instead of
                // downloaded.
                ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(asset.getUrl(BaseImageView.size.full)));
                CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
                BinaryResource resource = ImagePipelineFactory
                        .getInstance()
                        .getMainFileCache()
                        .getResource(cacheKey);

                if (resource != null) {
                    FileBinaryResource fileBinaryResource = (FileBinaryResource) resource;
                    File cacheFile = fileBinaryResource.getFile();

                    if (cacheFile != null) {
                        // Any exception from the barrier checks or the copy is reported and leaves
                        // downloaded false, so the remote fallback below still runs.
                        try {
                            if (cacheFile.exists()) {
                                FileBarrier.checkWriting(cacheFile.getPath());
                                FileBarrier.checkWriting(downloadPath);

                                FileUtil.copyFile(cacheFile, downloadFile, null);

                                markDownloadedInExif(downloadFile.getAbsolutePath());

                                downloaded = true;
                            }
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                }
            }

            // Reached for assets found neither at the destination nor in the cache.
            if (! downloaded) {
                if (asset instanceof Photo) {
                    DownloadImageRunnable downloader = new DownloadImageRunnable(
                            asset,
                            BaseImageView.size.full,
                            asset.getRemoteDownload(
                                    BaseImageView.size.full,
                                    new AtomicReference<>(BaseImageView.size.full)
                            ),
                            true
                    );
                    downloader.performDownload();

                    // Success is judged by checking the expected file afterwards, not by a result
                    // from performDownload; a missing or zero-length file counts as a failure.
                    File file = new File(FileUtil.getDownloadPath(asset.getAssetId(), asset.getUserId()));

                    if (file.exists() && file.length() > 0) {
                        markDownloadedInExif(file.getAbsolutePath());

                        downloaded = true;
                    }
                } else {
                    DownloadVideoRunnable downloader = new DownloadVideoRunnable(
                            asset,
                            BaseImageView.size.full,
                            asset.getRemoteDownload(
                                    BaseImageView.size.full,
                                    new AtomicReference<>(BaseImageView.size.full)
                            ),
                            true
                    );
                    downloader.performDownload();

                    // Videos count as downloaded as soon as performDownload returns, with no file
                    // check, so only photo outcomes can set failures.
                    downloaded = true;
                }
            }

            if (! downloaded) {
                failures = true;
            }
        }

        // The job is deleted only when no asset failed; otherwise it stays stored.
        if (! failures) {
            Job job = Job.searchById(jobId);

            if (job != null) {
                job.delete();
            } else {
                // A missing job at this point is reported only when crash reporting is enabled.
                if (Constants.ACTIVATE_CRASHLYTICS) {
                    final RuntimeException exception = new RuntimeException("Failed to delete download job");
                    Crashlytics.logException(exception);
                }
            }
        }

        // Removed before the final events, so listeners that read downloadsInProgress see the
        // batch as finished.
        GlobalCache.getInstance().getDownloadsInProgress().remove(identifier);

        EventBus.getDefault().post(new EventUploadingEvent(identifier, true));
        // The second argument is true only when every asset succeeded.
        EventBus.getDefault().post(new DownloadCompletedEvent(identifier, !failures));

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // The count covers all found assets, including any that failed.
                DynamicLabel done = new DynamicLabel("label:toast:download:end", Util.getString(R.string.toast_download_end), new DynamicLabel.Context("count", Util.getPluralPhotos(assets.size())));
                ToastUtil.makeShortToast(done.getBody());
            }
        });
    }

    /**
     * Writes "downloaded=true" into the EXIF user comment and saves the file in place. An
     * IOException is reported and ignored, and the caller still counts the asset as downloaded.
     */
    private void markDownloadedInExif(String absolutePath) {
        try {
            // Tag the file as downloaded in its EXIF user comment
            ExifInterface exifInterface = new ExifInterface(absolutePath);

            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, "downloaded=true");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Photos and videos use separate path helpers; the photo path is the same one the remote
     * fallback checks after downloading.
     */
    private String getDownloadPath(AssetInterface asset) {
        if (asset instanceof Photo) {
            return FileUtil.getDownloadPath(asset.getAssetId(), asset.getUserId());
        }
        return FileUtil.getVideoDownloadPath(asset.getAssetId(), asset.getUserId());
    }

    @Override
    public Boolean validations(JSONObject params) {
        // The photoIds key is required even for video-only jobs, plus a non-empty identifier;
        // videoIds is optional.
        return params.has(States.extras.photoIds.value()) && !getIdentifier(params).isEmpty();
    }

    /**
     * Tries the album id, then the trip id, then the envelope id, and returns the first non-empty
     * one; returns empty when none is set.
     */
    protected String getIdentifier(JSONObject params) {
        String identifier = JsonUtil.safeJsonString(params, States.extras.albumId.value());
        if (identifier.isEmpty()) {
            identifier = JsonUtil.safeJsonString(params, States.extras.tripId.value());
        }

        if (identifier.isEmpty()) {
            identifier = JsonUtil.safeJsonString(params, States.extras.envelopeId.value());
        }

        return identifier;
    }
}

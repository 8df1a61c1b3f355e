/*
 * Backs up the user's local photos and videos that still match the backup filter, a few at a time.
 * run checks the Wi-Fi preferences, then seed loads up to three records, photos first and then
 * videos, sorts them by StartedAt and uploads each one. Afterwards run checks whether any records
 * still match and, if auto upload is on, queues a fresh worker for the next batch. The static
 * instance points at the newest worker so the UI can cancel it, and it is cleared when backup
 * finishes or is cancelled.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetBackupFinishedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetBackupStartedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetBackupUpdateEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.UploadQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssetBackupWorker extends UploadWorker {

  /**
   * Every constructor overwrites this, so the queued follow-up worker becomes the instance before
   * the current one finishes.
   */
  private static AssetBackupWorker instance;

  private static int BATCH_SIZE = 3;

  /**
   * Checked between uploads, so an upload that has already started finishes before the worker
   * stops.
   */
  AtomicBoolean cancelled = new AtomicBoolean(false);

  List<AssetInterface> assets;

  public AssetBackupWorker() {
    super();
    instance = this;
    assets = new ArrayList<>();
    EventBus.getDefault().post(new AssetBackupStartedEvent());

  }

  public static AssetBackupWorker getInstance() {
    return instance;
  }

  public void cancel() {
    if (!cancelled.get()) {
      cancelled.set(true);
    }
  }

  public Boolean isCancelled() {
    return cancelled.get();
  }

  private void sortUploadList() {
    if (assets == null || assets.isEmpty()) {
      return;
    }

    // Sorts ascending by StartedAt, which reverses the descending order of the queries and mixes
    // photos with videos.
    Collections.sort(assets, (asset1, asset2) -> asset1.getStartedAt().compareTo(asset2.getStartedAt()));
  }

  @Override public void upload() {
    int uploadSize = assets.size();

    // Photos and videos both go through uploadPhoto, and an update event follows each upload.
    for (int i = 0; i < uploadSize && !isCancelled(); i++) {
      AssetInterface asset = assets.get(i);
      LogUtil.controlledLog("NOX", "Uploading Asset: " + asset.getName());
      uploadPhoto(asset,0);
      EventBus.getDefault().post(new AssetBackupUpdateEvent());
    }
  }

  @Override public void run() {
    // check for wifi state
    boolean wifiOnly = PreferencesUtil.getAutoUploadWifi();
    // Runs when Wi-Fi-only is off or the data preference is on; otherwise it needs Wi-Fi. The
    // early return posts no finished event and leaves instance set.
    boolean job = !wifiOnly || PreferencesUtil.getAutoUploadDataWifi() || (wifiOnly && Util.getWifiConnected());

    if (!job) {
      //No backup to be done
      return;
    }

    boolean haveMorePhotos = false;
    boolean haveMoreVideos = false;
    try {
      seed();
      if (isCancelled()) {
        EventBus.getDefault().post(new AssetBackupFinishedEvent());
        instance = null;
        return;
      }

      // Uses the same filter as seed; any match, together with auto upload, queues another worker
      // for the next batch.
      haveMorePhotos = new Select().from(Photo.class)
        .where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (External IS NULL OR External = 0)", Constants.user_id())
        .exists();
      haveMoreVideos = new Select().from(Video.class)
        .where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (External IS NULL OR External = 0)", Constants.user_id())
        .exists();

      if (PreferencesUtil.getAutoUpload()) {
        if (haveMorePhotos || haveMoreVideos) {
          UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
        }
      }
    } catch (Exception e) {
      ExceptionHandler.sendException(e);
    }

    // When an exception leaves both flags false, the finished event is still posted here.
    if (!haveMorePhotos && !haveMoreVideos) {
      EventBus.getDefault().post(new AssetBackupFinishedEvent());
      instance = null;
    }
  }

  @Override public void seed() {
    if (isCancelled()) {
      return;
    }

    assets.clear();

    List<Photo> photos = new Select().from(Photo.class)
      .where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (External IS NULL OR External = 0)", Constants.user_id())
      .orderBy("StartedAt DESC")
      .limit(BATCH_SIZE)
      .execute();
    assets.addAll(photos);

    // For example, 1 photo found leaves room for 2 videos, while 3 photos fill the batch and skip
    // the video query.
    int remainder = BATCH_SIZE - photos.size();

    if (remainder > 0) {
      List<Video> videos = new Select().from(Video.class)
        .where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (External IS NULL OR External = 0)", Constants.user_id())
        .orderBy("StartedAt DESC")
        .limit(remainder)
        .execute();
      assets.addAll(videos);
    }

    sortUploadList();

    if (isCancelled()) {
      return;
    }

    // Inherited flag; cleared so full assets are uploaded rather than thumbnails only.
    thumbnailOnly = false;

    upload();


    if (isCancelled()) {
      return;
    }
  }
}

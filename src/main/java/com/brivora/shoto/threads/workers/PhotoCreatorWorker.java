/*
 * Finds images and videos in the device MediaStore that the local database does not yet hold,
 * uploads them in batches, and stores the rows the server sends back as Photo, Video and Album
 * records. run() leads to performManualRun(), which calls seed(). seed() scans both cursors into
 * JSON keyed by MediaStore _ID, marks stored assets whose files are gone as deleted, and builds
 * the upload arrays. postBatches() then sends those arrays. On success it passes the response to
 * createPhotosAndAlbums() and createVideos(). When the network is unreachable it creates
 * just-taken placeholder rows instead. The static photoNames and videoNames maps link each _ID to
 * its file path between the scan and the insert, so the scan must run before any upload or insert.
 */
package com.brivora.shoto.threads.workers;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.EventOBAssetsCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.eventbus.events.profile.LoadAvatarAfterOnboardEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.CursorUtil;
import com.brivora.shoto.lib.util.DoubleUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.RichMediaModel;
import com.brivora.shoto.presenter.workers.WallpaperDownloadUtil;
import com.brivora.shoto.threads.queues.HighPriorityQueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * BatchWorker subclass whose run() is the entry point. Each instance keeps the known-path set and
 * the last built batches across the follow-up rounds that performManualRun chains on the same
 * object.
 */
public class PhotoCreatorWorker extends BatchWorker {

    /**
     * Checked at the top of run(). When it is true, run() returns before seeding. Follow-up rounds
     * also go through run(), so setting this flag ends a chain of rounds too.
     */
    public static AtomicBoolean STOP_PHOTO_CREATOR_GLOBALLY = new AtomicBoolean(false);
    public static boolean RUN_PHOTO_CREATOR_MANUALLY = false;
    /**
     * Maps MediaStore _ID to file path. iteratePhotoCursor fills it; the insert step and the
     * offline placeholder step read it to recover the file name from the "i" id the server echoes
     * back. It is static, so all instances share it, and each constructor call replaces it.
     */
    static SparseArray<String> photoNames;
    static SparseArray<String> videoNames;
    /**
     * Set by createPhotoBatches when photos were left out because the batch was already full.
     */
    private boolean hasMorePhotosDataToProcess = false;
    private boolean hasMoreVideosDataToProcess = false;
    /**
     * Becomes true as soon as a batched asset's id appears in the stored onboarding submission
     * list. Nothing in this class resets it, so it stays true for the rest of this instance's
     * life.
     */
    private boolean hasEventOBAssets = false;
    /**
     * Holds the outcome of the most recent upload. performManualRun chains another round only when
     * this is true, so a failed post ends the chain.
     */
    private boolean lastBatchPosted = false;
    /**
     * Maximum number of assets in one upload. Prioritized onboarding assets and ordinary assets
     * count toward the same limit.
     */
    private int PHOTOS_BATCH_SIZE = 2000;

    /**
     * Holds the batch built by the latest createPhotoBatches call. Each call replaces the array
     * rather than appending to it.
     */
    JSONArray photosDatum ;
    JSONArray videosDatum;

    /**
     * Holds the paths of stored Photo and Video rows that are not in justTaken status. The cursor
     * scans skip these paths, so files already on record are not sent again. The set only grows
     * while this instance lives.
     */
    Set<String> alreadySavedPaths;




    public PhotoCreatorWorker() {
        photoNames = new SparseArray<>();
        videoNames = new SparseArray<>();
        photosDatum = new JSONArray();
        videosDatum = new JSONArray();
        alreadySavedPaths = new HashSet<>();
    }

    /**
     * Inserts the server's photo rows through one compiled INSERT. It then upserts each returned
     * album, updates later internal dates on albums that were only referenced by photos, and
     * optionally removes just-taken placeholders. Errors inside the inner block are reported. The
     * album events are still posted afterwards, carrying the ids collected up to the point of
     * failure.
     */
    public static void createPhotosAndAlbums(JSONArray photos, JSONArray albums, Boolean insertWithTransaction, boolean shouldDeleteJustTakenPhotos) {
        try {
            Set<String> albumIds = new HashSet<>();
            int length = photos.length();
            int albumsLength = albums.length();
            List<Album> updatedAlbums = new ArrayList<>();

            try {
                // Without a transaction, each INSERT and model save commits on its own. With one,
                // any exception before setTransactionSuccessful leaves endTransaction to roll back
                // the whole call.
                if (insertWithTransaction) {
                    ActiveAndroid.beginTransaction();
                }

                // Maps album id to the greatest "sa" value among the photos inserted here, filled
                // through setInternalDate.
                final HashMap<String, String> internalDates = new HashMap<>();
                SQLiteStatement photoStatement = ActiveAndroid.getDatabase().compileStatement("INSERT INTO Photo(Name, UserId, AlbumId, Privacy, Status, Location, PhotoId, StartedAt, CreatedAt, LocalId, Network, FaceCount, MediaType, NetworkSubtype) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                for (int photoIndex = 0; photoIndex < length; photoIndex++) {

                    JSONObject photo = photos.getJSONObject(photoIndex);

                    Integer localId = JsonUtil.safeJsonInt(photo, "i");
                    // Looks up the path by the echoed local id. The photoNames entry must come
                    // from the scan in this process, or the Name column gets a null.
                    String photoName = photoNames.get(localId);
                    // The cursor scan skips any path that has a stored RichMediaModel, so the
                    // entry is removed now that a real row exists for the path.
                    PreferencesUtil.removeRichMediaModel(photoName);


                    JSONArray locations = JsonUtil.safeJsonArray(photo, "loc");
                    String startAt = JsonUtil.safeJsonString(photo, "sa");
                    String albumId = JsonUtil.safeJsonString(photo, "a_id");

                    Integer networkType = JsonUtil.safeJsonInt(photo, "_ne");
                    String mediaType = JsonUtil.safeJsonString(photo, "mt");
                    String networkSubType = JsonUtil.safeJsonString(photo, "nw_st");
                    String photoId = JsonUtil.safeJsonString(photo, "id");
                    String userId = JsonUtil.safeJsonString(photo, "u_id");
                    JsonUtil.safeJsonString(photo, "target_id");
                    String target = JsonUtil.safeJsonString(photo, "target_type");
                    // Defaults to -1 when the server sends no "fc". Rows targeted as MediaCompose
                    // are forced to 0, and after the insert that 0 is also reported through
                    // FaceDetectorWorker.
                    int faceCount = -1;
                    if (TextUtils.isEmpty(userId)) {
                        userId = "";
                    }

                    if (photo.has("fc")) {
                        faceCount = JsonUtil.safeJsonInt(photo, "fc");
                    }
                    if (target.equals("MediaCompose")) {
                        faceCount = 0;
                    }
                    // Binds values in the exact column order of the INSERT above. Numeric values
                    // are turned into strings by concatenation, and privacy and status codes are
                    // converted to their stored text form.
                    photoStatement.bindAllArgsAsStrings(new String[]{photoName, userId, albumId, JsonUtil.convertPrivacy(JsonUtil.safeJsonInt(photo, "_pr")), JsonUtil.convertStatus(JsonUtil.safeJsonInt(photo, "_st")), locations.toString(), JsonUtil.safeJsonString(photo, "id"), startAt, JsonUtil.safeJsonString(photo, "u_at"), localId + "", networkType + "", faceCount + "", mediaType, networkSubType});
                    photoStatement.execute();
                    if (target.equals("MediaCompose")) {
                        FaceDetectorWorker worker = new FaceDetectorWorker();
                        worker.sendFaceCount(0, photoId);
                    }
                    setInternalDate(startAt, albumId, internalDates);
                    // Collects ids for the AlbumCreatedEvent. The set removes duplicates, so an
                    // album with many photos is listed once.
                    albumIds.add(albumId);
                }
                // The statement is closed only on the normal path. If a row throws, execution
                // jumps to the catch block before this line.
                photoStatement.close();

                for (int albumIndex = 0; albumIndex < albumsLength; albumIndex++) {
                    JSONObject album = albums.getJSONObject(albumIndex);
                    // Album.updateOrCreate takes a map, so the JSON object is converted before the
                    // started_at check below.
                    Map<String, Object> albumMap = JsonUtil.convertJson(album);
                    // Despite its name, this variable holds the latest photo date recorded for
                    // this album, or null when no inserted photo belongs to it.
                    String albumId = internalDates.get(JsonUtil.safeJsonString(album, "id"));
                    if (albumId != null) {
                        String albumDate = (String) albumMap.get("started_at");
                        // Moves started_at forward when the latest photo is newer, using string
                        // order. For example, with started_at "s1" and a photo date "s2" where
                        // "s1" < "s2", the album is saved with "s2".
                        if (albumDate.compareTo(albumId) < 0) {
                            albumMap.put("started_at", albumId);
                        }
                        internalDates.remove(albumId);
                    }
                    Album savedAlbum = Album.updateOrCreate(albumMap);
                    updatedAlbums.add(savedAlbum);
                }

                // Handles album ids that still have an entry in internalDates. It loads their
                // stored Album rows and saves the photo date as internalDate only where it is
                // later than startedAt.
                if (!internalDates.isEmpty()) {
                    List<Album> albumsToUpdateInternalDate = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(internalDates.keySet()));
                    for (Album albumToSave : albumsToUpdateInternalDate) {
                        String internalDate = internalDates.get(albumToSave.albumId);
                        if (albumToSave.startedAt.compareTo(internalDate) < 0) {
                            albumToSave.internalDate = internalDate;
                            albumToSave.save();
                        }
                    }
                }
                // Runs inside the same transaction, so placeholder deletion rolls back together
                // with the inserts when any step fails.
                if (shouldDeleteJustTakenPhotos) {
                    deleteJustTakenPhotos();
                }
                if (insertWithTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            } finally {
                if (insertWithTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }

            // Posted after the transaction closes, so listeners query committed data, or the
            // rolled-back state when something failed.
            EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
            for (Album album : updatedAlbums) {
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(album.albumId));
            }

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }


    /**
     * Mirrors createPhotosAndAlbums for videos. There is no face count and no album upsert. The
     * per-album latest dates are computed but not applied to albums here, and only an
     * AlbumCreatedEvent is posted at the end.
     */
    public static void createVideos(JSONArray videos, Boolean insertWithTransaction, boolean shouldDeleteJustTakenVideos) {
        try {
            int videosLength = videos.length();
            Set<String> albumIds = new HashSet<>();

            try {
                if (insertWithTransaction) {
                    ActiveAndroid.beginTransaction();
                }

                final HashMap<String, String> internalDates = new HashMap<>();
                SQLiteStatement videoStatement = ActiveAndroid.getDatabase().compileStatement("INSERT INTO Video(Name, UserId, AlbumId, Privacy, Status, Location, VideoId, StartedAt, CreatedAt, LocalId, Network, MediaType, NetworkSubtype) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                for (int videoIndex = 0; videoIndex < videosLength; videoIndex++) {

                    JSONObject video = videos.getJSONObject(videoIndex);

                    Integer localId = JsonUtil.safeJsonInt(video, "i");
                    // Reads videoNames, which iterateVideoCursor fills for the same ids, so the
                    // scan in this process must come first.
                    String videoName = videoNames.get(localId);

                    JSONArray locations = JsonUtil.safeJsonArray(video, "loc");
                    String startAt = JsonUtil.safeJsonString(video, "sa");
                    String albumId = JsonUtil.safeJsonString(video, "a_id");

                    Integer networkType = JsonUtil.safeJsonInt(video, "_ne");
                    String mediaType = JsonUtil.safeJsonString(video, "mt");
                    String networkSubType = JsonUtil.safeJsonString(video, "nw_st");

                    PreferencesUtil.removeRichMediaModel(videoName);

                    // Binds thirteen strings matching the thirteen columns of the video INSERT,
                    // with no FaceCount column.
                    videoStatement.bindAllArgsAsStrings(new String[]{videoName, JsonUtil.safeJsonString(video, "u_id"), albumId, JsonUtil.convertPrivacy(JsonUtil.safeJsonInt(video, "_pr")), JsonUtil.convertStatus(JsonUtil.safeJsonInt(video, "_st")), locations.toString(), JsonUtil.safeJsonString(video, "id"), startAt, JsonUtil.safeJsonString(video, "u_at"), localId + "", networkType + "", mediaType, networkSubType});
                    videoStatement.execute();
                    setInternalDate(startAt, albumId, internalDates);
                    albumIds.add(albumId);
                }
                videoStatement.close();
                if (shouldDeleteJustTakenVideos) {
                    deleteJustTakenVideos();
                }
                if (insertWithTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            } finally {
                if (insertWithTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }

            EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));


        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Keeps the greatest startAt per album by string comparison. Example: for album "a1", adding
     * "s2" to an empty map stores "s2". Adding "s1" afterwards, where "s1" < "s2", leaves "s2"
     * unchanged.
     */
    private static void setInternalDate(String startAt, String albumId, Map<String, String> internalDates) {
        String internalDate = internalDates.get(albumId);
        if (internalDate == null || internalDate.compareTo(startAt) < 0) {
            internalDates.put(albumId, startAt);
        }
    }

    /**
     * Loads every Photo row whose Name matches a just-taken placeholder name and cleanDeletes the
     * placeholder for each match. The two refresh events are posted once, and only if something
     * was deleted. A failure is reported without reaching the caller's catch.
     */
    private static void deleteJustTakenPhotos() {
        try {
            HashMap<String, Photo> justTakenMap = Photo.getJustTaken();
            if (justTakenMap.size() > 0) {
                List<Photo> realPhotos = ModelUtil.searchIn(Photo.class, "Name", new ModelUtil.ParamsList(justTakenMap.keySet()));
                Boolean updatedPhotos = false;
                for (Photo photo : realPhotos) {
                    Photo justTakenPhoto = justTakenMap.get(photo.name);
                    if (justTakenPhoto != null) {
                        justTakenPhoto.cleanDelete();
                        updatedPhotos = true;
                    }
                }
                if (updatedPhotos) {
                    EventBus.getDefault().post(new AlbumDeletedEvent(null));
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Video counterpart of deleteJustTakenPhotos. It posts the same two album events when at least
     * one placeholder was removed.
     */
    private static void deleteJustTakenVideos() {
        try {
            HashMap<String, Video> justTakenMap = Video.getJustTaken();
            if (justTakenMap.size() > 0) {
                List<Video> realVideos = ModelUtil.searchIn(Video.class, "Name", new ModelUtil.ParamsList(justTakenMap.keySet()));
                Boolean updatedVideos = false;
                for (Video video : realVideos) {
                    Video justTakenVideo = justTakenMap.get(video.name);
                    if (justTakenVideo != null) {
                        justTakenVideo.cleanDelete();
                        updatedVideos = true;
                    }
                }
                if (updatedVideos) {
                    EventBus.getDefault().post(new AlbumDeletedEvent(null));
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Both coordinates face the same test. (0, 12.5) is rejected because one value is zero, while
     * (95, 30) passes because the bound is ±180 for latitude as well.
     */
    protected Boolean locationValid(double latitude, double longitude) {
        return validLocationPoint(latitude) && validLocationPoint(longitude);
    }

    // Rejects zero and out-of-range coordinates.
    protected Boolean validLocationPoint(double point) {
        return !DoubleUtil.isEqualTo(point, 0) && point <= 180 && point >= -180;
    }

    /**
     * Converts each qualifying MediaStore image row into a JSON object stored in photosArray under
     * its _ID, and records the path in photoNames. A row qualifies when it is outside the
     * wallpaper download folder, not already saved, has a valid name, is larger than 10 KB, and
     * has a nonzero date. The finally block closes the cursor whatever happens, so callers must
     * not reuse it.
     */
    protected void iteratePhotoCursor(Cursor cursor, SparseArray<JSONObject> photosArray) {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int timeColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int latColumn = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int lngColumn = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int localIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    do {
                        // A row that fails to serialize is reported and skipped
                        try {
                            JSONObject savedPhoto = new JSONObject();
                            String name = cursor.getString(nameColumn);
                            long bytes = cursor.getLong(sizeColumn);
                            // Integer division rounds down. For example, 11,000 bytes gives 10 and
                            // is skipped, while 11,264 bytes gives 11 and passes the size > 10
                            // check.
                            long size = bytes / 1024;

                            if (!name.startsWith(WallpaperDownloadUtil.WALLPAPER_DOWNLOAD_FOLDER) && !alreadySavedPaths.contains(name) && Photo.validName(name) && size > 10) {
                                long startedAt = cursor.getLong(timeColumn);
                                try {
                                    // MediaStore reports 0 when DATE_TAKEN is unknown, so the date
                                    // is read from the file instead. If that still yields 0 or
                                    // throws IOException, the row is dropped by the check below.
                                    if (startedAt == 0) {
                                        startedAt = FileUtil.getDateTaken(name);
                                    }
                                } catch (IOException e) {
                                    ExceptionHandler.sendException(e);
                                }
                                RichMediaModel mediaModel = PreferencesUtil.getRichMediaModel(name);
                                if (startedAt != 0 && mediaModel == null) {
                                    double latitude = cursor.getDouble(latColumn);
                                    double longitude = cursor.getDouble(lngColumn);
                                    if (locationValid(latitude, longitude)) {
                                        // Coordinates are stored as [longitude, latitude]. "loc"
                                        // is left out entirely when either value fails
                                        // locationValid.
                                        JSONArray location = new JSONArray();
                                        location.put(longitude);
                                        location.put(latitude);
                                        savedPhoto.put("loc", location);
                                    }
                                    // The same _ID serves as the sparse-array key, the photoNames
                                    // key, and the "i" field. The server returns "i" so that
                                    // createPhotosAndAlbums and postBatches can recover the path.
                                    Integer localId = cursor.getInt(localIdColumn);
                                    savedPhoto.put("sa", TimeUtil.getISODate(startedAt));
                                    savedPhoto.put("i", cursor.getInt(localIdColumn));
                                    savedPhoto.put("b", bytes);
                                    photosArray.put(localId, savedPhoto);
                                    photoNames.put(localId, name);
                                    boolean isOther = Photo.isOther(name);
                                    if (isOther) {
                                        savedPhoto.put("_ne", States.networkType.others.value());
                                    } else {
                                        savedPhoto.put("_ne", States.networkType.contacts.value());
                                    }

                                    String networkSubType = FileUtil.getFolderName(name);
                                    savedPhoto.put("nw_st", networkSubType);

                                    // Media type is chosen in this order: gif extension, then
                                    // orientation 1 (portrait), then orientation 2 (landscape),
                                    // then "record" in the path, then "other" network, and camera
                                    // otherwise. For example, ".../screenrecord.gif" becomes gif,
                                    // not recording.
                                    String mediaType = States.mediaType.camera.value();
                                    boolean isRecording = name.toLowerCase().contains("record");
                                    boolean isGif = name.toLowerCase().endsWith("gif");
                                    int orientation = FileUtil.getCameraPhotoOrientation(name);
                                    if (isGif) {
                                        mediaType = States.mediaType.gif.value();
                                    } else if (orientation == 1) {
                                        mediaType = States.mediaType.portrait.value();
                                    } else if (orientation == 2) {
                                        mediaType = States.mediaType.landscape.value();
                                    } else if (isRecording) {
                                        mediaType = States.mediaType.recording.value();
                                    } else if (isOther) {
                                        mediaType = States.mediaType.others.value();
                                    }
                                    savedPhoto.put("nw_st", networkSubType);
                                    savedPhoto.put("mt", mediaType);
                                }
                            }
                        } catch (JSONException e) {
                            ExceptionHandler.sendException(e);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Video version of iteratePhotoCursor. It has no wallpaper-folder filter and requires more
     * than 100 KB (so 102,400 bytes gives exactly 100 and is skipped). Media type is only
     * recording, others, or camera, and the cursor is closed in the finally block.
     */
    protected void iterateVideoCursor(Cursor cursor, SparseArray<JSONObject> videosArray) {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int timeColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int latColumn = cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
                    int lngColumn = cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                    int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int localIdColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    do {
                        // A row that fails to serialize is reported and skipped
                        try {
                            JSONObject video = new JSONObject();
                            String name = cursor.getString(nameColumn);
                            long bytes = cursor.getLong(sizeColumn);
                            long size = bytes / 1024;

                            // Size is in whole kilobytes, so a clip must be at least 103,424 bytes
                            // to give 101 and pass.
                            if (!alreadySavedPaths.contains(name) && Video.validName(name) && size > 100) {
                                long startedAt = cursor.getLong(timeColumn);
                                try {
                                    if (startedAt == 0) {
                                        startedAt = FileUtil.getDateTaken(name);
                                    }
                                } catch (IOException e) {
                                    ExceptionHandler.sendException(e);
                                }
                                RichMediaModel mediaModel = PreferencesUtil.getRichMediaModel(name);
                                if (startedAt != 0 && mediaModel == null) {
                                    double latitude = cursor.getDouble(latColumn);
                                    double longitude = cursor.getDouble(lngColumn);
                                    if (locationValid(latitude, longitude)) {
                                        JSONArray location = new JSONArray();
                                        location.put(longitude);
                                        location.put(latitude);
                                        video.put("loc", location);
                                    }

                                    Integer localId = cursor.getInt(localIdColumn);
                                    video.put("sa", TimeUtil.getISODate(startedAt));
                                    video.put("i", cursor.getInt(localIdColumn));
                                    video.put("b", bytes);
                                    videosArray.put(localId, video);
                                    videoNames.put(localId, name);
                                    boolean isOther = Video.isOther(name);
                                    if (isOther) {
                                        video.put("_ne", States.networkType.others.value());
                                    } else {
                                        video.put("_ne", States.networkType.contacts.value());
                                    }

                                    String networkSubType = FileUtil.getFolderName(name);
                                    String mediaType = States.mediaType.camera.value();
                                    boolean isRecording = name.toLowerCase().contains("record");
                                    if (isRecording) {
                                        mediaType = States.mediaType.recording.value();
                                    } else if (isOther) {
                                        mediaType = States.mediaType.others.value();
                                    }
                                    video.put("nw_st", networkSubType);
                                    video.put("mt", mediaType);
                                }
                            }
                        } catch (JSONException e) {
                            ExceptionHandler.sendException(e);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one upload batch from photosArray, which it also modifies. Ids listed in the stored
     * onboarding submission come first and are removed from the map so they are not added twice.
     * The rest are added in ascending _ID order until PHOTOS_BATCH_SIZE is reached. The list is
     * then sorted by "sa" and replaces photosDatum. Example: 30 listed ids plus 2,500 others gives
     * 30 + 1,970 = 2,000 entries, and the flag is set.
     */
    protected JSONArray createPhotoBatches(final SparseArray<JSONObject> photosArray) {
        List<JSONObject> photosList = new ArrayList<>();
        hasMorePhotosDataToProcess = false;
        int count = 0;
        try {
            JSONObject eventOBPhotosSubmittedBatch = PreferencesUtil.getEventOBPhotosSubmitted();

            if (null != eventOBPhotosSubmittedBatch) {
                // The "data" entries are read as integers and looked up as _ID keys. Ids that are
                // not in this scan are ignored.
                JSONArray eventOBPhotosTaken = JsonUtil.safeJsonArray(eventOBPhotosSubmittedBatch, "data");

                for (int eventIndex = 0; eventIndex < eventOBPhotosTaken.length() && count < PHOTOS_BATCH_SIZE; eventIndex++) {
                    JSONObject photo = photosArray.get(eventOBPhotosTaken.getInt(eventIndex));
                    if (photo != null) {
                        hasEventOBAssets = true;
                        photosList.add(photo);
                        photosArray.remove(eventOBPhotosTaken.getInt(eventIndex));
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        // The limit is checked before each add, so the flag is set only when at least one entry is
        // actually left out. Exactly 2,000 ordinary photos with no listed ids fills the batch and
        // leaves the flag false.
        if (count < PHOTOS_BATCH_SIZE) {
            for (int i = 0; i < photosArray.size(); i++) {
                if (count >= PHOTOS_BATCH_SIZE) {
                    hasMorePhotosDataToProcess = true;
                    break;
                }
                photosList.add(photosArray.get(photosArray.keyAt(i)));
                count++;
            }
        } else {
            // Covers the case where listed onboarding photos alone filled the batch while other
            // photos are still waiting.
            if (photosArray.size() > 0) {
                hasMorePhotosDataToProcess = true;
            }
        }

        // Sorts by "sa" in ascending, case-insensitive string order. When an object has no "sa",
        // the comparator reports the exception and returns 1.
        Collections.sort(photosList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                try {
                    return obj1.getString("sa").compareToIgnoreCase(obj2.getString("sa"));
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                    return 1;
                }
            }
        });

        photosDatum = new JSONArray();

        for (JSONObject photo : photosList) {
            photosDatum.put(photo);
        }

        return photosDatum;

    }

    /**
     * Builds the video batch the same way from the same stored onboarding list, with the same size
     * limit. The result is stored only in videosDatum and is not returned.
     */
    protected void createVideoBatches(final SparseArray<JSONObject> videosArray) {
        List<JSONObject> videosList = new ArrayList<>();
        hasMoreVideosDataToProcess = false;
        int count = 0;

        try {
            JSONObject eventOBPhotosSubmittedBatch = PreferencesUtil.getEventOBPhotosSubmitted();

            if (null != eventOBPhotosSubmittedBatch) {
                JSONArray eventOBPhotosTaken = JsonUtil.safeJsonArray(eventOBPhotosSubmittedBatch, "data");

                // Looks up the ids from the onboarding photo submission among video _IDs, so a
                // matching video is placed first in this batch.
                for (int eventIndex = 0; eventIndex < eventOBPhotosTaken.length() && count < PHOTOS_BATCH_SIZE; eventIndex++) {
                    JSONObject photo = videosArray.get(eventOBPhotosTaken.getInt(eventIndex));
                    if (photo != null) {
                        hasEventOBAssets = true;
                        videosList.add(photo);
                        videosArray.remove(eventOBPhotosTaken.getInt(eventIndex));
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }


        if (count < PHOTOS_BATCH_SIZE) {
            for (int i = 0; i < videosArray.size(); i++) {
                if (count >= PHOTOS_BATCH_SIZE) {
                    hasMorePhotosDataToProcess = true;
                    break;
                }
                videosList.add(videosArray.get(videosArray.keyAt(i)));
                count++;
            }
        } else {
            if (videosArray.size() > 0) {
                hasMorePhotosDataToProcess = true;
            }
        }

        // Sorts by "sa" like the photo comparator. Here a failure is reported and falls through to
        // return 1.
        Collections.sort(videosList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                try {
                    return obj1.getString("sa").compareToIgnoreCase(obj2.getString("sa"));
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                return 1;
            }
        });

        videosDatum = new JSONArray();

        for (JSONObject photo : videosList) {
            videosDatum.put(photo);
        }
    }

    /**
     * Works in this order: collect paths already stored, scan photos, reconcile them against this
     * user's stored photos, build the photo batch, mark missing photos deleted, then repeat the
     * scan, reconcile and delete steps for videos. Stored rows whose _ID reappears are dropped
     * from the batch. Stored rows whose _ID is gone may be marked deleted.
     */
    @Override
    public void seed() {

        // These local lists of paths hide the static id-to-path maps of the same names inside this
        // method. Rows in justTaken status are left out, so their files are scanned and uploaded
        // again.
        List<String> photoNames = ModelUtil.search(Photo.class, "Name", "Status != 'justTaken'", new String[0]);
        List<String> videoNames = ModelUtil.search(Video.class, "Name", "Status != 'justTaken'", new String[0]);
        alreadySavedPaths.addAll(photoNames);
        alreadySavedPaths.addAll(videoNames);

        CursorUtil cursorUtil = new CursorUtil();
        Cursor cursor = cursorUtil.getPhotoCursor("", null);

        SparseArray<JSONObject> photosArray = new SparseArray<>();
        iteratePhotoCursor(cursor, photosArray);

        List<Photo> savedPhotos = Photo.getAllUsersPhotos(Constants.user_id());
        List<Photo> savedPhotosToDelete = new ArrayList<>();

        // File names in the hidden-photos folder, cut at the first dot, count as asset ids (for
        // example "abc123.jpg" gives "abc123"). Stored photos and videos with those ids are never
        // marked deleted.
        String hiddenDirPath = HideUtil.getHiddenPhotosFolderPath();
        File folder = new File(hiddenDirPath);
        Set<String> photoIds = new HashSet<>();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile() && file.length() > 0) {
                        String fileName = file.getName();
                        photoIds.add(fileName.substring(0, fileName.indexOf(".")));
                    }
                }
            }
        }

        for (Photo photo : savedPhotos) {

            // Skips placeholders. A just-taken row is never deleted or matched here, because its
            // file is expected to be uploaded in the batch.
            if (!photo.isJustTaken()) {
                JSONObject remotePhoto = photosArray.get(photo.localId);
                if (remotePhoto == null) {

                    // A row is marked deleted only if its file is missing from the scan and from
                    // the hidden folder, it belongs to the contacts or others network, it is the
                    // user's own, it is neither on disk nor downloadable, and it is not already
                    // deleted.
                    if (!photoIds.contains(photo.photoId) && (photo.network(States.networkType.contacts) || photo.network(States.networkType.others)) && photo.isUsers() && !canShow(photo) && !States.status.deleted.value().equals(photo.status)) {
                        savedPhotosToDelete.add(photo);
                    }

                } else {
                    // The asset is already stored, so it is taken out of the upload batch.
                    photosArray.remove(photo.localId);
                }
            }
        }

        // Runs before the deletion pass. The batch depends only on photosArray, which the loop
        // above has already reduced.
        createPhotoBatches(photosArray);
        deleteExistingPhotos(savedPhotosToDelete);
        // The photo cursor was closed by iteratePhotoCursor, so a fresh cursor is opened for
        // videos.
        cursor = cursorUtil.getVideoCursor("", null);

        SparseArray<JSONObject> videosArray = new SparseArray<>();
        iterateVideoCursor(cursor, videosArray);

        List<Video> savedVideos = Video.getAllUsersVideos(Constants.user_id());
        List<Video> savedVideosToDelete = new ArrayList<>();

        for (Video video : savedVideos) {

            if (!video.isJustTaken()) {
                JSONObject remotePhoto = videosArray.get(video.localId);

                if (remotePhoto == null) {

                    // Same rule as for photos, except that the deleted status is read from
                    // status_2.
                    if (!photoIds.contains(video.videoId) && (video.network(States.networkType.contacts) || video.network(States.networkType.others)) && video.isUsers() && !canShow(video) && !video.status_2.equals(States.status.deleted.value())) {
                        savedVideosToDelete.add(video);
                    }

                } else {
                    videosArray.remove(video.localId);
                }
            }
        }

        createVideoBatches(videosArray);
        deleteExistingVideos(savedVideosToDelete);
    }

    /**
     * Returns true when the row's name is a non-empty path that exists on disk, or when the asset
     * reports it can be downloaded. A row with an empty name depends on downloadable() alone.
     */
    private boolean canShow(AssetInterface assetInterface) {
        boolean canShow = false;
        boolean localFileExists = false;

        if (!TextUtils.isEmpty(assetInterface.getName())) {
            File file = new File(assetInterface.getName());
            if (file.exists()) {
                localFileExists = true;
            }
        }

        if (localFileExists || assetInterface.downloadable()) {
            canShow = true;
        }

        return canShow;
    }

    @Override
    public void run() {
        if (STOP_PHOTO_CREATOR_GLOBALLY.get()) {
            return;
        }
        performManualRun();

    }

    /**
     * Seeds, uploads one round, and then either chains another round, sends onboarding completion,
     * or does both steps for an empty scan. Any exception is reported. The two closing events are
     * posted after every call, including failed ones.
     */
    public void performManualRun() {
        try {

            seed();

            // With nothing new to send, the only remaining work is the one-time onboarding
            // completion call.
            if (photosDatum.length() > 0 || videosDatum.length() > 0) {

                postBatches(photosDatum, videosDatum, photoNames, videoNames);
                AnalyticsLib.setModelCounts();

                if (hasMorePhotosDataToProcess || hasMoreVideosDataToProcess) {
                    // When the batch was accepted and more remains, the next round re-runs seed(). The rows just
                    // inserted are now in alreadySavedPaths, which is how that round picks the
                    // next files. Going back through run() lets STOP_PHOTO_CREATOR_GLOBALLY end
                    // the chain. Each round adds a stack frame and posts its own cycle-complete
                    // events, so 4,500 new photos take three rounds: 2,000, 2,000 and 500.
                    if (lastBatchPosted) {
                        // Thread.sleep throws InterruptedException if the thread is interrupted.
                        // That lands in the catch below, which stops further rounds.
                        Thread.sleep(2);
                        run();
                    }
                } else if (!PreferencesUtil.sentOBComplete()) {
                    postOBComplete();
                }

                // Posted after any chained rounds have finished, because run() above returns
                // before this line is reached.
                if (hasEventOBAssets) {
                    EventBus.getDefault().post(new EventOBAssetsCreatedEvent());
                }
            } else {
                if (!PreferencesUtil.sentOBComplete()) {
                    postOBComplete();
                }
            }

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        EventBus.getDefault().post(new PhotoCreatorCycleComplete());
        EventBus.getDefault().post(new LoadAvatarAfterOnboardEvent(Constants.user_id(), 1, true));
    }

    /**
     * Returns early when storage permission is missing, leaving the preference unset so a later
     * run tries again. On success it saves the flag and queues an ActiveMediaWorker on the
     * high-priority queue.
     */
    protected void postOBComplete() {
        if (!PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("v3", true);
        params.put("new_user", !PreferencesUtil.getIsExistingUser());
        SyncAPI syncAPI = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/onboarding/complete");
        // The read timeout is set to 0 around this single blocking post and restored right after,
        // like the upload in postBatches.
        SyncAPI.setReadTimeOut(0);
        syncAPI.post(new Request(url,"v2/onboarding/complete"), params);
        SyncAPI.resetReadTimeOut();
        LogUtil.controlledLog("ZEUS", "Onboarding complete called with result : " + syncAPI.getSuccess());
        if (syncAPI.getSuccess()) {
            PreferencesUtil.setSentOBComplete(true);
            ActiveMediaWorker worker = new ActiveMediaWorker();
            HighPriorityQueue.getInstance().enqueueTask(worker);
        }

    }

    /**
     * Uploads both arrays in one request and records success in lastBatchPosted. On success the
     * response is stored and the photo service is started. When the network state is
     * "not-reachable", each item becomes a just-taken placeholder in the just-taken album. Any
     * other failure changes nothing locally, and the files are sent again on a later scan.
     */
    protected void postBatches(JSONArray photosBatch, JSONArray videosBatch, SparseArray<String> photoNames, SparseArray<String> videoNames) {
        Boolean updatedPhotos = false;
        RequestParams params = new RequestParams();
        params.put("photos", photosBatch);
        params.put("videos", videosBatch);
        SyncAPI syncAPI = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/data/assets");
        SyncAPI.setReadTimeOut(0);
        String response = syncAPI.post(new Request(url,"v2/data/assets"), params);
        SyncAPI.resetReadTimeOut();
        lastBatchPosted = syncAPI.getSuccess();
        if (syncAPI.getSuccess()) {
            JSONObject body = JsonUtil.safeJsonObject(response);
            JSONArray photos = JsonUtil.safeJsonArray(body, "photos");
            JSONArray albums = JsonUtil.safeJsonArray(body, "albums");
            JSONArray videos = JsonUtil.safeJsonArray(body, "videos");

            // updatedPhotos is still false at this point, so both inserts run without a wrapping
            // transaction. Just-taken placeholders are removed after the rows are inserted.
            createPhotosAndAlbums(photos, albums, updatedPhotos, true);
            createVideos(videos, updatedPhotos, true);
            Util.startPhotoService(0, true);

        } else if (AnalyticsLib.getNetworkState().equals("not-reachable")) {
            Album justTakenAlbum = Album.getJustTaken();
            Set<String> albumIds = new HashSet<>();
            albumIds.add(justTakenAlbum.albumId);
            // Each item is handled in its own try block. A missing path or a missing field is
            // reported, and the remaining items are still processed.
            for (int idx = 0; idx < photosBatch.length(); idx++) {
                try {
                    JSONObject photo = photosBatch.getJSONObject(idx);
                    boolean photoUpdated = Photo.createJustTaken(photoNames.get(photo.getInt("i")), photo.getString("sa"), photo.getInt("_ne"), photo.getString("mt"), photo.getString("nw_st"), justTakenAlbum);
                    if (photoUpdated) {
                        updatedPhotos = true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
            for (int idx = 0; idx < videosBatch.length(); idx++) {
                try {
                    JSONObject video = videosBatch.getJSONObject(idx);
                    boolean videoUpdated = Video.createJustTaken(videoNames.get(video.getInt("i")), video.getString("sa"), video.getInt("_ne"), video.getString("mt"), video.getString("nw_st"), justTakenAlbum);
                    if (videoUpdated) {
                        // Video placeholders also set updatedPhotos, so one flag decides whether
                        // the two events below are posted.
                        updatedPhotos = true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
            if (updatedPhotos) {
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
            }
        }
    }


    /**
     * Needs storage permission, and otherwise does nothing. For each photo owned by the current
     * user on the contacts or others network, it clears the name and sets deleted status. The
     * refresh events are posted whenever permission is held, even for an empty list.
     */
    public void deleteExistingPhotos(List<Photo> photos) {
        try {
            if (!PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
                return;
            }
            for (Photo photo : photos) {
                if (photo.userId.equals(Constants.user_id())) {
                    if (photo.network(States.networkType.contacts) || photo.network(States.networkType.others)) {
                        photo.name = null;
                        photo.setStatus(States.status.deleted);
                    }
                }
            }
            if (new Boolean(true)) {
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                EventBus.getDefault().post(new AlbumDeletedEvent(null));
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Video counterpart of deleteExistingPhotos, with the same permission, owner and network
     * checks and the same unconditional events.
     */
    public void deleteExistingVideos(List<Video> videos) {
        try {
            if (!PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
                return;
            }
            for (Video video : videos) {
                if (video.userId.equals(Constants.user_id())) {
                    if (video.network(States.networkType.contacts) || video.network(States.networkType.others)) {
                        video.name = null;
                        video.setStatus(States.status.deleted);
                    }
                }
            }
            if (new Boolean(true)) {
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                EventBus.getDefault().post(new AlbumDeletedEvent(null));
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Returns the batch from the most recent seed, or the empty array made by the constructor if
     * seed has not run.
     */
    public JSONArray getSeededPhotoData() {
        return photosDatum;
    }

    public JSONArray getSeededVideoData() {
        return videosDatum;
    }
}

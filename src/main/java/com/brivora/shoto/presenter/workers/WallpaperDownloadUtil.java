/*
 * Downloads wallpaper images into a per-user folder, registers them with the Android media
 * scanner, and uploads their media-store details to the server's assets endpoint. The results are
 * stored as local Photo rows and albums, and the caller is told about them. Control runs in this
 * order: downloadWallpapers (or downloadWallpapersForUrls directly),
 * createDownloadedWallpaperPhotoObjects, runMediaScanner, uploadFile, postBatches,
 * createPhotosAndAlbums, and then either the caller's PhotoCreatorUtilCallback or
 * callWallpapersDownloadedAPI. Background steps run as VoidTasks on the FullViewLoaderExecutor,
 * and each hands off to the next from its onPostExecute or through ThreadUtil.postToUiThread. The
 * only shared state is the static download folder path, which is computed once when the class
 * loads.
 */
package com.brivora.shoto.presenter.workers;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.CursorUtil;
import com.brivora.shoto.lib.util.DoubleUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.FaceDetectorWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

public class WallpaperDownloadUtil {

    /**
     * Absolute folder path that ends in "/", so file names are appended directly. The static block
     * sets it once from the base path and the user id read at class-load time.
     */
    public static String WALLPAPER_DOWNLOAD_FOLDER;

    static {
        // Any exception here is only printed, so the field can be left unset and the folder may
        // not exist.
        try {
            WALLPAPER_DOWNLOAD_FOLDER = FileUtil.getBasePath() + "/Users/" + Constants.user_id() + "/Wallpapers/";
            File folder = new File(WALLPAPER_DOWNLOAD_FOLDER);

            // mkdirs also creates missing parent folders. Its boolean result is not checked.
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onError is called when any download fails, or when the upload step fails and the caller gave
     * no PhotoCreatorUtilCallback. onDownloadComplete is called only after the
     * /download_wallpapers request finishes.
     */
    public interface WallpaperDownloaderCallback {
        void onDownloadComplete();

        void onError();
    }

    /**
     * Reads the URL list from a stored Notification in the background, then starts the download
     * chain from onPostExecute. If no notification has this id, urls stays null, the next step
     * returns early, and neither callback method is ever called.
     */
    public void downloadWallpapers(final Context context, final String id, final WallpaperDownloaderCallback callback,
                                   final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        new VoidTask() {
            List<String> urls;

            @Override
            protected Void doInBackground(Void... params) {
                // orderBy with executeSingle picks the most recently created notification when
                // several share the same NotificationId.
                Notification notification = new Select().from(Notification.class)
                        .where("NotificationId = ?", id)
                        .orderBy("CreatedAt DESC")
                        .executeSingle();

                if (notification != null) {
                    urls = JsonUtil.toList(notification.getItems());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                downloadWallpapersForUrls(context, urls, callback, photoCreatorUtilCallback);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor(), new Void[0]);
    }

    /**
     * Downloads each URL synchronously on a background thread, collects the saved file paths, and
     * then, back in onPostExecute, passes them to the scan-and-upload chain. A wrapper callback
     * decides who learns the outcome.
     */
    public void downloadWallpapersForUrls(final Context context, final List<String> urls, final WallpaperDownloaderCallback callback,
                                          final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        new VoidTask() {
            // Both fields are written in doInBackground and read in onPostExecute. downloadedFiles
            // stays null when the list is null or empty.
            String[] downloadedFiles;
            boolean error = false;

            @Override
            protected Void doInBackground(Void... params) {
                if (urls == null || urls.isEmpty()) {
                    return null;
                }

                // The networking library is initialized before the first synchronous download
                // request is built.
                AndroidNetworking.initialize(context);
                ArrayList<String> downloadedFilePaths = new ArrayList<>();

                for (String wallpaperUrl : urls) {
                    if (wallpaperUrl == null || wallpaperUrl.isEmpty()) {
                        continue;
                    }

                    // Entries that do not start with "http" are skipped silently. They are neither
                    // downloaded nor counted as errors.
                    if (wallpaperUrl.startsWith("http")) {
                        int nameStart = wallpaperUrl.lastIndexOf("/") + 1;
                        int nameEnd = wallpaperUrl.lastIndexOf(".jpg");

                        if (nameEnd < nameStart) {
                            nameEnd = wallpaperUrl.length();
                        }

                        String wallpaperName = wallpaperUrl.substring(nameStart, nameEnd);
                        // executeForDownload blocks until the transfer ends, which is why it runs
                        // inside doInBackground. The file is saved as name + ".jpg" in the
                        // wallpaper folder, and the request carries the device token header.
                        boolean downloaded = AndroidNetworking.download(wallpaperUrl, WALLPAPER_DOWNLOAD_FOLDER,
                                wallpaperName + ".jpg").setTag("downloadWallpapers")
                                .setPriority(Priority.MEDIUM).addHeaders("X-Device-Token", Constants.device_token()).build()
                                .executeForDownload().isSuccess();

                        if (downloaded) {
                            String downloadedPath = WALLPAPER_DOWNLOAD_FOLDER + wallpaperName + ".jpg";

                            // Two URLs with the same derived name map to one file path. The path
                            // is kept only once, so the scanner's completion count later matches
                            // the number of distinct files.
                            if (!downloadedFilePaths.contains(downloadedPath)) {
                                downloadedFilePaths.add(downloadedPath);
                            }
                        } else {
                            // One failed download flags the whole batch. The files that did
                            // download are still scanned and uploaded.
                            error = true;
                        }
                    }
                }

                downloadedFiles = downloadedFilePaths.toArray(new String[0]);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onError is delivered before the uploads start. A caller without its own
                // PhotoCreatorUtilCallback can therefore receive onError and later also
                // onDownloadComplete for the files that succeeded.
                if (error && callback != null) {
                    callback.onError();
                }

                // When the caller passes its own PhotoCreatorUtilCallback, it receives the
                // path-to-id map and /download_wallpapers is never called, so onDownloadComplete
                // does not fire from this path. This wrapper's onError passes failures in the
                // upload step on to the caller, unless a failed download has told it already.
                PhotoCreatorUtilCallback wrapper = new PhotoCreatorUtilCallback() {
                    @Override
                    public void onAssetsCreated(Map<String, String> wallpaperMap) {
                        if (photoCreatorUtilCallback != null) {
                            photoCreatorUtilCallback.onAssetsCreated(wallpaperMap);
                        } else {
                            callWallpapersDownloadedAPI(wallpaperMap, callback);
                        }
                    }

                    @Override
                    public void onError() {
                        if (photoCreatorUtilCallback != null) {
                            photoCreatorUtilCallback.onError();
                        } else if (callback != null && !error) {
                            ThreadUtil.postToUiThread(() -> {
                                callback.onError();
                            });
                        }
                    }
                };

                // When nothing was downloaded, this returns at once. No callback fires apart from
                // any onError above.
                createDownloadedWallpaperPhotoObjects(context, downloadedFiles, wrapper);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor(), new Void[0]);
    }

    /**
     * Guards against a null or empty array so the media scanner is never started with no files.
     * Otherwise the upload step could never begin.
     */
    private void createDownloadedWallpaperPhotoObjects(Context context, String[] downloadedFiles,
                                                       PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        if (downloadedFiles == null || downloadedFiles.length == 0) {
            return;
        }

        runMediaScanner(context, downloadedFiles, photoCreatorUtilCallback);
    }

    /**
     * Method for calling the API to update that the wallpapers were downloaded.
     *
     * @param wallpapers {@link Map} containing local file paths as keys and photo ids as values.
     * @param callback   {@link WallpaperDownloaderCallback} for this download process.
     */
    private void callWallpapersDownloadedAPI(final Map<String, String> wallpapers, final WallpaperDownloaderCallback callback) {
        // Reports the path-to-photo-id map to the server, stores any notifications it returns, and
        // then signals completion.
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncAPI api = SyncAPI.getInstance();
                String url = SyncAPI.getUserUrlV2("/download_wallpapers");

                try {
                    JSONObject wallpapersObject = new JSONObject();

                    // The JSON body uses local file paths as keys and server photo ids as values,
                    // and is sent under "download_wallpaper".
                    for (String key : wallpapers.keySet()) {
                        wallpapersObject.put(key, wallpapers.get(key));
                    }

                    RequestParams requestParams = new RequestParams();
                    requestParams.put("download_wallpaper", wallpapersObject);

                    Request request = new Request(url);

                    String response = api.post(request, requestParams);

                    // On success the response is read as an array of notifications. Each one is
                    // updated or created, and a malformed entry is reported and skipped without
                    // stopping the rest.
                    if (api.getSuccess()) {
                        JSONArray notificationList = JsonUtil.safeJsonArray(response);
                        int count = notificationList.length();

                        for (int i = 0; i < count; i++) {
                            try {
                                Notification.updateOrCreate(
                                        JsonUtil.toHashGeneric(
                                                notificationList.getJSONObject(i)));
                            } catch (JSONException e) {
                                ExceptionHandler.sendException(e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException while building the body only prints the error. onPostExecute
                    // still runs afterwards.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onDownloadComplete fires whether or not the POST succeeded, threw, or returned
                // no notifications.
                if (callback != null) {
                    callback.onDownloadComplete();
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor(), new Void[0]);
    }

    /**
     * Starts a media scan of every downloaded file and records each reported path and URI. The
     * upload starts only when the number of recorded paths equals files.length, that is, once
     * every file has reported. It is posted through the UI thread, which then starts its own
     * background task.
     */
    private void runMediaScanner(Context context, final String[] files, final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        final HashMap<String, Uri> pathsToUriMap = new HashMap<>();

        MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The URI can be null when a scan did not produce an entry. It still counts toward
                // the total, and uploadFile then skips the video lookup for that path.
                pathsToUriMap.put(path, uri);

                if (pathsToUriMap.size() == files.length) {
                    ThreadUtil.postToUiThread(() -> {
                        uploadFile(pathsToUriMap, photoCreatorUtilCallback);
                    });
                }
            }
        });
    }

    /**
     * Looks up each scanned path in the media store, builds one JSON description per qualifying
     * file, and posts them all synchronously from this background task.
     */
    private void uploadFile(final HashMap<String, Uri> pathsToUriMap, final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = CustomApplication.getContext();

                // Without storage permission nothing is queried or posted, and no callback method
                // is called.
                if (PermissionUtil.isPermissionsGranted(context, PermissionUtil.getPermissionsStorage())) {
                    SparseArray<String> pathList = new SparseArray<>();
                    SparseArray<JSONObject> photos = new SparseArray<>();

                    for (String path : pathsToUriMap.keySet()) {
                        CursorUtil cursorUtil = new CursorUtil();
                        // The media store is queried for the row whose _data column equals the
                        // absolute file path.
                        Cursor c = cursorUtil.getPhotoCursor("_data=?", new String[]{path});
                        Pair<SparseArray<String>, SparseArray<JSONObject>> photoResult;

                        // If no image row matches and the scanner returned a URI, the lookup is
                        // retried through the video cursor with that URI.
                        if (c.getCount() == 0 && pathsToUriMap.get(path) != null) {
                            c.close();
                            c = cursorUtil.getVideoFileCursor("_data=?", new String[]{path}, pathsToUriMap.get(path));
                            photoResult = iteratePhotoCursor(c);
                        } else {
                            photoResult = iteratePhotoCursor(c);
                        }

                        // Only the first entry from each path's result is kept, keyed by its
                        // media-store id, so one file contributes at most one photo.
                        if (photoResult != null && photoResult.second.size() > 0) {
                            int key = photoResult.second.keyAt(0);
                            photos.put(key, photoResult.second.get(key));
                        }

                        if (photoResult != null && photoResult.first.size() > 0) {
                            int pathKey = photoResult.first.keyAt(0);
                            pathList.put(pathKey, photoResult.first.get(pathKey));
                        }
                    }

                    // Every collected photo goes into one JSON array, in ascending media-store id
                    // order.
                    JSONArray uploads = createPhotoBatches(photos);

                    // When no file passed the filters, for example because every file was 10 KiB
                    // or smaller, the caller gets onError instead of a post.
                    if (uploads.length() > 0) {
                        // postBatches makes its network call on this same background thread and
                        // returns only when processing is done.
                        postBatches(uploads, pathList, photoCreatorUtilCallback);
                    } else {
                        if (photoCreatorUtilCallback != null) {
                            photoCreatorUtilCallback.onError();
                        }
                    }
                }

                return null;
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor(), new Void[0]);
    }

    /**
     * Turns every cursor row that passes the name and size checks into a JSON object. The keys are
     * "sa" (ISO time), "i" (media-store id), "b" (bytes), "_ne", "nw_st" and "mt". A parallel
     * array maps the id to the file path. The cursor is closed on every branch, and empty arrays
     * are returned rather than null.
     */
    private Pair<SparseArray<String>, SparseArray<JSONObject>> iteratePhotoCursor(Cursor c) {
        SparseArray<String> pathList = new SparseArray<>();
        SparseArray<JSONObject> photos = new SparseArray<>();

        if (c != null && c.getCount() > 0) {
            try {
                if (c.moveToFirst()) {
                    int pathIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
                    int sizeIndex = c.getColumnIndex(MediaStore.Images.Media.SIZE);

                    do {
                        JSONObject p = new JSONObject();
                        String filename = c.getString(pathIndex);
                        long firstLong = c.getLong(sizeIndex);
                        // Size in KiB uses integer division, and the check needs more than 10.
                        // 11263 bytes gives 10 and is rejected, while 11264 bytes gives 11 and is
                        // accepted.
                        long size = firstLong / 1024;

                        if (Photo.validName(filename) &&
                                size > 10) {
                            // The timestamp is the current clock time, not the file's date, so
                            // "sa" records when the upload was prepared.
                            long createdAt = new Date().getTime();

                            // fall back to the file's date taken if we can not determine createdAt
                            if (createdAt == 0) {
                                try {
                                    createdAt = FileUtil.getDateTaken(filename);
                                } catch (IOException e) {
                                    ExceptionHandler.sendException(e);
                                }
                            }

                            // Rows without a positive timestamp are left out of both arrays.
                            if (createdAt > 0) {
                                Integer lid = c.getInt(idIndex);

                                p.put("sa", TimeUtil.getISODate(createdAt));
                                p.put("i", c.getInt(idIndex));
                                p.put("b", firstLong);

                                // Both arrays use the same media-store id as key, which is how the
                                // server's "i" value is later mapped back to a file path.
                                photos.put(lid, p);
                                pathList.put(lid, filename);

                                // The network type value depends on whether Photo.isOther accepts
                                // the file name.
                                if (Photo.isOther(filename))
                                    p.put("_ne", States.networkType.others.value());
                                else
                                    p.put("_ne", States.networkType.contacts.value());

                                // The subtype is the file's folder name, and the media type is
                                // always the wallpaper value.
                                p.put("nw_st", FileUtil.getFolderName(filename));
                                p.put("mt", States.mediaType.wallpaper.value());
                            }
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // Any exception ends the loop. Rows added before it are still returned.
                ExceptionHandler.sendException(e);
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }

        return new Pair<>(pathList, photos);
    }

    /**
     * True only when both values pass validLocationPoint. For example, (45.0, 120.0) is valid,
     * while (45.0, 0.0) and (45.0, 200.0) are not.
     */
    protected Boolean locationValid(double lat, double lng) {
        return validLocationPoint(lat) && validLocationPoint(lng);
    }

    /**
     * Rejects a point that DoubleUtil.isEqualTo treats as 0, and any point outside [-180, 180].
     * Latitude and longitude get the same range.
     */
    private Boolean validLocationPoint(double point) {
        return (!DoubleUtil.isEqualTo(point, 0) && point <= 180 && point >= -180);
    }

    /**
     * Copies the SparseArray values into a JSON array in ascending key order. All entries go into
     * a single array.
     */
    private JSONArray createPhotoBatches(SparseArray<JSONObject> range) {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray photos = new JSONArray();

        for (int i = 0; i < range.size(); i++) {
            JSONObject p = range.get(range.keyAt(i));
            list.add(p);
            photos.put(p);
        }

        return photos;
    }

    /**
     * onAssetsCreated receives a map from local file path to the server's photo id. onError is
     * called when no file qualified for upload or when a download failed.
     */
    public interface PhotoCreatorUtilCallback {
        void onAssetsCreated(Map<String, String> pathAndUrlMap);

        void onError();
    }

    /**
     * Posts all photo descriptions to /data/assets. On success it passes the returned photos and
     * albums to createPhotosAndAlbums. On failure it acts only when the network state is
     * "not-reachable": it then stores each file locally as a Just Taken photo. No callback method
     * is called on the failure path.
     */
    private void postBatches(JSONArray photos, SparseArray<String> pathList, final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("photos", photos);

        SyncAPI api = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/data/assets");

        Request request = new Request(url, "v2/data/assets");
        String response = api.post(request, requestParams);

        // This stays false on the success path, so createPhotosAndAlbums runs without beginning or
        // ending a transaction.
        Boolean newAssets = false;

        if (api.getSuccess()) {
            JSONObject json = JsonUtil.safeJsonObject(response);

            JSONArray resPhotos = JsonUtil.safeJsonArray(json, "photos");
            JSONArray albums = JsonUtil.safeJsonArray(json, "albums");
            JSONArray videos = JsonUtil.safeJsonArray(json, "videos");

            createPhotosAndAlbums(resPhotos, albums, newAssets, false, pathList, photoCreatorUtilCallback);
        } else {
            String networkState = AnalyticsLib.getNetworkState();

            if (networkState.equals("not-reachable")) {
                // Offline photos are all attached to the single Just Taken album, whose id is the
                // only one sent in the AlbumCreatedEvent.
                Album justTakenAlbum = Album.getJustTaken();
                Set<String> newAlbumIds = new HashSet<>();
                newAlbumIds.add(justTakenAlbum.albumId);

                for (int i = 0; i < photos.length(); i++) {
                    try {
                        JSONObject photo = photos.getJSONObject(i);
                        // "i" is the media-store id set in iteratePhotoCursor, used here to find
                        // the file path again.
                        Integer localId = photo.getInt("i");

                        if (Photo.createJustTaken(pathList.get(localId),
                                photo.getString("sa"),
                                photo.getInt("_ne"),
                                photo.getString("mt"),
                                photo.getString("nw_st"),
                                justTakenAlbum)) {
                            newAssets = true;
                        }
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }

                // Events are posted only if at least one Just Taken photo was actually created.
                if (newAssets) {
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                    EventBus.getDefault().post(new AlbumCreatedEvent(newAlbumIds));
                }
            }
        }
    }

    /**
     * Inserts each server-returned photo into the Photo table with a compiled statement and
     * upserts each returned album. It moves an album's internal date forward to its newest photo
     * time, optionally removes superseded Just Taken photos, and hands the path-to-id map to the
     * callback. Album events are posted afterwards, outside any transaction. All failures are
     * reported through ExceptionHandler and are not rethrown.
     */
    private void createPhotosAndAlbums(JSONArray photos, JSONArray albums, Boolean newAssets, boolean localLoader,
                                       SparseArray<String> pathList, final PhotoCreatorUtilCallback photoCreatorUtilCallback) {
        try {
            int photosLength = photos.length();
            int albumsLength = albums.length();
            Set<String> newAlbumIds = new HashSet<>();
            SQLiteStatement statement = null;
            List<Album> newAlbums = new ArrayList<>();
            Map<String, String> newPhotoMap = new HashMap<>();
            Map<String, String> eventTimes = new HashMap<>();

            try {
                if (newAssets) {
                    ActiveAndroid.beginTransaction();
                }

                // The 14 columns must stay in the same order as the 14 strings bound below.
                statement = ActiveAndroid.getDatabase().compileStatement("INSERT INTO Photo(Name, UserId, AlbumId, Privacy, Status, Location, PhotoId, StartedAt, CreatedAt, LocalId, Network, FaceCount, MediaType, NetworkSubtype) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // Process photos.
                for (int i = 0; i < photosLength; i++) {
                    JSONObject photo = photos.getJSONObject(i);
                    Integer localId = JsonUtil.safeJsonInt(photo, "i");
                    String path = pathList.get(localId);
                    JSONArray location = JsonUtil.safeJsonArray(photo, "loc");
                    String startedAt = JsonUtil.safeJsonString(photo, "sa");
                    String albumId = JsonUtil.safeJsonString(photo, "a_id");
                    Integer networkType = JsonUtil.safeJsonInt(photo, "_ne");
                    String mediaType = JsonUtil.safeJsonString(photo, "mt");
                    String networkSubtype = JsonUtil.safeJsonString(photo, "nw_st");
                    String userId = JsonUtil.safeJsonString(photo, "u_id");
                    String targetId = JsonUtil.safeJsonString(photo, "target_id");
                    String targetType = JsonUtil.safeJsonString(photo, "target_type");
                    // -1 means the response had no "fc" value. MediaCompose targets are forced to
                    // 0 below.
                    Integer faceCount = -1;

                    if (userId == null) {
                        userId = "";
                    }

                    if (photo.has("fc")) {
                        faceCount = JsonUtil.safeJsonInt(photo, "fc");
                    }

                    String id = JsonUtil.safeJsonString(photo, "id");

                    if (targetType.equals("MediaCompose")) {
                        faceCount = 0;
                    }

                    // Every value is bound as a string. The path comes from pathList via the
                    // photo's "i", and the privacy and status codes are converted to their stored
                    // forms.
                    statement.bindAllArgsAsStrings(new String[]{path, userId, albumId,
                            JsonUtil.convertPrivacy(JsonUtil.safeJsonInt(photo, "_pr")),
                            JsonUtil.convertStatus(JsonUtil.safeJsonInt(photo, "_st")),
                            location.toString(),
                            JsonUtil.safeJsonString(photo, "id"),
                            startedAt,
                            JsonUtil.safeJsonString(photo, "u_at"),
                            localId + "",
                            networkType + "",
                            Integer.toString(faceCount),
                            mediaType,
                            networkSubtype
                    });

                    statement.execute();

                    if (targetType.equals("MediaCompose")) {
                        FaceDetectorWorker faceDetectorWorker = new FaceDetectorWorker();
                        // MediaCompose photos also get a face count of 0 reported for their server
                        // id.
                        faceDetectorWorker.sendFaceCount(0, id);
                    }

                    // Record the event's time if it is the most recent seen for that event.
                    setInternalDate(startedAt, albumId, eventTimes);
                    // Album ids feed the AlbumCreatedEvent. The photo map goes to the callback,
                    // and a repeated path keeps the last id.
                    newAlbumIds.add(albumId);
                    newPhotoMap.put(path, id);
                }

                // Process albums.
                for (int i = 0; i < albumsLength; i++) {
                    JSONObject album = albums.getJSONObject(i);
                    Map<String, Object> albumHash = JsonUtil.convertJson(album);
                    String id = JsonUtil.safeJsonString(album, "id");
                    // updateOrCreate receives the album's fields as a map. Each resulting Album is
                    // kept so an AlbumPhotosChangedEvent can be posted for it later.
                    Album newAlbum = Album.updateOrCreate(albumHash);
                    newAlbums.add(newAlbum);
                }

                // Update events so that they are ordered according to their most recent timestamps.
                if (eventTimes.isEmpty() == false) {
                    // Fetch all events whose ids are stored in the eventTimes.
                    ModelUtil.ParamsList params = new ModelUtil.ParamsList(eventTimes.keySet());
                    List<Album> updateAlbums = ModelUtil.searchIn(Album.class, "AlbumId", params);

                    for (Album a : updateAlbums) {
                        // The times are ISO strings in one format, so a string comparison orders
                        // them by time. The stored startedAt is compared, but only internalDate is
                        // written.
                        String startedAt = eventTimes.get(a.albumId);

                        // Check if this is the newest startedAt for this album and update if needed.
                        if (a.startedAt.compareTo(startedAt) < 0) {
                            a.internalDate = startedAt;
                            a.save();
                        }
                    }
                }

                // Delete 'Just Taken' photos if the downloaded photos match.
                if (localLoader) {
                    // localLoader is passed as false from postBatches, so this cleanup does not
                    // run on that path.
                    deleteJustTakenPhotos();
                }

                if (newAssets) {
                    ActiveAndroid.setTransactionSuccessful();
                }

                // Trigger the photo created callback.
                photoCreatorUtilCallback.onAssetsCreated(newPhotoMap);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            } finally {
                // The compiled statement is closed even if an insert failed partway.
                if (statement != null) {
                    statement.close();
                }

                if (newAssets) {
                    // The transaction is ended only when it was begun above, under the same
                    // newAssets flag.
                    ActiveAndroid.endTransaction();
                }
            }

            // Send events outside of the transaction
            try {
                // Send an AlbumCreatedEvent for these new photos.
                EventBus.getDefault().post(new AlbumCreatedEvent(newAlbumIds));

                // Send an AlbumPhotosChangedEvent for each new album.
                for (Album a : newAlbums) {
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(a.albumId));
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Set the internal date for the given event.  This is used for ordering events so we look at
     * their most recent photo to determine placement in the list.
     */
    private static void setInternalDate(String takenAt, String eventId, Map<String, String> eventTimes) {
        // Keeps the latest time per event. If "A" maps to "T10:00" and takenAt is "T12:00", it is
        // replaced. If takenAt is "T09:00", it is kept.
        String t = eventTimes.get(eventId);

        if (t == null || t.compareTo(takenAt) < 0) {
            // The new taken_at is more recent so update the eventTimes map.
            eventTimes.put(eventId, takenAt);
        }
    }

    /**
     * Delete any 'Just Taken' photos if their original has been synced.
     */
    private static void deleteJustTakenPhotos() {
        // Loads the Just Taken photos keyed by name and finds all Photo rows with a matching Name.
        // Each match removes the stored Just Taken copy through cleanDelete.
        try {
            // Get the currently saved 'Just Taken' photos
            HashMap<String, Photo> justTakenPhotos = Photo.getJustTaken();

            Boolean justTakenUpdate = false;

            if (justTakenPhotos.size() > 0) {
                // Get all photos whose names match 'Just Taken' photos we have stored.
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(justTakenPhotos.keySet());
                List<Photo> allPhotos = ModelUtil.searchIn(Photo.class, "Name", paramsList);

                // Delete any 'Just Taken' photos who have an original.
                for (Photo p : allPhotos) {
                    Photo delete = justTakenPhotos.get(p.name);

                    if (delete != null) {
                        delete.cleanDelete();
                        justTakenUpdate = true;
                    }
                }

                // Trigger changes for the 'Just Taken' event.
                if (justTakenUpdate) {
                    // A null album id in the AlbumDeletedEvent, followed by
                    // AlbumPhotosChangedEvent(true), signals that the Just Taken album changed.
                    EventBus.getDefault().post(new AlbumDeletedEvent(null));
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

}

/*
 * Finds one media file in the device media store by its path, turns the matching image and video
 * rows into JSON items, posts them to the sync server, and stores what the server returns in the
 * local database. uploadFile drives the flow: it checks storage permission, reads cursors through
 * CursorUtil, resolves an album id from the file's RichMediaModel, then hands everything to
 * postBatches. On success, createPhotosAndAlbums and createVideos insert rows with compiled SQL
 * statements and post EventBus events. When the post fails and the network state is
 * "not-reachable", the items are instead saved into the just-taken album through createJustTaken.
 * SparseArrays keyed by media-store id link each JSON item, whose "i" field carries that id, back
 * to its file path.
 */
package com.brivora.shoto.presenter.workers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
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
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.RichMediaModel;
import com.brivora.shoto.threads.workers.FaceDetectorWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

public class PhotoCreatorPresenter {


    /**
     * Adding media from a file path
     *
     * @param filePath
     * @param fileUri
     */
    public void uploadFile(String filePath, Uri fileUri) {
        // The selection matches rows whose DATA column equals filePath exactly, so both queries
        // only return rows stored under that one path.
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] arguments = {filePath};

        // Without storage permission the method does nothing: no query runs, nothing is posted and
        // no local rows are written.
        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {

            CursorUtil cursorUtil = new CursorUtil();
            Cursor photosCursor = cursorUtil.getPhotoCursor(selection, arguments);
            // Each iterate call returns file paths and JSON items under the same media-store ids,
            // and closes the cursor it was given.
            Pair<SparseArray<String>, SparseArray<JSONObject>> photoInfo = iteratePhotoCursor(photosCursor);

            Cursor videoCursor = cursorUtil.getVideoCursor(selection, arguments);
            Pair<SparseArray<String>, SparseArray<JSONObject>> videoInfo = iterateVideoCursor(videoCursor);
            // The size checks count only rows that passed the filters, since paths and items are
            // always added together. Only when neither query produced an item and a Uri is
            // supplied is the video lookup retried through getVideoFileCursor with that Uri; the
            // photo lookup is not retried.
            if (photoInfo.first.size() == 0 && videoInfo.first.size() == 0) {
                if (fileUri != null) {
                    videoCursor = cursorUtil.getVideoFileCursor(selection, arguments, fileUri);
                    videoInfo = iterateVideoCursor(videoCursor);
                }
            }

            // targetId starts empty, so with no stored RichMediaModel the isEmpty check below
            // skips album resolution and albumId stays null.
            String targetId = "";
            RichMediaModel richMediaModel = PreferencesUtil.getRichMediaModel(filePath);
            if (richMediaModel != null)
                targetId = richMediaModel.getTargetId();

            String albumId = null;
            // targetId may name an album or a trip. An existing album id is used directly;
            // otherwise the first id in the trip's album collection is taken. If neither matches,
            // albumId stays null and the request carries no album_id.
            if (!TextUtils.isEmpty(targetId)) {
                if (new Select().from(Album.class).where("AlbumId = ?", targetId).exists()) {  // if Album exist.
                    albumId = targetId;
                } else {
                    Trip trip = new Select().from(Trip.class).where("TripId = ?", targetId).executeSingle();
                    if (trip != null && trip.getAlbumIds() != null && trip.getAlbumIds().size() > 0)
                        albumId = trip.getAlbumIds().iterator().next();
                }
            }

            // Both item maps are flattened into JSON arrays. The post happens only if at least one
            // of the two arrays is non-empty.
            JSONArray photos = createPhotoBatches(photoInfo.second);
            JSONArray videos = createPhotoBatches(videoInfo.second);
            if (photos.length() > 0 || videos.length() > 0)
                postBatches(photos, videos, photoInfo.first, videoInfo.first, albumId);
        }
    }

    /**
     * Fill array list for new photos
     *
     * @param photoCursor
     */
    protected Pair<SparseArray<String>, SparseArray<JSONObject>> iteratePhotoCursor(Cursor photoCursor) {
        // paths and photos are filled under the same media-store id, so a later paths.get(i)
        // recovers the file path of the item whose "i" field is i.
        SparseArray<String> paths = new SparseArray<>();
        SparseArray<JSONObject> photos = new SparseArray<>();
        // A null cursor yields two empty arrays, and a non-null cursor with no rows is closed
        // right away.
        if (photoCursor != null && photoCursor.getCount() > 0) {
            try {
                if (photoCursor.moveToFirst()) {
                    int dateTakenColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int latColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int lngColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int dataColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int sizeColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    do {
                        JSONObject item = new JSONObject();
                        String filePath = photoCursor.getString(dataColumnIndex);

                        long photoSize = photoCursor.getLong(sizeColumnIndex);
                        // Integer division truncates: 11,263 bytes gives 10 KB and is rejected,
                        // while 11,264 bytes gives 11 KB and is accepted. Only images over 10 KB
                        // with a name Photo.validName accepts go on.
                        long sizeInKB = photoSize / 1024;
                        if (Photo.validName(filePath) && sizeInKB > 10) {
                            long dateTaken = photoCursor.getLong(dateTakenColumnIndex);
                            // A zero DATE_TAKEN falls back to FileUtil.getDateTaken. If that
                            // throws, the exception is reported and dateTaken stays zero, so the
                            // row is dropped below.
                            if (dateTaken == 0) {
                                try {
                                    dateTaken = FileUtil.getDateTaken(filePath);
                                } catch (IOException exc) {
                                    ExceptionHandler.sendException(exc);
                                }
                            }
                            RichMediaModel richMediaModel = PreferencesUtil.getRichMediaModel(filePath);

                            // A row is kept only with a nonzero date and a stored RichMediaModel
                            // for its path, so every other file is skipped without any report.
                            if (dateTaken != 0 && richMediaModel != null) {
                                double lat = photoCursor.getDouble(latColumnIndex);
                                double lng = photoCursor.getDouble(lngColumnIndex);
                                if (locationValid(lat, lng)) {
                                    // Location is written longitude first, then latitude: lat
                                    // 48.85 and lng 2.35 give [2.35, 48.85]. The key is left out
                                    // when locationValid rejects either coordinate.
                                    JSONArray location = new JSONArray();
                                    location.put(lng);
                                    location.put(lat);
                                    item.put("loc", location);
                                }

                                Integer photoId = photoCursor.getInt(idColumnIndex);

                                // "sa" holds the ISO date, "i" the media-store id and "b" the size
                                // in bytes. The server's items are read back by "i" in
                                // createPhotosAndAlbums to find the file path.
                                item.put("sa", TimeUtil.getISODate(dateTaken));
                                item.put("i", photoCursor.getInt(idColumnIndex));
                                item.put("b", photoSize);


                                // The item goes into the map before its remaining keys are added.
                                // The map holds that same JSONObject, so the later puts still
                                // appear in the stored item.
                                photos.put(photoId, item);
                                paths.put(photoId, filePath);
                                States.networkType networkType;
                                // "_ne" records whether Photo.isOther flags the path. The chosen
                                // networkType also feeds the media-type fallback below.
                                if (Photo.isOther(filePath)) {
                                    networkType = States.networkType.others;
                                    item.put("_ne", networkType.value());
                                } else {
                                    networkType = States.networkType.contacts;
                                    item.put("_ne", networkType.value());
                                }

                                // Media-type precedence is gif extension, then orientation 1 as
                                // portrait, orientation 2 as landscape, a path containing
                                // "record", then the others network; if nothing matches it stays
                                // camera. A non-gif path with orientation 2 that contains "record"
                                // becomes landscape.
                                States.mediaType mediaType = States.mediaType.camera;
                                boolean isGif = filePath.toLowerCase().endsWith("gif");
                                String folder = FileUtil.getFolderName(filePath);
                                boolean isRecording = filePath.toLowerCase().contains("record");
                                int orientation = FileUtil.getCameraPhotoOrientation(filePath);
                                if (isGif) {
                                    mediaType = States.mediaType.gif;
                                } else if (orientation == 1) {
                                    mediaType = States.mediaType.portrait;
                                } else if (orientation == 2) {
                                    mediaType = States.mediaType.landscape;
                                } else if (isRecording) {
                                    mediaType = States.mediaType.recording;
                                } else if (networkType == States.networkType.others) {
                                    mediaType = States.mediaType.others;
                                }

                                // A non-empty rich media type from the stored model overrides the
                                // computed media type in "mt".
                                item.put("t_id", richMediaModel.getMediaComposeId());
                                item.put("target_type", richMediaModel.getTargetType());
                                item.put("nw_st", "shoto");
                                item.put("mt", !TextUtils.isEmpty(richMediaModel.getRichMediaType()) ? richMediaModel.getRichMediaType() : mediaType.value());

                            }
                        }
                    } while (photoCursor.moveToNext());
                }
            } catch (Exception e) {
                // Any exception, such as a JSONException, ends the loop, but the items collected
                // before it are still returned.
                ExceptionHandler.sendException(e);
            } finally {
                // The finally block closes the cursor whether iteration finished or failed.
                photoCursor.close();
            }
        } else if (photoCursor != null) {
            photoCursor.close();
        }
        return new Pair<>(paths, photos);
    }

    /**
     * Fill array list for new videos
     *
     * @param videoCursor
     */
    protected Pair<SparseArray<String>, SparseArray<JSONObject>> iterateVideoCursor(Cursor videoCursor) {
        // Paths and items are paired by media-store id exactly as in iteratePhotoCursor.
        SparseArray<String> paths = new SparseArray<>();
        SparseArray<JSONObject> videos = new SparseArray<>();
        if (videoCursor != null && videoCursor.getCount() > 0) {
            try {
                if (videoCursor.moveToFirst()) {
                    int dateTakenColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int latColumnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int lngColumnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int dataColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int idColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int sizeColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);

                    do {
                        JSONObject item = new JSONObject();
                        String filePath = videoCursor.getString(dataColumnIndex);
                        long videoSize = videoCursor.getLong(sizeColumnIndex);
                        // Videos must exceed 100 KB after truncation: 103,423 bytes gives 100 and
                        // is rejected, while 103,424 bytes gives 101 and is accepted.
                        long sizeInKB = videoSize / 1024;
                        if (Video.validName(filePath) && sizeInKB > 100) {
                            long dateTaken = videoCursor.getLong(dateTakenColumnIndex);
                            // Date fallback for videos runs DATE_TAKEN, then
                            // FileUtil.getDateTaken, then the file's last-modified time.
                            // File.lastModified returns 0 for a missing file, so such a row is
                            // still dropped.
                            if (dateTaken == 0) {
                                try {
                                    dateTaken = FileUtil.getDateTaken(filePath);
                                    if (dateTaken == 0) {
                                        File file = new File(filePath);
                                        dateTaken = file.lastModified();
                                    }
                                } catch (IOException exc) {
                                    ExceptionHandler.sendException(exc);
                                }
                            }
                            RichMediaModel richMediaModel = PreferencesUtil.getRichMediaModel(filePath);

                            // As with photos, a nonzero date and a stored RichMediaModel are both
                            // required before the item is built.
                            if (dateTaken != 0 && richMediaModel != null) {
                                double lat = videoCursor.getDouble(latColumnIndex);
                                double lng = videoCursor.getDouble(lngColumnIndex);
                                if (locationValid(lat, lng)) {
                                    JSONArray location = new JSONArray();
                                    location.put(lng);
                                    location.put(lat);
                                    item.put("loc", location);
                                }

                                Integer photoId = videoCursor.getInt(idColumnIndex);

                                item.put("sa", TimeUtil.getISODate(dateTaken));
                                item.put("i", videoCursor.getInt(idColumnIndex));
                                item.put("b", videoSize);

                                videos.put(photoId, item);
                                paths.put(photoId, filePath);

                                // Videos have no gif or orientation step: a path containing
                                // "record" wins, then the others network, else the type stays
                                // camera.
                                States.mediaType mediaType = States.mediaType.camera;
                                States.networkType networkType;

                                if (Video.isOther(filePath)) {
                                    networkType = States.networkType.others;
                                    item.put("_ne", networkType.value());
                                } else {
                                    networkType = States.networkType.contacts;
                                    item.put("_ne", networkType.value());
                                }

                                String folder = FileUtil.getFolderName(filePath);
                                boolean isRecording = filePath.toLowerCase().contains("record");

                                if (isRecording) {
                                    mediaType = States.mediaType.recording;
                                } else if (networkType == States.networkType.others) {
                                    mediaType = States.mediaType.others;
                                }

                                item.put("t_id", richMediaModel.getMediaComposeId());
                                item.put("target_type", richMediaModel.getTargetType());
                                item.put("nw_st", "shoto");
                                item.put("mt", !TextUtils.isEmpty(richMediaModel.getRichMediaType()) ? richMediaModel.getRichMediaType() : mediaType.value());
                            }
                        }
                    } while (videoCursor.moveToNext());
                }
            } catch (Exception exc) {
                // A failure inside the loop stops iteration and is reported. Items gathered before
                // it are returned unchanged.
                ExceptionHandler.sendException(exc);
            } finally {
                // The cursor is closed here on both normal and failed iteration.
                videoCursor.close();
            }
        } else if (videoCursor != null) {
            videoCursor.close();
        }
        return new Pair<>(paths, videos);
    }


    /**
     * Latitude and longitude both go through validLocationPoint, so the same ±180 range applies to
     * each.
     */
    protected Boolean locationValid(double lat, double lng) {
        boolean validLat = validLocationPoint(lat);
        boolean validLng = validLocationPoint(lng);
        return validLat && validLng;
    }

    protected Boolean validLocationPoint(double point) {
        // A value DoubleUtil treats as equal to zero counts as missing, so (0, 2.35) is rejected
        // as a whole. So is any value beyond ±180, such as 200.
        return !DoubleUtil.isEqualTo(point, 0) && point <= 180 && point >= -180;
    }

    /**
     * Put photos in batches
     *
     * @param unsortedPhotos - unsorted photos array
     * @return - array of the photo objects
     */
    JSONArray createPhotoBatches(SparseArray<JSONObject> unsortedPhotos) {
        // Items are added in SparseArray key order, which is ascending media-store id. Everything
        // goes into a single returned array with no splitting.
        List<JSONObject> photos = new ArrayList<>();
        JSONArray batches = new JSONArray();
        for (int i = 0; i < unsortedPhotos.size(); i++) {
            JSONObject item = unsortedPhotos.get(unsortedPhotos.keyAt(i));
            photos.add(item);
            batches.put(item);
        }
        return batches;
    }

    /**
     * Send POST request to create photo in album
     *
     * @param photos - batches array of json objects
     */
    void postBatches(JSONArray photos, JSONArray videos, SparseArray<String> paths,
                     SparseArray<String> videosPaths, String targetId) {
        RequestParams params = new RequestParams();
        // targetId here is the album id that uploadFile resolved. "album_id" is sent only when it
        // is non-empty.
        if (!TextUtils.isEmpty(targetId))
            params.put("album_id", targetId);

        params.put("photos", photos);
        params.put("videos", videos);

        SyncAPI api = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/data/assets");
        Request request = new Request(url, "v2/data/assets");
        // The response body is returned by post, while success is read afterward from the same
        // SyncAPI instance.
        String response = api.post(request, params); // post request
        boolean success = api.getSuccess();

        if (success) {
            // The response holds "photos", "albums" and "videos" arrays. The first two go to
            // createPhotosAndAlbums and videos to createVideos, both without a transaction and
            // without deleting just-taken copies.
            JSONObject object = JsonUtil.safeJsonObject(response);
            JSONArray photosArray = JsonUtil.safeJsonArray(object, "photos");
            JSONArray albumsArray = JsonUtil.safeJsonArray(object, "albums");
            JSONArray videosArray = JsonUtil.safeJsonArray(object, "videos");
            createPhotosAndAlbums(photosArray, albumsArray, false, false, paths, videosPaths);
            createVideos(videosArray, false, false, videosPaths);
        } else {
            String state = AnalyticsLib.getNetworkState();
            // A failed post saves anything locally only when the network state is "not-reachable".
            // Other failures leave nothing stored by this method.
            if (state.equals("not-reachable")) {
                // Every offline item goes into the one album from Album.getJustTaken, and that
                // album's id is the only one in the AlbumCreatedEvent.
                Album album = Album.getJustTaken();
                Set<String> allChangedAlbums = new HashSet<>();
                allChangedAlbums.add(album.albumId);
                Boolean doEvent = false;
                for (int photIndex = 0; photIndex < photos.length(); photIndex++) {
                    try {
                        JSONObject photoItem = photos.getJSONObject(photIndex);
                        // paths.get recovers the file path from the item's "i" id. A missing key
                        // such as "mt" throws, which is reported and skips only that item.
                        Boolean res = Photo.createJustTaken(paths.get(photoItem.getInt("i")),
                                photoItem.getString("sa"), photoItem.getInt("_ne"),
                                photoItem.getString("mt"),
                                photoItem.getString("nw_st"),
                                album);
                        // doEvent becomes true once any create call returns true and never goes
                        // back to false.
                        if (res)
                            doEvent = res;
                    } catch (Exception exc) {
                        ExceptionHandler.sendException(exc);
                    }
                }

                for (int videoIndex = 0; videoIndex < videos.length(); videoIndex++) {
                    try {
                        JSONObject videoItem = videos.getJSONObject(videoIndex);
                        Boolean res = Video.createJustTaken(videosPaths.get(videoItem.getInt("i")),
                                videoItem.getString("sa"), videoItem.getInt("_ne"),
                                videoItem.getString("mt"),
                                videoItem.getString("nw_st"),
                                album);
                        if (res)
                            doEvent = res;

                    } catch (Exception exc) {
                        ExceptionHandler.sendException(exc);
                    }
                }

                // The change and album events are posted only if at least one photo or video was
                // actually created.
                if (doEvent) {
                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));

                    EventBus.getDefault().post(new AlbumCreatedEvent(allChangedAlbums));
                }
            }
        }
    }

    /**
     * Create photo and albums after uploading to the server
     *
     * @param photos     - photos array
     */
    public void createPhotosAndAlbums(JSONArray photos, JSONArray albums, Boolean saveInTransaction,
                                      boolean deleteJustTakenPhotos, SparseArray<String> paths, SparseArray<String> videosPaths) {
        // allAlbumIds gathers the AlbumId of every inserted photo. It is posted even when the
        // inner block failed partway through.
        Set<String> allAlbumIds = new HashSet<>();
        try {
            List<Album> allAlbums = new ArrayList<>();
            int photosSize = photos.length();
            int albumsSize = albums.length();
            // internalDates maps each album id to the greatest "sa" string among the photos
            // inserted for it.
            HashMap<String, String> internalDates = new HashMap<String, String>();
            try {
                // With saveInTransaction, inserts, album updates and deletions share one
                // transaction. It is marked successful only after every step, so an exception
                // leaves it unmarked and endTransaction discards the changes.
                if (saveInTransaction) {
                    ActiveAndroid.beginTransaction();
                }
                // One compiled INSERT is reused for every photo. The 14 values bound below must
                // keep the order of this column list.
                SQLiteStatement sql_statement = ActiveAndroid.getDatabase().compileStatement("INSERT INTO Photo(" +
                        "Name, UserId, AlbumId, Privacy, Status, Location, PhotoId, StartedAt, CreatedAt, LocalId, " +
                        "Network, FaceCount, MediaType, NetworkSubtype) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                // create photo items
                for (int i = 0; i < photosSize; i++) {
                    JSONObject item = photos.getJSONObject(i);
                    Integer localId = JsonUtil.safeJsonInt(item, "i");
                    String filePath = paths.get(localId);

                    // Removing the stored RichMediaModel means the same path no longer passes the
                    // filter in iteratePhotoCursor on a later scan.
                    PreferencesUtil.removeRichMediaModel(filePath);

                    JSONArray location = JsonUtil.safeJsonArray(item, "loc");
                    String takeAt = JsonUtil.safeJsonString(item, "sa");
                    String albumId = JsonUtil.safeJsonString(item, "a_id");
                    Integer network = JsonUtil.safeJsonInt(item, "_ne");
                    String mediaType = JsonUtil.safeJsonString(item, "mt");
                    String networkSubtype = JsonUtil.safeJsonString(item, "nw_st");
                    String userId = JsonUtil.safeJsonString(item, "u_id");
                    JsonUtil.safeJsonString(item, "target_id");
                    String targetType = JsonUtil.safeJsonString(item, "target_type");
                    // faceCount is -1 when the server sent no "fc" and is forced to 0 for items
                    // whose target type is "MediaCompose".
                    Integer faceCount = -1;
                    userId = userId == null ? "" : userId;

                    if (item.has("fc")) {
                        faceCount = JsonUtil.safeJsonInt(item, "fc");
                    }

                    String mediaComposeId = JsonUtil.safeJsonString(item, "id");

                    if (targetType.equals("MediaCompose")) {
                        faceCount = 0;
                    }

                    // Every value is bound as text in the column order above. Integer fields are
                    // turned into strings first, and Location stores the JSON text of the "loc"
                    // array.
                    sql_statement.bindAllArgsAsStrings(new String[]{filePath, // Name
                            userId, // UserId
                            albumId, // AlbumId
                            JsonUtil.convertPrivacy(JsonUtil.safeJsonInt(item, "_pr")), // Privacy
                            JsonUtil.convertStatus(JsonUtil.safeJsonInt(item, "_st")), // Status
                            location.toString(), // Location
                            JsonUtil.safeJsonString(item, "id"), // PhotoId
                            takeAt, // StartedAt
                            JsonUtil.safeJsonString(item, "u_at"), // CreatedAt
                            "" + localId, // LocalId
                            "" + network,
                            Integer.toString(faceCount),
                            mediaType,
                            networkSubtype});
                    sql_statement.execute();

                    // For MediaCompose targets a face count of 0 is also sent for the item's id
                    // through FaceDetectorWorker.
                    if (targetType.equals("MediaCompose")) {
                        FaceDetectorWorker faceWorker = new FaceDetectorWorker();
                        faceWorker.sendFaceCount(0, mediaComposeId);
                    }
                    // ISO date strings in one format sort by time under compareTo, so for two
                    // photos in one album with dates a < b, the map ends with b whichever came
                    // first.
                    setInternalDate(takeAt, albumId, internalDates);
                    allAlbumIds.add(albumId);
                }
                sql_statement.close();
                // create album items
                for (int i = 0; i < albumsSize; i++) {
                    JSONObject item = albums.getJSONObject(i);
                    Map<String, Object> params = JsonUtil.convertJson(item);
                    String albumId = JsonUtil.safeJsonString(item, "id");
                    Album album = Album.updateOrCreate(params);
                    allAlbums.add(album);
                }
                // An album's internalDate is set to its latest photo date only when that date
                // sorts after the album's startedAt. Other albums are left untouched.
                if (!internalDates.isEmpty()) {
                    List<Album> modifiedAlbums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(internalDates.keySet()));
                    for (Album album : modifiedAlbums) {
                        String date = internalDates.get(album.albumId);
                        if (album.startedAt.compareTo(date) < 0) {
                            album.internalDate = date;
                            album.save();
                        }
                    }
                }

                // Deleting local just-taken copies runs inside the transaction when one is open,
                // so it commits or is discarded with the inserts.
                if (deleteJustTakenPhotos) {
                    deleteJustTakenPhotos();
                }
                if (saveInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }


            } catch (Exception exc) {
                ExceptionHandler.sendException(exc);

            } finally {
                if (saveInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
            // These events go out after the transaction block, whether or not it committed.
            EventBus.getDefault().post(new AlbumCreatedEvent(allAlbumIds));
            for (Album item : allAlbums) {
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(item.albumId));
            }

        } catch (Exception exc) {
            ExceptionHandler.sendException(exc);
        }
    }



    /**
     * Keeps the greatest date string per album: a missing entry or a smaller stored string is
     * replaced, and an equal or larger one is kept.
     */
    private static void setInternalDate(String internalDate, String albumId, Map<String, String> dates) {
        String date = dates.get(albumId);
        if (date == null || date.compareTo(internalDate) < 0) {
            dates.put(albumId, internalDate);
        }
    }
    private static void deleteJustTakenPhotos() {
        try {
            // Just-taken photos are keyed by name and matched against Photo rows with the same
            // Name through ModelUtil.searchIn. For each match, the cached just-taken instance is
            // removed with cleanDelete.
            HashMap<String, Photo> justTakenPhotos = Photo.getJustTaken();
            if (justTakenPhotos.size() > 0) {
                List<Photo> searchPhotos = ModelUtil.searchIn(Photo.class, "Name",
                        new ModelUtil.ParamsList(justTakenPhotos.keySet()));
                Boolean doEvent = false;
                for (Photo photo : searchPhotos) {
                    Photo cachedPhoto = justTakenPhotos.get(photo.name);
                    if (cachedPhoto != null) {
                        cachedPhoto.cleanDelete();
                        doEvent = true;
                    }
                }
                // Events are posted only if at least one photo was deleted: an AlbumDeletedEvent
                // with null, then a general photos-changed event.
                if (doEvent) {
                    EventBus.getDefault().post(new AlbumDeletedEvent(null));

                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                }
            }
        } catch (Exception exc) {
            ExceptionHandler.sendException(exc);
        }
    }


    /**
     * Create videos after uploading to the server
     *
     * @param videos - videos json array
     */
    public static void createVideos(JSONArray videos, Boolean saveInTransaction, boolean deleteJustTakenVideos, SparseArray<String> paths) {
        try {
            // Same flow as createPhotosAndAlbums, limited to videos. It uses one compiled INSERT
            // into Video and does no album updates or per-album change events.
            int videosSize = videos.length();
            Set<String> allAlbumIds = new HashSet<>();
            try {
                // With saveInTransaction, the inserts and the just-taken deletion commit together
                // only if every step completes.
                if (saveInTransaction) {
                    ActiveAndroid.beginTransaction();
                }
                HashMap<String, String> internalDates = new HashMap<String, String>();
                SQLiteStatement sql_statement = ActiveAndroid.getDatabase().compileStatement("INSERT INTO Video(" +
                        "Name, UserId, AlbumId, Privacy, Status, Location, VideoId, StartedAt, CreatedAt, LocalId," +
                        " Network, MediaType, NetworkSubtype) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // create video items
                for (int i = 0; i < videosSize; i++) {
                    JSONObject item = videos.getJSONObject(i);
                    Integer localId = JsonUtil.safeJsonInt(item, "i");
                    // paths maps the media-store id, which the server echoes as "i", back to the
                    // file path stored as Name.
                    String filePath = paths.get(localId);

                    JSONArray location = JsonUtil.safeJsonArray(item, "loc");
                    String takeAt = JsonUtil.safeJsonString(item, "sa");
                    String albumId = JsonUtil.safeJsonString(item, "a_id");
                    Integer network = JsonUtil.safeJsonInt(item, "_ne");
                    String mediaType = JsonUtil.safeJsonString(item, "mt");
                    String networkSubtype = JsonUtil.safeJsonString(item, "nw_st");

                    // Removing the stored RichMediaModel stops this path from passing the filter
                    // in iterateVideoCursor again.
                    PreferencesUtil.removeRichMediaModel(filePath);
                    // Thirteen values are bound as text in the INSERT column order. There is no
                    // FaceCount column for videos.
                    sql_statement.bindAllArgsAsStrings(new String[]{filePath, // Name
                            JsonUtil.safeJsonString(item, "u_id"), // UserId
                            albumId, // AlbumId
                            JsonUtil.convertPrivacy(JsonUtil.safeJsonInt(item, "_pr")), // Privacy
                            JsonUtil.convertStatus(JsonUtil.safeJsonInt(item, "_st")), // Status
                            location.toString(), // Location
                            JsonUtil.safeJsonString(item, "id"), // VideoId
                            takeAt, // StartedAt
                            JsonUtil.safeJsonString(item, "u_at"), // CreatedAt
                            "" + localId,
                            "" + network,
                            mediaType,
                            networkSubtype});
                    sql_statement.execute();
                    setInternalDate(takeAt, albumId, internalDates);
                    allAlbumIds.add(albumId);
                }
                sql_statement.close();
                // Local just-taken videos are deleted only when the caller asks, inside the open
                // transaction if there is one.
                if (deleteJustTakenVideos) {
                    deleteJustTakenVideos();
                }
                if (saveInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } catch (Exception exc) {
                ExceptionHandler.sendException(exc);

            } finally {
                if (saveInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
            // Posted after the transaction block, whatever its outcome, with every AlbumId seen on
            // the inserted videos.
            EventBus.getDefault().post(new AlbumCreatedEvent(allAlbumIds));
        } catch (Exception exc) {
            ExceptionHandler.sendException(exc);
        }
    }

    private static void deleteJustTakenVideos() {
        try {
            // Mirrors deleteJustTakenPhotos for Video rows: matches by Name, cleanDeletes each
            // cached instance, and posts events only if one was deleted.
            HashMap<String, Video> justTakenVideos = Video.getJustTaken();
            if (justTakenVideos.size() > 0) {
                List<Video> searchVideos = ModelUtil.searchIn(Video.class, "Name",
                        new ModelUtil.ParamsList(justTakenVideos.keySet()));
                Boolean doEvent = false;
                for (Video video : searchVideos) {
                    Video cachedVideo = justTakenVideos.get(video.name);
                    if (cachedVideo != null) {
                        cachedVideo.cleanDelete();
                        doEvent = true;
                    }
                }
                if (doEvent) {
                    EventBus.getDefault().post(new AlbumDeletedEvent(null));

                    EventBus.getDefault().post(new AlbumPhotosChangedEvent(true));
                }
            }
        } catch (Exception exc) {
            ExceptionHandler.sendException(exc);
        }
    }

}

/*
 * Persists one photo as an ActiveAndroid row, with static queries and sync entry points plus the
 * per-photo behaviour that AssetInterface requires. Server hashes enter through updateOrCreate,
 * updateOrCreateByDelta or createPhotoInMemory. Each looks the row up by PhotoId, forces the
 * status for new rows and for ids flagged in the HIDDEN_INVITED_PHOTOS preferences, then copies
 * fields with JsonUtil.createFromHash. The first two save the row; the in-memory path does not.
 * Upload info, download info, location and permissions are kept as JSON text columns and parsed
 * again on every read. Status, album, sharing and favourite changes are announced on the EventBus,
 * and setStatus and cleanDelete also push the new status to the server through ModelUpdaterTask.
 */
package com.brivora.shoto.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FavouriteChangedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoSharedEvent;
import com.brivora.shoto.lib.exceptions.DefaultException;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Photo")
public class Photo extends Model implements AssetInterface {

    @Column(name = "LocalId")
    public Integer localId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "SocialUserId")
    public String socialUserId;

    /**
     * Saving a row whose PhotoId already exists replaces the old row instead of failing.
     * createJustTaken uses the local file path as the PhotoId, so just-taken rows are unique per
     * path.
     */
    @Column(name = "PhotoId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String photoId;

    @Column(name = "Name")
    public String name;

    @Column(name = "PHash")
    public String phash;

    @Column(name = "MediaType")
    public String mediaType;

    @Column(name = "AwsHash")
    public Integer awsHash;

    /**
     * JSON array text read by getLocation; index 0 is longitude and index 1 is latitude.
     */
    @Column(name = "Location")
    public String location;

    /**
     * JSON object text holding upload keys, params and the uploaded-size flags; it is parsed on
     * each call to getUploadInfo.
     */
    @Column(name = "Upload")
    public String upload;

    /**
     * JSON object text holding signed URLs per size plus an expiry, read by getRemoteDownload,
     * downloadable and canLoadLarge.
     */
    @Column(name = "Download")
    public String download;

    /**
     * Compared as plain strings both in the StartedAt DESC queries and in sortedPhotos, so
     * ordering is chronological only while all values share one sortable format.
     */
    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    /**
     * Indexed on its own and also in the sharedIndex group with Status, Privacy and External,
     * which ActiveAndroid builds into one composite index.
     */
    @Column(name = "AlbumId", index = true, indexGroups = "sharedIndex")
    public String albumId;

    @Column(name = "Views")
    public Integer views;

    @Column(name = "Status", indexGroups = "sharedIndex")
    public String status;

    @Column(name = "Network")
    public Integer network;

    @Column(name = "NetworkSubtype")
    public String networkSubtype;

    @Column(name = "Faces")
    public String faces;

    @Column(name = "FaceCount")
    public Integer faceCount;

    @Column(name = "Privacy", indexGroups = "sharedIndex")
    public String privacy;

    /**
     * JSON object text whose id arrays decide whether the current user may load the large size
     * (canLoadLarge) or download the file (isDownloadable).
     */
    @Column(name = "Permissions")
    public String permissions;

    /**
     * 1 marks an external photo, which uploaded() treats as already uploaded. getAllForUpload only
     * picks rows with 0.
     */
    @Column(name = "External", indexGroups = "sharedIndex")
    public Integer external;

    /**
     * Only the value 1 means favourite; null and 0 both read as not favourite in isFavourite.
     */
    @Column(name = "Favourite")
    public Integer favourite;

    private Boolean tempLikedState = false;
    /**
     * In-memory size value, set and read only through setBytes and getBytes; it is never stored.
     */
    private long bytes;

    /**
     * New rows start as non-external so that getAllForUpload can select them.
     */
    public Photo(){
        this.external = 0;
        this.permissions = "[]";
    }

    /**
     * Copies every matching key from the hash, then overrides the id, the local path and
     * createdAt, which is taken from the hash's "updated_at". The row is saved before the
     * constructor returns.
     */
    public Photo(Map<String,Object> hash, String path){
        JsonUtil.createFromHash(hash, this);
        this.photoId = (String) hash.get("id");
        this.name = path;
        this.createdAt = (String) hash.get("updated_at");
        this.save();
    }

    /**
     * Keyed by local path. If two just-taken rows share a path, the one returned later by the
     * query wins.
     */
    public static HashMap<String, Photo> getJustTaken() {
        HashMap<String, Photo> map = new HashMap<>();

        List<Photo> photos = new Select().
                from(Photo.class).
                where("Status = ?", States.status.justTaken.value()).
                execute();

        for(Photo photo : photos){
            map.put(photo.name, photo);
        }

        return map;
    }

    /**
     * Creates a row only when no row of any status already has this path and TimeUtil accepts the
     * date; the return value tells the caller whether one was made. faceCount starts at 1.
     * album.internalDate is changed on the passed object only, since this method does not save the
     * album.
     */
    public static Boolean createJustTaken(String path, String date, int network, String mediaType, String networkSubtype, Album album ) {

        Boolean created = false;

        if(!existsJustTaken(path) && TimeUtil.validJustTaken(date)) {
            created = true;
            Photo photo = new Photo();
            photo.status = States.status.justTaken.value();
            photo.userId = Constants.user_id();
            photo.name = path;
            photo.albumId = album.albumId;
            photo.startedAt = date;
            photo.photoId = path;
            photo.mediaType = mediaType;
            photo.networkSubtype = networkSubtype;
            photo.network = network;
            photo.faceCount = 1;
            album.internalDate = photo.startedAt;
            photo.save();
        }

        return created;
    }

    /**
     * Matches on Name alone, whatever the status, so a hidden or active row for the same path also
     * blocks createJustTaken.
     */
    public static boolean existsJustTaken(String path) {
        return  new Select().
                from(Photo.class).
                where("Name = ?", path).
                exists();
    }

    /**
     * Returns at most the three newest active, non-external photos of the current user, or an
     * empty list when the query yields null.
     */
    public static List<Photo> getAllForUpload() {
        List<Photo> photos = new Select()
                .from(Photo.class)
                .where("External = ? AND UserId = ? AND Status = ?",0, Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .limit(3)
                .execute();
        return photos == null ? new ArrayList<Photo>() : photos;
    }

    /**
     * Includes every status, including hidden and deleted rows.
     */
    public static List<Photo> getAll() {

        List<Photo> photos = new Select()
                .from(Photo.class)
                .orderBy("StartedAt DESC")
                .execute();

        return photos;
    }

    public static List<Photo> getAllHidden() {

        List<Photo> photos = new Select()
                .from(Photo.class)
                .where("Status = ?", States.status.hidden.value())
                .orderBy("StartedAt DESC")
                .execute();

        return photos;
    }

    /**
     * Returns an empty list instead of null so callers can iterate it directly.
     */
    public static List<Photo> getAllUsersPhotos(String userId) {
        List<Photo> photos = new Select()
                .from(Photo.class)
                .where("UserId = ?", userId)
                .execute();
        return photos == null ? new ArrayList<Photo>() : photos;
    }

    /**
     * Uses the same owner and status filter as getAllForUpload, but with no External filter and no
     * limit.
     */
    public static List<Photo> getAvatarPhotos() {
        List<Photo> photos = new Select().
                from(Photo.class)
                .where("UserId = ? AND Status = ?", Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();

        return photos;
    }

    /**
     * Returns null when no row has this id.
     */
    public static Photo searchById(String photoId) {

        return new Select()
                .from(Photo.class)
                .where("PhotoId = ?", photoId)
                .executeSingle();
    }

    public static Photo searchActiveById(String photoId) {
        return new Select()
                .from(Photo.class)
                .where("PhotoId = ? AND Status = ?", photoId, States.status.active.value())
                .executeSingle();
    }

    /**
     * The server id must sit under "id"; the hash itself is changed by the status rules in the
     * two-argument overload.
     */
    public static Photo updateOrCreate(Map<String,Object> hash) {
        return updateOrCreate((String) hash.get("id"), hash);
    }
    
    /**
     * Saves nothing, despite the name; see createPhotoInMemory.
     */
    public static Photo updateOrCreateInMemory(Map<String,Object> hash) {
        return createPhotoInMemory(hash);
    }

    public static Photo updateOrCreateByDelta(Map<String,Object> hash) {
        return updateOrCreateByDelta((String) hash.get("id"), hash);
    }

    /**
     * The caller's map is changed in place: "status" is set for new rows and for flagged ids, and
     * "album_id" is removed once the row has an album. The hidden check runs after the new-row
     * default, so a flagged id stays hidden even on first insert. update then saves the row and
     * may post an AlbumPhotosChangedEvent if the status changed.
     */
    public static Photo updateOrCreate(String photoId, Map<String, Object> hash) {
        Photo photo = searchById(photoId);

        if (photo == null) {
            photo = new Photo();
            hash.put("status", States.status.active.value());
        }
        if(!TextUtils.isEmpty(photo.albumId)) {
            // don't overwrite a existing albumId
            hash.remove("album_id");
        }

        photo.photoId = photoId;

        SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_PHOTOS", Context.MODE_PRIVATE);
        if(prefs.getBoolean(photo.photoId, false)) { // if photo was hidden by user once. don't make it active again
            hash.put("status", "hidden");
        }

        photo.update(hash);
        return photo;
    }

    /**
     * Unlike updateOrCreate, this keeps "album_id" in the hash, so a delta can move a photo to
     * another album. Example: the row was in album A and the delta carries B, so after update
     * albumId is B and an event is posted for B. When the previous albumId was null no move event
     * is posted, though update may still post one for a status change.
     */
    public static Photo updateOrCreateByDelta(String photoId, Map<String, Object> hash) {
        Photo photo = searchById(photoId);

        if (photo == null) {
            photo = new Photo();
            hash.put("status", States.status.active.value());
        }

        photo.photoId = photoId;

        SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_PHOTOS", Context.MODE_PRIVATE);
        if(prefs.getBoolean(photo.photoId, false)) { // if photo was hidden by user once. don't make it active again
            hash.put("status", "hidden");
        }

        String albumId = photo.albumId;
        photo.update(hash);
        // A photo the delta moves to another album changes the albums' lists.
        if (albumId != null && !albumId.equals(photo.albumId))
            EventBus.getDefault().post(new AlbumPhotosChangedEvent(photo.albumId));
        return photo;
    }

    /**
     * Applies the same lookup and status rules but never saves. The returned photo may be a stored
     * row carrying unsaved changes, which a later save() would write.
     */
    public static Photo createPhotoInMemory(Map<String,Object> hash) {
        String photoId = (String) hash.get("id");

        Photo photo = searchById(photoId);

        if (photo == null) {
            photo = new Photo();
            hash.put("status", States.status.active.value());
        }

        photo.photoId = photoId;

        SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_PHOTOS", Context.MODE_PRIVATE);
        if(prefs.getBoolean(photo.photoId, false)) { // if photo was hidden by user once. don't make it active again
            hash.put("status", "hidden");
        }

        photo.updateInMemory(hash);
        return photo;
    }

    public static List<Photo> sortedPhotos(List<Photo> photos) {
        return sortedPhotos(photos, false);
    }

    /**
     * Sorts the given list in place and returns that same list: oldest first by default, newest
     * first when reverse is true. Every startedAt must be non-null.
     */
    public static List<Photo> sortedPhotos(List<Photo> photos, final Boolean reverse) {
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo lhs, Photo rhs) {
                if (reverse) {
                    return rhs.startedAt.compareTo(lhs.startedAt);
                } else {
                    return lhs.startedAt.compareTo(rhs.startedAt);
                }
            }
        });

        return photos;
    }

    /**
     * True when any key or value differs, including a key that is present in only one map.
     */
    public static Boolean propertiesChanged(Map<String,Object> old,Map<String,Object> updated) {
        return !old.equals(updated);
    }

    /**
     * Case-insensitive, so "JPG" and "Png" are accepted.
     */
    public static Boolean supportExtn(String extn) {

        return "jpg".equalsIgnoreCase(extn) ||
                "png".equalsIgnoreCase(extn) ||
                "jpeg".equalsIgnoreCase(extn) ||
                "gif".equalsIgnoreCase(extn);
    }

    /**
     * Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name is
     * tested, so "photo" fails. "IMG_1.JPG" gives "JPG", which passes. Any name containing
     * "ExternalShare" fails first.
     */
    public static Boolean validName(String removeName) {
        return TextUtils.isEmpty(removeName) || removeName.contains("ExternalShare") ? false : supportExtn(removeName.substring(removeName.lastIndexOf(".")+1));
    }

    /**
     * True when the path contains any listed marker or has no "dcim" segment, so every path
     * outside a camera folder counts as other. For example "/sdcard/DCIM/Camera/a.jpg" gives false
     * and "/sdcard/Pictures/a.jpg" gives true. The first marker and the download path are matched
     * case-sensitively; the rest are compared in lower case. A null or empty name gives false.
     */
    public static Boolean isOther(final String name) {

        if(!TextUtils.isEmpty(name)) {

            if(
                name.contains("WhatsApp") ||
                name.contains(FileUtil.getDownloadPath()) ||
                name.toLowerCase().contains("shoto") ||
                name.toLowerCase().contains("download")  ||
                name.toLowerCase().contains("facebook") ||
                name.toLowerCase().contains("screenshot") ||
                name.toLowerCase().contains("hike") ||
                name.toLowerCase().contains("instagram") ||
                name.toLowerCase().contains("shareit") ||
                !name.toLowerCase().contains("dcim")) {
                return true;
            }

        } else {
            return false;
        }

        return false;
    }

    public static List<Photo> getActivePhotos() {
        List<Photo> photos = new Select()
                .from(Photo.class)
                .where("Status = ?", States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();
        return photos;
    }

    @Override
    public Boolean isJustTaken() {
        return status != null && status.equals(States.status.justTaken.value());
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    @Override
    public String getFormattedDate() {
        return TimeUtil.formatDateFromISOString(startedAt);
    }

    @Override
    public Album getAlbum() {
        // Runs a query on every call; returns null when the photo has no album.
        return albumId != null ? Album.searchByAlbumId(albumId) : null;
    }

    @Override
    public void setAlbum(Album album) {
        // A null album is ignored; otherwise the row is saved at once.
        if(album!=null) {
            albumId = album.albumId;
            this.save();
        }
    }

    public int getFaceCount() {
        return faceCount;
    }

    /**
     * Saves immediately, so each call writes to the database.
     */
    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
        this.save();
    }

    /**
     * Returns -1 when the face count is unknown, keeping that apart from a real 0.
     */
    public int getFaceCountSafe() {
        return faceCount == null ? -1 : faceCount;
    }

    /**
     * Likes and comments are removed first; a failure there is reported but does not stop the
     * photo's deletion. albumId is read before delete() so the closing event names the right
     * album. The local row is removed before the deleted status is sent to the server in the
     * background with this instance.
     */
    @Override
    public void cleanDelete() {
        try {
            for (Like like : Like.getByAsset(this)) {
                like.cleanDelete();
            }
            for (PhotoComment photoComment : PhotoComment.getByAsset(this)) {
                photoComment.cleanDelete();
            }
        } catch(Exception e) { ExceptionHandler.sendException(e); }

        String albumId = this.albumId;
        this.delete();
        RequestParams params = new RequestParams();
        params.put("status", States.status.deleted.value());
        ModelUpdaterTask modelUpdaterTask = new ModelUpdaterTask(this, params);
        modelUpdaterTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());

        EventBus.getDefault().post(new AlbumPhotosChangedEvent(albumId));
    }

    @Override
    public Boolean hidden() {
        // Counts both hidden and system statuses as hidden.
        return status != null && (status.equals(States.status.hidden.value()) || status.equals(States.status.system.value()) ) ? true : false;
    }

    @Override
    public Boolean deleted() {
        return status != null && status.equals(States.status.deleted.value()) ? true : false;
    }

    @Override
    public String getThumbnailPath() {
        // Thumbnails always use .jpg, while the medium and large paths switch to .gif for gif
        // media.
        return Util.getResizedImagePath()+ "/Users/" + userId + "/Photos/" + photoId + "/thumbnail" + ".jpg";
    }

    @Override
    public String getMediumPath() {
        String ext = mediaType(States.mediaType.gif) ? "gif":"jpg";
        return Util.getResizedImagePath()+ "/Users/" + userId + "/Photos/" + photoId + "/medium" + "." + ext;
    }

    @Override
    public String getLargePath() {
        String ext = mediaType(States.mediaType.gif) ? "gif":"jpg";
        return Util.getResizedImagePath()+ "/Users/" + userId + "/Photos/" + photoId + "/large" + "." + ext;
    }

    /**
     * For photos the current user does not own, the id is flagged true in HIDDEN_INVITED_PHOTOS,
     * so later syncs through updateOrCreate* keep it hidden. commit writes the flag synchronously.
     * The status change is saved locally only and is not sent to the server here.
     */
    @Override
    public void hide() {
        this.status = States.status.hidden.value();
        if(!this.isUsers()) {
            SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_PHOTOS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(photoId, true);
            editor.commit();
        }

        this.save();
        AnalyticsLib.track("Hide Photo", new EventProperties("photo_id", photoId));
    }

    /**
     * Writes false instead of removing the key; getBoolean then reads false, so syncs stop forcing
     * the hidden status.
     */
    @Override
    public void unHide() {
        this.status = States.status.active.value();
        if(!this.isUsers()) {
            SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_PHOTOS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(photoId, false);
            editor.commit();
        }

        this.save();
        AnalyticsLib.track("Added Photo", new EventProperties("photo_id", photoId));
    }

    @Override
    public Boolean isUsers() {
        // False when userId is null.
        return userId != null && userId.equals(Constants.user_id()) ? true : false;
    }

    @Override
    public Boolean isSocialUsers() {
        // A photo with no userId but with a socialUserId.
        return userId == null && socialUserId != null ? true : false;
    }

    @Override
    public Boolean isLikedByUser() {
        // A temporary like short-circuits, so the Like query runs only when the temporary state is
        // false.
        return tempLikedState || Like.likedByMe(this);
    }

    @Override
    public Boolean isTempLiked() {
        return tempLikedState;
    }

    /**
     * Both conditions must hold: a non-empty large URL in the download info, and the current
     * user's id in the permissions' quality-id array.
     */
    public Boolean canLoadLarge() {
        String url = JsonUtil.safeJsonString(getDownloadInfo(), States.AssetKeys.large.value());
        JSONArray allowedIds = JsonUtil.safeJsonArray(getPermissions(), States.AssetKeys.qualityIds.value());
        boolean hasPermission = JsonUtil.contains(Constants.user_id(), allowedIds);
        return !TextUtils.isEmpty(url) && hasPermission;
    }

    @Override
    public void setTempLiked(Boolean tempLiked) {
        this.tempLikedState = tempLiked;
    }

    /**
     * Uploaded means external, or both medium and thumbnail flagged, or large flagged alone.
     * Example: only thumbnail is true, so the result is false; only large is true, so the result
     * is true.
     */
    @Override
    public Boolean uploaded() {
        JSONObject uploadInfo = getUploadInfo();

        return external == 1 ||
                ((JsonUtil.safeJsonBool(uploadInfo, States.AssetKeys.uploadedMedium.value(), false) &&
                        JsonUtil.safeJsonBool(uploadInfo, States.AssetKeys.uploadedThumbnail.value(), false)) ||
                        JsonUtil.safeJsonBool(uploadInfo, States.AssetKeys.uploadedLarge.value(), false));
    }

    /**
     * Needs either both the thumbnail and medium URLs, or the large URL alone.
     */
    @Override
    public Boolean downloadable() {
        JSONObject downloadInfo = getDownloadInfo();
        String thumbnailURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.thumbnail.value());
        String mediumURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.medium.value());
        String largeURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.large.value());
        return (!TextUtils.isEmpty(thumbnailURL) && !TextUtils.isEmpty(mediumURL)) || !TextUtils.isEmpty(largeURL);
    }

    /**
     * An upload that has not finished is never reported as shared, whatever its privacy.
     */
    @Override
    public Boolean shared() {
        return this.uploaded() && privacy(States.privacy.friends);
    }

    @Override
    public Boolean isPublic() {
        return this.uploaded() && privacy(States.privacy.world);
    }

    @Override
    public Boolean privacy(States.privacy value) {
        return this.privacy.equals(value.value());
    }

    @Override
    public JSONObject getUploadInfo() {
        return JsonUtil.safeJsonObject(upload);
    }

    /**
     * Three cases: null clears the column; an empty object stores "{}" and drops every earlier
     * key, including the uploaded flags; a non-empty object merges only the params and three key
     * strings into the existing info, so uploaded flags survive. Each case saves.
     */
    @Override
    public void setUploadInfo(JSONObject json) {

        if(json==null) {
            this.upload = null;
            this.save();
            return;
        }

        if(json.length()==0) {
            this.upload = json.toString();
            this.save();
        } else {
            JSONObject uploadInfo = getUploadInfo();
            try {
                uploadInfo.put("upload_params", JsonUtil.safeJsonObject(json, "upload_params"));
                uploadInfo.put("thumbnail_key", JsonUtil.safeJsonString(json, "thumbnail_key"));
                uploadInfo.put("medium_key", JsonUtil.safeJsonString(json, "medium_key"));
                uploadInfo.put("large_key", JsonUtil.safeJsonString(json, "large_key"));
                this.upload = uploadInfo.toString();
                this.save();
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }

        }
    }

    @Override
    public Boolean uploadedMedium() {
        return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedMedium.value(), false);
    }

    @Override
    public Boolean uploadedLarge() {
        return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedLarge.value(), false);
    }

    @Override
    public Boolean uploadedThumbnail() {
        return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedThumbnail.value(), false);
    }

    @Override
    public Boolean status(States.status status) {
        return status.value().equals(this.status);
    }

    public Boolean mediaType(States.mediaType mediaTypeEnum) {
        return mediaType != null && mediaType.equals(mediaTypeEnum.value());
    }

    /**
     * Merges one key into the stored upload info and saves. A JSON failure is reported, and the
     * column is then left unchanged.
     */
    @Override
    public void setUploadInfo(States.AssetKeys key, Object value) {

        try {
            JSONObject uploadInfo = getUploadInfo();
            uploadInfo.put(key.value(), value);
            this.upload = uploadInfo.toString();
            this.save();
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public JSONObject getDownloadInfo() {
        return JsonUtil.safeJsonObject(download);
    }

    /**
     * Replaces the whole download info, expiry included, and saves. json must not be null.
     */
    @Override
    public void setDownloadInfo(JSONObject json) {
        this.download = json.toString();
        this.save();
    }

    @Override
    public JSONArray getLocation() {
        return JsonUtil.safeJsonArray(location);
    }

    /**
     * Reads [longitude, latitude]. For example [10.0, 20.0] gives longitude 10.0 and latitude
     * 20.0. An empty array or a parse failure gives null.
     */
    @Override
    public Location getLocationPoint() {
        JSONArray coordinate = getLocation();

        if(coordinate.length() > 0) {
            try {
                Location locationPoint = new Location("");
                locationPoint.setLongitude(coordinate.getDouble(0));
                locationPoint.setLatitude(coordinate.getDouble(1));
                return locationPoint;
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        return null;
    }

    /**
     * LatLng takes latitude first, so the two indexes are swapped compared with the stored order.
     */
    @Override
    public LatLng getLocationPair() {
        JSONArray coordinate = getLocation();

        if(coordinate.length() > 0) {
            try {
                return new LatLng(coordinate.getDouble(1), coordinate.getDouble(0));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        return null;
    }

    /**
     * True when there is no upload info, no upload params, or a signing window near its end. Any
     * of these means new upload data must be fetched.
     */
    @Override
    public Boolean missingUploadData() {
        JSONObject uploadInfo = getUploadInfo();

        return uploadInfo.length() == 0 || JsonUtil.safeJsonString(uploadInfo, "upload_params").isEmpty() ||
                isPolicyExpired();
    }

    /**
     * Takes the signing date from the params, adds the expiry in seconds and subtracts the current
     * time. A non-positive gap counts as expired. Otherwise the gap is cut down to whole hours,
     * and 1 or less also counts as expired. Example: 90 minutes left is 5,400,000 ms, which
     * becomes 1 hour, so the policy is expired. 3 hours left gives 3, so it is still valid.
     * Anything under two full hours therefore counts as expired.
     */
    protected boolean isPolicyExpired() {
        JSONObject uploadParams = JsonUtil.safeJsonObject(this.getUploadInfo(), "upload_params");
        String dateString = JsonUtil.safeJsonString(uploadParams, "x_amz_date");
        int expires = JsonUtil.safeJsonInt(uploadParams,"x_amz_expires");
        Date expirationDate = TimeUtil.stringToDate(dateString, false, "yyyyMMdd'T'HHmmss'Z'");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expirationDate);
        calendar.add(Calendar.SECOND, expires);
        Date currentDate = TimeUtil.stringToDate(TimeUtil.getISODate());
        long timeDifference = calendar.getTime().getTime() - currentDate.getTime();

        if(timeDifference < 1) {
            return true;
        } else {
            timeDifference = timeDifference / (1000 * 60 * 60);
            return timeDifference > 1 ? false : true;
        }
    }

    /**
     * Snapshots the fields before and after the copy so that a status change can be detected after
     * the save.
     */
    @Override
    public void update(Map<String,Object> hash) {
        Map<String,Object> prev = ModelUtil.toHash(this);
        JsonUtil.createFromHash(hash, this);
        this.save();
        Map<String,Object> current = ModelUtil.toHash(this);
        sendAlbumChangedEvent(prev, current);
    }

    /**
     * Copies the fields but neither saves nor posts any event.
     */
    public void updateInMemory(Map<String,Object> hash) {
        Map<String,Object> prev = ModelUtil.toHash(this);
        JsonUtil.createFromHash(hash, this);
        Map<String,Object> current = ModelUtil.toHash(this);
    }

    @Override
    public String getPrivacy() {
        return privacy;
    }

    /**
     * Posts an event only when shared() changes. Example: an uploaded photo going from friends to
     * world turns true to false and posts. world to world posts nothing, and neither does any
     * change on a photo that is not uploaded, since shared() stays false.
     */
    @Override
    public void setPrivacy(States.privacy privacyValue) {
        Boolean previousShared = this.shared();
        this.privacy = privacyValue.value();
        this.save();
        if (this.shared() != previousShared) {
            EventBus.getDefault().post(new PhotoSharedEvent(this.photoId, this.albumId));
        }
    }

    /**
     * Fires only when the status changed and the photo belongs to an album; changes to other
     * fields post nothing.
     */
    private void sendAlbumChangedEvent(Map<String, Object> prev, Map<String, Object> curr) {

        if(!Util.safeEquals(prev.get("status"), curr.get("status")) && albumId != null) {
            EventBus.getDefault().post(new AlbumPhotosChangedEvent(albumId));
        }
    }


    /**
     * Collects every public field, including inherited ones, by reflection. Null values are left
     * out, and the private tempLikedState and bytes are never included.
     */
    public Map<String,Object> toHash() {

        Map<String,Object> map = new HashMap<>();

        for (Field field : Photo.class.getFields()) {

            try {
                Object val = field.get(this);

                if(val != null) {
                    map.put(field.getName(),val);
                }
            } catch (Exception e) { ExceptionHandler.sendException(e); }
        }

        return map;
    }

    /**
     * The size actually chosen is thrown away; use the two-argument form to receive it.
     */
    @Override
    public String getUrl(BaseImageView.size size) {
        return this.getUrl(size, new AtomicReference<BaseImageView.size>());
    }

    /**
     * Returns the local file for the user's own photos that have a path, or for ones with no
     * remote copy at all. Every other photo goes to getRemoteDownload.
     */
    @Override
    public String getUrl(BaseImageView.size size, AtomicReference<BaseImageView.size> returnSize) {
        return isUsers() && (!TextUtils.isEmpty(this.name) || (!uploaded() && !downloadable()))?
                "file://" + this.name : getRemoteDownload(size, returnSize);
    }

    /**
     * A stored signed URL is used only while its expiry is present and not passed, and only if the
     * requested size has one. Large and full also need canLoadLarge. Otherwise an API URL is
     * built, and large or full fall back to medium without permission. Example: size full, no
     * permission and an expired link give "/photos/<id>/medium".
     */
    @Override
    public String getRemoteDownload(BaseImageView.size size, AtomicReference<BaseImageView.size> returnSize) {
        JSONObject downloadInfo = this.getDownloadInfo();
        String expires = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.expires.value());
        boolean canLoadLarge = this.canLoadLarge();

        if(!expires.isEmpty() && !TimeUtil.isExpired(expires)) {
            String thumbURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.thumbnail.value());
            String mediumURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.medium.value());
            String largeURL = JsonUtil.safeJsonString(downloadInfo, States.AssetKeys.large.value());


            if (size.value().equals(BaseImageView.size.thumbnail.value()) && thumbURL != null && !thumbURL.isEmpty()) {
                return thumbURL;
            } else if (size.value().equals(BaseImageView.size.medium.value()) && mediumURL != null && !mediumURL.isEmpty()) {
                return mediumURL;
            } else if ((size.value().equals(BaseImageView.size.large.value()) || size.value().equals(BaseImageView.size.full.value())) && canLoadLarge && largeURL != null && !largeURL.isEmpty()) {
                return largeURL;
            }
        }

        /**size to request from server**/
        String downSize = size.value();

        if((downSize.equals(BaseImageView.size.large.value()) || downSize.equals(BaseImageView.size.full.value())) && ! canLoadLarge) {
            downSize = BaseImageView.size.medium.value();
        }

        return SyncAPI.getUserUrlV2("/photos/" + this.photoId + "/" + downSize, ".jpg");
    }

    /**
     * Returns an empty string for any size other than thumbnail, medium and large, for example
     * full.
     */
    @Override
    public String getUploadUrl(BaseImageView.size size) {
        JSONObject uploadInfo = this.getUploadInfo();

        if(size == BaseImageView.size.thumbnail) {
            return JsonUtil.safeJsonString(uploadInfo, States.AssetKeys.thumbnail.value());
        }
        else if(size == BaseImageView.size.medium) {
            return JsonUtil.safeJsonString(uploadInfo, States.AssetKeys.medium.value());
        }
        else if(size == BaseImageView.size.large){
            return JsonUtil.safeJsonString(uploadInfo, States.AssetKeys.large.value());
        }

        return "";
    }

    /**
     * Does not save; the caller must persist the row.
     */
    @Override
    public void setExternal(Integer external) {
        this.external = external;
    }

    /**
     * Finds the MediaStore _ID whose file path equals name and uses the first match. The row is
     * saved only when a match is found. A null name or a query error is reported, not thrown, and
     * localId is left unchanged.
     */
    @Override
    public void setLocalId() {
        try {
            if (this.name == null)
                throw new DefaultException("Photo has no path");

            Cursor cursor = CustomApplication.getContext().getContentResolver().query(
                    Media.EXTERNAL_CONTENT_URI,
                    new String[]{Media._ID},
                    Media.DATA + " = ?",
                    new String[]{this.name},
                    null
            );
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    this.localId = cursor.getInt(0);
                    this.save();
                }

                cursor.close();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Saves without posting a FavouriteChangedEvent, unlike setFavourite(Boolean, boolean).
     */
    public void setFavourite() {
        this.favourite = 1;
        this.save();
    }

    /**
     * Replaces ActiveAndroid's reflective loading with a switch on column names. Columns with no
     * case are ignored, so a new column stays empty after a load until it is added here. FaceCount
     * checks for NULL explicitly so that an unknown count stays null. The loaded object is then
     * added to the ActiveAndroid Cache.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {

        SparseArray<String> columnHash = super.getColumnHash(cursor);

        for(int i = 0; i < columnHash.size(); i++) {
            Integer column = columnHash.keyAt(i);

            switch (columnHash.valueAt(i)) {
                case "Id": {
                    this.setInternalId(cursor.getLong(column));
                }
                break;
                case "AlbumId": {
                    albumId = cursor.getString(column);
                }
                break;
                case "CreatedAt": {
                    createdAt = cursor.getString(column);
                }
                break;
                case "UpdatedAt": {
                    updatedAt = cursor.getString(column);
                }
                break;
                case "External": {
                    external = getInteger(cursor, column);
                }
                break;
                case "Location": {
                    location = cursor.getString(column);
                }
                break;
                case "LocalId": {
                    localId = getInteger(cursor, column);
                }
                break;
                case "Name": {
                    name = cursor.getString(column);
                }
                break;
                case "PhotoId": {
                    photoId = cursor.getString(column);
                }
                break;
                case "Privacy": {
                    privacy = cursor.getString(column);
                }
                break;
                case "StartedAt": {
                    startedAt = cursor.getString(column);
                }
                break;
                case "Status": {
                    status = cursor.getString(column);
                }
                break;
                case "Upload": {
                    upload = cursor.getString(column);
                }
                break;
                case "Download": {
                    download = cursor.getString(column);
                }
                break;
                case "UserId":{
                    userId = cursor.getString(column);
                }
                break;
                case "Views":{
                    views = getInteger(cursor, column);
                }
                break;
                case "Permissions": {
                    permissions = cursor.getString(column);
                }
                break;
                case "SocialUserId":{
                    socialUserId = cursor.getString(column);
                }
                break;
                case "Network": {
                    network = cursor.getInt(column);
                }
                break;
                case "FaceCount": {
                    if(cursor.isNull(column)) {
                        faceCount = null;
                    } else {
                        faceCount = cursor.getInt(column);
                    }
                }
                break;
                case "MediaType": {
                    mediaType = cursor.getString(column);
                }
                break;
                case "NetworkSubtype": {
                    networkSubtype = cursor.getString(column);
                }
                break;
                case "Favourite": {
                    favourite = cursor.getInt(column);
                }
                break;
                case "PHash": {
                    phash = cursor.getString(column);
                }
                break;
                case "AwsHash": {
                    awsHash = getInteger(cursor, column);
                }
                break;
                case "Faces": {
                    faces = cursor.getString(column);
                }
                break;
                default:
                    break;
            }
        }

        Cache.addEntity(this);
    }

    /**
     * Unlike downloadable(), this checks only whether the current user is in the permissions'
     * downloadable-id array, not whether any URLs exist.
     */
    @Override
    public Boolean isDownloadable() {
        JSONArray downloadableIds = JsonUtil.safeJsonArray(this.getPermissions(), States.AssetKeys.downloadableIds.value());
        return JsonUtil.contains(Constants.user_id(), downloadableIds);
    }

    /**
     * Returns an empty object when permissions is null or does not parse, so callers never get
     * null. A parse failure is reported.
     */
    @Override
    public JSONObject getPermissions() {

        try {

            if(this.permissions != null) {
                return new JSONObject(this.permissions);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return new JSONObject();
    }

    /**
     * False when either value is null.
     */
    public Boolean network(States.networkType networkType) {
        return network != null && networkType!=null && network.intValue() == networkType.value();
    }

    @Override
    public String getStartedAt() {
        return startedAt;
    }

    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getAlbumId() {
        return albumId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSocialUserId() {
        return socialUserId;
    }

    @Override
    public String getAssetId() {
        return photoId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getExternal() {
        return external;
    }

    @Override
    public Integer getLocalId() {
        return localId;
    }

    @Override
    public Integer getNetwork() {
        return network;
    }

    /**
     * A null name makes the File constructor throw; the exception is reported and false is
     * returned.
     */
    @Override
    public Boolean existsOnStorage() {
        Boolean exists = false;

        try{
            File file = new File(this.name);
            exists = file.exists();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return exists;
    }

    /**
     * Unknown view counts read as 0.
     */
    @Override
    public int getViews() {
        return views == null ? 0 : views;
    }

    @Override
    public String getStatus() {
        return status;
    }

    /**
     * Saves locally first, then sends the same status to the server in the background. hide and
     * unHide only save locally.
     */
    @Override
    public void setStatus(States.status statusEnum) {
        status = statusEnum.value();
        this.save();
        RequestParams requestParams = new RequestParams();
        requestParams.put("status", statusEnum.value());
        ModelUpdaterTask modelUpdaterTask = new ModelUpdaterTask(this, requestParams);
        modelUpdaterTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    @Override
    public String getMediaType() {
        return mediaType;
    }

    @Override
    public String getNetworkSubtype() {
        return networkSubtype;
    }

    @Override
    public Boolean isFavourite() {
        return favourite != null && favourite == 1;
    }

    /**
     * The event is posted only when sendEvent is true; the row is saved either way.
     */
    @Override
    public void setFavourite(Boolean value, boolean sendEvent) {
        favourite = value ? 1 : 0;
        this.save();
        if(sendEvent) {
            EventBus.getDefault().post(new FavouriteChangedEvent(photoId, true, value));
        }
    }

    @Override
    public String getUploadKey(String key) {
        return JsonUtil.safeJsonString(this.getUploadInfo(), key);
    }

    @Override
    public JSONObject getUploadParams() {
        return JsonUtil.safeJsonObject(getUploadInfo(), "upload_params");
    }

    /**
     * The extension follows the media type: gif for gif media, jpg for everything else.
     */
    @Override
    public String getRichMediaPath() {
        return "file://" + FileUtil.getResizedBasePath(this) + "/richMedia." + (mediaType(States.mediaType.gif) ? "gif" : "jpg");
    }
}

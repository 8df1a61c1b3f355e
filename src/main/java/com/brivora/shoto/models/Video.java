/*
 * Stores each video as a row of the local ActiveAndroid "Video" table and implements the app's
 * asset interface on top of it. Static finders pick rows by status, owner or id, and
 * updateOrCreate merges hashes received from the server into the row with the same VideoId,
 * creating the row when none exists. Upload state, download URLs, permissions and location are
 * kept as JSON text in columns and parsed again on every read, so each setter reads the whole
 * JSON, changes it, writes it back and saves. Changes to status, privacy, favourites and deletion
 * are saved locally first, then posted on the EventBus or sent to the server through
 * ModelUpdaterTask. A preferences file of hidden video ids ties hide and unHide to later server
 * merges.
 */
package com.brivora.shoto.models;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.provider.MediaStore;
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
import com.brivora.shoto.lib.eventbus.events.VideoSharedEvent;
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

@Table(name = "Video")
public class Video extends Model implements AssetInterface {
	@Column(name = "StartedAt") public String startedAt;
	@Column(name = "CreatedAt") public String createdAt;
	@Column(name = "UpdatedAt") public String updatedAt;
	@Column(name = "UserId") public String userId;
	@Column(name = "Upload") public String upload;
	@Column(name = "Download") public String download;
	@Column(name = "Permissions") public String permissions;
	@Column(name = "SocialUserId") public String socialUserId;
	@Column(name = "Views") public Integer views;
	/**
	 * AlbumId, Privacy, Status and External share the "sharedIndex" group, so they form one
	 * composite index that serves lookups filtering on these columns together.
	 */
	@Column(name = "AlbumId", index = true, indexGroups = "sharedIndex") public String albumId;
	/**
	 * Unique with REPLACE on conflict: saving a second row with a VideoId that already exists
	 * replaces the old row instead of failing.
	 */
	@Column(name = "VideoId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String videoId;
	@Column(name = "LocalId") public Integer localId;
	@Column(name = "Name") public String name;
	@Column(name = "Location") public String location;
	@Column(name = "Privacy", indexGroups = "sharedIndex") public String privacy_2;
	@Column(name = "Status", indexGroups = "sharedIndex") public String status_2;
	@Column(name = "External", indexGroups = "sharedIndex") public Integer external;
    @Column(name = "Bytes") public Integer bytes;
    @Column(name = "Network") public Integer network;
    @Column(name = "MediaType") public String mediaType;
    @Column(name = "NetworkSubtype") public String networkSubtype;
    @Column(name = "Favourite") public Integer favourite;
    @Column(name = "AwsHash") public Integer awsHash;

	/**
	 * Kept in memory only, never persisted, so an optimistic like shows in isLikedByUser before a
	 * Like row exists.
	 */
	private Boolean tempLikedState = false;

	/**
	 * New rows start as not external, with permissions text "[]".
	 */
	public Video(){
		this.external = 0;
		this.permissions = "[]";
	}

	/**
	 * Copies matching keys from a server hash, then overrides videoId with "id" and createdAt with
	 * "updated_at", and saves at once, so constructing one writes to the database.
	 */
	public Video(Map<String, Object> hash, String name){
		JsonUtil.createFromHash(hash, this);
		this.videoId = (String) hash.get("id");
		this.name = name;
		this.createdAt = (String) hash.get("updated_at");
		this.save();
    }

	/**
	 * Keyed by file path. If two just-taken rows shared a name, the later one in the result would
	 * overwrite the earlier, although createJustTaken refuses duplicate names.
	 */
	public static HashMap<String,Video> getJustTaken() {
		List<Video> videos = new Select().from(Video.class).where("Status = ?", States.status.justTaken.value()).execute();
		HashMap<String, Video> hash = new HashMap<String, Video>();
		for(Video video : videos){
			hash.put(video.name, video);
		}
		return hash;
	}

	/**
	 * Inserts a just-taken row only when no row has this Name and TimeUtil accepts the start time,
	 * and returns whether it inserted. videoId is set to the path, so the unique VideoId column
	 * holds the path for these rows. The album's internalDate is set to the start time in memory;
	 * this method saves only the video.
	 */
	public static Boolean createJustTaken(String name, String startedAt, int networkType, String mimeType, String networkSubType, Album album) {
        Boolean created = false;
		if(!existsJustTaken(name) && TimeUtil.validJustTaken(startedAt)) {
			created = true;
			Video video = new Video();
			video.status_2 = States.status.justTaken.value();
			video.userId = Constants.user_id();
			video.name = name;
			video.albumId = album.albumId;
			video.startedAt = startedAt;
			video.videoId = name;
            video.mediaType = mimeType;
            video.networkSubtype = networkSubType;
            video.network = networkType;
			album.internalDate = video.startedAt;
			video.save();
		}
        return created;
	}

	/**
	 * Matches on the Name column, which holds the file path, regardless of status.
	 */
	public static boolean existsJustTaken(String path){
		return new Select().from(Video.class)
				.where("Name = ?", path).exists();
	}


    /**
     * Returns at most the three newest active, non-external videos of the current user, and an
     * empty list instead of null.
     */
    public static List<Video> getAllForUpload(){
        List<Video> videos = new Select().from(Video.class)
                .where("External = ? AND UserId = ? AND Status = ?", 0, Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .limit(3)
                .execute();
        if(videos == null){
            videos = new ArrayList<Video>();
        }
        return videos;
    }

    public static List<Video> getAll(){
        return new Select().from(Video.class).orderBy("StartedAt DESC").execute();
    }

    public static List<Video> getAllHidden(){
        return new Select().from(Video.class).where("Status = ?", States.status.hidden.value()).orderBy("StartedAt DESC").execute();
    }

    /**
     * Includes every status, hidden and deleted as well; never returns null.
     */
    public static List<Video> getAllUsersVideos(String userId){
        List<Video> videos = new Select().from(Video.class)
                .where("UserId = ?", userId)
                .execute();
        if(videos == null){
            videos = new ArrayList<Video>();
        }
        return videos;
    }

    /**
     * Same filter as getAllForUpload but with no limit of three.
     */
    public static List<Video> getAvatarVideos(){
        return new Select().from(Video.class)
                .where("UserId = ? AND Status = ?", Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();
    }

    public static Video searchById(String videoId){
        return (Video) new Select().from(Video.class).where("VideoId = ?", videoId).executeSingle();
    }

    public static Video updateOrCreate(Map<String, Object> hash){
        return Video.updateOrCreate((String)hash.get("id"), hash);
    }

	public static Video updateOrCreateByDelta(Map<String, Object> hash){
		return Video.updateOrCreateByDelta((String)hash.get("id"), hash);
	}

    /**
     * Merges a server hash into the row with this VideoId. A new row gets status active. When the
     * local row already has an album, "album_id" is dropped from the hash, so a local album choice
     * survives the merge. The caller's map is changed in place.
     */
    public static Video updateOrCreate(String videoId, Map<String, Object> hash){
        Video video = Video.searchById(videoId);
        if (video == null) {
            video = new Video();
            hash.put("status", States.status.active.value());
        }
        if(!TextUtils.isEmpty(video.albumId)){
            hash.remove("album_id");
        }
        video.videoId = videoId;


		// hide() records ids of videos the user does not own here; a true entry forces status
		// "hidden" on every merge, so a server update cannot show the video again.
		SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_VIDEOS", 0);
		if(prefs.getBoolean(video.videoId, false)){
			hash.put("status", "hidden");
		}
        video.update(hash);
        return video;
    }

	/**
	 * Same as updateOrCreate except that "album_id" is applied even when the row already has an
	 * album.
	 */
	public static Video updateOrCreateByDelta(String videoId, Map<String, Object> hash){
		Video video = Video.searchById(videoId);
		if (video == null) {
			video = new Video();
			hash.put("status", States.status.active.value());
		}
		video.videoId = videoId;

		SharedPreferences prefs = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_VIDEOS", 0);
		if(prefs.getBoolean(video.videoId, false)){
			hash.put("status", "hidden");
		}

		video.update(hash);
		return video;
	}

    public static List<Video> sortedVideos(List<Video> videos){
        return Video.sortedVideos(videos, false);
    }

    /**
     * Sorts the given list in place and returns that same list. startedAt values are compared as
     * strings, which gives time order when they share one fixed-width ISO format. Every startedAt
     * must be non-null.
     */
    public static List<Video> sortedVideos(List<Video> videos, final Boolean reverse){
        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video lhs, Video rhs) {
                int comparedValue;
                if (reverse) {
                    comparedValue = rhs.startedAt.compareTo(lhs.startedAt);
                }else {
                    comparedValue = lhs.startedAt.compareTo(rhs.startedAt);
                }
                return comparedValue;
            }
        });
        return videos;
    }

    /**
     * Uses Map.equals, so maps with equal key-value pairs count as unchanged whatever their
     * iteration order.
     */
    public static Boolean propertiesChanged(Map<String, Object> a, Map<String, Object> b){
        return !a.equals(b);
    }

    /**
     * Case-insensitive: "MP4" and "3GP" also pass.
     */
    public static Boolean supportExtn(String extn){
        if("mp4".equalsIgnoreCase(extn) || "3gp".equalsIgnoreCase(extn)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Takes the text after the last dot; with no dot lastIndexOf gives -1, so the whole path is
     * tested. Example: "/DCIM/a.Mp4" gives "Mp4", which is accepted. Paths containing
     * "ExternalShare" are always rejected.
     */
    public static Boolean validName(String path){
        if(!TextUtils.isEmpty(path) && !path.contains("ExternalShare")){
            String extn = path.substring(path.lastIndexOf(".")+1);
            return Video.supportExtn(extn);
        }
        return false;
    }

    /**
     * True when the path contains any listed marker (the app download path, WhatsApp, download,
     * screenshot and others) or lacks "dcim" anywhere. Example: "/sdcard/Movies/a.mp4" has no
     * marker but also no "dcim", so it returns true. Empty or null returns false.
     */
    public static Boolean isOther(String name){
        if(!TextUtils.isEmpty(name)) {
			return name.contains("WhatsApp") || name.contains(FileUtil.getDownloadPath()) || name.toLowerCase().contains("shoto") || name.toLowerCase().contains("download") || name.toLowerCase().contains("facebook") || name.toLowerCase().contains("screenshot") || name.toLowerCase().contains("hike") || name.toLowerCase().contains("instagram") || name.toLowerCase().contains("shareit") || name.toLowerCase().contains("record") || !name.toLowerCase().contains("dcim");
		}else{
            return false;
        }
    }

    public static List<Video> getActiveVideos() {
        return new Select().from(Video.class).where("Status = ?", States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();
    }

	@Override
	public Boolean isJustTaken(){
		// The null check comes first, so a row without a status is not just taken.
		return this.status_2 != null && this.status_2.equals(States.status.justTaken.value());
	}

	@Override
	public String getFormattedDate(){
		return TimeUtil.formatDateFromISOString(this.startedAt);
	}

	@Override
	public Album getAlbum() {
		// Without an album id no query runs and null is returned.
		if(this.albumId != null) {
			return Album.searchByAlbumId(this.albumId);
		}else{
			return null;
		}
	}

	@Override
	public void setAlbum(Album album){
		// A null album is ignored, leaving the current album unchanged.
		if(album != null) {
			this.albumId = album.albumId;
			this.save();
		}
	}

	@Override
	public void cleanDelete() {
        // Likes and comments are removed first; a failure is reported and the video is still
        // deleted.
        try {
            for (Like like : Like.getByAsset(this)) {
                like.cleanDelete();
            }
            for (PhotoComment photoComment : PhotoComment.getByAsset(this)) {
                photoComment.cleanDelete();
            }
        }catch(Exception ex){
            ExceptionHandler.sendException(ex);
        }
		// Kept before delete() so the event below can still name the album.
		String albumId = this.albumId;
		this.delete();
		RequestParams params = new RequestParams();
		params.put("status", States.status.deleted.value());
		// The local row is already gone; the task carries this instance to tell the server the
		// status is deleted.
		new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
		EventBus.getDefault().post(new AlbumPhotosChangedEvent(albumId));
	}

	@Override
	public Boolean hidden(){
		// Both hidden and system status count as hidden.
		return this.status_2 != null && (this.status_2.equals(States.status.hidden.value()) || this.status_2.equals(States.status.system.value()));
	}

	@Override
	public String getThumbnailPath(){
		// Thumbnail, medium and large paths differ only in file name, all under
		// Users/<userId>/Videos/<videoId>.
		return Util.getResizedImagePath() + "/Users/" + this.userId + "/Videos/" + this.videoId + "/thumbnail.jpg";
	}

	@Override
	public String getMediumPath(){
		return Util.getResizedImagePath() + "/Users/" + this.userId + "/Videos/" + this.videoId + "/medium.mp4";
	}

	@Override
	public String getLargePath() {
		return Util.getResizedImagePath() + "/Users/" + this.userId + "/Videos/" + this.videoId + "/large.mp4";
	}

	/**
	 * Always sets hidden status locally. For another user's video the id is also stored in
	 * HIDDEN_INVITED_VIDEOS so later server merges keep it hidden.
	 */
	@Override
	public void hide(){
		this.status_2 = States.status.hidden.value();
		if(!isUsers()) {
			SharedPreferences.Editor editor = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_VIDEOS", 0).edit();
			editor.putBoolean(videoId, true);
			editor.commit();
		}
		this.save();
		AnalyticsLib.track("Hide Video", new EventProperties("video_id", this.videoId));
	}

	/**
	 * Clears the flag by writing false, not by removing the key; updateOrCreate reads false the
	 * same way as a missing key.
	 */
	@Override
	public void unHide(){
		this.status_2 = States.status.active.value();
		if(!isUsers()) {
			SharedPreferences.Editor editor = CustomApplication.getContext().getSharedPreferences("HIDDEN_INVITED_VIDEOS", 0).edit();
			editor.putBoolean(videoId, false);
			editor.commit();
		}
		this.save();
		AnalyticsLib.track("Added Video", new EventProperties("video_id", this.videoId));
	}

	@Override
	public Boolean isUsers(){
		return this.userId != null && this.userId.equals(Constants.user_id());
	}

	@Override
	public Boolean isSocialUsers(){
		// A video counts as social only when it has no user id but does have a social user id.
		return this.userId == null && this.socialUserId != null;
	}

	@Override
	public Boolean isLikedByUser(){
		// The in-memory flag wins first, so no Like query runs while it is true.
		return this.tempLikedState || Like.likedByMe(this);
	}

	@Override
	public Boolean isTempLiked() {
		return this.tempLikedState;
	}

	@Override
	public void setTempLiked(Boolean tempLiked) {
		this.tempLikedState = tempLiked;
	}

	/**
	 * External videos count as uploaded. Otherwise both the medium and thumbnail flags in the
	 * upload JSON must be true; the large flag is not needed.
	 */
	@Override
	public Boolean uploaded() {
		JSONObject upload_info = this.getUploadInfo();
		return this.external == 1 || (
			JsonUtil.safeJsonBool(upload_info, States.AssetKeys.uploadedMedium.value(), false) &&
				JsonUtil.safeJsonBool(upload_info, States.AssetKeys.uploadedThumbnail.value(), false)
		);
	}

	/**
	 * True when the current user id is listed in the downloadable ids array of the permissions
	 * JSON.
	 */
	@Override
	public Boolean isDownloadable() {
		JSONArray downloadableIds = JsonUtil.safeJsonArray(this.getPermissions(), States.AssetKeys.downloadableIds.value());
		return JsonUtil.contains(Constants.user_id(), downloadableIds);
	}

	/**
	 * Both a thumbnail and a medium URL must be present in the download JSON.
	 */
	@Override
	public Boolean downloadable() {
		JSONObject download_info = this.getDownloadInfo();
		String thumbnail = JsonUtil.safeJsonString(download_info, States.AssetKeys.thumbnail.value());
		String medium = JsonUtil.safeJsonString(download_info, States.AssetKeys.medium.value());

		return !TextUtils.isEmpty(thumbnail) && !TextUtils.isEmpty(medium);
	}

	/**
	 * Example: another user's friends-only video that is not uploaded still counts as shared,
	 * while the user's own friends-only video counts only once uploaded.
	 */
	@Override
	public Boolean shared() {
		return this.uploaded() || (this.privacy(States.privacy.friends) && !this.isUsers());
	}

	@Override
	public Boolean isPublic() {
		return this.uploaded() && this.privacy(States.privacy.world);
	}

	@Override
	public Boolean privacy(States.privacy p) {
		return !TextUtils.isEmpty(this.privacy_2) && this.privacy_2.equals(p.value());
	}

	@Override
	public JSONObject getUploadInfo() {
		return JsonUtil.safeJsonObject(this.upload);
	}

	/**
	 * An empty object replaces the stored upload info. Otherwise only the params and the three
	 * keys are overwritten in the existing JSON, so flags such as the uploaded medium flag are
	 * kept.
	 */
	@Override
	public void setUploadInfo(JSONObject uploadInfo) {
		if(uploadInfo.length() == 0){
			this.upload = uploadInfo == null?null:uploadInfo.toString();
			this.save();
			return;
		}
		JSONObject upload_info = this.getUploadInfo();
		try {
			upload_info.put("upload_params", JsonUtil.safeJsonObject(uploadInfo, "upload_params"));
			upload_info.put("thumbnail_key", JsonUtil.safeJsonString(uploadInfo, "thumbnail_key"));
			upload_info.put("medium_key", JsonUtil.safeJsonString(uploadInfo, "medium_key"));
			upload_info.put("large_key", JsonUtil.safeJsonString(uploadInfo, "large_key"));
			this.upload = upload_info.toString();
			this.save();
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
	}

	@Override
	public Boolean uploadedMedium() {
		return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedMedium.value(), false);
	}

	@Override
	public Boolean uploadedThumbnail() {
		return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedThumbnail.value(), false);
	}

	@Override
	public Boolean uploadedLarge() {
		return JsonUtil.safeJsonBool(getUploadInfo(), States.AssetKeys.uploadedLarge.value(), false);
	}

	/**
	 * Compares from status_2, so status_2 must not be null here.
	 */
	@Override
	public Boolean status(States.status status){
		return this.status_2.equals(status.value());
	}

	/**
	 * Sets one key, such as an uploaded flag, in the upload JSON and saves the whole JSON again at
	 * once.
	 */
	@Override
	public void setUploadInfo(States.AssetKeys keys, Object value){
		try {
			JSONObject uploadInfo = this.getUploadInfo();
			uploadInfo.put(keys.value(), value);
			this.upload = uploadInfo.toString();
			this.save();
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
	}

	@Override
	public JSONObject getDownloadInfo() {
		return JsonUtil.safeJsonObject(this.download);
	}

	/**
	 * Replaces the download JSON in full; no keys are merged.
	 */
	@Override
	public void setDownloadInfo(JSONObject downloadInfo) {
		this.download = downloadInfo.toString();
		this.save();
	}

	@Override
	public JSONArray getLocation(){
		return JsonUtil.safeJsonArray(this.location);
	}

	/**
	 * The location JSON is read as [longitude, latitude]. An empty array or a bad value gives
	 * null.
	 */
	@Override
	public Location getLocationPoint() {
		JSONArray location = this.getLocation();
		if(location.length() > 0) {
			Location loc = null;
			try {
				loc = new Location("");
				loc.setLongitude(location.getDouble(0));
				loc.setLatitude(location.getDouble(1));
			} catch (JSONException e) {
				ExceptionHandler.sendException(e);
				return null;
			}
			return loc;
		}else{
			return null;
		}
	}

	/**
	 * LatLng takes latitude first, so index 1 comes before index 0. A bad value is reported and
	 * null is returned.
	 */
	@Override
	public LatLng getLocationPair() {
		JSONArray location = this.getLocation();
		if(location.length() > 0) {
			LatLng latLng = null;
			try {
				latLng = new LatLng(location.getDouble(1), location.getDouble(0));
			} catch (JSONException e) {
				ExceptionHandler.sendException(e);
			}
			return latLng;
		}else{
			return null;
		}
	}

	/**
	 * Upload data must be fetched again when the upload JSON is empty, its params are empty, or
	 * the signed policy is expiring.
	 */
	@Override
	public Boolean missingUploadData() {
		JSONObject uploadInfo = this.getUploadInfo();
		Boolean missing = uploadInfo.length() == 0 || JsonUtil.safeJsonString(uploadInfo, "upload_params").isEmpty();
		return missing || this.isPolicyExpired();
	}

	/**
	 * Expiry is x_amz_date plus x_amz_expires seconds. The difference is in milliseconds, as
	 * Date.getTime gives, and dividing by 3,600,000 gives whole hours. Example: expires 7200,
	 * signed 30 minutes ago, 5,400,000 ms remain, which is 1 hour, so it counts as expired; with 3
	 * hours left it does not.
	 */
	protected boolean isPolicyExpired(){
		JSONObject uploadParams = JsonUtil.safeJsonObject(this.getUploadInfo(), "upload_params");
		String date = JsonUtil.safeJsonString(uploadParams, "x_amz_date");
		int secondsToAdd = JsonUtil.safeJsonInt(uploadParams, "x_amz_expires");
		Date utcDate = TimeUtil.stringToDate(date, false, "yyyyMMdd'T'HHmmss'Z'");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(utcDate);
		calendar.add(Calendar.SECOND, secondsToAdd);
		Date now = TimeUtil.stringToDate(TimeUtil.getISODate());
		long diffInSeconds = (calendar.getTime().getTime() - now.getTime());
		if(diffInSeconds < 1){
			return true;
		}
		long diffInHours = diffInSeconds / (60 * 60 * 1000);
		// Treated as expired once an hour or less remains
		return diffInHours <= 1;
	}

	@Override
	public void update(Map<String, Object> newValues){
		Map<String, Object> oldValues = ModelUtil.toHash(this);
		JsonUtil.createFromHash(newValues, this);
		this.save();
		Map<String, Object> modifiedValues = ModelUtil.toHash(this);
		sendAlbumChangedEvent(oldValues, modifiedValues);
	}

	@Override
	public String getPrivacy() {
		return this.privacy_2;
	}

	/**
	 * shared() is read before and after the change, and an event is posted only when the result
	 * flips. Example: another user's friends-only video not yet uploaded is shared; setting world
	 * privacy makes it unshared and posts an event.
	 */
	@Override
	public void setPrivacy(States.privacy privacy) {
		Boolean wasShared = this.shared();
		this.privacy_2 = privacy.value();
		this.save();
		if(this.shared() != wasShared){
			EventBus.getDefault().post(new VideoSharedEvent(this.videoId, this.albumId));
		}
	}

	private void sendAlbumChangedEvent(Map<String, Object> oldVersion, Map<String, Object> newVersion){
		// An event is posted only when the "status_2" entries differ and the video has an album.
		if(!Util.safeEquals(oldVersion.get("status_2"), newVersion.get("status_2")) && albumId != null){
			EventBus.getDefault().post(new AlbumPhotosChangedEvent(this.albumId));
		}
	}

	/**
	 * Reflects over public fields, inherited ones included, keyed by Java field name, such as
	 * "status_2" rather than the column name "Status"; null fields are left out.
	 */
	public Map<String,Object> toHash(){
		Map<String, Object> hash = new HashMap<String, Object>();
		for (Field field : Video.class.getFields()) {
            try {
                Object object = field.get(this);
                if(object != null){
                    hash.put(field.getName(), object);
                }
            }catch(Exception ex){
                ExceptionHandler.sendException(ex);
            }
		}
		return hash;
	}

	@Override
	public String getUrl(BaseImageView.size size){
		// The size reference passed on is a fresh one that the caller never reads.
		return this.getUrl(size, new AtomicReference<BaseImageView.size>());
	}

	/**
	 * The local file URL is used for the user's own video when it has a path, or when it is
	 * neither uploaded nor downloadable; every other case goes to the remote URLs.
	 */
	@Override
	public String getUrl(BaseImageView.size size, AtomicReference<BaseImageView.size> currentSize){
		// Real files
		if(
			this.isUsers() &&
			(!TextUtils.isEmpty(this.name) ||
				(!this.uploaded() && !this.downloadable() ))
		){
			return "file://" + this.name;
		}else{
			return this.getRemoteDownload(size, currentSize);
		}
	}

	@Override
	public String getRemoteDownload(BaseImageView.size size, AtomicReference<BaseImageView.size> currentSize){
		JSONObject download_info = this.getDownloadInfo();
		String expiryTime = JsonUtil.safeJsonString(download_info, States.AssetKeys.expires.value());
		if(!expiryTime.isEmpty() && !TimeUtil.isExpired(expiryTime)){
			String thumbnailUrl = JsonUtil.safeJsonString(download_info, States.AssetKeys.thumbnail.value());
			String mediumUrl = JsonUtil.safeJsonString(download_info, States.AssetKeys.medium.value());
			if(size.value().equals(BaseImageView.size.thumbnail.value()) && thumbnailUrl != null && !thumbnailUrl.isEmpty()){
				return thumbnailUrl;
			}else if(size.value().equals(BaseImageView.size.medium.value()) && mediumUrl != null && !mediumUrl.isEmpty()){
				return mediumUrl;
			}else if(size.value().equals(BaseImageView.size.medium.value()) && mediumUrl == null && thumbnailUrl != null){
				return thumbnailUrl;
			}
		}
		return SyncAPI.getUserUrlV2("/videos/" + this.videoId + "/" + size.value(), ".jpg");
	}

	@Override
	public String getUploadUrl(BaseImageView.size size){
		JSONObject upload_info = this.getUploadInfo();
		if(size == BaseImageView.size.thumbnail){
			return JsonUtil.safeJsonString(upload_info, States.AssetKeys.thumbnail.value());
		}else{
			return JsonUtil.safeJsonString(upload_info, States.AssetKeys.medium.value());
		}
	}

    @Override
    public void setLocalId() {
        try{
            if(this.name == null){
                throw new DefaultException("Video has no path");
            }
            Cursor cursor = CustomApplication.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + " = ?",
                    new String[]{this.name}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    this.localId = cursor.getInt(0);
                    this.save();
                }
                cursor.close();
            }
        }catch(Exception ex){
            ExceptionHandler.sendException(ex);
        }
    }

    /**
     * Saves without posting an event, unlike setFavourite(Boolean, boolean).
     */
    public void setFavourite(){
        this.favourite = 1;
        this.save();
    }

    /**
     * Columns are mapped by hand, so a column missing from this switch is not
     * loaded. cursor.getInt returns 0 for a NULL value in Bytes, Network and Favourite.
     */
    @Override
	public void loadFromCursor(Cursor cursor) {
		SparseArray<String> columnHash = super.getColumnHash(cursor);
		for (int i = 0; i < columnHash.size(); i++) {
			Integer key = columnHash.keyAt(i);
			switch(columnHash.valueAt(i)){
				case "Id":
					this.setInternalId(cursor.getLong(key));
					break;
				case "AlbumId":
					this.albumId = cursor.getString(key);
					break;
				case "CreatedAt":
					this.createdAt = cursor.getString(key);
					break;
				case "UpdatedAt":
					this.updatedAt = cursor.getString(key);
					break;
				case "External":
					this.external = this.getInteger(cursor, key);
					break;
                case "Location":
                    this.location = cursor.getString(key);
                    break;
				case "LocalId":
					this.localId = this.getInteger(cursor, key);
					break;
				case "Name":
					this.name = cursor.getString(key);
					break;
				case "VideoId":
					this.videoId = cursor.getString(key);
					break;
                case "Privacy":
                    this.privacy_2 = cursor.getString(key);
                    break;
				case "StartedAt":
					this.startedAt = cursor.getString(key);
					break;
				case "Status":
					this.status_2 = cursor.getString(key);
					break;
                case "Upload":
                    this.upload = cursor.getString(key);
                    break;
                case "Download":
                    this.download = cursor.getString(key);
                    break;
                case "UserId":
                    this.userId = cursor.getString(key);
                    break;
				case "Views":
					this.views = this.getInteger(cursor, key);
					break;
				case "Permissions":
					this.permissions = cursor.getString(key);
					break;
				case "SocialUserId":
					this.socialUserId = cursor.getString(key);
					break;
                case "Bytes":
                    this.bytes = cursor.getInt(key);
                    break;
                case "Network":
                    this.network = cursor.getInt(key);
                    break;
                case "MediaType":
                    this.mediaType = cursor.getString(key);
                    break;
                case "NetworkSubtype":
                    this.networkSubtype = cursor.getString(key);
                    break;
                case "Favourite":
                    this.favourite = cursor.getInt(key);
                    break;
                case "AwsHash":
                    this.awsHash = this.getInteger(cursor, key);
                    break;
			}
		}
		// Registers the loaded instance in ActiveAndroid's cache.
		Cache.addEntity(this);
	}

	@Override
	public JSONObject getPermissions(){
		try {
			if(this.permissions != null) {
				return new JSONObject(this.permissions);
			}
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		return new JSONObject();
	}

    public Boolean network(States.networkType type) {
        // Both sides must be non-null before the stored Integer is unboxed and compared.
        return this.network != null && type != null && this.network == type.value();
    }


    @Override
    public String getStartedAt(){
		return this.startedAt;
	};

	@Override
	public String getCreatedAt(){
		return this.createdAt;
	}

	@Override
	public String getAlbumId(){
		return this.albumId;
	};

	@Override
	public String getUserId(){
		return this.userId;
	};

	@Override
	public String getSocialUserId(){
		return this.socialUserId;
	};

	@Override
	public String getAssetId(){
		return this.videoId;
	};

	@Override
	public String getName(){
		return this.name;
	}

	@Override
	public Integer getExternal(){
		return this.external;
	}

	@Override
	public Integer getLocalId(){
		return this.localId;
	}

    @Override
    public Integer getNetwork() {
        return this.network;
    };

	@Override
	public Boolean existsOnStorage() {
		Boolean exists = false;
		try{
			File file = new File(this.name);
			exists = file.exists();
		}catch(Exception ex){
			ExceptionHandler.sendException(ex);
		}
		return exists;
	}

    @Override
	public Boolean deleted(){
		return this.status_2 != null && this.status_2.equals(States.status.deleted.value());
	};

	@Override
	public int getViews(){
		// A null view count reads as 0.
		return this.views == null ?  0 : this.views;
	}

	@Override
	public String getStatus(){
		return this.status_2;
	};

	/**
	 * Saves locally, then sends the new status to the server in the background; no EventBus event
	 * is posted here.
	 */
	@Override
	public void setStatus(States.status status){
		this.status_2 = status.value();
		this.save();
		RequestParams params = new RequestParams();
		params.put("status", status.value());
		new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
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
    public Boolean isFavourite(){
        return this.favourite != null && this.favourite == 1;
    }

	@Override
	public void setFavourite(Boolean value, boolean notify) {
		// Stored as 1 or 0; isFavourite treats only 1 as favourite.
		this.favourite = (value)?1:0;
		this.save();
		if(notify) {
			EventBus.getDefault().post(new FavouriteChangedEvent(this.videoId, false, value));
		}
	}

    @Override
    public void setExternal(Integer value) {
        this.external = value;
    }

    @Override
    public String getUploadKey(String key) {
        JSONObject uploadInfo = this.getUploadInfo();
        return JsonUtil.safeJsonString(uploadInfo, key);
    }

	@Override
	public JSONObject getUploadParams() {
		return JsonUtil.safeJsonObject(this.getUploadInfo(), "upload_params");
	}

    @Override
    public String getRichMediaPath() {
        return FileUtil.getResizedBasePath(this) + "/richMedia.mp4";
    }
}

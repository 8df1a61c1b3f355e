/*
 * Persists and queries records of an album being shared with another user. Photo and video ids are
 * kept as JSON-array strings and turned into arrays, sets or model lists on demand. Server data
 * enters through updateOrCreate, which snapshots the recommended counts and hands off to update.
 * update applies the fields, saves, and then may clear the album's shared flag, create a Delta,
 * post a ShareUpdatedEvent, and detect a completed swap loop that is stored in preferences and
 * announced once. Static helpers query by share id, album or other user, and compile a raw bulk
 * INSERT statement.
 */
package com.brivora.shoto.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShareRecordEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapLoopCompleteEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

public class Share extends Model {
	public String TAG = getClass().getSimpleName();

	/**
	 * Because ShareId is unique with REPLACE, inserting a row whose ShareId already exists
	 * replaces the old row instead of failing.
	 */
	@Column(name = "ShareId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String shareId;

	@Column(name = "AlbumId", index = true)
	public String albumId;

	/**
	 * Each id column holds a JSON array string; a null value is read as an empty array by the
	 * getters below.
	 */
	@Column(name = "PhotoIds")
	public String photoIds;
	@Column(name = "VideoIds")
	public String videoIds;
	@Column(name = "QualityPhotoIds")
	public String qualityPhotoIds;

	@Column(name = "DownloadablePhotoIds")
	public String downloadablePhotoIds;
	@Column(name = "DownloadableVideoIds")
	public String downloadableVideoIds;

	@Column(name = "OtherId")
	public String otherId;
	@Column(name = "UserId")
	public String userId;

	@Column(name = "Type")
	public String type;
	@Column(name = "CreatedStatus")
	public String createdStatus;
	@Column(name = "Status")
	public String status;

	@Column(name = "RequestedAt")
	public String requestedAt;
	@Column(name = "UpdatedAt")
	public String updatedAt;
	@Column(name = "CreatedAt")
	public String createdAt;

	@Column(name = "RecommendedPhotosCount")
	public Integer recommendedPhotosCount;
	@Column(name = "RecommendedVideosCount")
	public Integer recommendedVideosCount;

	/**
	 * These hold the recommended counts from before the latest updateOrCreate, so callers can
	 * compare old and new values; their getters return 0 when they are null.
	 */
	@Column(name = "OldRecommendedPhotosCount")
	public Integer oldRecommendedPhotosCount;
	@Column(name = "OldRecommendedVideosCount")
	public Integer oldRecommendedVideosCount;

	/**
	 * Returns null without touching the database when data has no "id"; otherwise it finds the
	 * existing row or starts a new one.
	 */
	public static Share updateOrCreate(Map<String, Object> data) {
		String shareId = (String) data.get("id");
		if (shareId == null)
			return null;

		Share share = searchById(shareId);
		Boolean shouldRecommendBeUpdated = false;
		if (share == null) {
			share = new Share();
			shouldRecommendBeUpdated = true;
		}
		share.shareId = shareId;
		// Snapshot taken before update() overwrites the counts; for a new share both are still
		// null here.
		share.oldRecommendedPhotosCount = share.recommendedPhotosCount;
		share.oldRecommendedVideosCount = share.recommendedVideosCount;
		share.update(data);
		// A new share has no earlier counts, so old is made equal to new and no change in the
		// recommendation is reported.
		if (shouldRecommendBeUpdated) {
			share.oldRecommendedPhotosCount = share.recommendedPhotosCount;
			share.oldRecommendedVideosCount = share.recommendedVideosCount;
		}
		// Only a share created as recommended adds the other user to the album's user ids, and
		// only on first creation.
		if (shouldRecommendBeUpdated && share.wasRecommended())
			share.updateAlbumUserIds();
		if (shouldRecommendBeUpdated)
			EventBus.getDefault().post(new ShareRecordEvent(share.albumId));
		return share;
	}

	/**
	 * executeSingle yields null when no row matches, which updateOrCreate relies on to detect a
	 * new share.
	 */
	public static Share searchById(String shareId) {
		return new Select()
				.from(Share.class).where("ShareId = ?", shareId)
				.executeSingle();
	}

	public static List<Share> searchByAlbum(String albumId) {
		return ModelUtil.checkNull(new Select()
				.from(Share.class).where("AlbumId = ?", albumId)
				.execute());
	}

	/**
	 * Type is compared with !=, so rows whose Type is NULL do not match this SQL condition.
	 */
	public static List<Share> searchNonDisappearingShareByAlbum(String albumId) {
		return ModelUtil.checkNull(new Select()
				.from(Share.class)
				.where("AlbumId = ? AND Type != ?", albumId, States.shareType.disappearing.value())
				.execute());
	}

	public static List<Share> searchByUser(String otherId) {
		return ModelUtil.checkNull(new Select()
				.from(Share.class).where("OtherId = ?", otherId)
				.execute());
	}

	/**
	 * Deleted shares are left out, so only live or pending shares between this album and user are
	 * returned.
	 */
	public static List<Share> searchByData(String albumId, String otherId) {
		return ModelUtil.checkNull(new Select()
				.from(Share.class)
				.where("AlbumId = ? AND OtherId = ? AND Status != ?", albumId, otherId, States.status.deleted.value())
				.execute());
	}

	public static List<Share> getAll() {
		return ModelUtil.checkNull(new Select().all().from(Share.class).execute());
	}

	/**
	 * Rows are sorted by the UpdatedAt text value, newest first when the timestamps share a
	 * sortable format.
	 */
	public static List<Model> getAllModel() {
		return ModelUtil.checkNull(new Select().all().from(Share.class).orderBy("UpdatedAt DESC").execute());
	}

	/**
	 * Union of photo ids across the album's active shares; an id shared with several users appears
	 * once in the set.
	 */
	public static Set<String> getSharedPhotos(String albumId) {
		Set<String> photoIds = new HashSet<>();
		List<Share> shares = Share.searchByAlbum(albumId);
		for (Share share : shares)
			if (share.active())
				photoIds.addAll(share.getPhotoIdSet());
		return photoIds;
	}

	public static Map<String, Share> getShareHash() {
		List<Share> shares = Share.getAll();
		HashMap<String, Share> map = new HashMap<>();
		for (Share share : shares)
			map.put(share.shareId, share);
		return map;
	}

	/**
	 * The 15 placeholders bind in the column order listed: 1 is AlbumId, 2 ShareId, through 15
	 * DownloadableVideoIds. The caller binds and executes the statement.
	 */
	public static SQLiteStatement getCreateStatement() {
		return ActiveAndroid.getDatabase().compileStatement("INSERT INTO Share(AlbumId, ShareId, PhotoIds, QualityPhotoIds, UpdatedAt, Status, OtherId, CreatedStatus, CreatedAt, UserId, RecommendedPhotosCount, RecommendedVideosCount, RequestedAt, DownloadablePhotoIds, DownloadableVideoIds) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	public void updateAlbumUserIds() {
		Album album = getAlbum();
		if (album != null)
			album.addUserId(this.otherId);
	}

	public Album getAlbum() {
		return Album.searchByAlbumId(this.albumId);
	}

	public Friend getFriend() {
		return Friend.searchByOtherId(this.otherId);
	}

	/**
	 * Does nothing when the other user is still a Friend; only a share with a non-friend is
	 * removed along with that user's id on the album.
	 */
	public void cleanDelete() {
		Friend friend = Friend.searchByOtherId(this.otherId);

		if (friend == null) {
			Album album = this.getAlbum();
			if (album != null) {
				album.removeUserId(this.otherId);
			}
			this.delete();
		}
	}

	/**
	 * Unlike cleanDelete, this removes the user id and the row whatever the friend state.
	 */
	public void forceDelete() {
		Album album = this.getAlbum();
		if (album != null)
			album.removeUserId(this.otherId);
		this.delete();
	}

	/**
	 * This runs after update() has saved, so this share's new status is already reflected in the
	 * existence check; the flag is cleared only when no active share is left for the album.
	 */
	private void unshareAlbum() {
		Album album = getAlbum();
		if (album != null && album.shared() && !new Select()
				.from(Share.class)
				.where("AlbumId = ? AND Status = ?", albumId, States.status.active.value())
				.exists())
			album.shared(false);
	}

	public void update(Map<String, Object> params) {
		// Snapshot of the fields before params are applied, used below to detect transitions and
		// changes.
		Map<String, Object> oldValues = ModelUtil.toHash(this);
		JsonUtil.createFromHash(params, this);
		// requestedAt is set only once: after a share is requested, later "request" flags are
		// ignored. The flag must be a Boolean true, not a string.
		if (!requested()) {
			Object request = params.get("request");
			if (request != null && request instanceof Boolean && (Boolean) request)
				requestedAt = TimeUtil.getISODate();
		}
		// Saving first means unshareAlbum and the Photo and Video queries see the stored new
		// state.
		this.save();
		// Only a move from active to deleted can unshare the album; a share that was already
		// deleted does not trigger it again.
		if (this.status(States.status.deleted) && States.status.active.value().equals(oldValues.get("status")))
			unshareAlbum();
		Map<String, Object> newValues = ModelUtil.toHash(this);
		if (this.shouldMakeDelta(oldValues, newValues))
			new Delta(this);
		if (this.hasChanged(oldValues, newValues))
			EventBus.getDefault().post(new ShareUpdatedEvent(shareId, albumId));

		// The check runs only while no swap completion is recorded or shown, and only for a
		// recommended share that is active and requested.
		if (!PreferencesUtil.getSwapLoopCompleteDialogShown() && PreferencesUtil.getSwapLoopCompleteData() == null && wasRecommended() && status(States.status.active) && requested()) {
			// The loop counts as complete once the other user has any active photo or, failing
			// that, any active video in this album.
			boolean swapLoopCompleted = new Select()
					.from(Photo.class)
					.where("AlbumId = ? AND Status = ? AND UserId = ?", this.albumId, States.status.active.value(), this.otherId)
					.exists();

			if (!swapLoopCompleted)
				swapLoopCompleted = new Select()
						.from(Video.class)
						.where("AlbumId = ? AND Status = ? AND UserId = ?", this.albumId, States.status.active.value(), this.otherId)
						.exists();

			// Storing the data makes later calls skip the check, since getSwapLoopCompleteData()
			// is then non-null; any failure is reported and not rethrown.
			if (swapLoopCompleted) {
				try {
					JSONObject data = new JSONObject();
					data.put("album_id", albumId);
					data.put("friend_id", otherId);
					PreferencesUtil.setSwapLoopCompleteData(data);
					EventBus.getDefault().post(new SwapLoopCompleteEvent());
					Notification.createSwapCompleteNotification(States.targetType.album.value(), albumId);
				} catch (Exception e) {
					ExceptionHandler.sendException(e);
				}
			}
		}
	}

	/**
	 * The counts are compared first; the id lists are then compared only by length, so replacing
	 * one id with another of the same count is not treated as a change.
	 */
	public Boolean hasChanged(Map<String, Object> oldValues, Map<String, Object> newValues) {
		Boolean changed = !Util.safeEquals(oldValues.get("recommendedPhotosCount"), newValues.get("recommendedPhotosCount"));

		changed = changed || !Util.safeEquals(oldValues.get("recommendedVideosCount"), newValues.get("recommendedVideosCount"));

		if (!changed)
			changed = JsonUtil.safeJsonArray(oldValues.get("photoIds").toString()).length() != JsonUtil.safeJsonArray(newValues.get("photoIds").toString()).length();

		if (!changed)
			changed = JsonUtil.safeJsonArray(oldValues.get("videoIds").toString()).length() != JsonUtil.safeJsonArray(newValues.get("videoIds").toString()).length();

		return changed;
	}

	/**
	 * Only active shares produce a Delta, and only when status or the raw photoIds string changed;
	 * a change in video ids alone does not count.
	 */
	public Boolean shouldMakeDelta(Map<String, Object> oldValues, Map<String, Object> newValues) {
		Boolean shouldMakeDelta = false;
		shouldMakeDelta = active() && (!Util.safeEquals(oldValues.get("status"), newValues.get("status")) || !Util.safeEquals(oldValues.get("photoIds"), newValues.get("photoIds")));
		return shouldMakeDelta;
	}

	/**
	 * Any failure, including a bad JSON string, is reported and gives an empty list rather than an
	 * exception.
	 */
	public List<Photo> getPhotos() {
		try {
			return ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(JsonUtil.toStringArray(getPhotoIds())));
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
			return new ArrayList<>();
		}
	}

	/**
	 * Malformed JSON is reported and treated the same as a null column: an empty array.
	 */
	public JSONArray getPhotoIds() {
		try {
			if (photoIds != null)
				return new JSONArray(photoIds);
			else
				return new JSONArray();
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
			return new JSONArray();
		}
	}

	/**
	 * If an element cannot be read as a string, the loop stops there and the ids gathered up to
	 * that point are returned.
	 */
	public Set<String> getPhotoIdSet() {
		JSONArray photoIds = getPhotoIds();
		Set<String> photoIdSet = new HashSet();

		try {
			for (int i = 0; i < photoIds.length(); i++)
				photoIdSet.add(photoIds.getString(i));
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}

		return photoIdSet;
	}

	/**
	 * Same lookup as getPhotos but against the VideoId column of Video.
	 */
	public List<Video> getVideos() {
		try {
			return ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(JsonUtil.toStringArray(getVideoIds())));
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
			return new ArrayList<>();
		}
	}

	public JSONArray getVideoIds() {
		try {
			if (videoIds != null)
				return new JSONArray(videoIds);
			else
				return new JSONArray();
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
			return new JSONArray();
		}
	}

	public Set<String> getVideoIdSet() {
		JSONArray videoIds = getVideoIds();
		Set<String> videoIdSet = new HashSet();

		try {
			for (int i = 0; i < videoIds.length(); i++)
				videoIdSet.add(videoIds.getString(i));
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}

		return videoIdSet;
	}

	/**
	 * Saves at once, so each call writes the row without going through update() and its events.
	 */
	public void setStatus(States.status status) {
		this.status = status.value();
		this.save();
	}

	public String getStatus() {
		return status;
	}

	public String getShareId() {
		return shareId;
	}

	/**
	 * Also saves at once, bypassing update().
	 */
	public void setRequestedAt(String requestedAt) {
		this.requestedAt = requestedAt;
		this.save();
	}

	public Boolean active() {
		return status(States.status.active);
	}

	/**
	 * The stored status must be non-null, since equals is called on it.
	 */
	public Boolean status(States.status status) {
		return this.status.equals(status.value());
	}

	/**
	 * createdStatus must be non-null, as equals is called on it.
	 */
	public Boolean wasRecommended() {
		return createdStatus.equals(States.status.recommended.value());
	}

	/**
	 * These unbox directly, so the counts must be set; the old-count getters instead fall back to
	 * 0.
	 */
	public int getRecommendedPhotosCount() {
		return recommendedPhotosCount;
	}

	public int getRecommendedVideosCount() {
		return recommendedVideosCount;
	}

	public int getOldRecommendedPhotosCount() {
		return oldRecommendedPhotosCount != null ? oldRecommendedPhotosCount : 0;
	}

	public int getOldRecommendedVideosCount() {
		return oldRecommendedVideosCount != null ? oldRecommendedVideosCount : 0;
	}

	public Boolean requested() {
		return requestedAt != null && !requestedAt.isEmpty();
	}

	// A request counts as expired once 5 full days have passed since it was made
	public Boolean requestExpired() {
		// A share never requested counts as expired. Example: 4.9 days elapsed floors to 4, giving
		// false; 5.2 days floors to 5, giving true.
		if (requested()) {
			long timeDiff = (long) TimeUtil.timeDiff(requestedAt, TimeUnit.MILLISECONDS);
			// Converts elapsed milliseconds to days at 86,400,000 ms per day; 432,000,000 ms gives
			// 5.0.
			float timeExpiry = (float) timeDiff / (1000 * 60 * 60 * 24);
			return Math.floor(timeExpiry) >= 5;
		}
		return true;
	}

	public Boolean updated() {
		return updatedAt != null && !updatedAt.isEmpty();
	}
}

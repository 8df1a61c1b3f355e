/*
 * Envelope is an ActiveAndroid model for a shared collection whose photo, video, album, cover and
 * location lists are kept as JSON-array text in single columns. Server JSON comes in through
 * createEnvelope, which first upserts cover photos, album assets, albums and users, then passes
 * the envelope fields plus the collected id arrays to updateOrCreate. updateOrCreate saves only
 * when properties changed and posts bus events. The readers decode the JSON columns on every call
 * and query the Photo and Video tables by id and status. fetchPhotos compares stored ids with ids
 * already present locally and requests the missing ones from the sync API.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetCollectionType;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.RefreshEnvelopeBarEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.tasks.timers.EnvelopeTimerTask;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted in the Envelope table; every list-valued column below is JSON-array text that the
 * getters decode on demand.
 */
@Table(name = "Envelope")
public class Envelope extends Model implements AssetCollectionType {

	//region Properties
	@Column(name = "EnvelopeId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String envelopeId;

	@Column(name = "UserId")
	public String userId;

    @Column(name="CreatedAt")
    public String createdAt;

    @Column(name="UpdatedAt")
    public String updatedAt;

	@Column(name = "Title")
	public String title = "";

	/**
	 * Defaults to "[]" so a new envelope decodes to an empty array rather than needing a null
	 * check.
	 */
	@Column(name = "PhotoIds")
	public String photoIds = "[]";

	@Column(name = "VideoIds")
	public String videoIds = "[]";

	@Column(name = "OtherIds")
	public String otherIds = "[]";

	@Column(name = "Locations")
	public String locations = "[]";

	@Column(name = "Names")
	public String names = "[]";

	/**
	 * Despite its name this counts photos plus videos; updateOrCreate and all four id setters
	 * recompute it from both arrays.
	 */
	@Column(name = "TotalPhotos")
	public Integer totalPhotos = 0;

	@Column(name = "CoverPhotoIds")
	public String coverPhotoIds = "[]";

	@Column(name = "AlbumIds")
	public String albumIds = "[]";
    
	/**
	 * Holds the value string of a States.status; status() calls equals on it, so that check throws
	 * when the column is null.
	 */
	@Column(name = "Status", indexGroups = {"sharedIndex"})
	public String status;

	@Column(name = "Code")
	public String code;

	@Column(name = "SocialUserIds")
	public String socialUserIds;

	@Column(name = "StartedAt")
    public String startedAt;

	@Column(name = "EndedAt")
    public String endedAt;
    
    @Column(name = "Message")
    public String message;

    /**
     * Exposed for Gson but not a Column, so it is never stored in the table and is lost when the
     * row is reloaded.
     */
    @Expose
    public String query;
	//endregion

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Returns the first row whose Code matches, or null when none does.
     */
    public static Envelope searchByCode(String code) {
        return new Select().from(Envelope.class).where("Code = ?", code).executeSingle();
    }

    /**
     * Merges server fields into an existing or new envelope and saves only when something changed.
     * A snapshot is taken before the overlay so ModelUtil.propertiesChanged can compare old and
     * new values. The envelope's start and end are then widened to span all of its locations. A
     * status missing from the data is forced to active afterwards.
     */
    public static Envelope updateOrCreate(Map<String, Object> data, Envelope envelope)
    {
        Map<String, Object> hash;
        String id = (String) data.get("id");
        Boolean newModel = false;
        // A caller-supplied envelope skips the lookup by id.
        if (envelope == null)
            envelope = Envelope.searchById(id);
        if (envelope == null) {
            envelope = new Envelope();
            newModel = true;
        }

        // Snapshot taken before the data is applied; taking it later would make every comparison
        // report no change.
        hash = ModelUtil.toHash(envelope);

        JsonUtil.createFromHash(data, envelope);
        // Set after createFromHash so the id from the "id" key always wins over anything the hash
        // wrote.
        envelope.envelopeId = id;

        String minStartedAt = null;
        String maxEndedAt = null;
        // Finds the earliest start and latest end by plain string comparison. For example, starts
        // "b" and "a" give "a". This is chronological only when all strings share one fixed-width
        // format.
        for (Location location : envelope.getLocationList()) {
            if (minStartedAt == null || minStartedAt.compareTo(location.startedAt) > 0)
                minStartedAt = location.startedAt;
            if (maxEndedAt == null || maxEndedAt.compareTo(location.endedAt) < 0)
                maxEndedAt = location.endedAt;
        }

        // With no locations the bounds stay null and the fields keep whatever the data set.
        if (minStartedAt != null)
            envelope.startedAt = minStartedAt;
        if (maxEndedAt != null)
            envelope.endedAt = maxEndedAt;

        // Recomputed from the decoded arrays so it matches them even when the server sent a
        // different total.
        envelope.totalPhotos = envelope.getPhotoIds().length() + envelope.getVideoIds().length();
        Map<String, Object> newHash = ModelUtil.toHash(envelope);
        // Saving and the update event happen only on a real change, so repeated syncs of identical
        // data cost no write.
        if (ModelUtil.propertiesChanged(hash, newHash)) {
            envelope.save();
            EventBus.getDefault().post(new EnvelopeUpdatedEvent(envelope.envelopeId));
        }

        String statusKey = JsonUtil.serpentize("status");
        // Runs after the change check; setStatus saves on its own, so a row whose status is absent
        // or JSON null gets an extra save even when nothing else changed.
        if (!data.containsKey(statusKey) || data.get(statusKey).equals(JSONObject.NULL))
            envelope.setStatus(States.status.active);

        // The creation event fires only for rows built here, but the bar refresh is posted on
        // every call.
        if (newModel) EventBus.getDefault().post(new EnvelopeCreatedEvent(envelope.envelopeId, newModel));
        EventBus.getDefault().post(new RefreshEnvelopeBarEvent());

        return envelope;
    }

    /**
     * Convenience form that always looks the envelope up by the "id" in the data.
     */
    public static Envelope updateOrCreate(Map<String, Object> data)
    {
        return updateOrCreate(data, null);
    }

    public static Envelope searchById(String id)
    {
        return new Select().from(Envelope.class).where("EnvelopeId = ?", id).executeSingle();
    }
    
    public static List<Envelope> getAll()
    {
        return new Select().all().from(Envelope.class).execute();
    }

    //region Methods
    public static Envelope createEnvelope(String json) throws JSONException
    {
        // Parses the text and delegates; see the JSONObject overload.
        return Envelope.createEnvelope(JsonUtil.safeJsonObject(json));
    }

    /**
     * Upserts everything the envelope refers to before the envelope itself, so its id arrays only
     * name rows that were just written. Cover photos come first, then albums with their assets,
     * then users, and finally the envelope row through updateOrCreate.
     */
    public static Envelope createEnvelope(JSONObject envelopeJson) throws JSONException
    {
        JSONArray photosJson = JsonUtil.safeJsonArray(envelopeJson, "cover_photos");
        JSONObject albumsJson = JsonUtil.safeJsonObject(envelopeJson, "albums");
        JSONObject usersJson = JsonUtil.safeJsonObject(envelopeJson, "users");
        JsonUtil.safeJsonObject(envelopeJson, "photographers");
        String envelopeId = JsonUtil.safeJsonString(envelopeJson, "id");

        JSONArray coverPhotoIds = new JSONArray();
        // Each cover photo is upserted, its id kept in order, and its envelope recorded in the
        // global cache.
        if (photosJson != null && photosJson.length() > 0) {
            Photo photo;
            for (int i = 0; i < photosJson.length(); i++) {
                photo = Photo.updateOrCreate(JsonUtil.convertJson(photosJson.getJSONObject(i)));
                coverPhotoIds.put(photo.photoId);
                GlobalCache.getInstance().getEnvelopePhotoIds().put(photo.photoId, envelopeId);
            }
        }

        JSONArray envelopeAlbumIds = new JSONArray();
        // Each album entry becomes an EnvelopeAlbum row whose photo and video id arrays come from
        // embedded assets or from plain id arrays.
        if (albumsJson != null && albumsJson.has("data")) {
            String userId;
            JSONArray dataArray = albumsJson.getJSONArray("data");
            JSONObject dataJson, currentUsersJson, assetJson;
            JSONArray photoIds, photoArray, videoIds, videoArray, userArray;
            Map<String, Object> assetMap;
            Photo photo;
            Video video;
            Set<String> userIdSet;
            for (int i = 0; i < dataArray.length(); i++) {
                dataJson = dataArray.getJSONObject(i);
                currentUsersJson = JsonUtil.safeJsonObject(dataJson, "users");
                Map dataMap = JsonUtil.convertJson(dataJson);

                // Member entries may be bare id strings or objects with an "id"; collecting them
                // in a set drops duplicates before they are stored as user_ids.
                if (currentUsersJson != null && currentUsersJson.has("data")) {
                    userIdSet = new SetNotifier<>();
	                userArray = currentUsersJson.getJSONArray("data");
                    for (int j = 0; j < userArray.length(); j++) {
                        Object object = userArray.get(j);
                        if (object instanceof String)
                            userIdSet.add(object.toString());
                        else
                            userIdSet.add(((JSONObject) object).getString("id"));
                    }
                    dataMap.put("user_ids", JsonUtil.toArray(userIdSet));
                }

                photoIds = new JSONArray();
                // Embedded photos are upserted as friends-privacy external assets. Without them
                // the album's own photo_ids array is used, and with neither the album gets an
                // empty array.
                if (dataJson.has("photos")) {
                    photoArray = dataJson.getJSONObject("photos").getJSONArray("data");
	                for (int j = 0; j < photoArray.length(); j++) {
                    	JSONObject userJson;
                        assetJson = photoArray.getJSONObject(j);
                        assetMap = JsonUtil.convertJson(assetJson);
                        assetMap.put("privacy", States.privacy.friends.value());
                        assetMap.put("external", true);

                        // An owner from the app's own source is stored as user_id; any other
                        // source is stored as social_user_id.
                        if (assetJson.has("user")) {
                            userJson = assetJson.getJSONObject("user");
                            userId = userJson.getString("id");
                            if ("shoto".equalsIgnoreCase(userJson.getString("source")))
                                assetMap.put("user_id", userId);
                            else
                                assetMap.put("social_user_id", userId);
                        }

                        photo = Photo.updateOrCreate(assetMap);

                        photoIds.put(photo.photoId);
                        GlobalCache.getInstance().getEnvelopePhotoIds().put(photo.photoId, envelopeId);
                    }
                } else if (dataJson.has("photo_ids"))
                    photoIds = JsonUtil.safeJsonArray(dataJson, "photo_ids");

                videoIds = new JSONArray();
                // Mirrors the photo branch. Video ids are also recorded in the envelope photo-id
                // cache, which maps every asset to its envelope.
                if (dataJson.has("videos")) {
                    videoArray = dataJson.getJSONObject("videos").getJSONArray("data");
	                for (int j = 0; j < videoArray.length(); j++) {
                    	JSONObject userJson;
                        assetJson = videoArray.getJSONObject(j);
                        assetMap = JsonUtil.convertJson(assetJson);
                        assetMap.put("privacy", States.privacy.friends.value());
                        assetMap.put("external", true);

                        if (assetJson.has("user")) {
                            userJson = assetJson.getJSONObject("user");
                            userId = userJson.getString("id");
                            if ("shoto".equalsIgnoreCase(userJson.getString("source")))
                                assetMap.put("user_id", userId);
                            else
                                assetMap.put("social_user_id", userId);
                        }

                        video = Video.updateOrCreate(assetMap);

                        videoIds.put(video.videoId);
                        GlobalCache.getInstance().getEnvelopePhotoIds().put(video.videoId, envelopeId);
                    }
                } else if (dataJson.has("video_ids"))
                    videoIds = JsonUtil.safeJsonArray(dataJson, "video_ids");

                dataMap.put("photo_ids", photoIds);
                dataMap.put("video_ids", videoIds);
                // The album total is the sum of both arrays, for example 3 photos and 2 videos
                // give 5.
                dataMap.put("total", photoIds.length() + videoIds.length());
                dataMap.put("envelope_id", envelopeId);

                EnvelopeAlbum album = EnvelopeAlbum.updateOrCreate(dataMap);
                envelopeAlbumIds.put(album.envelopeAlbumId);
            }
        }

        // Users from the app's own source become temporary friend entries with a generated avatar
        // and an "anonymous" name when none is given. Instagram and Twitter users become
        // SocialUser rows and are cached. Users from any other source are skipped.
        if (usersJson != null && usersJson.has("data")) {
            String source;
            JSONObject userDataFriendJson;
            JSONArray userDataArray = usersJson.getJSONArray("data");
            JSONArray usersArray = new JSONArray();
	        for (int i = 0; i < userDataArray.length(); i++) {
                JSONObject dataJson = userDataArray.getJSONObject(i);
                source = dataJson.getString("source");
                if ("shoto".equalsIgnoreCase(source)) {
                    userDataFriendJson = new JSONObject();
                    userDataFriendJson.put("other_id", dataJson.getString("id"));
                    if (dataJson.has("username"))
                        userDataFriendJson.put("name", dataJson.getString("username"));
                    else
                        userDataFriendJson.put("name", Util.getString(R.string.anonymous));

                    userDataFriendJson.put("avatarEnum", Friend.generateAvatar());
                    usersArray.put(userDataFriendJson);
                } else if (source.equalsIgnoreCase(SocialUser.Network.instagram.value()) ||
                        source.equalsIgnoreCase(SocialUser.Network.twitter.value())) {
                    SocialUser socialUser = SocialUser.updateOrCreate(dataJson);
					SocialUserCache.getInstance().put(socialUser.socialUserId, socialUser);
                }
            }
            PreferencesUtil.setTemporaryEventFriends(usersArray);
        }

        // The envelope's own fields are overlaid with the id arrays collected above and then
        // merged through updateOrCreate.
        Map dataMap = JsonUtil.convertJson(envelopeJson);
        dataMap.put("cover_photo_ids", coverPhotoIds);
        dataMap.put("album_ids", envelopeAlbumIds);
        return Envelope.updateOrCreate(dataMap);
    }

    /**
     * Merges through JsonUtil.mergeJSON, recomputes the photo-plus-video total and saves at once.
     */
    public void addPhotoIds(JSONArray newPhotoIds)
    {
        JSONArray photoIds = JsonUtil.mergeJSON(getPhotoIds(), newPhotoIds);
        this.photoIds = photoIds.toString();
        this.totalPhotos = photoIds.length() + JsonUtil.safeJsonArray(videoIds).length();
        save();
    }

    /**
     * Same as addPhotoIds for videos; the total again counts both arrays.
     */
    public void addVideoIds(JSONArray newVideoIds)
    {
        JSONArray videoIds = JsonUtil.mergeJSON(getVideoIds(), newVideoIds);
        this.videoIds = videoIds.toString();
        this.totalPhotos = videoIds.length() + JsonUtil.safeJsonArray(photoIds).length();
        save();
    }

    /**
     * Decodes the column on each call; changes persist only through setPhotoIds or addPhotoIds.
     */
    public JSONArray getPhotoIds()
    {
        return JsonUtil.safeJsonArray(photoIds);
    }

    /**
     * Replaces the whole array, recomputes the combined total and saves immediately.
     */
    public void setPhotoIds(JSONArray photoIds)
    {
        this.photoIds = photoIds.toString();
        this.totalPhotos = photoIds.length() + JsonUtil.safeJsonArray(videoIds).length();
        save();
    }

    public JSONArray getVideoIds()
    {
        return JsonUtil.safeJsonArray(videoIds);
    }

    public void setVideoIds(JSONArray videoIds)
    {
        this.videoIds = videoIds.toString();
        this.totalPhotos = videoIds.length() + JsonUtil.safeJsonArray(photoIds).length();
        save();
    }

    public JSONArray getOtherIds()
    {
        return JsonUtil.safeJsonArray(otherIds);
    }

    /**
     * As a set, duplicate ids in the stored array collapse to one.
     */
    public Set<String> getPhotoIdList() {
        return JsonUtil.toSet(getPhotoIds());
    }

    public Set<String> getVideoIdList() {
        return JsonUtil.toSet(getVideoIds());
    }

    /**
     * Counts only ids that exist as Photo rows with status active. Ids of hidden or
     * never-downloaded photos are excluded.
     */
    public int getActivePhotoCount()
    {
        Set<String> set = getPhotoIdList();
        return new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").count();
    }

    public int getActiveVideoCount()
    {
        Set<String> set = getVideoIdList();
        return new Select().from(Video.class).where("Status = 'active' AND VideoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").count();
    }

    /**
     * Same filter as getActivePhotoCount but returns the matching PhotoId values through
     * ModelUtil.search.
     */
    public List<String> getActivePhotoIds()
    {
        Set<String> set = getPhotoIdList();
        String query = ModelUtil.makeQuery(set.toArray(new String[set.size()]));
        return ModelUtil.search(Photo.class, "PhotoId", "Status = 'active' AND PhotoId IN (" + query + ")", new String[0]);
    }

    public List<String> getActiveVideoIds()
    {
        Set<String> set = getVideoIdList();
        String query = ModelUtil.makeQuery(set.toArray(new String[set.size()]));
        return ModelUtil.search(Video.class, "VideoId", "Status = 'active' AND VideoId IN (" + query + ")", new String[0]);
    }

    /**
     * Loads active photos among this envelope's ids and orders them with Photo.sortedPhotos.
     */
    public List<Photo> getPhotos()
    {
        String state = States.status.active.value();
        return Photo.sortedPhotos(ModelUtil.searchIn(Photo.class, "PhotoId", "Status = '" + state + "'", new ModelUtil.ParamsList(getPhotoIdList())));
    }

    /**
     * Same as getPhotos but for photos whose status is hidden.
     */
    public List<Photo> getHiddenPhotos()
    {
        String state = States.status.hidden.value();
        return Photo.sortedPhotos(ModelUtil.searchIn(Photo.class, "PhotoId", "Status = '" + state + "'", new ModelUtil.ParamsList(getPhotoIdList())));
    }

    public List<Video> getVideos()
    {
        String state = States.status.active.value();
        return Video.sortedVideos(ModelUtil.searchIn(Video.class, "VideoId", "Status = '" + state + "'", new ModelUtil.ParamsList(getVideoIdList())));
    }

    public List<Video> getHiddenVideos()
    {
        String state = States.status.hidden.value();
        return Video.sortedVideos(ModelUtil.searchIn(Video.class, "VideoId", "Status = '" + state + "'", new ModelUtil.ParamsList(getVideoIdList())));
    }

    /**
     * Active photos plus active videos, which costs two count queries.
     */
    public int getAssetCount()
    {
        return getActivePhotoCount() + getActiveVideoCount();
    }

    /**
     * Counts hidden rows of both kinds; for example, 2 hidden videos and 1 hidden photo give 3.
     */
    public int getHiddenAssetCount()
    {
        Set<String> set = getVideoIdList();
        int videoCount = new Select().from(Video.class).where("Status = 'hidden' AND VideoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").count();
        set = getPhotoIdList();
        int photoCount = new Select().from(Photo.class).where("Status = 'hidden' AND PhotoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").count();
        return photoCount + videoCount;
    }
    
    public JSONArray getEnvelopeAlbumIds()
    {
        return JsonUtil.safeJsonArray(albumIds);
    }

    public Set<String> getEnvelopeAlbumIdList() {
        return JsonUtil.toSet(getEnvelopeAlbumIds());
    }

    /**
     * Loads the albums named in the album column and sorts them by createdAt text, earliest first
     * when the strings share one format. A null result is returned unsorted.
     */
    public List<EnvelopeAlbum> getEnvelopeAlbums()
    {
        List<EnvelopeAlbum> list = ModelUtil.searchIn(EnvelopeAlbum.class, "EnvelopeAlbumId", new ModelUtil.ParamsList(getEnvelopeAlbumIdList()));
        if (list != null) {
            Collections.sort(list, new Comparator<EnvelopeAlbum>() {
                @Override
                public int compare(EnvelopeAlbum lhs, EnvelopeAlbum rhs) {
                    return lhs.createdAt.compareTo(rhs.createdAt);
                }
            });
        }
        return list;
    }

    /**
     * Builds the WHERE text used to find the current user's active photos taken inside any
     * location window that the envelope does not yet hold. Two locations give "(Photo.StartedAt
     * BETWEEN 'a1' AND 'a2' OR Photo.StartedAt BETWEEN 'b1' AND 'b2')". The result is null when
     * there are no locations.
     */
    public String getPhotoDateQuery() {
        List<Location> locations = getLocationList();
        String query = null;
		if (!locations.isEmpty()) {
			Location location = locations.get(0);
			query = ("Status = '" + States.status.active.value() + "' AND ") + "Photo.UserId = " + sqlLiteral(Constants.user_id()) + " AND (" +
					"Photo.StartedAt BETWEEN " + sqlLiteral(location.startedAt) + " AND " + sqlLiteral(location.endedAt);
			for (int i = 1; i < locations.size(); i++) {
				location = locations.get(i);
				query += " OR Photo.StartedAt BETWEEN " + sqlLiteral(location.startedAt) + " AND " + sqlLiteral(location.endedAt);
			}
			query += ")";
			JSONArray photoIds = getPhotoIds();
			// The NOT IN clause is added only when the envelope already holds photos, so an empty
			// envelope gets no empty IN list.
			if (photoIds.length() > 0) {
				Set<String> set = JsonUtil.toSet(photoIds);
				query += " AND Photo.PhotoId NOT IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")";
			}
			// Newest first; the ordering is carried inside the where text.
			query += " ORDER BY StartedAt DESC";
		}
        return query;
    }

    /**
     * Video counterpart of getPhotoDateQuery with the same structure and null result when there
     * are no locations.
     */
    public String getVideoDateQuery() {
        List<Location> locations = getLocationList();
        String query = null;
		if (!locations.isEmpty()) {
			Location location = locations.get(0);
			query = ("Status = '" + States.status.active.value() + "' AND ") + "Video.UserId = " + sqlLiteral(Constants.user_id()) + " AND (" +
					"Video.StartedAt BETWEEN " + sqlLiteral(location.startedAt) + " AND " + sqlLiteral(location.endedAt);
			for (int i = 1; i < locations.size(); i++) {
				location = locations.get(i);
				query += " OR Video.StartedAt BETWEEN " + sqlLiteral(location.startedAt) + " AND " + sqlLiteral(location.endedAt);
			}
			query += ")";
			JSONArray videoIds = getVideoIds();
			if (videoIds.length() > 0) {
				Set<String> set = JsonUtil.toSet(videoIds);
				query += " AND Video.VideoId NOT IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")";
			}
			query += " ORDER BY StartedAt DESC";
		}
        return query;
    }

    /**
     * Quotes a value for SQL by doubling single quotes, so it's becomes 'it''s'. A null value
     * becomes the text 'null' through String.valueOf.
     */
    private static String sqlLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * True when the user has at least one photo or video in a location window that is not yet in
     * the envelope.
     */
    public Boolean hasSubmittablePhotos() {
        String query = getPhotoDateQuery();
        boolean photos = new Select().from(Photo.class).where(query).exists();
        query = getVideoDateQuery();
        boolean videos = new Select().from(Video.class).where(query).exists();
        return photos || videos;
    }

    public JSONArray getLocations() {
        return JsonUtil.safeJsonArray(locations);
    }

    /**
     * Parses each location in order; a malformed entry stops the loop, is reported, and the
     * locations parsed before it are still returned.
     */
    public List<Location> getLocationList() {
        List<Location> list = new ArrayList<>();
        JSONArray jsonArray = getLocations();
        try {
            for (int i = 0; i < jsonArray.length(); i++)
                list.add(new Location(jsonArray.getJSONObject(i)));
        } catch (JSONException ex) {
            ExceptionHandler.sendException(ex);
        }
        return list;
    }

    //region Timer Methods
    private void scheduleTimer() {
        Timer t = new Timer();
        t.schedule(new EnvelopeTimerTask(), TimeUtil.stringToDate(startedAt));
        t.schedule(new EnvelopeTimerTask(), TimeUtil.stringToDate(endedAt));
    }

    public Boolean isEndingSoon() {
        return (endedAt != null && endedAt.compareTo(TimeUtil.getISODate()) < 0);
    }

    public Boolean isClosed() {
        // The end time itself already counts as closed. With no end time the envelope has not
        // ended, so it is not closed.
        String currentDate = TimeUtil.getISODate(System.currentTimeMillis());
        // Compares ISO strings as text, which matches time order only when both use the same
        // format.
        return (endedAt != null && currentDate.compareTo(endedAt) >= 0);
    }
    //endregion

    public String generateUrl() {
        // The share link is the build-specific base plus the envelope code.
        String link = (Constants.MODE_DEBUG ? "http://sr.shortlinks.example/e/" : "http://r.shortlinks.example/e/") + code;

        DynamicLabel.Context context = new DynamicLabel.Context("title", title);
        // The count selects the template: above 1 uses the album message, exactly 1 the one-photo
        // message, and 0 keeps the invite text.
        int count = getActivePhotoCount() + getActiveVideoCount();
        context.put("count", "" + count);
        context.put("type", "");
        context.put("name", title);
        String message = Util.getString(R.string.invite_app_sms_without_link);

        if (count > 1) message = Util.getString(R.string.album_share_message);
        else if (count == 1) message = Util.getString(R.string.album_share_one_photo_message);

        // DynamicLabel renders the template under its key with the title, count, empty type and
        // name filled in from the context.
        message = new DynamicLabel("string:envelope:share:message", message, context).getBody();

        return message + " " + link;
    }

    public JSONArray getCoverPhotoIds() {
        return JsonUtil.safeJsonArray(coverPhotoIds);
    }

    /**
     * Picks a cover in three steps. First it takes a cover id that is still in the photo list and
     * active, then any active photo, then any active video. It returns null when none exist or
     * when a JSON error is reported before a match.
     */
    public AssetInterface getCoverPhoto()
    {
        AssetInterface model = null;
        try {
            Set<String> set = getPhotoIdList();
            JSONArray photoIds = getCoverPhotoIds();
            String id;
            for (int i = 0; i < photoIds.length(); i++) {
                id = photoIds.getString(i);
                if (set.contains(id)) {
                    Photo photo = Photo.searchActiveById(id);
                    if (photo != null)
                        return photo;
                }
            }
            set = getPhotoIdList();
            model = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").executeSingle();
            if (model != null) return model;
            set = getVideoIdList();
            model = new Select().from(Video.class).where("Status = 'active' AND VideoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").executeSingle();
        }
        catch (JSONException ex) {
            ExceptionHandler.sendException(ex);
        }
        return model;
    }

    /**
     * Takes up to maxCount active photos and fills the remaining slots with active videos; with
     * maxCount 4 and 3 photos, 1 video is added.
     */
    public List<AssetInterface> getCoverPhotos(int maxCount) {
        Set<String> set = getPhotoIdList();
        List<AssetInterface> assets = new ArrayList<>();
        List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN (" + ModelUtil.makeQuery(set.toArray(new String[set.size()])) + ")").limit(maxCount).execute();
        if (photos != null) {
            assets.addAll(photos);
            Set<String> videoSet = getVideoIdList();
            if (assets.size() < maxCount) {
                List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND VideoId IN (" + ModelUtil.makeQuery(videoSet.toArray(new String[videoSet.size()])) + ")").limit(maxCount - assets.size()).execute();
                assets.addAll(videos);
            } else {
                List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND VideoId IN (" + ModelUtil.makeQuery(videoSet.toArray(new String[videoSet.size()])) + ")").limit(Math.max(0, maxCount - assets.size())).execute();
                if (videos != null) assets.addAll(videos);
            }
        }
        return assets;
    }

    /**
     * Runs only when fewer ids are present locally than stored for either kind. It then gathers at
     * most 50 missing ids, photos first, and requests them in one call. With 60 stored photos and
     * 5 present locally, 50 photo ids are sent and videos are skipped. With 20 photos missing, up
     * to 30 videos are added. Returns whether any request was made.
     */
    public Boolean fetchPhotos(List<String> localPhotoIds, List<String> localVideoIds) {
        JSONArray photoIds = getPhotoIds();
        JSONArray videoIds = getVideoIds();
        int count = 0;

        if (localPhotoIds.size() < photoIds.length() || localVideoIds.size() < videoIds.length()) {
            Set<String> localAssetIdSet = new HashSet<>();
            localAssetIdSet.addAll(localPhotoIds);
            localAssetIdSet.addAll(localVideoIds);

            // Collect at most 50 missing assets, photos first
            JSONArray missingPhotoIds = new JSONArray();
            JSONArray missingVideoIds = new JSONArray();
            String photoId, videoId;
            try {
                for (int i = 0; i < photoIds.length(); i++) {
                    photoId = photoIds.getString(i);
                    if (!localAssetIdSet.contains(photoId)) {
                        missingPhotoIds.put(photoId);
                        count++;
                    }
                    // Checked after each id, so the running count never exceeds 50 and the video
                    // loop continues from where photos stopped.
                    if (count == 50)
                        break;
                }

                if (missingPhotoIds.length() < 50) {
                    for (int i = 0; i < videoIds.length(); i++) {
                        videoId = videoIds.getString(i);
                        if (!localAssetIdSet.contains(videoId)) {
                            missingVideoIds.put(videoId);
                            count++;
                        }
                        if (count == 50)
                            break;
                    }
                }
            } catch (JSONException ex) {
                ExceptionHandler.sendException(ex);
            }

            if (count > 0)
                fetchPhotos(missingPhotoIds, missingVideoIds);
        }

        return count > 0;
    }

    /**
     * Posts the envelope id and the photo ids to the envelopes info endpoint, adding video ids
     * only when there are any. On success it upserts the returned assets, maps each to this
     * envelope in the global cache, and stores the returned friends with generated avatars. On
     * failure nothing is written.
     */
    public void fetchPhotos(JSONArray photoIds, JSONArray videoIds)
    {
        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        params.put("envelope_id", this.envelopeId);
        params.put("photo_ids", photoIds);
        if (videoIds != null && videoIds.length() > 0)
            params.put("video_ids", videoIds);

        String url = SyncAPI.getUserUrlV2("/envelopes/info");
        String json = api.post(new Request(url, ""), params);
        if (api.getSuccess()) {
            JSONObject response = JsonUtil.safeJsonObject(json);
            JSONArray photos = JsonUtil.safeJsonArray(response, "photos");
            JSONArray videos;
            if (response.has("videos")) videos = JsonUtil.safeJsonArray(response, "videos");
            else videos = new JSONArray();
            JSONArray friends = JsonUtil.safeJsonArray(response, "friends");
            try {
                for (int i = 0; i < photos.length(); i++)
                {
                    Photo photo = Photo.updateOrCreate(JsonUtil.convertJson(photos.getJSONObject(i)));
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(photo.photoId, this.envelopeId);
                }
                for (int i = 0; i < videos.length(); i++)
                {
                    Video video = Video.updateOrCreate(JsonUtil.convertJson(videos.getJSONObject(i)));
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(video.videoId, this.envelopeId);
                }
                for (int i = 0; i < friends.length(); i++)
                    friends.getJSONObject(i).put("avatarEnum", Friend.generateAvatar());
                PreferencesUtil.setTemporaryEventFriends(friends);
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * Returns active Friend rows whose OtherId is in this envelope's other-id list, or null if the
     * list cannot be read.
     */
    public List<Friend> getEnvelopeMembers()
    {
        List<Friend> friends = null;

        try {
            Set<String> otherIds = new HashSet<>();
            JSONArray otherIdArray = this.getOtherIds();
            for (int i = 0; i < otherIdArray.length(); i++)
                otherIds.add(otherIdArray.getString(i));

            friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(otherIds));
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return friends;
    }

    public String getDateRange()
    {
        return TimeUtil.getDateRange(this.startedAt, this.endedAt);
    }

    /**
     * Throws when userId is null, because equals is called on it.
     */
    public Boolean isUsers()
    {
        return this.userId.equals(Constants.user_id());
    }

    /**
     * Saves immediately, so calling it on an unsaved envelope inserts the row.
     */
    public void setStatus(States.status status)
    {
        this.status = status.value();
        this.save();
    }

    public boolean status(States.status status)
    {
        return this.status.equals(status.value());
    }

    /**
     * Deletes the row through Model.delete without touching related photos, videos or albums.
     */
    public void cleanDelete()
    {
        super.delete();
    }

    /**
     * Name of the first location, or an empty string when there are no locations or the first has
     * no name.
     */
    public String getLocationName()
    {
        String name = "";
        try {
            JSONArray array = JsonUtil.safeJsonArray(this.locations);
            if (array.length() > 0) {
                JSONObject json = array.getJSONObject(0);
                name = JsonUtil.safeJsonString(json, "name");
            }
        } catch (JSONException ex) {
            ExceptionHandler.sendException(ex);
        }
        return name;
    }
    //endregion

    public static class Location {
        protected String name;
        protected String startedAt;
        protected String endedAt;
        protected Double lat;
        protected Double lng;
        protected Integer radius;
        protected long limit;

        public Location(JSONObject json) {
            this.name = JsonUtil.safeJsonString(json, "name");
            this.startedAt = JsonUtil.safeJsonString(json, "started_at");
            this.endedAt = JsonUtil.safeJsonString(json, "ended_at");
            this.lat = JsonUtil.safeJsonDouble(json, "lat");
            this.lng = JsonUtil.safeJsonDouble(json, "lng");
            this.radius = JsonUtil.safeJsonInt(json, "radius");
            // A missing "limit" key falls back to 160000; a present key is read as a long.
            if (json.has("limit")) {
                this.limit = JsonUtil.safeJsonLong(json, "limit");
            } else this.limit = 160000;
        }

        public String getName() {
            return name;
        }

        public String getStartedAt() {
            return startedAt;
        }

        public String getEndedAt() {
            return endedAt;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }

        public Integer getRadius() {
            return radius;
        }

        public long getLimit() {
            return limit;
        }
    }
}

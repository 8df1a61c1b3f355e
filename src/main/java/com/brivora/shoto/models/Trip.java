/*
 * Stores a trip as an ActiveAndroid row keyed by a unique TripId, holding its album, photo and
 * other-user ids as JSON array strings and its sharing options as one JSON object string.
 * updateOrCreate finds or creates the row for the "id" in a server attribute map, copies the map
 * onto the fields, saves it and refreshes the global trip cache. Title and cover changes are sent
 * to the server on a background ModelUpdaterTask. The three share-settings savers write only the
 * SmartShareSettings column with a direct UPDATE and then pass the same settings to each active
 * album of the trip.
 */
package com.brivora.shoto.models;

import android.text.SpannableString;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetCollectionType;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Trip")
public class Trip extends Model implements AssetCollectionType, AlbumInterface {

    protected String albumType;
    /**
     * JSON array text of album ids; the "[]" default makes a new trip parse as having no albums.
     */
    @Column(name = "AlbumIds")
    public String albumIds = "[]";

    @Column(name = "Invited")
    public Boolean invited;
    @Expose
    public String query;

    @Expose
    public int photosCount;

    @Expose
    public int videosCount;

    /**
     * JSON array text of other users' ids, read by getOtherIds for isShared and by
     * TripGroupDecorator for its invited list and friend filtering.
     */
    @Column(name = "OtherIds")
    public String otherIds = "[]";

    @Column(name = "PhotoIds")
    public String photoIds = "[]";

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "EndedAt")
    public String endedAt;

    @Column(name = "RequestedAt")
    public String requestedAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    /**
     * JSON array text of place names; the first entry is the fallback title when no explicit title
     * is set.
     */
    @Column(name = "Names")
    public String names;
    @Column(name = "Title")
    public String title;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "Privacy")
    public String privacy = "";

    /**
     * JSON object text with keys "shotoShare" and "appShare", each holding a serialized map as a
     * string value, plus an optional boolean "saveShotoSettings".
     */
    @Column(name = "SmartShareSettings")
    public String smartShareSettings;

    /**
     * Unique with REPLACE: inserting a second row with the same TripId replaces the old row
     * instead of failing, so searchById finds at most one match.
     */
    @Column(name = "TripId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String tripId;

    /**
     * Reuses the stored object when one exists, otherwise starts from a new Trip with field
     * defaults; tripId is set before update so the save lands on the unique TripId key. The "id"
     * value must be a String, or the cast throws ClassCastException.
     */
    public static Trip updateOrCreate(Map<String, Object> attrs) {
        String tripId = (String) attrs.get("id");
        Trip trip = searchById(tripId);
        if (trip == null) {
            trip = new Trip();
        }

        trip.tripId = tripId;
        trip.update(attrs);
        return trip;
    }

    public static Trip searchById(String id) {
        // executeSingle returns null when no row has this TripId.
        return new Select().from(Trip.class).where("TripId = ?", id).executeSingle();
    }

    public static List<Trip> getAll() {
        return new Select().all().from(Trip.class).execute();
    }

    /**
     * Sorts the given list in place, latest startedAt first, by comparing the ISO timestamp
     * strings as text, which matches time order while all use the same format; every trip needs a
     * non-null startedAt.
     */
    public static List<Trip> sortedTrips(List<Trip> trips) {
        Collections.sort(trips, new Comparator<Trip>() {
            @Override
            public int compare(Trip lhs, Trip rhs) {
                return rhs.startedAt.compareTo(lhs.startedAt);
            }
        });
        return trips;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getVideosCount() {
        return videosCount;
    }

    public void setVideosCount(int videosCount) {
        this.videosCount = videosCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    /**
     * Fields are copied and saved before the cache refresh, so the refreshed trip list is rebuilt
     * after this row is written.
     */
    public void update(Map<String, Object> attrs) {
        JsonUtil.createFromHash(attrs, this);
        save();

        GlobalCache.getInstance().refreshTrips();
    }

    /**
     * Calls Model.delete directly, removing just this row.
     */
    public void cleanDelete() {
        super.delete();
    }

    public JSONArray getAlbumIdsJSON() {
        return JsonUtil.safeJsonArray(albumIds);
    }

    /**
     * Parses the string passed in, not this trip's albumIds field.
     */
    public JSONArray getAlbumIdsFromTrips(String object) {
        return JsonUtil.safeJsonArray(object);
    }

    public Set<String> getAlbumIds() {
        return JsonUtil.toSet(this.getAlbumIdsJSON());
    }

    public JSONArray getPhotoIdsJSON() {
        return JsonUtil.safeJsonArray(photoIds);
    }

    public Set<String> getPhotoIds() {
        return JsonUtil.toSet(this.getPhotoIdsJSON());
    }

    public JSONArray getOtherIdsJSON() {
        return JsonUtil.safeJsonArray(otherIds);
    }

    public Set<String> getOtherIds() {
        return JsonUtil.toSet(this.getOtherIdsJSON());
    }

    public String getDateRange() {
        return TimeUtil.getDateRange(startedAt, endedAt);
    }

    /**
     * Parses albumIds again on every call.
     */
    public Boolean tripContainsAlbum(String albumId) {
        return this.getAlbumIds().contains(albumId);
    }

    public Boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    /**
     * An explicit title wins; otherwise the first name is used, and when names is empty
     * getString(0) throws, the error is reported and null is returned.
     */
    @Override
    public String getTitle() {
        if (hasTitle()) {
            return title;
        }

        try {
            return getNames().getString(0);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    public String getFormattedDateOfTrip() {
        return TimeUtil.formatDateFromISOString(startedAt);
    }

    /**
     * Does nothing when the title is unchanged; otherwise records the old and new title to
     * analytics before overwriting, saves the row, then queues a server update carrying only
     * "title".
     */
    public void setTitle(String title) {
        if (getTitle() == null || !getTitle().equals(title)) {
            AnalyticsLib.changeTripTitle(getTitle(), title, tripId);
            this.title = title;
            save();

            RequestParams params = new RequestParams();
            params.put("title", title);
            new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Returns the text before the first comma, e.g. "Lisbon, Portugal" gives "Lisbon"; getTitle
     * must not return null here.
     */
    public String getTruncatedTitle() {
        return getTitle().split(",")[0];
    }

    public JSONArray getNames() {
        return JsonUtil.safeJsonArray(names);
    }

    public String getAllNames() {
        // Turns the JSON text into a plain list, e.g. ["Rome","Paris"] becomes "Rome, Paris"; any
        // comma inside a name also gets a space after it.
        return getNames().toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "").replaceAll(",", ", ");
    }

    /**
     * Without an explicit title, builds a dynamic label whose fallback body is the trip_title
     * string with the first name bound to "name"; any failure, such as an empty names array, is
     * reported and yields the generic trip string.
     */
    public String getFormattedTitle() {
        try {
            if (hasTitle()) {
                return title;
            }
            DynamicLabel dynamicLabel = new DynamicLabel("label:trip:timeline:title",
                    Util.getString(R.string.trip_title),
                    new DynamicLabel.Context("name", getNames().getString(0)));
            return dynamicLabel.getBody();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return Util.getString(R.string.trip);
    }

    /**
     * True only when both the other-user ids and the photo ids are non-empty.
     */
    public Boolean isShared() { // if has shares
        return !getOtherIds().isEmpty() && !getPhotoIds().isEmpty();
    }

    /**
     * A null column reads as false.
     */
    @Override
    public Boolean invited() {
        return invited != null && invited;
    }

    public Boolean requested() {
        return requestedAt != null && !requestedAt.isEmpty();
    }

    /**
     * Saves locally only; no server update is queued.
     */
    public void setRequestedAt(String iso8601Date) {
        this.requestedAt = iso8601Date;
        save();
    }

    /**
     * Changes no local field; it only sends "cover_id" to the server, and a null photo is ignored.
     */
    public void setCoverPhoto(Photo photo) {
        if (photo != null) {
            RequestParams params = new RequestParams();
            params.put("cover_id", photo.photoId);
            new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Three cases: no settings text returns the defaults without saving; settings without
     * "appShare" return the defaults after saving them, which writes the column and every active
     * album; otherwise the stored map is parsed with the custom MapDeserializer.
     */
    public HashMap<AppShareSettings, Boolean> getAppShareSettings() {

        HashMap<AppShareSettings, Boolean> appShareOptions = AppShareSettings.getDefault();
        if (TextUtils.isEmpty(smartShareSettings)) {
            return appShareOptions;
        } else {
            Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
            }.getType();
            // "appShare" holds the map as a JSON string value, because saveAppShareSettings puts
            // the serialized text as a string, so it is read as a string and parsed a second time.
            String json = JsonUtil.safeJsonString(JsonUtil.safeJsonObject(smartShareSettings), "appShare");
            if (TextUtils.isEmpty(json)) {
                saveAppShareSettings(appShareOptions);
                return appShareOptions;
            } else {
                Gson gson = new GsonBuilder().registerTypeAdapter(type, new AppShareSettings.MapDeserializer()).create();
                return gson.fromJson(json, type);
            }
        }
    }

    /**
     * Same three cases as getAppShareSettings, for the "shotoShare" key; a missing key saves the
     * defaults to this trip and its albums as a side effect of reading.
     */
    public HashMap<SmartShareSettings, Boolean> getSmartShareSettings() {
        HashMap<SmartShareSettings, Boolean> shotoShareOptions = SmartShareSettings.getDefault();
        if (TextUtils.isEmpty(smartShareSettings)) {
            return shotoShareOptions;
        } else {
            Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
            }.getType();
            String json = JsonUtil.safeJsonString(JsonUtil.safeJsonObject(smartShareSettings), "shotoShare");
            if (TextUtils.isEmpty(json)) {
                saveShotoShareSettings(shotoShareOptions);
                return shotoShareOptions;
            } else {
                Gson gson = new GsonBuilder().registerTypeAdapter(type, new SmartShareSettings.MapDeserializer()).create();
                return gson.fromJson(json, type);
            }
        }
    }

    public void setSmartShareSettings(String smartShareSettings) {
        this.smartShareSettings = smartShareSettings;
    }

    /**
     * Builds a fresh object holding only "shotoShare" and "appShare", so a stored
     * "saveShotoSettings" flag is not carried over into the new text.
     */
    public void saveSmartSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings, HashMap<AppShareSettings, Boolean> appShareSettings) {
        Type appType = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
        }.getType();
        Type smartType = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(smartType, new SmartShareSettings.MapSerializer()).create();
        String shotoShare = gson.toJson(shotoShareSettings, smartType);
        Gson appGson = new GsonBuilder().registerTypeAdapter(appType, new AppShareSettings.MapSerializer()).create();
        String appShare = appGson.toJson(appShareSettings, appType);
        JSONObject settingsJSON = new JSONObject();
        try {
            settingsJSON.put("shotoShare", shotoShare);
            settingsJSON.put("appShare", appShare);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsJSON.toString());
        // A direct UPDATE writes only the settings column, so other unsaved field changes on this
        // object stay unwritten; no row changes if this tripId is not yet stored.
        new Update(Trip.class).set("SmartShareSettings = ?", smartShareSettings).where("TripId = ?", tripId).execute();

        // Each active album of the trip, newest first, receives the same two maps.
        for (Album album : getTripAlbums()) {
            album.saveSmartSettings(shotoShareSettings, appShareSettings);
        }
    }

    /**
     * Merges into the stored object, so "appShare" and "saveShotoSettings" are kept and only
     * "shotoShare" is replaced.
     */
    public void saveShotoShareSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings) {
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        JSONObject settingsJSON;
        if (TextUtils.isEmpty(smartShareSettings)) {
            settingsJSON = new JSONObject();
        } else {
            settingsJSON = JsonUtil.safeJsonObject(smartShareSettings);
        }
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new SmartShareSettings.MapSerializer()).create();
        String shotoShare = gson.toJson(shotoShareSettings, type);
        try {
            settingsJSON.put("shotoShare", shotoShare);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsJSON.toString());

        new Update(Trip.class).set("SmartShareSettings = ?", smartShareSettings).where("TripId = ?", tripId).execute();

        for (Album album : getTripAlbums()) {
            album.saveShotoShareSettings(shotoShareSettings);
        }
    }

    /**
     * Mirror of saveShotoShareSettings: only "appShare" is replaced, the other keys are kept, and
     * the map is passed on to each active album.
     */
    public void saveAppShareSettings(HashMap<AppShareSettings, Boolean> appShareSettings) {
        Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
        }.getType();
        JSONObject settingsJSON;
        if (TextUtils.isEmpty(smartShareSettings)) {
            settingsJSON = new JSONObject();
        } else {
            settingsJSON = JsonUtil.safeJsonObject(smartShareSettings);
        }
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new AppShareSettings.MapSerializer()).create();
        String appShare = gson.toJson(appShareSettings, type);
        try {
            settingsJSON.put("appShare", appShare);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsJSON.toString());

        new Update(Trip.class).set("SmartShareSettings = ?", smartShareSettings).where("TripId = ?", tripId).execute();

        for (Album album : getTripAlbums()) {
            album.saveAppShareSettings(appShareSettings);
        }
    }

    /**
     * Takes only the public toggle from the incoming map and applies it to the stored settings.
     * Example: incoming public true sets stored PUBLIC true and every STORY and QUALITY entry
     * false; incoming public false sets PUBLIC false and leaves story and quality as stored. With
     * no PUBLIC entry, isPublic stays false.
     */
    public void setPulicShareSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings) {
        HashMap<SmartShareSettings, Boolean> albumShotoShareSettings = getSmartShareSettings();
        boolean isPublic = false; // default to false

        // find public toggle
        for (Map.Entry<SmartShareSettings, Boolean> entry : shotoShareSettings.entrySet()) {
            if (entry.getKey().getType() == SmartShareType.PUBLIC_OPTIONS) {
                isPublic = entry.getValue();
                break;
            }
        }

        // copy the public toggle; when public, switch story and quality toggles off
        for (Map.Entry<SmartShareSettings, Boolean> entry : albumShotoShareSettings.entrySet()) {
            // Types without a case here keep their stored values.
            switch (entry.getKey().getType()) {
                case PUBLIC_OPTIONS:
                    entry.setValue(isPublic);
                    break;
                case STORY_OPTIONS:
                    if (isPublic) {
                        entry.setValue(false);
                    }
                    break;
                case QUALITY_OPTIONS:
                    if (isPublic) {
                        entry.setValue(false);
                    }
                    break;
            }
        }
        saveShotoShareSettings(albumShotoShareSettings);
    }

    /**
     * Stores the raw string and saves the whole row.
     */
    public void setPrivacy(String privacyType) {
        privacy = privacyType;
        this.save();
    }

    public Boolean privacy(States.privacy privacyType) {
        // A null privacy column matches no state.
        return privacy != null && privacy.equals(privacyType.value());
    }

    /**
     * Returns only active albums among the trip's album ids, latest start first.
     */
    public List<Album> getTripAlbums() {
        if (getAlbumIds() == null) {
            return new ArrayList<Album>();
        }

        // The array length sets the number of "?" placeholders, which must equal the number of
        // bound ids.
        String[] ids = getAlbumIds().toArray(new String[0]);
        return new Select()
                .from(Album.class)
                .where("Status = 'active' AND AlbumId IN (" + placeholders(ids.length) + ")", (Object[]) ids)
                .orderBy("StartedAt DESC")
                .execute();
    }

    @Override
    public String getFirstAlbumId() {
        return null;
    }

    /**
     * Returns shares of every status on the trip's albums, with each id bound to its own
     * placeholder.
     */
    public List<Share> getTripShares() {
        if (getAlbumIds() == null) {
            return new ArrayList<Share>();
        }

        String[] ids = getAlbumIds().toArray(new String[0]);
        return new Select()
                .from(Share.class)
                .where(" AlbumId IN (" + placeholders(ids.length) + ")", (Object[]) ids)
                .execute();
    }

    /**
     * Builds a comma-separated list of "?" marks, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Reads false when the settings text is empty or the key is absent.
     */
    public boolean getSaveShotoSettings() {
        return JsonUtil.safeJsonBool(JsonUtil.safeJsonObject(smartShareSettings), "saveShotoSettings", false);
    }

    /**
     * Keeps the other settings keys and writes only the settings column; unlike the share savers,
     * it does not touch the trip's albums.
     */
    public void toggleSaveShotoSettings(boolean saveShotoSettings) {
        JSONObject settingsJSON = JsonUtil.safeJsonObject(smartShareSettings);
        try {
            settingsJSON.put("saveShotoSettings", saveShotoSettings);
            setSmartShareSettings(settingsJSON.toString());
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        new Update(Trip.class).set("SmartShareSettings = ?", smartShareSettings).where("TripId = ?", tripId).execute();
    }

    @Override
    public Boolean isJustTaken() {
        return null;
    }

    @Override
    public Boolean shared() {
        return null;
    }

    @Override
    public List<String> userIds() {
        return null;
    }

    /**
     * Returns null here; TripGroupDecorator answers this with the trip id.
     */
    @Override
    public String getTargetId() {
        return null;
    }

    @Override
    public int getPhotoCount() {
        return 0;
    }

    @Override
    public int getPhotoCount(String userId, Boolean negation) {
        return 0;
    }

    @Override
    public int getVideoCount() {
        return 0;
    }

    @Override
    public int getVideoCount(String userId, Boolean negation) {
        return 0;
    }

    @Override
    public int getAssetCount() {
        return 0;
    }

    @Override
    public int getAssetCount(String userId, Boolean negation) {
        return 0;
    }

    @Override
    public List<Share> getAllShares() {
        return null;
    }

    @Override
    public Set<String> contributors() {
        return null;
    }

    @Override
    public SpannableString getSubtitle(int count) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getRawTitle() {
        return null;
    }

    @Override
    public String getFormattedDateRange() {
        return null;
    }

    @Override
    public Set<String> getInvitedList() {
        return null;
    }

    @Override
    public HashMap<String, Integer> getPhotoCountByUser() {
        return null;
    }

    @Override
    public HashMap<String, Integer> getVideoCountByUser() {
        return null;
    }

    @Override
    public String generateCode() {
        return null;
    }
}

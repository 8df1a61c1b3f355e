/*
 * A share-notification record that can be serialized with Gson. It keeps the target, album, photo
 * and user ids, the trip and view-and-share flags, the raw server response and the share ids
 * parsed from it. The constructor flattens a SmartShareSettings map into plain fields, and
 * getSettings rebuilds a map from them, so the options survive a JSON round trip.
 */
package com.brivora.shoto.feature.share;

import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It has no no-argument constructor, so when Gson reads stored JSON it builds instances without
 * running these field initializers; a field missing from the JSON comes back null or false.
 */
public class SendNotificationModel {
    private String shareTargetId;
    private String albumId;
    private boolean tagShare = false;
    private List<String> shareIds = new ArrayList<>();
    private Set<String> photoIds = new HashSet<>();
    private Set<String> userIds = new HashSet<>();
    private boolean isTrip = false;
    private boolean isViewAndShare = false;
    private String notificationId = null;
    private String response;
    private String requestedAt;

    //SmartShare Options
    private boolean isQuality = false;
    private boolean isPublic = false;
    private boolean isTimePeriod = false;
    private long timeDuration=0;

    /**
     * The settings map must not be null because it is iterated. The photo and user id sets are
     * kept as the passed references.
     */
    public SendNotificationModel(String shareTargetId, String albumId,
                                 boolean tagShare,Set<String> photoIds,Set<String> userId,
                                 boolean isTrip, String requestedAt, boolean viewAndShare,
                                 HashMap<SmartShareSettings, Boolean> settings) {
        this.shareTargetId = shareTargetId;
        this.albumId = albumId;
        this.tagShare = tagShare;
        this.photoIds = photoIds;
        this.userIds = userId;
        this.isTrip =isTrip;
        this.requestedAt=requestedAt;
        this.isViewAndShare = viewAndShare;
        // Each entry is mapped by its type: quality and public set one flag each, and story sets
        // its flag and also copies the duration held on the key. Entries of other types are
        // ignored.
        for(Map.Entry<SmartShareSettings,Boolean> entry : settings.entrySet()) {
            switch (entry.getKey().getType()) {
                case QUALITY_OPTIONS:
                    isQuality = entry.getValue();
                    break;
                case PUBLIC_OPTIONS:
                    isPublic = entry.getValue();
                    break;
                case STORY_OPTIONS:
                    isTimePeriod = entry.getValue();
                    timeDuration=entry.getKey().getValue();
                    break;
            }
        }

    }
    /**
     * Starts from SmartShareSettings.getDefault() and overwrites each known entry from the stored
     * flags; for the story entry, the stored duration is also set onto the key object.
     */
    public HashMap<SmartShareSettings,Boolean> getSettings(){
        HashMap<SmartShareSettings,Boolean> settings=SmartShareSettings.getDefault();

        for(Map.Entry<SmartShareSettings,Boolean> entry : settings.entrySet()) {
            switch (entry.getKey().getType()) {
                case QUALITY_OPTIONS:
                    entry.setValue(isQuality);
                    break;
                case PUBLIC_OPTIONS:
                    entry.setValue(isPublic);
                    break;
                case STORY_OPTIONS:
                    entry.setValue(isTimePeriod);
                    entry.getKey().setValue(timeDuration);
                    break;
            }
        }
        return settings;
    }

    /**
     * Keeps the raw response, then appends the "id" of each object in its "shares" array to
     * shareIds, using "" when an object has no id.
     */
    public void setRespone(String response){
        this.response=response;
        try{
            JSONObject jsonObject=JsonUtil.safeJsonObject(response);
            JSONArray shares=JsonUtil.safeJsonArray(jsonObject,"shares");
            for(int a=0;a<shares.length();a++){
                String shotId=shares.getJSONObject(a).optString("id", "");
                shareIds.add(shotId);
            }
        }catch (JSONException e){
            // On a JSON error the failure is reported, and the ids added before it stay in the
            // list.
            ExceptionHandler.sendException(e);
        }
    }
    /**
     * Replaces the list reference; unlike setRespone, it does not append.
     */
    public void setShareIds(List<String> shareIds){
        this.shareIds=shareIds;
    }

    public String getResponse() {
        return response;
    }

    public String getRequestedAt() {
        return requestedAt;
    }

    public String getShareTargetId() {
        return shareTargetId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public List<String> getShareIds() {
        return shareIds;
    }

    public boolean isTagShare() {
        return tagShare;
    }

    public Set<String> getPhotoIds() {
        return photoIds;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public boolean isTrip() {
        return isTrip;
    }

    public boolean isViewAndShare() {
        return isViewAndShare;
    }

    public void setViewAndShare(boolean viewAndShare) {
        isViewAndShare = viewAndShare;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationId() {
        return notificationId;
    }
}

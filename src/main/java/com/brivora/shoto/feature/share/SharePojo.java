/*
 * Holds what one share needs for unsharing: its id, the photo, video and notification-code sets to
 * remove, plus request params and a JSON object. getJsonObjectForJob turns the id and the three
 * sets into one JSON object.
 */
package com.brivora.shoto.feature.share;

import com.google.gson.annotations.Expose;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePojo {
    @Expose
    String shareId;
    JSONObject jsonObject;
    RequestParams params;
    @Expose
    Set<String> photoIds = new HashSet<>();
    @Expose
    Set<String> videoIds = new HashSet<>();
    @Expose
    Set<String> notificationCodes= new HashSet<>();


    public SharePojo(String shareId) {
        this.shareId = shareId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public Set<String> getNotificationCodes() {
        return notificationCodes;
    }

    public void setNotificationCodes(Set<String> notifications) {
        this.notificationCodes=notifications;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public RequestParams getParams() {
        return params;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }

    public Set<String> getPhotoIds() {
        return photoIds;
    }

    public void setPhotoIds(Set<String> photoIds) {
        this.photoIds = photoIds;
    }

    public Set<String> getVideoIds() {
        return videoIds;
    }

    public void setVideoIds(Set<String> videoIds) {
        this.videoIds = videoIds;
    }

    /**
     * Builds a fresh object with the id and the three sets as JSON arrays; after a JSONException
     * it reports the failure and returns the keys put so far.
     */
    public JSONObject getJsonObjectForJob(){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("shareId",shareId);
            jsonObject.put("photoIds",JsonUtil.toArray(photoIds));
            jsonObject.put("videoIds",JsonUtil.toArray(videoIds));
            jsonObject.put("notificationCodes",JsonUtil.toArray(notificationCodes));
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return jsonObject;
    }
}

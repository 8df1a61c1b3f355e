/*
 * Synchronises comments, likes and view counts for a set of photos and videos with the server.
 * Active local comments and likes are loaded first. Each row the server returns is updated or
 * created and removed from those local lists, so whatever remains afterwards is deleted as no
 * longer on the server. Change events are collected per asset id in eventHash during the
 * background work and posted from onPostExecute, followed by one event listing all assets.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.social.FetchAssetCommentTaskListEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssetCommentsLikesTask extends VoidTask {
    String albumId = null;
    /**
     * Ends up holding the envelope id looked up for the last asset in the list, and only that
     * value is sent as envelope_id.
     */
    String envelopeId = null;
    String TAG = this.getClass().getSimpleName();
    List<AssetInterface> assets;
    HashMap<String, AssetInterface> assetHash;
    HashMap<String, String> envelopeHash;
    /**
     * Keyed by asset id; a later put for the same id replaces the earlier event, so at most one
     * event is posted per asset.
     */
    HashMap<String, AssetCommentLikeEvent> eventHash;
    /**
     * Set when any asset is a Video; it adds media=Video to the request.
     */
    boolean hasVideos;

    public FetchAssetCommentsLikesTask(AssetInterface asset) {
        assets = new ArrayList<AssetInterface>();
        assets.add(asset);
    }

    public FetchAssetCommentsLikesTask(List<AssetInterface> assets) {
        this.assets = assets;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // All maps are rebuilt on each run.
        assetHash = new HashMap<>();
        envelopeHash = new HashMap<>();
        hasVideos = false;
        for(AssetInterface asset : assets) {
            assetHash.put(asset.getAssetId(), asset);
            // Assets missing from the envelope cache get a null entry in envelopeHash and can
            // overwrite an envelopeId found earlier.
            envelopeId = GlobalCache.getInstance().getEnvelopePhotoIds().get(asset.getAssetId());
            envelopeHash.put(asset.getAssetId(), envelopeId);
            if(asset instanceof Video) hasVideos = true;
        }
        // Assets with the same id collapse to one key, and the last one wins in assetHash.
        Set<String> assetIds = assetHash.keySet();

        final String commentWhere = "Status = '" +  States.status.active.value() + "'";
        // Comments and likes are queried by both PhotoId and VideoId, then merged so that one list
        // covers either kind of asset.
        List<PhotoComment> comments = ModelUtil.searchIn(PhotoComment.class, "PhotoId", commentWhere, new ModelUtil.ParamsList(assetIds));
        final String likeWhere = "Status = '" +  States.status.active.value() + "'";
        List<Like> likes = ModelUtil.searchIn(Like.class, "PhotoId", likeWhere, new ModelUtil.ParamsList(assetIds));
        final String videoCommentWhere = "Status = '" +  States.status.active.value() + "'";
        List<PhotoComment> videoComments = ModelUtil.searchIn(PhotoComment.class, "VideoId", videoCommentWhere, new ModelUtil.ParamsList(assetIds));
        final String videoLikeWhere = "Status = '" +  States.status.active.value() + "'";
        List<Like> videoLikes = ModelUtil.searchIn(Like.class, "VideoId", videoLikeWhere, new ModelUtil.ParamsList(assetIds));
        comments.addAll(videoComments);
        likes.addAll(videoLikes);

        RequestParams requestParams = new RequestParams();
        if (envelopeId != null) {
            requestParams.put("envelope_id", envelopeId);
        }

        if(hasVideos) {
            requestParams.put("media", "Video");
        }

        try {
            eventHash = new HashMap<>();
            JSONObject bulkData = new JSONObject();
            // The same id array is sent under comments, likes and item_ids.
            JSONArray assetIdsArray = JsonUtil.toArray(assetIds);
            bulkData.put("comments", assetIdsArray);
            bulkData.put("likes", assetIdsArray);
            bulkData.put("item_ids", assetIdsArray);
            requestParams.put("bulk_data", bulkData);

            SyncAPI syncAPI = SyncAPI.getInstance();

            Request request = new Request(SyncAPI.getUserUrl("/bulk_photos/index"));
            String responseString = syncAPI.post(request, requestParams);

            // On failure, no local rows are changed or deleted and eventHash stays empty.
            if(syncAPI.getSuccess()) {
                JSONObject responseJson = JsonUtil.safeJsonObject(responseString);
                JSONArray likesJson = JsonUtil.safeJsonArray(responseJson, "likes");
                JSONArray commentsJson = JsonUtil.safeJsonArray(responseJson, "comments");
                JSONObject viewsJson = JsonUtil.safeJsonObject(responseJson, "views");

                // Each element is an object whose first key is an asset id, mapped to an array of
                // comment JSON objects.
                for(int i = 0; i < commentsJson.length(); i++) {
                    JSONObject commentJson = commentsJson.getJSONObject(i);
                    String id = commentJson.keys().next();
                    JSONArray comArray = commentJson.getJSONArray(id);

                    for(int j = 0; j < comArray.length(); j++) {
                        AtomicBoolean createdOrUpdated = new AtomicBoolean(false);
                        PhotoComment photoComment = PhotoComment.updateOrCreate(JsonUtil.convertJson(comArray.getJSONObject(j)), createdOrUpdated);
                        if(createdOrUpdated.get()) eventHash.put(id, createEvent(id, true, true));
                        // List.remove relies on the returned model being equal to the locally
                        // loaded one; a row not matched this way is treated as missing and deleted
                        // below.
                        comments.remove(photoComment);
                    }
                }

                for(int i = 0; i < likesJson.length(); i++) {
                    JSONObject likeJson = likesJson.getJSONObject(i);
                    String id = likeJson.keys().next();
                    JSONArray aArray = likeJson.getJSONArray(id);

                    for(int j = 0; j < aArray.length(); j++) {
                        AtomicBoolean createdOrUpdated = new AtomicBoolean(false);
                        Like like = Like.updateOrCreate(JsonUtil.convertJson(aArray.getJSONObject(j)), createdOrUpdated);
                        if(createdOrUpdated.get()) eventHash.put(id, createEvent(id, false, true));
                        likes.remove(like);
                    }
                }

                for (int i = 0; i < assets.size(); i++) {
                    AssetInterface asset = assets.get(i);
                    // optInt gives 0 when the views object has no entry, so missing counts are
                    // saved as 0.
                    int views = viewsJson.optInt(asset.getAssetId());

                    if(asset instanceof Photo) {
                        Photo photo = (Photo)asset;
                        photo.views = views;
                        photo.save();
                    }
                    else {
                        Video video = (Video)asset;
                        video.views = views;
                        video.save();
                    }
                }

                // Local rows the server did not return are deleted, and their asset gets an event.
                for(PhotoComment comment : comments) {
                    comment.cleanDelete();
                    eventHash.put(comment.getAssetId(), createEvent(comment.getAssetId(), true, false));
                }
                for(Like like : likes) {
                    like.cleanDelete();
                    eventHash.put(like.getAssetId(), createEvent(like.getAssetId(), false, false));
                }
            }

        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    /**
     * The album id is null when the asset id is not in assetHash; the envelope id comes from
     * envelopeHash, which may also hold null.
     */
    protected AssetCommentLikeEvent createEvent(String assetId, Boolean newComment, Boolean newLike) {
        AssetInterface asset = assetHash.get(assetId);
        String albumId = asset == null ? null : asset.getAlbumId();
        return new AssetCommentLikeEvent(assetId, albumId, envelopeHash.get(assetId), newComment, newLike);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        for(Map.Entry<String, AssetCommentLikeEvent> entry : eventHash.entrySet()) {
            EventBus.getDefault().post(entry.getValue());
        }
        // Posted after the per-asset events, even when the request failed.
        EventBus.getDefault().post(new FetchAssetCommentTaskListEvent(assets));
    }
}

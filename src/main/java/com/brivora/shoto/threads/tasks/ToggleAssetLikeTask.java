/*
 * Flips an asset's like state optimistically and then confirms the change with the server. The
 * constructor toggles the asset's temporary like flag and posts an event straight away, so
 * listeners see the tap before any network call. doInBackground then either deletes the user's
 * existing like or posts a new one. On success it stores the returned like; on failure it flips
 * the temporary flag back. onPostExecute notifies the optional listener and posts a second event
 * that no longer uses the temporary like. setForceApiSelection and setPerformLike only take effect
 * if called before doInBackground reads those fields.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ToggleAssetLikeTask extends VoidTask {
    WeakReference<Context> context;
    AssetInterface asset;
    String envelopeId;
    boolean forceApiSelection = false;
    boolean performLike = false;
    ToggleAssetLikeTaskListener assetLikeTaskListener;

    public ToggleAssetLikeTask(WeakReference<Context> context, AssetInterface asset) {
        this.context = context;
        this.asset = asset;
        // The envelope id is looked up once, so both events and the request carry the same value.
        // When it is null, no envelope_id parameter is sent.
        this.envelopeId = GlobalCache.getInstance().getEnvelopeId(asset.getAssetId());

        // The optimistic toggle happens on the thread that builds the task, not in the background,
        // so the first event already reflects the new state.
        asset.setTempLiked(!asset.isTempLiked());
        AssetCommentLikeEvent assetCommentLikeEvent = new AssetCommentLikeEvent(asset.getAssetId(), asset.getAlbumId(), envelopeId, false, true);
        assetCommentLikeEvent.setFromLikeButton(true);
        assetCommentLikeEvent.isUsingTempLike(true);
        assetCommentLikeEvent.setFromOnPreExecute(true);
        EventBus.getDefault().post(assetCommentLikeEvent);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();

        if (envelopeId != null) {
            params.put("envelope_id", envelopeId);
        }

        // True when the asset is currently liked and the like should be removed
        boolean unlike = forceApiSelection ? !performLike : Like.likedByMe(asset).booleanValue();

        String response;
        // When forceApiSelection is set, performLike alone picks the branch. For example,
        // forceApiSelection true with performLike false takes this DELETE path whatever
        // Like.likedByMe returns.
        if (unlike) {
            String likeId = Like.getMyLike(asset).likeId;
            String request = "";
            // For an asset that is neither Photo nor Video, request stays empty, so the URL is
            // built from the like id alone.
            if (asset instanceof Photo) {
                request = "/photo_likes/";
            } else if (asset instanceof Video) {
                request = "/video_likes/";
            }

            // Fire DELETE request
            Request deleteRequest = new Request(SyncAPI.getUserUrl(request + likeId), "users" + request);
            response = api.delete(deleteRequest, params, context);

            if (api.getSuccess()) {
                AnalyticsLib.track("Single Image View - Unliked");
            }

            asset.setTempLiked(false);
        } else {
            String request = "";
            // started_at is sent only when creating a like, as an ISO date string from TimeUtil.
            params.put("started_at", TimeUtil.getISODate());
            if (asset instanceof Photo) {
                request = "/photos/";
            } else if (asset instanceof Video) {
                request = "/videos/";
            }

            // Fire POST request
            String assetId = asset.getAssetId();
            Request postRequest = new Request(SyncAPI.getUserUrl(request + assetId + "/likes"), "users" + request + "likes");
            response = api.post(postRequest, params, context);

            if (api.getSuccess()) {
                AnalyticsLib.track("Single Image View - Liked");
            }
        }

        // Both branches share this step, so the response body of a successful DELETE is also
        // parsed and passed to Like.updateOrCreate.
        if (api.getSuccess()) {
            JSONObject like = JsonUtil.safeJsonObject(response);
            Like.updateOrCreate(JsonUtil.convertJson(like), new AtomicBoolean(false));
        } else {
            // This undoes the constructor's toggle. For example, liking an unliked asset set
            // tempLiked to true, and a failed POST returns it to false.
            asset.setTempLiked(!asset.isTempLiked());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // isUsingTempLike(false) marks this event as the settled state. The listener receives the
        // same event object before it is posted on the bus.
        AssetCommentLikeEvent assetCommentLikeEvent = new AssetCommentLikeEvent(asset.getAssetId(), asset.getAlbumId(), envelopeId, false, true);
        assetCommentLikeEvent.setFromLikeButton(true);
        assetCommentLikeEvent.isUsingTempLike(false);
        if (assetLikeTaskListener != null) {
            assetLikeTaskListener.onLikeToggle(assetCommentLikeEvent);
        }
        EventBus.getDefault().post(assetCommentLikeEvent);
    }

    public void setAssetLikeTaskListener(ToggleAssetLikeTaskListener assetLikeTaskListener) {
        this.assetLikeTaskListener = assetLikeTaskListener;
    }

    public void setForceApiSelection(boolean forceApiSelection) {
        this.forceApiSelection = forceApiSelection;
    }

    public void setPerformLike(boolean performLike) {
        this.performLike = performLike;
    }

    public interface ToggleAssetLikeTaskListener {
        void onLikeToggle(AssetCommentLikeEvent event);
    }
}

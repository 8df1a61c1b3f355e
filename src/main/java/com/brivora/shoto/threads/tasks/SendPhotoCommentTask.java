/*
 * Posts a comment on a photo or video to the server in the background, then tells listeners
 * through the event bus. The constructor looks up the asset's envelope id in the global cache.
 * doInBackground builds the request and picks the path segment from the asset type. When the
 * server accepts the comment, it saves the returned comment locally and records analytics.
 * onPostExecute then posts an AssetCommentLikeEvent.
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
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SendPhotoCommentTask extends VoidTask {
    WeakReference<Context> context;
    AssetInterface asset;
    String message;
    String envelopeId;
    int count;

    public SendPhotoCommentTask(WeakReference<Context> context,
                                AssetInterface asset, String message, int count) {
        this.context = context;
        this.asset = asset;
        this.message = message;
        // Read once at construction on the calling thread; a null id is left out of the request
        // but still goes into the event.
        this.envelopeId = GlobalCache.getInstance().getEnvelopeId(asset.getAssetId());
        this.count = count;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        PhotoComment comment;

        RequestParams params = new RequestParams();
        params.put("message", message);
        params.put("started_at", TimeUtil.getISODate());
        if (envelopeId != null) {
            params.put("envelope_id", envelopeId);
        }

        SyncAPI api = SyncAPI.getInstance();
        // An asset that is neither Photo nor Video keeps the empty segment, so the path becomes
        // just the asset id followed by "/comments".
        String method = "";
        if (asset instanceof Photo)
            method = "/photos/";
        else if (asset instanceof Video)
            method = "/videos/";

        String url = SyncAPI.getUserUrl(method + asset.getAssetId() + "/comments");
        String response = api.post(new Request(url), params, context);
        if (api.getSuccess()) {
            Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
            comment = PhotoComment.updateOrCreate(result, new AtomicBoolean(true));
            String category = AnalyticsLib.getOwner(comment.ownerId);
            // Reports the caller's count plus one, so a count of 4 is sent as 5.
            AnalyticsLib.addedComment(message.length(), count+1, category);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Posted whether or not the request succeeded, since doInBackground keeps no success flag.
        EventBus.getDefault().post(new AssetCommentLikeEvent(asset.getAssetId(),
                asset.getAlbumId(), envelopeId, true, true));
    }
}

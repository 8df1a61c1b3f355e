/*
 * Fetches upload information for one asset from the server and stores it on that asset. run only
 * calls reloadAsset and reports any exception, so a failed request leaves the asset unchanged.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Video;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoUploadDataWorker extends Worker {

    AssetInterface asset;

    public PhotoUploadDataWorker(AssetInterface asset) {
        this.asset = asset;
    }

    @Override
    public void run() {
        try {
            reloadAsset();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public void reloadAsset() {
        SyncAPI sync = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        JSONArray assetIds = new JSONArray();
        assetIds.put(asset.getAssetId());
        // Videos and photos are sent under different keys; the array always holds exactly one id.
        if (asset instanceof Video) {
            params.put("video_ids", assetIds);
        } else {
            params.put("photo_ids", assetIds);
        }
        params.put("s3_version", "v2");
        String result = sync.post(new Request(SyncAPI.getUserUrlV2("/uploads"), "user/uploads"), params);
        Boolean success = sync.getSuccess();
        // On success the response object is narrowed to the entry under this asset's id, and only
        // that entry is handed to setUploadInfo; on failure nothing is set.
        if (success) {
            JSONObject jResult = JsonUtil.safeJsonObject(result);
            jResult = JsonUtil.safeJsonObject(jResult, asset.getAssetId());
            asset.setUploadInfo(jResult);
        }
    }

}

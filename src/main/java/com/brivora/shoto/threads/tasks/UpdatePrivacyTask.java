/*
 * Changes a photo's privacy setting on the server. It records the change in analytics with the old
 * and new values, then sets the new privacy on the local asset before sending a PUT to the user's
 * photo endpoint. On success, the asset is updated from the returned JSON. A failed request leaves
 * the local privacy changed.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;

public class UpdatePrivacyTask extends VoidTask {
    AssetInterface photo;
    States.privacy privacy;

    public UpdatePrivacyTask(AssetInterface photo, States.privacy privacy) {
        super();
        this.privacy = privacy;
        this.photo = photo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RequestParams requestParams = new RequestParams();
        // The request carries the enum itself, while analytics receives privacy.value().
        requestParams.put("privacy", privacy);
        // This must run before setPrivacy, so getPrivacy still returns the previous value for
        // analytics.
        AnalyticsLib.changePrivacyPhoto(photo.getAssetId(), photo.getPrivacy(), privacy.value());

        SyncAPI api = SyncAPI.getInstance();
        photo.setPrivacy(privacy);
        String url = SyncAPI.getUserUrlV2("/photos/" + photo.getAssetId());
        Request request = new Request(url, "users/photos");
        String resp = api.put(request, requestParams);
        if (api.getSuccess()) {
            photo.update(JsonUtil.convertJson(JsonUtil.safeJsonObject(resp)));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
    }
}

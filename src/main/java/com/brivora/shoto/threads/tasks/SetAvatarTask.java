/*
 * Makes a photo the user's avatar on the server. It skips the request when the stored avatar id
 * already matches. On success it saves the new id in preferences, clears the hidden-avatar flag,
 * records analytics and evicts the old avatar image from Fresco's cache so the next load fetches
 * it again. onPostExecute always posts a UserAvatarChangedEvent that carries the success flag.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.Random;

public class SetAvatarTask extends VoidTask {
    WeakReference<Context> context;
    String photoId;

    boolean success = false;

    public SetAvatarTask(WeakReference<Context> context, String photoId) {
        this.context = context;
        this.photoId = photoId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The early return leaves success false, yet onPostExecute still posts the event, with
        // samePhoto true.
        if (PreferencesUtil.getAvatarId().equals(photoId)) {
            return null;
        }

        // Only used as the cache key to evict; the request itself goes to the user URL below.
        String url = SyncAPI.getAvatarUrl(Constants.user_id());

        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        params.put("avatar_id", photoId);
        api.put(new Request(SyncAPI.getUserUrl(""), ""), params, context);
        success = false;
        if (api.getSuccess()) {
            success = true;
            AnalyticsLib.changeAvatar(photoId);
            PreferencesUtil.setAvatarId(photoId);
            PreferencesUtil.setUserAvatarHidden(false);

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            if (imagePipeline != null) {
                imagePipeline.evictFromCache(Uri.parse(url));
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        UserAvatarChangedEvent event = new UserAvatarChangedEvent(Constants.user_id(),
                (new Random()).nextInt(), success);
        // True after the early return or after a successful update stored photoId; false when the
        // request failed and a different avatar is still stored.
        event.setSamePhoto(PreferencesUtil.getAvatarId().equals(photoId));

        EventBus.getDefault().post(event);
    }
}

/*
 * Removes the given photos and videos from an envelope on the server, then mirrors that removal in
 * the local envelope. doInBackground splits the assets into photo and video id lists and sends the
 * request only when every id is already in the envelope. On success it sets the success flag and
 * writes the trimmed id sets back to the envelope. onPostExecute reads that flag to decide whether
 * to track analytics and show a toast.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EnvelopeUnshareTask extends VoidTask {

    /**
     * Held weakly and passed straight through to SyncAPI.put.
     */
    WeakReference<Context> context;
    Envelope envelope;
    List<AssetInterface> assets;
    /**
     * Written in doInBackground and read in onPostExecute; it stays false when the request is
     * skipped or fails.
     */
    Boolean success = false;

    public EnvelopeUnshareTask(final WeakReference<Context> context, final Envelope envelope, final List<AssetInterface> assets) {
        this.context = context;
        this.assets = assets;
        this.envelope = envelope;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<String> photoIds = new ArrayList<String>();
        List<String> videoIds = new ArrayList<String>();
        for (AssetInterface asset : assets) {
            // Assets that are neither Photo nor Video are ignored and never sent.
            if(asset instanceof Photo) {
                photoIds.add(asset.getAssetId());
            }
            else if (asset instanceof Video) {
                videoIds.add(asset.getAssetId());
            }
        }
        Set<String> envelopePhotoIds = envelope.getPhotoIdList();
        Set<String> envelopeVideoIds = envelope.getVideoIdList();
        // Guard against removing ids the envelope does not hold: with envelope photos {a, b} and a
        // request for [a, c], no request is sent and success stays false.
        if(envelopePhotoIds.containsAll(photoIds) && envelopeVideoIds.containsAll(videoIds)) {
            RequestParams params1 = new RequestParams();
            params1.put("photo_ids", JsonUtil.toArray(photoIds));
            params1.put("video_ids", JsonUtil.toArray(videoIds));
            params1.put("envelope_id", envelope.envelopeId);
            SyncAPI syncAPI = SyncAPI.getInstance();
            syncAPI.put(new Request(SyncAPI.getUserUrlV2("/envelope_submissions/remove_photos")), params1, context);
            // The outcome is read from the shared SyncAPI instance right after put, not from a
            // return value.
            if(syncAPI.getSuccess()) {
                success = true;
                // The local sets are trimmed only after the server accepted the removal, then
                // written back to the envelope as arrays.
                envelopePhotoIds.removeAll(photoIds);
                envelopeVideoIds.removeAll(videoIds);
                envelope.setPhotoIds(JsonUtil.toArray(envelopePhotoIds));
                envelope.setVideoIds(JsonUtil.toArray(envelopeVideoIds));
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Posted whether or not the removal succeeded, so listeners re-read this envelope either
        // way.
        EventBus.getDefault().post(new EnvelopeUpdatedEvent(envelope.envelopeId));
        if(success) {
            int count = 0;
            // A null asset list reports a count of 0 instead of failing here.
            if (assets != null) {
                count = assets.size();
            }
            AnalyticsLib.track("Unsubmitted  to an Event", new EventProperties(
                    "envelope_id", envelope.envelopeId, "count", count));
            ToastUtil.makeShortToast(new DynamicLabel("label:toast:event:remove_asset", Util.getString(R.string.toast_envelope_remove_photo)).getBody());
        }
    }
}

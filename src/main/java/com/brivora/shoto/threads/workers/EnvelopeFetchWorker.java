/*
 * Refreshes the user's envelope list from the server and updates or creates the local envelope
 * records. It then queues an upload for each envelope that refers to local, non-external photos or
 * videos, and maps every photo and video id to its envelope in the global cache. The fetch runs
 * only when forced or when envelopes are already stored. A failed request leaves the fetched list
 * empty, so nothing is queued or cached.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.UploadQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvelopeFetchWorker extends Worker {

    Boolean force = false;

    public EnvelopeFetchWorker(Boolean force) {
        this();

        this.force = force;
    }

    public EnvelopeFetchWorker() {}

    @Override
    public void run() {
        // The envelope-friend migration flag is just cleared on each run, before any fetch;
        // nothing else is done for it.
        if (PreferencesUtil.Migrations.requiresEnvelopeFriendMigration()) {
            PreferencesUtil.Migrations.setRequiresEnvelopeFriendMigration(false);
        }

        // Without force, a user with no stored envelopes triggers no network call.
        if (force || (new Select().from(Envelope.class).exists())) {
            // Get the actual data
            List<Envelope> fetchedEnvelopes = new ArrayList<>();
            SyncAPI syncAPI = SyncAPI.getInstance();
            String endPoint = SyncAPI.getUserUrlV2("/envelopes");

            String response = syncAPI.get(new Request(endPoint, ""));

            if (syncAPI.getSuccess()) {
                JSONArray json = JsonUtil.safeJsonArray(response);

                // Preload existing Envelopes for efficiency
                List<Envelope> existingEnvelopes = Envelope.getAll();
                HashMap<String, Envelope> envelopeHashMap = new HashMap<>();
                for (Envelope envelope : existingEnvelopes) {
                    envelopeHashMap.put(envelope.envelopeId, envelope);
                }

                // A JSON error stops parsing at that entry; envelopes parsed before it are still
                // handled below.
                try {
                    for (int i=0; i<json.length(); i++) {
                        JSONObject remoteEnvelopeObj = json.getJSONObject(i);
                        Map<String, Object> attributes = JsonUtil.convertJson(remoteEnvelopeObj);
                        // Looked up by the response's "id" value; null is passed when the envelope
                        // has no local row.
                        Envelope existingEnvelope = envelopeHashMap.get(attributes.get("id"));
                        Envelope remoteEnvelope = Envelope.updateOrCreate(attributes, existingEnvelope);
                        fetchedEnvelopes.add(remoteEnvelope);
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }

            for (Envelope envelope : fetchedEnvelopes) {
                Set<String> photoIds = envelope.getPhotoIdList();
                Set<String> externalPhotoIds = envelope.getVideoIdList();

                int newExternalCount = 0;
                // Envelopes whose album upload is already in progress are not queued again, but
                // their ids are still mapped in the cache below.
                if (!GlobalCache.getInstance().getAlbumUploadsInProgress().contains(envelope.envelopeId) && (!photoIds.isEmpty() || !externalPhotoIds.isEmpty())) {
                    int newShotoCount = 0;

                    if (!photoIds.isEmpty()) {
                        String[] idArray = photoIds.toArray(new String[photoIds.size()]);
                        String queryParam = ModelUtil.makeQuery(idArray);


                        // Counts only local rows whose External flag is 0 or unset.
                        String where = "PhotoId IN (" + queryParam + ") AND (External = 0 OR External IS NULL)";

                        newShotoCount = ModelUtil.getCount(Photo.class, where, null, "PhotoId");
                    }
                    if (!externalPhotoIds.isEmpty()) {
                        String[] idArray = externalPhotoIds.toArray(new String[externalPhotoIds.size()]);
                        String queryParam = ModelUtil.makeQuery(idArray);


                        String where = "VideoId IN (" + queryParam + ") AND (External = 0 OR External IS NULL)";

                        newExternalCount = ModelUtil.getCount(Video.class, where, null, "VideoId");
                    }

                    // A positive count of either kind queues one upload worker for the whole
                    // envelope.
                    if (newShotoCount > 0 || newExternalCount > 0) {
                        UploadQueue.getInstance().enqueueTask(new EnvelopeUploadWorker(envelope));
                    }
                }

                // Photo and video ids share one cache map; if a later envelope lists the same id,
                // it replaces the earlier mapping.
                for (String photoId : photoIds) {
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(photoId, envelope.envelopeId);
                }

                for (String photoId : externalPhotoIds) {
                    GlobalCache.getInstance().getEnvelopePhotoIds().put(photoId, envelope.envelopeId);
                }
            }
        }
    }
}

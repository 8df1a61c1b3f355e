/*
 * Fetches the given envelopes from the server and posts a refresh event for each one whose
 * photo-plus-video count or cover-photo count differs from the local copy. fetchEnvelopeIndex,
 * also callable on its own, requests the ids in pages of 50 and builds an envelope object for each
 * returned entry. run reads the local counts before that fetch, so the comparison is made against
 * the state before this refresh.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopePhotoRefreshEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Envelope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvelopeFetchByIdsWorker extends Worker {

    Set<String> envelopeIds;

    public EnvelopeFetchByIdsWorker(Set<String> envelopeIds) {
        this.envelopeIds = envelopeIds;
    }

    /**
     * Returns an id-to-envelope map, empty for an empty set. Ids go out in pages of at most 50:
     * 120 ids make ceil(2.4) = 3 requests covering 0–49, 50–99 and 100–119. A failed page is
     * skipped and a bad entry is reported and skipped. Any other exception ends paging but keeps
     * what was collected. A null set throws before the try.
     */
    public static Map<String, Envelope> fetchEnvelopeIndex(Set<String> envelopeIds) {
        Map<String, Envelope> index = new HashMap<>();

        if (!envelopeIds.isEmpty()) {
            try {
                String[] fullList = envelopeIds.toArray(new String[envelopeIds.size()]);

                int total = fullList.length;

                // Float division followed by a ceiling gives the page count; integer division
                // would drop a final partial page.
                double pages = (double) total / 50;
                int pages_int = (int) Math.ceil(pages);

                for (int i = 0; i < pages_int; i++) {
                    int startRange = i * 50;
                    int endRange = Math.min(total, (i + 1) * 50);

                    String[] partialIdList = Arrays.copyOfRange(fullList, startRange, endRange);

                    SyncAPI syncAPI = SyncAPI.getInstance();
                    String endPoint = SyncAPI.getUserUrlV2("/envelopes");
                    String idsString = SyncAPI.parameterize("ids", partialIdList);

                    String url = endPoint + "?" + idsString;

                    String body = syncAPI.get(new Request(url, "user/envelope"));
                    if (syncAPI.getSuccess()) {
                        JSONArray json = JsonUtil.safeJsonArray(body);

                        for (int j = 0; j < json.length(); j++) {
                            try {
                                JSONObject thisEnvelope = json.getJSONObject(j);

                                Envelope envelope = Envelope.createEnvelope(thisEnvelope);
                                // Keyed by the id in the response, so run looks envelopes up by
                                // the server's ids.
                                index.put(envelope.envelopeId, envelope);
                            } catch (JSONException e) {
                                ExceptionHandler.sendException(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return index;
    }

    @Override
    public void run() {
        if (envelopeIds == null || envelopeIds.isEmpty()) {
            return;
        }

        Map<String, Envelope> index;

        // Local counts are taken before the fetch so they reflect the state before this refresh.
        List<Envelope> existingEnvelopes = ModelUtil.searchIn(Envelope.class, "EnvelopeId", new ModelUtil.ParamsList(envelopeIds));
        Map<String, Integer> envelopeUnsyncedPhotoCounts = new HashMap<>();
        Map<String, Integer> envelopeCoverPhotoCounts = new HashMap<>();
        for (Envelope existing : existingEnvelopes) {
            // Photo and video ids are summed into one count; a null cover-id list counts as zero.
            envelopeUnsyncedPhotoCounts.put(existing.envelopeId, existing.getPhotoIds().length() + existing.getVideoIds().length());
            envelopeCoverPhotoCounts.put(existing.envelopeId, existing.getCoverPhotoIds() == null ? 0 : existing.getCoverPhotoIds().length());
        }

        index = fetchEnvelopeIndex(envelopeIds);

        if (index == null || index.isEmpty()) {
            return;
        }

        for (String envelopeId : index.keySet()) {
            Integer existingUnsyncedPhotoCount = envelopeUnsyncedPhotoCounts.get(envelopeId);
            // An envelope with no local row counts as zero, so any fetched envelope with content
            // posts an event.
            if (existingUnsyncedPhotoCount == null) {
                existingUnsyncedPhotoCount = 0;
            }

            Envelope newEnvelope = index.get(envelopeId);

            int newUnsyncedPhotoCount = newEnvelope.getPhotoIds().length() + newEnvelope.getVideoIds().length();

            Integer existingCoverPhotoCount = envelopeCoverPhotoCounts.get(envelopeId);
            if (existingCoverPhotoCount == null) {
                existingCoverPhotoCount = 0;
            }

            int newCoverPhotoCount = newEnvelope.getCoverPhotoIds() == null ? 0 : newEnvelope.getCoverPhotoIds().length();
            // Only counts are compared, so swapping one id for another with the same totals posts
            // no event.
            if (existingUnsyncedPhotoCount == newUnsyncedPhotoCount && existingCoverPhotoCount == newCoverPhotoCount) {
                // No need to update
                continue;
            }

            // Clamped at zero: local 5 and server 3 give 0 added; local 3 and server 5 give 2. A
            // cover-only change posts with 0.
            int photosAdded = existingUnsyncedPhotoCount > newUnsyncedPhotoCount ? 0 : newUnsyncedPhotoCount - existingUnsyncedPhotoCount;

            EventBus.getDefault().post(new EnvelopePhotoRefreshEvent(newEnvelope, photosAdded));
        }
    }
}

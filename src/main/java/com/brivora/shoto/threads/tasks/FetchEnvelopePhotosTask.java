/*
 * Fetches an envelope's photos and videos in rounds until the list of active ids stops changing or
 * a fetch fails. After each successful round, publishProgress triggers onProgressUpdate, which
 * posts an EnvelopeUpdatedEvent on the main thread.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.models.Envelope;

import java.util.ArrayList;
import java.util.List;

public class FetchEnvelopePhotosTask extends VoidTask {
    Envelope envelope;

    public FetchEnvelopePhotosTask(Envelope envelope) {
        this.envelope = envelope;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<String> oldPhotoIds = null;

        while(true) {
            List<String> photoIds = envelope.getActivePhotoIds();
            List<String> videoIds = envelope.getActiveVideoIds();
            ArrayList<String> ids = new ArrayList<String>();
            ids.addAll(photoIds);
            ids.addAll(videoIds);

            // oldPhotoIds is null on the first pass, so at least one fetch always runs. The loop
            // ends when a round leaves the id list exactly as it was after the previous fetch,
            // order included.
            if(ids.equals(oldPhotoIds)) break;

            if(envelope.fetchPhotos(photoIds, videoIds)) {
                oldPhotoIds = ids;
            }
            else break;
            // Skipped when a fetch fails, so a failed round posts no update.
            super.publishProgress();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        EnvelopeUpdatedEvent envelopeUpdatedEvent = new EnvelopeUpdatedEvent(envelope.envelopeId);
        EventBus.getDefault().post(envelopeUpdatedEvent);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

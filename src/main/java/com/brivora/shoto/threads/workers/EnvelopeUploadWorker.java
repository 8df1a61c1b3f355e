/*
 * Uploads the current user's non-external photos and videos in one envelope and reports progress
 * by envelope id. The constructor adds the id to the global album-upload set and posts an
 * EventUploadingEvent, but only if the id is not already there. run() loads the assets and hands
 * them to upload(), which sends each one through the inherited uploadPhoto. Afterwards run()
 * removes the id and posts the event again on the UI thread, so listeners see uploading both start
 * and stop.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EventUploadingEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoUploadProgressEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EnvelopeUploadWorker extends UploadWorker {
    Envelope envelope = null;

    public EnvelopeUploadWorker(Envelope envelope) {
        LogUtil.controlledLog("POKE QUEEN", "EnvelopeUploadWorker()");
        this.envelope = envelope;

        // cache it for album upload progress animation
        if(!GlobalCache.getInstance().getAlbumUploadsInProgress().contains(envelope.envelopeId)) {
            GlobalCache.getInstance().getAlbumUploadsInProgress().add(envelope.envelopeId);
            EventBus.getDefault().post(new EventUploadingEvent(envelope.envelopeId));

        }
    }

    @Override
    public void upload() {
        // Photos and videos both count toward the total. A count of zero skips the loop, so the
        // division below never sees it.
        int count = this.uploadList.size();
        LogUtil.controlledLog("POKE QUEEN", "EnvelopeUploadWorker upload() : " + count);
        for(int i = 0; i < count; i++) {
            AssetInterface photo = this.uploadList.get(i);
            if(photo instanceof Photo) {
                // Progress is posted before the asset is sent and only for photos, so video
                // positions leave gaps. For example, with 3 assets the first photo reports
                // round(1/3*100) = 33 and the third reports 100.
                int percent = Math.round(((float)(i + 1) / (float)count) * 100.0f);
                EventBus.getDefault().post(new PhotoUploadProgressEvent(envelope.envelopeId, percent));
            }
            uploadPhoto(photo, 0);
        }
    }

    @Override
    public void run() {
        LogUtil.controlledLog("POKE QUEEN", "EnvelopeUploadWorker run()");
        Set<String> photoIdList = envelope.getPhotoIdList();
        Set<String> videoIdList = envelope.getVideoIdList();
        this.uploadList = new ArrayList<>();
        // The envelope's id sets restrict the lookup to its PhotoId and VideoId values. Photos are
        // added before videos, so upload() sends every photo first.
        this.uploadList.addAll(ModelUtil.searchIn(
                Photo.class,
                "PhotoId",
                "UserId = '" + Constants.user_id() + "' AND (External = 0 OR External IS NULL)",
                new ModelUtil.ParamsList(photoIdList)
        ));
        this.uploadList.addAll(ModelUtil.searchIn(
                Video.class,
                "VideoId",
                "UserId = '" + Constants.user_id() + "' AND (External = 0 OR External IS NULL)",
                new ModelUtil.ParamsList(videoIdList)
        ));
        // upload() runs synchronously, so the cleanup below happens only after every asset has
        // gone through uploadPhoto.
        upload();

        // clear the album upload progress state
        if(GlobalCache.getInstance().getAlbumUploadsInProgress().contains(envelope.envelopeId)) {
            GlobalCache.getInstance().getAlbumUploadsInProgress().remove(envelope.envelopeId);
            // The id is removed on the worker thread, but the event is posted on the UI thread.
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventUploadingEvent(envelope.envelopeId));
                }
            });
        }
    }
}

/*
 * Applies unprocessed sync deltas to local albums, photos, videos, shares, trips, contacts, faces
 * and user data in one pass. run first has getIds collect each delta's target ids by type and load
 * the matching local rows into the worker's id-keyed maps. fetchIndex then pulls current copies of
 * those ids from the sync API, upserts them and replaces the map entries. Each delta is then
 * handed to a per-type processor that updates, deletes or uploads its targets and marks the delta
 * processed once its work is done. The maps, receivedAlbums, processingIds, movedToAlbumIds and
 * hiddenAssets are shared across these steps and reset at the start of run, so the processors rely
 * on run having filled them first. Along the way the worker posts restore progress and album
 * change events, and at the end it reports received albums and auto-hidden assets.
 */
package com.brivora.shoto.threads.workers;

import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.brivora.shoto.feature.upload.dataHolders.DeltaDataHolder;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.RestoredDeltaProcessedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Delta;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.tasks.GetUserDataTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * run clears every collection below first, so nothing carries over between runs of the same
 * instance.
 */
public class DeltaProcessorWorker extends Worker {
    /**
     * Count of other users' photos and videos hidden in this run because their uploader is a
     * hidden friend; it drives the single auto-hidden notification at the end of run.
     */
    int hiddenAssets;
    /**
     * Id-keyed caches of the rows the deltas touch: getIds fills them from the local database,
     * then fetchIndex results overwrite entries for the same ids with server copies.
     */
    Map<String, Album> albums = new HashMap<String, Album>();
    Map<String, Photo> photos = new HashMap<String, Photo>();
    Map<String, Video> videos = new HashMap<String, Video>();
    Map<String, Share> shares = new HashMap<String, Share>();
    Map<String, Trip> trips = new HashMap<String, Trip>();
    Map<String, Contact> contacts = new HashMap<String, Contact>();
    Map<String, Face> faces = new HashMap<String, Face>();

    /**
     * Album id to a pair of (uploader user id, number of received items); sendAnalytics reports
     * one albumReceived event per entry.
     */
    HashMap<String, Pair<String, Integer>> receivedAlbums = new HashMap<String, Pair<String, Integer>>();
    /**
     * Ids from deltas with an index from 1 to OB_DELTA_INDEX whose rows are not in the local
     * database; fetchIndex prefixes the fetched status of these with processed_.
     */
    Set<String> processingIds = new HashSet<String>();
    /**
     * New album ids of photos whose album changed while deltas were applied; each gets one
     * AlbumPhotosChangedEvent after the delta loop.
     */
    Set<String> movedToAlbumIds = new HashSet<String>();

    /**
     * Read once when the worker is constructed, so a later change to the stored index does not
     * reach this instance. Deltas at or below it count as restore progress.
     */
    private int OB_DELTA_INDEX = PreferencesUtil.getLastDeltaIndexBeforeOB();

    @Override
    public void run() {
        try {
            // The order of this list decides which delta is kept per id in getIds and the order in
            // which changes are applied.
            List<Delta> deltas = Delta.getUnprocessed();
            Set<String> albumIds = new HashSet<String>();
            Set<String> photoIds = new HashSet<String>();
            Set<String> videoIds = new HashSet<String>();
            Set<String> shareIds = new HashSet<String>();
            Set<String> tripIds = new HashSet<String>();
            Set<String> contactIds = new HashSet<String>();
            Set<String> faceIds = new HashSet<String>();
            hiddenAssets = 0;

            // Clearing before getIds matters because getIds and fetchIndex only add to these
            // collections.
            albums.clear();
            photos.clear();
            receivedAlbums.clear();
            processingIds.clear();
            movedToAlbumIds.clear();
            videos.clear();
            shares.clear();
            trips.clear();
            contacts.clear();
            faces.clear();

            // Fills the id sets and loads existing local rows into the field maps; it also trims
            // processingIds, which fetchIndex reads next.
            getIds(deltas, albumIds, photoIds, videoIds, shareIds, tripIds, contactIds, faceIds, albums, photos, videos, shares, trips, contacts, faces);

            // Server copies replace the local rows for the same id, so processors work on fetched
            // objects wherever a page succeeded; ids the server did not return keep their local
            // row.
            albums.putAll(fetchIndex(albumIds, Album.class));
            photos.putAll(fetchIndex(photoIds, Photo.class));
            videos.putAll(fetchIndex(videoIds, Video.class));
            shares.putAll(fetchIndex(shareIds, Share.class));
            trips.putAll(fetchIndex(tripIds, Trip.class));
            contacts.putAll(fetchIndex(contactIds, Contact.class));
            faces.putAll(fetchIndex(faceIds, Face.class));

            // Restore progress is reported about every tenth of the batch: with 25 deltas this is
            // 2, so an event goes out after every third counted delta; with fewer than 10 deltas
            // it is 0 and each counted delta posts one.
            int deltaProcessedPerPage = deltas.size() / 10;
            int deltaProcessedCounter = 0;

            int minDeltaIndex = Integer.MAX_VALUE;

            // Each delta goes to at most one processor; a target matching none of these branches
            // is skipped and left unmarked.
            for (Delta delta : deltas) {
                if (delta.target(Delta.Target.album)) {
                    processAlbum(delta, getByDelta(delta, albums));
                } else if (delta.target(Delta.Target.photo)) {
                    processPhoto(delta, getByDelta(delta, photos));
                } else if (delta.target(Delta.Target.video)) {
                    processVideo(delta, getByDelta(delta, videos));
                } else if (delta.target(Delta.Target.share)) {
                    processShare(delta, getByDelta(delta, shares));
                } else if (delta.target(Delta.Target.trip)) {
                    processTrip(delta, getByDelta(delta, trips));
                } else if (delta.target(Delta.Target.contact)) {
                    processContact(delta, getByDelta(delta, contacts));
                } else if (delta.target(Delta.Target.user)) {
                    processUser(delta);
                } else if (delta.target(Delta.Target.face)) {
                    processFace(delta, getByDelta(delta, faces));
                }

                // Only deltas in the restore range, with an index up to OB_DELTA_INDEX, advance
                // the progress counter.
                if (delta.deltaIndex <= OB_DELTA_INDEX) {
                    deltaProcessedCounter++;
                }

                if (deltaProcessedCounter > deltaProcessedPerPage) {

                    EventBus.getDefault().post(new RestoredDeltaProcessedEvent());
                    deltaProcessedCounter = 0;
                }

                if (minDeltaIndex > delta.deltaIndex)
                    minDeltaIndex = delta.deltaIndex;
            }

            for (String albumId : movedToAlbumIds)
                EventBus.getDefault().post(new AlbumPhotosChangedEvent(albumId));

            // Posts a final progress event for a partial tenth left over, and also when the batch
            // was empty, so an empty run still produces one event.
            if (deltaProcessedCounter > 0 || deltas.size() == 0) {
                EventBus.getDefault().post(new RestoredDeltaProcessedEvent());
            }

            // Reached only if no exception escaped the loop above; once all restore pages were
            // fetched, a completed run records the restore as processed.
            if (PreferencesUtil.getFetchedAllRestoreState() && !PreferencesUtil.getProcessedRestoreState()) {
                PreferencesUtil.setProcessedRestoreState(true);
            }

            sendAnalytics();

            // One notification and one analytics event cover all assets hidden in this run,
            // however many deltas caused them.
            if (hiddenAssets > 0) {
                AnalyticsLib.track("photosautohidden");
                Notification.createAutoHiddenNotification(States.targetType.photo.value(),Util.getHashId(),hiddenAssets);
                hiddenAssets = 0;
            }
            // Model counts are refreshed only when the batch held at least one delta.
            if (!deltas.isEmpty()) {
                AnalyticsLib.setModelCounts();
            }


        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Only sets the processed flag on the delta; processors call it when the delta needs no
     * further work and skip it where work is still pending.
     */
    private void markProcessed(Delta delta) {
        delta.processed(true);
    }

    /**
     * Resolves a delta to the cached objects it targets, using the target id list when present and
     * the single target id otherwise. Ids not in the map are dropped, so the set can be empty,
     * which processors treat as nothing to update.
     */
    private <T extends Model> Set<T> getByDelta(Delta delta, Map<String, T> objects) {
        Set<T> result = new HashSet<T>();
        T refObject;
        if (delta.hasTargetIds()) {
            for (String id : delta.getTargetIds()) {
                refObject = objects.get(id);

                if (refObject != null)
                    result.add(refObject);

            }
        } else {
            refObject = objects.get(delta.targetId);
            if (refObject != null)
                result.add(refObject);
        }

        return result;
    }

    /**
     * Sends one albumReceived event per entry with the current ISO date; an album known only from
     * processAlbum reports an empty user id and zero items.
     */
    private void sendAnalytics() {
        if (!receivedAlbums.isEmpty()) {
            for (Map.Entry<String, Pair<String, Integer>> entry : receivedAlbums.entrySet()) {
                Pair<String, Integer> otherIdAndImages = entry.getValue();
                AnalyticsLib.albumReceived(otherIdAndImages.first, entry.getKey(), TimeUtil.getISODate(), otherIdAndImages.second);
            }
        }
    }

    /**
     * A create or update with no cached contact leaves the delta unmarked. Destroy deletes each
     * cached contact and marks the delta even when none was found.
     */
    private void processContact(Delta delta, Set<Contact> contacts) {
        if (!contacts.isEmpty() && (delta.action(Delta.Action.create) || delta.action(Delta.Action.update))) {
            markProcessed(delta);
            for (Contact contact : contacts) {
                // The delta's changes map is upserted once for each contact in the set.
                Contact.updateOrCreate(delta.getChanges());
            }
        }

        if (delta.action(Delta.Action.destroy)) {
            for (Contact contact : contacts) {
                contact.delete();
            }

            markProcessed(delta);
        }
    }

    /**
     * Same flow as contacts, with each face upserted under its own face id; destroy uses
     * cleanDelete and marks the delta even when no face was cached.
     */
    private void processFace(Delta delta, Set<Face> faces) {
        if (!faces.isEmpty()) {
            LogUtil.controlledLog("ZEUS", "Processing face delta");
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                markProcessed(delta);
                for (Face face : faces) {
                    Face.updateOrCreate(face.faceId, delta.getChanges());
                }
            }
        }
        if (delta.action(Delta.Action.destroy)) {
            for (Face face : faces) {
                face.cleanDelete();
            }

            markProcessed(delta);
        }
    }

    /**
     * Refreshes user data through GetUserDataTask; the delta is marked only when the task reports
     * success, so a failed fetch leaves it unmarked.
     */
    private void processUser(Delta delta) {
        GetUserDataTask getUserDataTask = new GetUserDataTask();
        getUserDataTask.executeBackground();
        if (getUserDataTask.getSuccess())
            markProcessed(delta);
    }

    /**
     * After each trip is updated, one AlbumCreatedEvent carries the union of the album ids of all
     * updated trips. The empty-set and destroy rules match the other types.
     */
    private void processTrip(Delta delta, Set<Trip> trips) {
        if (!trips.isEmpty()) {
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                markProcessed(delta);
                Set<String> albumIds = new HashSet<String>();
                for (Trip trip : trips) {
                    trip.update(delta.getChanges());
                    albumIds.addAll(trip.getAlbumIds());
                }
                EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
            }
        }

        if (delta.action(Delta.Action.destroy)) {
            for (Trip trip : trips) {
                trip.cleanDelete();
            }
            markProcessed(delta);
        }
    }

    /**
     * A create or update on an active share is marked only once all its media are uploaded or in
     * system status; otherwise, if the share has an album, an upload of its photos and videos
     * starts and the delta stays unmarked. An inactive share marks the delta at once.
     */
    private void processShare(Delta delta, Set<Share> shares) {
        LogUtil.controlledLog("ZEUS", "Delta Share with share id = " + delta.targetId + " and changes: " + delta.changes);
        if (!shares.isEmpty()) {
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                for (Share share : shares) {
                    share.update(delta.getChanges());
                    if (share.active()) {
                        ArrayList mediaContributed = new ArrayList<>();
                        List<Photo> photos = share.getPhotos();
                        Boolean uploadReady = true;
                        Album album = share.getAlbum();

                        // A single photo that is neither uploaded nor in system status makes the
                        // share not ready.
                        for (Photo photo : photos) {
                            if (!photo.uploaded()) {
                                if (!photo.status(States.status.system)) {

                                    uploadReady = false;
                                    break;
                                }
                            }
                        }

                        List<Video> videos = share.getVideos();
                        for (Video video : videos) {
                            // The condition reduces to the photo rule: a video blocks readiness
                            // only when it is not uploaded and not in system status.
                            if (!video.uploaded() || video.status(States.status.system)) {
                                if (!video.status(States.status.system)) {
                                    uploadReady = false;
                                    break;
                                }
                            }
                        }

                        if (photos == null) photos = new ArrayList<>();
                        if (videos == null) videos = new ArrayList<>();
                        mediaContributed.addAll(photos);
                        mediaContributed.addAll(videos);

                        // With several shares in one delta, any ready or inactive share marks the
                        // delta.
                        if (uploadReady) {
                            markProcessed(delta);
                        } else if (album != null) {
                                // The upload batch name is DELTA_ followed by the current ISO
                                // date.
                                String name = "DELTA_" + TimeUtil.getISODate();
                                DeltaDataHolder.INSTANCE.startUploading(name, album, mediaContributed, null, false, share);
                        }
                    } else {
                        markProcessed(delta);
                    }
                }

                // Deltas with a negative index are marked whatever the upload outcome above.
                if (delta.deltaIndex < 0) {
                    markProcessed(delta);
                }
            }
        }
        // Destroy force-deletes each cached share and marks the delta even when none was cached.
        if (delta.action(Delta.Action.destroy)) {
            for (Share share : shares) {
                share.forceDelete();
            }
            markProcessed(delta);
        }
    }

    private void processPhoto(Delta delta, Set<Photo> photos) {
        if (!photos.isEmpty()) {
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                //get list of hidden friend ids
                List<String> hiddenFriendIds = ModelUtil.search(Friend.class, "OtherId", "Status = 'hidden'", new String[0]);
                // Photos to hide are gathered first and hidden in one HideUtil call after the
                // loop.
                Set<AssetInterface> assetsToHide = new HashSet<AssetInterface>();

                // The flag is set before any photo is changed, so it is already set if the loop
                // throws.
                markProcessed(delta);

                for (Photo photo : photos) {
                    // The album id from before the update; a photo that had no album is never
                    // counted as moved.
                    String albumId = photo.albumId;
                    photo.update(delta.getChanges());
                    // Each delta is applied again over the fetched rows, so a photo can pass through
                    // its earlier albums here; the albums hear of the moves once all deltas are applied.
                    if (albumId != null && !albumId.equals(photo.albumId))
                        movedToAlbumIds.add(photo.albumId);

                    // Only create deltas for photos not owned by this user count as received: an
                    // event fires for the album at once and the album's tally grows by one, taking
                    // the uploader id from the photo. Example: two such photos in album A from
                    // user u leave receivedAlbums A = (u, 2).
                    if (delta.action(Delta.Action.create) && !photo.isUsers() && photo.albumId != null) {
                        EventBus.getDefault().post(new AlbumPhotosChangedEvent(photo.albumId));
                        Pair<String, Integer> otherIdAndImages = receivedAlbums.get(photo.albumId);
                        int images = 0;
                        if (otherIdAndImages != null) images = otherIdAndImages.second;
                        otherIdAndImages = new Pair<String, Integer>(photo.userId, images + 1);
                        receivedAlbums.put(photo.albumId, otherIdAndImages);
                    }

                    //hide photos from other users if status is not hidden and from a hidden friend.
                    if (!TextUtils.isEmpty(photo.userId) && !photo.status.equals(States.status.hidden.value()) && hiddenFriendIds.contains(photo.userId))
                        assetsToHide.add(photo);
                }

                // The hidden count feeds the single notification posted at the end of run.
                if (assetsToHide.size() > 0) {
                    hiddenAssets += assetsToHide.size();
                    HideUtil.hideFiles(CustomApplication.getContext(), assetsToHide, null, false);
                }
            }
        }

        // Destroy deletes a photo only when the delta carries non-empty changes, and skips it if
        // both the changes and the photo name an album and they differ. Example: album_id A in the
        // changes with the local photo in album B keeps the photo; a local album A or an absent
        // album_id deletes it.
        if (delta.action(Delta.Action.destroy)) {
            for (Photo photo : photos) {
                JSONObject changes = JsonUtil.safeJsonObject(delta.changes);
                if (changes.length() > 0) {
                    String albumId = JsonUtil.safeJsonString(changes, "album_id");
                    if (!TextUtils.isEmpty(albumId) && !TextUtils.isEmpty(photo.albumId) && !photo.albumId.equals(albumId))
                        continue;

                    photo.cleanDelete();
                }
            }
            // The delta is marked after the loop, even when photos were skipped or none were
            // found locally, as for the other types.
            markProcessed(delta);
        }
    }

    /**
     * Mirrors processPhoto without album-move tracking; hidden status is read from status_2, and
     * destroy deletes every cached video with no album check.
     */
    private void processVideo(Delta delta, Set<Video> videos) {
        if (!videos.isEmpty()) {
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                //get list of hidden friend ids
                List<String> hiddenFriendIds = ModelUtil.search(Friend.class, "OtherId", "Status = 'hidden'", new String[0]);
                Set<AssetInterface> assetsToHide = new HashSet<AssetInterface>();

                markProcessed(delta);

                for (Video video : videos) {
                    video.update(delta.getChanges());

                    if (delta.action(Delta.Action.create) && !video.isUsers() && video.albumId != null) {
                        EventBus.getDefault().post(new AlbumPhotosChangedEvent(video.albumId));
                        Pair<String, Integer> otherIdAndImages = receivedAlbums.get(video.albumId);
                        int images = 0;
                        if (otherIdAndImages != null) images = otherIdAndImages.second;
                        otherIdAndImages = new Pair<String, Integer>(video.userId, images + 1);
                        receivedAlbums.put(video.albumId, otherIdAndImages);
                    }

                    //hide videos from other users if status is not hidden and from a hidden friend.
                    if (!TextUtils.isEmpty(video.userId) && !video.status_2.equals(States.status.hidden.value()) && hiddenFriendIds.contains(video.userId)) {
                        assetsToHide.add(video);
                    }
                }

                if (assetsToHide.size() > 0) {
                    hiddenAssets += assetsToHide.size();
                    HideUtil.hideFiles(CustomApplication.getContext(), assetsToHide, null, false);
                }
            }
        }

        if (delta.action(Delta.Action.destroy)) {
            for (Video video : videos) {
                video.cleanDelete();
            }
            markProcessed(delta);
        }
    }

    /**
     * Applies changes to each cached album; an invited album gets a receivedAlbums entry with an
     * empty user and a zero count, replacing any tally already gathered for it in this run.
     */
    private void processAlbum(Delta delta, Set<Album> albums) {
        if (!albums.isEmpty()) {
            if (delta.action(Delta.Action.create) || delta.action(Delta.Action.update)) {
                markProcessed(delta);
                for (Album album : albums) {
                    album.update(delta.getChanges());

                    if (album.invited()) {
                        receivedAlbums.put(album.albumId, new Pair<String, Integer>("", 0));
                    }

                    // A non-empty other id on the delta overwrites the album's own and is saved
                    // right away.
                    if (!TextUtils.isEmpty(delta.otherId)) {
                        album.otherId = delta.otherId;
                        album.save();
                    }
                }
            }
        }

        // Destroy clean-deletes each cached album and marks the delta even when none is cached.
        if (delta.action(Delta.Action.destroy)) {
            for (Album album : albums) {
                album.cleanDelete();
            }
            markProcessed(delta);
        }
    }

    /**
     * Routes a target id to the id set of the delta's type; user deltas add to none of them.
     */
    private void addId(Delta delta, String key, Set<String> albums, Set<String> photos, Set<String> videos,
         Set<String> shares, Set<String> trips, Set<String> contacts, Set<String> faces) {
        if (delta.target(Delta.Target.album))
            albums.add(key);
        else if (delta.target(Delta.Target.photo))
            photos.add(key);
        else if (delta.target(Delta.Target.video))
            videos.add(key);
        else if (delta.target(Delta.Target.share))
            shares.add(key);
        else if (delta.target(Delta.Target.trip))
            trips.add(key);
        else if (delta.target(Delta.Target.contact))
            contacts.add(key);
        else if (delta.target(Delta.Target.face))
            faces.add(key);

        // Restore-range ids are added provisionally and getIds removes those found locally. Index
        // 0 and negative indexes are not added.
        if (delta.deltaIndex > 0 && delta.deltaIndex <= OB_DELTA_INDEX) {
            processingIds.add(key);
        }
    }

    /**
     * Keeps the last delta seen for each id; when a later delta targets the same id, the earlier
     * one is passed the later one through checkActionOverriten.
     */
    private void checkExistingDelta(Delta delta, String key, Map<String, Delta> processedDeltas) {
        Delta existing = processedDeltas.put(key, delta);
        if (existing != null) {
            existing.checkActionOverriten(delta);
        }
    }

    /**
     * Deltas with neither target ids nor a target id contribute nothing here. Each type's local
     * rows are loaded with one query over its id set.
     */
    private void getIds(List<Delta> deltas, Set<String> albumIds, Set<String> photoIds, Set<String> videoIds,
            Set<String> shareIds, Set<String> tripIds, Set<String> contactIds, Set<String> faceIds,
            Map<String, Album> albums, Map<String, Photo> photos, Map<String, Video> videos,
            Map<String, Share> shares, Map<String, Trip> trips, Map<String, Contact> contacts, Map<String, Face> faces) {
        Map<String, Delta> processedDeltas = new HashMap<String, Delta>();

        for (Delta delta : deltas) {
            if (delta.hasTargetIds()) {
                for (String key : delta.getTargetIds()) {
                    checkExistingDelta(delta, key, processedDeltas);
                    addId(delta, key, albumIds, photoIds, videoIds, shareIds, tripIds, contactIds, faceIds);
                }

            } else if (delta.targetId != null) {
                checkExistingDelta(delta, delta.targetId, processedDeltas);
                addId(delta, delta.targetId, albumIds, photoIds, videoIds, shareIds, tripIds, contactIds, faceIds);
            }
        }

        // Ids found locally leave processingIds, so only restore ids missing locally get the
        // processed_ status.
        for (Album album : ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIds))) {
            albums.put(album.albumId, album);
            processingIds.remove(album.albumId);
        }
        for (Trip trip : ModelUtil.searchIn(Trip.class, "TripId", new ModelUtil.ParamsList(tripIds))) {
            trips.put(trip.tripId, trip);
            processingIds.remove(trip.tripId);
        }

        for (Photo photo : ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(photoIds))) {
            photos.put(photo.photoId, photo);
            processingIds.remove(photo.photoId);
        }
        for (Video video : ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(videoIds))) {
            videos.put(video.videoId, video);
            processingIds.remove(video.videoId);
        }

        for (Share share : ModelUtil.searchIn(Share.class, "ShareId", new ModelUtil.ParamsList(shareIds))) {
            shares.put(share.shareId, share);
            processingIds.remove(share.shareId);
        }
        for (Contact contact : ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(contactIds))) {
            contacts.put(contact.contactId, contact);
            processingIds.remove(contact.contactId);
        }
        for (Face face : ModelUtil.searchIn(Face.class, "FaceId", new ModelUtil.ParamsList(faceIds))) {
            faces.put(face.faceId, face);
            processingIds.remove(face.faceId);
        }

        for (Delta delta : deltas) {
            if (delta.action(Delta.Action.create) && !delta.reload) {
                if (delta.hasTargetIds()) {
                    for (String key : delta.getTargetIds()) {
                        cleanupTargetIds(delta, key, albumIds, tripIds, photoIds, videoIds, shareIds, contactIds, faceIds, albums, trips, photos, videos, shares, contacts, faces);
                    }
                } else {
                    cleanupTargetIds(delta, delta.targetId, albumIds, tripIds, photoIds, videoIds, shareIds, contactIds, faceIds, albums, trips, photos, videos, shares, contacts, faces);
                }

            }
        }
    }

    /**
     * Dropping an id from its set keeps fetchIndex from requesting it, so the local row already in
     * the map stays in use.
     */
    private void cleanupTargetIds(Delta delta, String key, Set<String> albumIds, Set<String> tripIds, Set<String> photoIds, Set<String> videoIds,
                                  Set<String> shareIds, Set<String> contactIds, Set<String> faceIds, Map<String, Album> albums, Map<String, Trip> trips,
                                  Map<String, Photo> photos, Map<String, Video> videos, Map<String, Share> shares, Map<String, Contact> contacts, Map<String, Face> faces) {
        if (delta.target(Delta.Target.album) && albums.get(key) != null && !delta.action(Delta.Action.create))
            albumIds.remove(key);

        else if (delta.target(Delta.Target.trip) && trips.get(key) != null && !delta.action(Delta.Action.create))
            tripIds.remove(key);

        else if (delta.target(Delta.Target.photo) && photos.get(key) != null && !delta.action(Delta.Action.create))
            photoIds.remove(key);

        else if (delta.target(Delta.Target.video) && videos.get(key) != null && !delta.action(Delta.Action.create))
            videoIds.remove(key);

        else if (delta.target(Delta.Target.share) && shares.get(key) != null && !delta.action(Delta.Action.create))
            shareIds.remove(key);

        else if (delta.target(Delta.Target.contact) && contacts.get(key) != null && !delta.action(Delta.Action.create))
            contactIds.remove(key);

        else if (delta.target(Delta.Target.face) && faces.get(key) != null && !delta.action(Delta.Action.create))
            faceIds.remove(key);
    }

    /**
     * Fallback status for fetchIndex when the server sends none, read from the cached object of
     * the matching type, using status_2 for albums and videos. Trip, Contact and other classes
     * give null, as does an id not cached.
     */
    private <T extends Model> String tryToGetFromExistingObject(String id, Class<T> cls) {
        String refText = cls.getSimpleName();
        if ("Album".equals(refText)) {
            Album album = albums.get(id);
            if (album != null) return album.status_2;
        } else if ("Photo".equals(refText)) {
            Photo photo = photos.get(id);
            if (photo != null) return photo.status;
        } else if ("Video".equals(refText)) {
            Video video = videos.get(id);
            if (video != null) return video.status_2;
        } else if ("Share".equals(refText)) {
            Share share = shares.get(id);
            if (share != null) return share.status;
        } else if ("Face".equals(refText)) {
            Face face = faces.get(id);
            if (face != null) return face.status;
        }
        return null;
    }

    /**
     * Fetches the ids from the sync API in pages of 50 and upserts each returned item through the
     * model's static updateOrCreate, or updateOrCreateByDelta for photos and videos, both called
     * by reflection with the item map. Results are keyed by the model's public type-plus-Id field.
     */
    private <T extends Model> Map<String, T> fetchIndex(Set<String> ids, Class<T> cls) {
        Map<String, T> results = new HashMap<String, T>();

        if (!ids.isEmpty()) {
            try {
                String[] rawIds = ids.toArray(new String[ids.size()]);

                int size = rawIds.length;
                double sz = Double.valueOf(size);
                // Example: 120 ids give ceil(2.4) = 3 pages, covering ids 0-49, 50-99 and 100-119.
                int pages = (int) Math.ceil(sz / 50);

                Method ormWrapMethod = null;
                if (cls == Photo.class || cls == Video.class) {
                    ormWrapMethod = cls.getMethod("updateOrCreateByDelta", Map.class);
                } else {
                    ormWrapMethod = cls.getMethod("updateOrCreate", Map.class);
                }

                // The lowercased simple class name sets both the field name and the endpoint:
                // Photo reads field photoId and requests /photos.
                String stype = cls.getSimpleName().toLowerCase(Locale.US);
                Field idVarField = cls.getField(stype + "Id");

                for (int i = 0; i < pages; i++) {
                    //ids of this page
                    String[] fetchIds = Arrays.copyOfRange(rawIds, i * 50, Math.min(size, (i + 1) * 50));

                    SyncAPI syncAPI = SyncAPI.getInstance();
                    String url = SyncAPI.getUserUrlV2("/" + stype + "s") + "?" + SyncAPI.parameterize("ids", fetchIds);
                    if ("face".equals(stype)) {
                        url += "&upload=true";
                        url += "&download=true";
                    }
                    Request request = new Request(url, "user/" + stype);
                    String data = syncAPI.get(request);

                    // A failed page is skipped without a retry; its ids keep their local row, or
                    // stay absent when there was none.
                    if (syncAPI.getSuccess()) {
                        JSONArray jsonData = JsonUtil.safeJsonArray(data);
                        for (int j = 0; j < jsonData.length(); j++) {
                            try {
                                // A JSONException drops only that item; any other exception, such
                                // as a reflection failure, reaches the outer catch, stops all
                                // later pages and returns the objects gathered so far.
                                Map<String, Object> sdata = JsonUtil.convertJson(jsonData.getJSONObject(j));
                                String dataId = (String)sdata.get("id");
                                // ids restored up to OB_DELTA_INDEX that weren't stored locally get a "processed_" status
                                if (processingIds.contains(dataId)) {
                                    String status = (String) sdata.get("status");
                                    if (TextUtils.isEmpty(status)) {
                                        status = tryToGetFromExistingObject(dataId, cls);
                                    }

                                    // The prefix is added once: a status s becomes processed_s,
                                    // and one already starting with processed_ is left as is.
                                    if (!TextUtils.isEmpty(status) && !status.startsWith("processed_")) {
                                        sdata.put("status", "processed_" + status);
                                    }
                                }
                                T object = (T)ormWrapMethod.invoke(null, sdata);
                                // The key is read from the upserted object rather than from the
                                // requested id.
                                results.put((String) idVarField.get(object), object);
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
        return results;
    }
}

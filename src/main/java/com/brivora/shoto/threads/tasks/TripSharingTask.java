/*
 * Shares the selected photos and videos of a trip with the chosen friends and phone contacts in
 * the background, then starts their upload. The constructor copies flags from the ShareController
 * and queues a progress snackbar. doInBackground first groups the assets by album and builds a
 * per-recipient set of required albums, then turns existing shares of those albums into update
 * payloads. It then posts share requests in a loop, one group of recipients at a time. Each
 * successful request updates album and trip privacy, records share ids for unsharing, and updates
 * the local trip. onPostExecute starts the upload or reports failure, and posts a shared event on
 * the EventBus.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.appevents.AppEventsLogger;
import com.brivora.shoto.feature.share.SendNotificationHelper;
import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSharingTask extends BaseShareTask {
    /**
     * Key that ties this share to its progress snackbar, the unshare records, the notification
     * modal and the upload; it stays empty unless the constructor computes it or setShareTargetId
     * sets it.
     */
    String shareTargetId = "";

    /**
     * Selected photo ids grouped by album id; filled by setupAssetIdsByAlbumAndInvitesRequired
     * before any request is built.
     */
    HashList<String, String> albumPhotoIds;
    HashList<String, String> albumVideoIds;
    /**
     * Maps each recipient id to the album ids that still need a new share for that recipient;
     * entries are removed as existing shares absorb albums and as each request is built, and the
     * main loop runs until it is empty.
     */
    HashList<String, String> invitesRequired;

    // Key: shareId, Values: userId, set of photo ids and set of video ids
    HashMap<String, Pair<String, Pair<Set<String>, Set<String>>>> shareHash;

    Boolean singlePhotoSharing = false, fromRequest = false, photosOnly = false;
    Boolean unshareNonSelected;
    Boolean canDownload;
    /**
     * Becomes true once any share request succeeds; both the return value and onPostExecute read
     * it, so one successful group out of several counts as success.
     */
    boolean success = false;
    boolean shouldUpload = true;
    List<AssetInterface> assetsToUpload = new ArrayList<>();
    /**
     * Ids of every selected photo and video, passed to the notification modal after each
     * successful request.
     */
    Set<String> itemIdsAll = new HashSet<>();
    ShareController controller;

    /**
     * Delegates with unshareNonSelected false, so shares of albums without selected items are left
     * as they are.
     */
    public TripSharingTask(Context context, ShareController controller) {
        this(context, controller, false);
    }

    /**
     * Context is held weakly so the background task does not keep it alive.
     */
    public TripSharingTask(Context context,ShareController controller, Boolean unshareNonSelected) {
        this.context = new WeakReference<>(context);
        this.controller = controller;
        this.unshareNonSelected = unshareNonSelected;
        fromRequest = controller.getFromRequest();
        canDownload = controller.getDownloadable();
        singlePhotoSharing = controller.getSinglePhotoSharing();
        shouldUpload = controller.getShouldUpload();
        photosOnly = controller.getPhotoOnly();
        // Default settings are written back into the controller so doInBackground and
        // updateExistingShares can iterate the map without null checks.
        if (controller.getSmartShareSettings() == null) {
            controller.setSmartShareSettings(SmartShareSettings.getDefault());
        }

        // The progress snackbar is only queued when an upload will follow; otherwise shareTargetId
        // keeps its empty default.
        if(shouldUpload && controller.getTrip() != null && controller.getActualTrip() != null) {
            List<AlbumInterface> albumArray = new ArrayList<>();
            albumArray.add(controller.getTrip());
            shareTargetId = Util.getShareTargetId(2, albumArray, controller.getSelectedPeople());
            ShotoSnackBarUtil.enqueueShareProgress(shareTargetId, controller.getSelectedAssets().size());
        }
    }

    public void setShareTargetId(String shareTargetId) {
        this.shareTargetId = shareTargetId;
    }

    /**
     * Returns whether at least one share request succeeded; any JSON error inside a pass is
     * reported and the loop moves on.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        Set<Model> selectedPeople = controller.getSelectedPeople();
        HashMap<SmartShareSettings, Boolean> smartShareSettings = controller.getSmartShareSettings();

        Trip trip;
        // The first set holds the recipient ids used as share targets, and the map is consulted by
        // isContact to route each id to contact_ids instead of other_ids.
        Pair<Set<String>, Map<String, Model>> friendsPair = super.generateFriendLists(selectedPeople);
        Set<String> otherInvitedLegacy = friendsPair.first;
        Map<String, Model> contacts = friendsPair.second;
        List<AssetInterface> items = controller.getSelectedAssets();

        trip = controller.getTrip().getTrip();

        // A null selection with select-all set means every active photo and video the current user
        // owns in the trip's albums; the list is stored back on the controller so later readers
        // such as onPostExecute see the same items.
        if(items == null && controller.getSelectAllAssets()) {
            items = new ArrayList<>();

            Set<String> albumIds = trip.getAlbumIds();
            items.addAll(ModelUtil.searchIn(Photo.class, "AlbumId", "Status = '" + States.status.active.value() +
                    "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumIds)));
            items.addAll(ModelUtil.searchIn(Video.class, "AlbumId", "Status = '" + States.status.active.value() +
                    "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumIds)));

            controller.setSelectedAssets(items);
        }

        sendAnalytics(selectedPeople, trip);
        setupAssetIdsByAlbumAndInvitesRequired(items, otherInvitedLegacy);

        // Updates for pre-existing shares, keyed by share id
        JSONObject sharesHash = new JSONObject();

        // Must run after setupAssetIdsByAlbumAndInvitesRequired, because it reads the album id
        // maps and trims invitesRequired for recipients who already have a share of an album.
        if (shouldUpdateShareRecord(smartShareSettings)) {
            sharesHash = updateExistingShares(trip, otherInvitedLegacy);
        }

        Set<String> photoIdsAll = new HashSet<>(), videoIdsAll = new HashSet<>();

        JSONObject params;

        // Each pass sends one request; it stops once no recipients are left and no existing-share
        // updates are pending. A failed request is not retried, since its recipients were already
        // removed.
        while (true) {
            if (invitesRequired.entireSize() == 0 && sharesHash.length() <= 0) {
                break;
            }
            try {
                params = new JSONObject();
                Set<String> otherIdsAll = new HashSet<>(), innerPhotoIdsAll = new HashSet<>(), innerVideoIdsAll = new HashSet<>();

                // Existing-share updates ride along only with the first request: sharesHash is
                // reset right after it is put into params, and the recipients and ids of those
                // shares are counted into this pass's totals for the trip record and the unshare
                // data.
                if (sharesHash.length() > 0) {
                    Iterator<String> keys = sharesHash.keys();
                    while (keys.hasNext()) {
                        String shareId = keys.next();
                        Pair<String, Pair<Set<String>, Set<String>>> shareInfo = shareHash.get(shareId);
                        otherIdsAll.add(shareInfo.first);
                        innerPhotoIdsAll.addAll(shareInfo.second.first);
                        innerVideoIdsAll.addAll(shareInfo.second.second);
                    }
                    params.put("share_ids", sharesHash);
                    sharesHash = new JSONObject();
                }

                String otherKey = "other_ids";
                JSONObject albums = new JSONObject();
                JSONArray otherIds = new JSONArray();
                JSONArray contactsList = new JSONArray();

                params.put("trip_id", trip.tripId);

                if (invitesRequired.entireSize() > 0) {

                    // Takes the album set of the first remaining recipient as the grouping key;
                    // every recipient whose remaining set is equal is served by this same request.
                    Set<String> keyRequired = invitesRequired.get(invitesRequired.keySet().toArray()[0]);

                    Iterator<Map.Entry<String, Set<String>>> iterator = invitesRequired.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Set<String>> pair = iterator.next();
                        String key = pair.getKey();
                        // The first recipient's own entry always matches, so each pass that gets
                        // here removes at least one recipient. For example, with X and Y needing
                        // {A,B} and Z needing {B}, the first pass sends A and B to X and Y, and a
                        // later pass sends B to Z.
                        if (pair.getValue().equals(keyRequired)) {
                            if (isContact(key, contacts)) {
                                contactsList.put(key);
                            } else {
                                otherIds.put(key);
                                otherIdsAll.add(key);
                            }
                            iterator.remove();
                        }
                    }
                    // Albums with only photos or only videos get an empty array for the other
                    // kind, so both keys are always present in each album entry.
                    for (String albumId : keyRequired) {

                        Set<String> photoIds = albumPhotoIds.get(albumId);
                        Set<String> videoIds = albumVideoIds.get(albumId);

                        if (photoIds == null)
                            photoIds = new HashSet<>();
                        if (videoIds == null)
                            videoIds = new HashSet<>();

                        JSONObject albumData = new JSONObject();
                        albumData.put("photo_ids", JsonUtil.toArray(photoIds));
                        albumData.put("video_ids", JsonUtil.toArray(videoIds));

                        photoIdsAll.addAll(photoIds);
                        videoIdsAll.addAll(videoIds);

                        addDownloadablePhotoIds(albumData, JsonUtil.toArray(photoIds), canDownload);
                        addDownloadableVideoIds(albumData, JsonUtil.toArray(videoIds), canDownload);

                        albums.put(albumId, albumData);

                        innerPhotoIdsAll.addAll(photoIds);
                        innerVideoIdsAll.addAll(videoIds);
                        
                        // Quality-optimized photo ids are only sent for albums that were not auto-shared
                        boolean isAlbumInvited = Album.searchByAlbumId(albumId).invited;
                        if (!isAlbumInvited) {
                            for (Map.Entry<SmartShareSettings, Boolean> setting : smartShareSettings.entrySet()) {
                                if(setting.getValue() && setting.getKey().getType() == SmartShareType.QUALITY_OPTIONS) {
                                    // innerPhotoIdsAll holds every photo id gathered so far in
                                    // this pass, including ids from existing-share updates, not
                                    // only this album's ids.
                                    albumData.put("quality_photo_ids", JsonUtil.toArray(innerPhotoIdsAll));
                                    break;
                                }
                            }
                        }
                    }
                    params.put(otherKey, otherIds);
                    params.put("albums", albums);
                    if (contactsList.length() > 0) {
                        params.put("inviting", true);
                        params.put("contact_ids", contactsList);
                    }
                }
                String privacy;

                // The first active album of the trip decides whether the trip counts as
                // auto-shared; with no such album it is treated as not auto-shared.
                List<Album> albumList = new Select().from(Album.class).where("Status = 'active' AND AlbumId IN (" + ModelUtil.makeQuery(trip.getAlbumIds().toArray(new String[trip.getAlbumIds().size()])) + ")").limit(1).execute();
                Album albumModelForTrip = null;
                if (albumList != null && !albumList.isEmpty()) {
                    albumModelForTrip = albumList.get(0);
                }

                boolean isTripAutoShared = (albumModelForTrip != null) ? albumModelForTrip.invited : false;

                // An auto-shared trip is always sent with friends privacy and never as
                // disappearing, whatever the smart-share settings say.
                if (isTripAutoShared) {
                    params.put("privacy", States.privacy.friends.value());
                } else {
                    for (Map.Entry<SmartShareSettings, Boolean> setting : smartShareSettings.entrySet()) {
                        boolean value = setting.getValue();
                        // Only the public and story settings affect the request here; any other
                        // setting type falls through the switch without a change.
                        switch (setting.getKey().getType()) {
                            case PUBLIC_OPTIONS:
                                privacy = (value) ? States.privacy.friendsOf.value() : States.privacy.friends.value();
                                params.put("privacy", privacy);
                                break;

                            case STORY_OPTIONS:

                                if (value) {
                                    long duration = setting.getKey().getValue();
                                    // For example, a stored value of 3,600,000 ms is sent as 3600
                                    // seconds, and zero or a negative value becomes 86,400
                                    // seconds.
                                    if (duration > 0) {
                                        // value is stored in milliseconds, the API expects seconds
                                        duration /= DateUtils.SECOND_IN_MILLIS;
                                    } else {
                                        // Default 24 hours
                                        duration = 24 * 60 * 60;
                                    }
                                    params.put("duration", duration);
                                    params.put("disappearing", true);
                                }
                                break;
                        }
                    }
                }

                sendAnalyticsOfSmartShare(smartShareSettings);

                if (contactsList.length() > 0) {
                    if(photosOnly) {
                        AnalyticsLib.track("photoshare", new EventProperties("medium", "sms"));
                    } else {
                        if(controller != null && !TextUtils.isEmpty(controller.getCardName())){
                            AnalyticsLib.track("feedcardshare", new EventProperties("medium", "sms", "feed_card", controller.getCardName()));
                        }else {
                            AnalyticsLib.track("tripshare", new EventProperties("medium", "sms"));
                        }
                    }
                }

                // A date is passed to the notification modal only when the share answers a
                // request; otherwise null is passed.
                String date = null;
                if (controller.getFromRequest()) {
                    date = TimeUtil.getISODate();
                }

                SyncAPI api = SyncAPI.getInstance();
                String tripUrl = SyncAPI.getUserUrlV2("/data/share_trip");
                Request request;

                params.put("v3", true);
                params.put("s3_version", "v2");

                // Add "share_back" only if the single recipient had requested this trip
                if(otherIds.length() == 1) {
                    // The lone recipient's id is matched against a stored peek-card request
                    // notification for this trip.
                    String requestedOtherId = otherIds.getString(0);
                    boolean requestNotification = new Select().from(Notification.class)
                            .where("Kind = ? AND SubjectId = ? AND TargetId = ?",
                                    States.notificationType.peekCardRequest.value(), requestedOtherId, trip.tripId)
                            .exists();
                    if (requestNotification) {
                        params.put("share_back", true);
                    }
                }

                request = new Request(tripUrl);
                // A blocking post; the response body is then read by the privacy update, the
                // unshare bookkeeping, the notification modal and parseShareResponse.
                final String response = api.post(request, params, context);
                // On failure the group's recipients and any existing-share updates have already
                // been consumed, so the loop moves on to the next group.
                if (!api.getSuccess())
                    continue;
                // Runs once for every successful request and issues its own network call to patch
                // the trip's privacy.
                updateTripAlbumPrivacy(isTripAutoShared, trip.getAlbumIds(), smartShareSettings, trip.tripId);
                saveShareIdForUnShare(response, innerPhotoIdsAll, innerVideoIdsAll, params);
                SendNotificationHelper.getInstance().addNotificationModal(shareTargetId, trip.tripId, controller.isTagShare(), response, itemIdsAll,otherInvitedLegacy,true,date,controller.isViewAndShare(), smartShareSettings,controller.getNotificationId());
                success = true;
                parseShareResponse(contactsList, response, items, controller.getSubject());

                updateTripRecord(trip, otherIdsAll, innerPhotoIdsAll, innerVideoIdsAll, contactsList);
                // Collects the selected items whose album holds selected photos or videos; the
                // loops run again for every successful pass.
                if (shouldUpload) {
                    for (String albumId : albumPhotoIds.keySet()) {
                        List<AssetInterface> assetsForAlbum = new ArrayList<>();
                        for(AssetInterface assetInterface : items) {
                            if(assetInterface.getAlbumId().equals(albumId))
                                assetsForAlbum.add(assetInterface);
                        }
                        assetsToUpload.addAll(assetsForAlbum);
                    }
                    for (String albumId: albumVideoIds.keySet()) {
                        List<AssetInterface> assetsForAlbum = new ArrayList<>();
                        for(AssetInterface assetInterface : items) {
                            if(assetInterface.getAlbumId().equals(albumId))
                                assetsForAlbum.add(assetInterface);
                        }
                        assetsToUpload.addAll(assetsForAlbum);
                    }
                }
            } catch (JSONException err) {
                ExceptionHandler.sendException(err);
            }
        }
        // The Facebook app event is logged once per task, not once per request, and a failure to
        // log it does not change the result.
        if (success) {
            try {
                final AppEventsLogger facebookAnalytics = AppEventsLogger.newLogger(CustomApplication.getContext());
                facebookAnalytics.logEvent("Share with friends");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        return success;
    }

    /**
     * Parses the share response and registers each returned share id under shareTargetId, together
     * with the request params, the photo and video ids and the notification codes, so the share
     * can later be undone.
     */
    private void saveShareIdForUnShare(String response, Set<String> photoIdsAll, Set<String> videoIdsAll, JSONObject params) {
        LogUtil.controlledLog(getClass().getSimpleName(),",saveShareIdForUnShare : shareTargetId:"+ shareTargetId);
        JSONObject root = JsonUtil.safeJsonObject(response);
        JSONArray sharesJsonArray = JsonUtil.safeJsonArray(root, "shares");
        JSONArray notificationJsonArray = JsonUtil.safeJsonArray(root, "notifications");
        Set<String> notificationCodes = new HashSet<>();

        Notification notification;
        Set<String> shareIdsSet = new HashSet<>();

        // A share entry without an id adds an empty string to the set.
        for(int i = 0 ; i < sharesJsonArray.length(); i++){
            try {
                JSONObject share = sharesJsonArray.getJSONObject(i);
                shareIdsSet.add(share.optString("id", ""));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        // Each notification in the response is stored locally with updateOrCreate; its code links
        // it to the share for unsharing.
        for(int j = 0; j < notificationJsonArray.length(); j++){
            try {
                JSONObject notificationJson = notificationJsonArray.getJSONObject(j);
                notification = Notification.updateOrCreate(JsonUtil.convertJson(notificationJson));
                notificationCodes.add(notification.getCode());
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        // The full set is registered for the target first, then each share id gets its own entry
        // carrying the same data.
        UnShareHelper.getInstance().addShareIdAndTargetShare(shareTargetId,shareIdsSet);
        for(String shareId : shareIdsSet)
            UnShareHelper.getInstance().addShareIdAndValues(shareTargetId,shareId,null,params,shareIdsSet,photoIdsAll,videoIdsAll,notificationCodes);
    }

    // Update the local trip record after a successful share
    private void updateTripRecord(Trip trip, Set<String> otherIds, Set<String> photoIds, Set<String> videoIds, JSONArray contactsList) {
        // The new recipients, photo ids and video ids are merged into the trip's existing sets, so
        // repeated passes only add to the record.
        Set<String> tripOtherIds = trip.getOtherIds();
        tripOtherIds.addAll(otherIds);
        Set<String> tripPhotoIds = trip.getPhotoIds();
        tripPhotoIds.addAll(photoIds);
        trip.getPhotoIds().addAll(videoIds);
        try {
            // Contacts count as trip recipients only when a Friend with that ContactId exists
            // locally; otherwise they are skipped.
            for (int i = 0; i < contactsList.length(); i++) {

                String contactId = contactsList.getString(i);
                Friend thisFriend = new Select().from(Friend.class)
                        .where("ContactId = ?", contactId).executeSingle();

                if (thisFriend != null) {
                    tripOtherIds.add(thisFriend.otherId);
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        // The merged sets are stored as JSON array strings before saving.
        trip.otherIds = JsonUtil.toArray(tripOtherIds).toString();
        trip.photoIds = JsonUtil.toArray(tripPhotoIds).toString();
        trip.save();
    }

    @Override
    protected void createInvite(JSONArray contactsList, JSONObject params, AlbumInterface album) {

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The upload starts only after a successful share; a failed share shows the failure
        // snackbar, and a successful share without upload does neither.
        if(success && shouldUpload) {
            ShareDataHolder.INSTANCE.startUploading(shareTargetId, controller);
        } else {
            if(!success) {
                ShotoSnackBarUtil.enqueueSharingFailed(shareTargetId);
            }
        }

        // Only the first selected person is sent with the event; with no selection it is null.
        Model person;
        Set<Model> selectedPeople = controller.getSelectedPeople();
        if(selectedPeople != null && !selectedPeople.isEmpty()) {
            person = selectedPeople.iterator().next();
        } else {
            person = null;
        }

        // Without a trip, the event falls back to the first selected asset and reports whether it
        // is a photo.
        if(controller.getTrip() != null && controller.getTrip().getTrip() != null) {
            EventBus.getDefault().post(new TripSharedEvent(controller.getTrip().getTrip(), true, person));
        } else {
            AssetInterface assetInterface = controller.getSelectedAssets().get(0);
            EventBus.getDefault().post(new SingleImageSharedEvent(assetInterface.getAssetId(), assetInterface instanceof Photo, person, success));
        }
    }

    /**
     * Counts each selected Friend as a friend and any other model as a contact, then tracks the
     * share with those counts and the download flag.
     */
    protected void sendAnalytics(Set<Model> selectedPeople, Trip trip) {
        // TODO: Look into analytics being invoked from a background task body
        int friendCount = 0, contactCount = 0;
        for (Model m : selectedPeople) {
            if (m instanceof Friend) friendCount++;
            else contactCount++;
        }

        // Analytics
        AnalyticsLib.track(
                "Shared Trip",
                new EventProperties(
                        "TripId", trip.tripId,
                        "downloadable", canDownload,
                        "requested", false,
                        "friends", "[]",
                        "contacts", "[]"));
        AnalyticsLib.sharedTrip(trip.tripId, friendCount, contactCount, canDownload);
    }

    /**
     * Example: photos p1 and p2 in album A, video v1 in album B, recipients X and Y give photo ids
     * {A:{p1,p2}}, video ids {B:{v1}}, and invites {X:{A,B}, Y:{A,B}}.
     */
    protected void setupAssetIdsByAlbumAndInvitesRequired(List<AssetInterface> items, Set<String> otherInvited) {
        albumPhotoIds = new HashList<>();
        albumVideoIds = new HashList<>();
        itemIdsAll.clear();
        Set<String> keyRequired = new HashSet<>();

        // Any asset that is not a Photo is filed as a video. Every asset is also set to friends
        // privacy before sharing.
        for (AssetInterface asset : items) {
            if(asset instanceof Photo) {
                albumPhotoIds.put(asset.getAlbumId(), asset.getAssetId());
            } else {
                albumVideoIds.put(asset.getAlbumId(), asset.getAssetId());
            }

            itemIdsAll.add(asset.getAssetId());
            asset.setPrivacy(States.privacy.friends);
            keyRequired.add(asset.getAlbumId());
        }

        // Every recipient starts with the same set of albums, namely every album that holds a
        // selected item.
        invitesRequired = new HashList<>();
        for (String otherId : otherInvited) {
            invitesRequired.put(otherId, keyRequired);
        }
    }

    /**
     * Returns an empty set rather than null for an album with no selected photos, so callers can
     * convert it to JSON directly.
     */
    protected Set<String> getPhotoIdsForAlbum(String albumId) {
        Set<String> photoIds = albumPhotoIds.get(albumId);
        if (photoIds == null)
            photoIds = new HashSet<>();

        return photoIds;
    }

    /**
     * Returns an empty set rather than null for an album with no selected videos.
     */
    protected Set<String> getVideoIdsForAlbum(String albumId) {
        Set<String> videoIds = albumVideoIds.get(albumId);
        if (videoIds == null)
            videoIds = new HashSet<>();

        return videoIds;
    }

    /**
     * Builds an update payload keyed by share id for the trip's existing shares held by selected
     * recipients, and fills shareHash with each share's recipient and ids. It removes each covered
     * album from that recipient's invitesRequired entry, so the main loop only creates shares for
     * the albums that are left.
     */
    protected JSONObject updateExistingShares(Trip trip, Set<String> otherInvitedLegacy) {

        // Despite the variable name this holds the disappearing type, which the query excludes.
        String notDisappearing = States.shareType.disappearing.value();

        // Get non-disappearing shares of all albums of the trip
        List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "Type != '" + notDisappearing + "'", new ModelUtil.ParamsList(trip.getAlbumIds()));
        JSONObject results = new JSONObject();
        List<Album> albumList = trip.getTripAlbums();
        Set<String> qualityOptimizedPhotoIds = new HashSet<>();
        shareHash = new HashMap<>();

        for (Share share : shares) {
            try {
                Set<String> photoIds = getPhotoIdsForAlbum(share.albumId);
                Set<String> videoIds = getVideoIdsForAlbum(share.albumId);

                // The albums this recipient still needs; null when the share's owner is not a
                // selected recipient.
                Set<String> otherIds = invitesRequired.get(share.otherId);

                // Collects every selected asset in the share's album, across all shares, into the
                // set later sent as quality_photo_ids.
                if (controller.getSelectedAssets() != null) {
                    for (AssetInterface asset : controller.getSelectedAssets()) {
                        if (asset.getAlbumId().equals(share.albumId)) {
                            qualityOptimizedPhotoIds.add(asset.getAssetId());
                        }
                    }
                }

                JSONArray photoIdArray = JsonUtil.toArray(photoIds);

                // For single-photo sharing the share's existing ids are merged in, so the update
                // adds to the share instead of replacing its contents.
                if (singlePhotoSharing) {
                    photoIdArray = JsonUtil.mergeJSON(photoIdArray, share.getPhotoIds());
                }

                JSONArray videoIdArray = JsonUtil.toArray(videoIds);

                if (singlePhotoSharing) {
                    videoIdArray = JsonUtil.mergeJSON(videoIdArray, share.getVideoIds());
                }

                // Shares of recipients who were not selected are never touched.
                if (otherInvitedLegacy.contains(share.otherId)) {
                    if (photoIdArray.length() > 0 || videoIdArray.length() > 0) {
                        // Requiring the album to still be in the recipient's set keeps a second
                        // share of the same recipient and album from producing a second update,
                        // because customRemove below drops the album after the first.
                        if (otherIds != null && otherIds.contains(share.albumId)) {
                            JSONObject payload = new JSONObject();
                            payload.put("photo_ids", photoIdArray);
                            payload.put("video_ids", videoIdArray);
                            addDownloadablePhotoIds(payload, photoIdArray, canDownload);
                            addDownloadableVideoIds(payload, videoIdArray, canDownload);

                            // An inactive share is reactivated as part of the update.
                            if (!share.active()) {
                                payload.put("status", States.status.active.value());
                            }

                            // Quality-optimized ids are added only when the trip's first album is
                            // not auto-shared and the quality setting is on.
                            if (albumList != null && albumList.size() > 0 && !albumList.get(0).invited && controller.getSmartShareSettings() != null && controller.getSelectedAssets() != null) {
                                for (Map.Entry<SmartShareSettings, Boolean> setting : controller.getSmartShareSettings().entrySet()) {
                                    if(setting.getValue() && setting.getKey().getType() == SmartShareType.QUALITY_OPTIONS) {
                                        payload.put("quality_photo_ids", JsonUtil.toArray(qualityOptimizedPhotoIds));
                                        break;
                                    }
                                }
                            }

                            // Example: X needs {A,B} and already has a share on A with selected
                            // photos, so X's entry becomes {B} and the main loop creates a new
                            // share only for B.
                            invitesRequired.customRemove(share.otherId, share.albumId);
                            results.put(share.shareId, payload);
                            Set<String> photoIdsSet = JsonUtil.toSet(photoIdArray);
                            Set<String> videoIdsSet = JsonUtil.toSet(videoIdArray);
                            shareHash.put(share.shareId, new Pair<>(share.otherId, new Pair<>(photoIdsSet, videoIdsSet)));
                        }
                    } else {
                        // With no selected items in this album, an active share is marked deleted
                        // only when unshareNonSelected is set; its shareHash entry carries empty
                        // id sets.
                        if (share.active() && unshareNonSelected) {
                            JSONObject payload = new JSONObject();
                            payload.put("status", States.status.deleted.value());
                            results.put(share.shareId, payload);
                            Set<String> emptyPhotoSet = new HashSet<>();
                            Set<String> emptyVideoSet = new HashSet<>();
                            shareHash.put(share.shareId, new Pair<>(share.otherId, new Pair<>(emptyPhotoSet, emptyVideoSet)));
                        }
                    }
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return results;
    }

    /**
     * Applies the public smart-share setting to every album of the trip and to the trip itself. An
     * auto-shared trip always gets friends privacy, otherwise the value of the PUBLIC_OPTIONS
     * entry decides between friends-of-friends and friends.
     */
    public void updateTripAlbumPrivacy(boolean isTripAutoShared, Set<String> tripAlbumIds, HashMap<SmartShareSettings, Boolean> smartShareSettings, String tripId) {

        boolean privacyGranted = false;
        if (!isTripAutoShared) {
            for (Map.Entry<SmartShareSettings, Boolean> privacySetting : smartShareSettings.entrySet()) {
                switch (privacySetting.getKey().getType()) {

                    case PUBLIC_OPTIONS:
                        privacyGranted = privacySetting.getValue();
                        break;

                    default:
                        break;
                }
            }
        }

        // Each album gets its own background privacy task, so these run apart from the trip patch
        // below.
        for (String tripAlbumId : tripAlbumIds) {
            new UpdateAlbumPrivacyTask(tripAlbumId, privacyGranted).executeBackground();
        }

        // The trip is patched on the server with the chosen privacy, and on success the local Trip
        // is refreshed from the response.
        if (tripId != null) {
            RequestParams params = new RequestParams();

            String tripPrivacy;
            if(privacyGranted) {
                tripPrivacy = States.privacy.friendsOf.value();
            } else {
                tripPrivacy = States.privacy.friends.value();
            }
            params.put("privacy", tripPrivacy);

            SyncAPI api = SyncAPI.getInstance();
            String updatePrivacyUrl = SyncAPI.getUserUrlV2("/trips/" + tripId);
            Request request = new Request(updatePrivacyUrl);
            String response = api.patch(request, params);

            if(api.getSuccess()) {
                Trip.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
            }
        }
    }
}

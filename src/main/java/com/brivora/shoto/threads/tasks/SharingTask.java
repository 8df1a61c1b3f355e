/*
 * Shares selected photos and videos with chosen friends and contacts in the background. It either
 * extends each recipient's existing album share or sends one new share request to the server. The
 * constructor copies options from the ShareController and registers the share target id for
 * progress and unsharing. It also marks the album as uploading. doInBackground puts recipients
 * that already have a share into synchronous UpdateShareTasks, posts the rest to "/data/share",
 * and records the resulting share ids with UnShareHelper and SendNotificationHelper. onPostExecute
 * reads the success field set there to start the upload or show a failure, then posts viewer or
 * single-asset events.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;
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
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.EventUploadingEvent;
import com.brivora.shoto.lib.eventbus.events.FaceTaggedPhotosUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options are copied from the controller once at construction, but the album, people and assets
 * are read from the controller again in doInBackground and onPostExecute.
 */
public class SharingTask extends BaseShareTask {

    Boolean fromRequest = false;
    Boolean canDownload = false;
    Boolean singlePhotoSharing = false;
    Boolean photosOnly = false;
    List<AssetInterface> selectedAssets;
    /**
     * Set during doInBackground and read again in onPostExecute, so it also carries the result
     * across threads beside the returned Boolean.
     */
    boolean success = false;
    Boolean shouldUpload = true;
    Album album = null;
    /**
     * Stays empty unless the constructor finds an album and shouldUpload is true, or
     * setShareTargetId is called; UnShareHelper, snackbar and notification calls are all keyed by
     * it.
     */
    String shareTargetId = "";
    ShareController controller;
    String genericFeedCardId = null;
    String TAG = this.getClass().getSimpleName();
    /**
     * Replaced by the controller's map in the constructor; the default only lives until then.
     */
    HashMap<SmartShareSettings, Boolean> smartShareSettings = SmartShareSettings.getDefault();

    public SharingTask(Context context, ShareController controller) {
        this.controller = controller;
        this.fromRequest = controller.getFromRequest();
        this.canDownload = controller.getDownloadable();
        this.singlePhotoSharing = controller.getSinglePhotoSharing();
        this.photosOnly = controller.getPhotoOnly();
        // Defaults are written back into the controller, so the reads below and any later reader
        // of the controller see the same non-null map.
        if (controller.getSmartShareSettings() == null) {
            controller.setSmartShareSettings(SmartShareSettings.getDefault());
        }
        // shouldUpload is true when the controller asks for upload or when the settings map holds
        // true under the quality key; for example getShouldUpload() false with quality true still
        // gives true.
        boolean qualityAsset = controller.getSmartShareSettings().containsKey(SmartShareType.QUALITY_OPTIONS) ? controller.getSmartShareSettings().get(SmartShareType.QUALITY_OPTIONS) : false;
        this.shouldUpload = controller.getShouldUpload() || qualityAsset;
        // Held weakly so a pending task does not keep the caller's Context alive.
        this.context = new WeakReference<>(context);
        this.smartShareSettings = controller.getSmartShareSettings();
        Album controllerAlbum = controller.getAlbum();
        if (controllerAlbum != null) {
            if (shouldUpload) {
                List<AlbumInterface> albumInterface = new ArrayList<>();
                albumInterface.add(controllerAlbum);
                // The target id is derived from a count of 1, this album and the selected people.
                // It is registered for unsharing and for a progress snackbar sized by the selected
                // asset count.
                shareTargetId = Util.getShareTargetId(1, albumInterface, controller.getSelectedPeople());
                UnShareHelper.getInstance().addShareTargetIdForUnShare(shareTargetId, this, controller);
                ShotoSnackBarUtil.enqueueShareProgress(shareTargetId, controller.getSelectedAssets().size());
            }
            // Runs even when no upload will happen, so the album is flagged as uploading and
            // listeners are told before any network work starts.
            GlobalCache.getInstance().getAlbumUploadsInProgress().add(controllerAlbum.albumId);
            EventBus.getDefault().post(new EventUploadingEvent(controllerAlbum.albumId));
            if (!controllerAlbum.shared()) {
                controllerAlbum.shared(true);
            }
        }
        sendAnalyticsOfSmartShare(smartShareSettings);
    }

    public SharingTask(Context context, ShareController controller, String genericFeedCardId) {
        this(context, controller);
        this.genericFeedCardId = genericFeedCardId;
    }

    /**
     * Returns true if at least one UpdateShareTask succeeds or the new share POST succeeds; false
     * when both paths fail or have nothing to do.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        JSONArray contacts = new JSONArray();
        JSONArray otherIds = new JSONArray();
        JSONArray invitedFriends = new JSONArray();
        // Reset so a reused instance cannot carry over a previous result.
        success = false;
        album = controller.getAlbum();
        String albumId = "";
        // With no album the id stays empty here and is taken from the first asset that supplies
        // one in the asset loop.
        if (album != null) {
            albumId = album.albumId;
        }
        // Only Friend and Contact entries contribute ids; any other model type in the set is
        // skipped here.
        Set<String> targetShareIds = new HashSet<>();
        Set<Model> selectedPeople = controller.getSelectedPeople();
        for (Model model : selectedPeople) {
            if (model instanceof Friend) {
                targetShareIds.add(((Friend) model).otherId);
            } else if (model instanceof Contact) {
                targetShareIds.add(((Contact) model).contactId);
            }
        }
        selectedAssets = controller.getSelectedAssets();
        // With "select all" and no explicit list, every active photo and video of the current user
        // in this album is loaded. The list is stored back on the controller, so onPostExecute and
        // the upload see the same assets.
        if (selectedAssets == null && controller.getSelectAllAssets()) {
            selectedAssets = new ArrayList<>();
            List<Photo> photos = new Select().from(Photo.class).where("AlbumId = ? AND Status = ? AND UserId = ?", albumId, States.status.active.value(), Constants.user_id()).execute();
            List<Video> videos = new Select().from(Video.class).where("AlbumId = ? AND Status = ? AND UserId = ?", albumId, States.status.active.value(), Constants.user_id()).execute();
            selectedAssets.addAll(photos);
            selectedAssets.addAll(videos);
            controller.setSelectedAssets(selectedAssets);
        }
        // The first element is taken as the set of recipient ids that still need a share; the
        // second is the lookup passed to isContact.
        Pair friendData = super.generateFriendLists(selectedPeople);
        Map persons = (Map) friendData.second;
        // Copied so that removing recipients covered by existing shares does not change the set
        // inside the pair.
        Set<String> shareePhotoIds = new HashSet<>((Set<String>) friendData.first);
        Set<String> photoIds = new HashSet<>();
        Set<String> videoIds = new HashSet<>();
        for (AssetInterface asset : selectedAssets) {
            // Anything that is not a Photo is counted as a video id.
            if (asset instanceof Photo) {
                photoIds.add(asset.getAssetId());
            } else {
                videoIds.add(asset.getAssetId());
            }
            if (TextUtils.isEmpty(albumId)) {
                albumId = asset.getAlbumId();
            }
            // Every shared asset is set to friends privacy locally, whatever the smart share
            // options say.
            asset.setPrivacy(States.privacy.friends);
        }
        int friendsCount = 0;
        int contactsCount = 0;
        // Any model that is not a Friend is counted as a contact for the analytics call.
        for (Model model : selectedPeople) {
            if (model instanceof Friend) {
                friendsCount++;
            } else {
                contactsCount++;
            }
        }
        AnalyticsLib.sharedAlbum(albumId, friendsCount, contactsCount, canDownload);
        JSONArray allShareeIds = new JSONArray();
        List<UpdateShareTask> updateShareTasks = new ArrayList<>();
        List<Share> allEmptyShares = Collections.emptyList();
        List<Share> albumShares;
        JSONArray photoIdsArray = JsonUtil.toArray(photoIds);
        JSONArray videoIdsArray = JsonUtil.toArray(videoIds);
        boolean shouldUpdateShare = shouldUpdateShareRecord(smartShareSettings);
        Set<String> alreadySharedOtherIds = new HashSet<>();
        // When the settings say existing records should not be updated, no shares are looked up,
        // so every recipient goes through the new share POST.
        if (shouldUpdateShare) {
            albumShares = Share.searchNonDisappearingShareByAlbum(albumId);
        } else {
            albumShares = allEmptyShares;
        }
        for (Share share : albumShares) {
            // Set.add returns false for a repeated otherId, so only the first share found per
            // recipient is extended. For example, with two friends of whom one already has a share
            // on the album, that one gets an UpdateShareTask and is removed here, leaving only the
            // other for the POST.
            if (alreadySharedOtherIds.add(share.otherId)) {
                if (shareePhotoIds.contains(share.otherId)) {
                    JSONArray allPhotoIds = JsonUtil.mergeJSON(photoIdsArray, share.getPhotoIds());
                    JSONArray allVideoIds = JsonUtil.mergeJSON(videoIdsArray, share.getVideoIds());
                    UpdateShareTask updateShareTask = new UpdateShareTask(context, States.status.active, share, allPhotoIds, allVideoIds, fromRequest, canDownload, controller.isViewAndShare());
                    updateShareTask.setShareTargetId(shareTargetId);
                    updateShareTasks.add(updateShareTask);
                    shareePhotoIds.remove(share.otherId);
                    allShareeIds = JsonUtil.mergeJSON(allShareeIds, allPhotoIds);
                    allShareeIds = JsonUtil.mergeJSON(allShareeIds, allVideoIds);
                }
            }
        }
        Set<String> allAssetIds = new HashSet<>();
        allAssetIds.addAll(photoIds);
        allAssetIds.addAll(videoIds);
        List<String> shareIds = new ArrayList<>();
        // Each update runs synchronously on this background thread. One success is enough to make
        // the overall result true. Each successful task's share ids, request params and per-share
        // asset ids are registered for unsharing.
        for (UpdateShareTask task : updateShareTasks) {
            task.setExtraData(allAssetIds, false, smartShareSettings);
            task.executeBackground();
            success = success || task.getSuccess();
            if (task.getSuccess()) {
                Set<String> taskShareIds = task.getShareIds();
                shareIds.addAll(taskShareIds);
                RequestParams shareParams = task.getParams();
                UnShareHelper.getInstance().addShareIdAndTargetShare(shareTargetId, taskShareIds);
                for (String taskShareId : taskShareIds) {
                    Set<String> photoIdsForUnShare = task.getPhotoIds(taskShareId);
                    Set<String> videoIdsForUnShare = task.getVideoIds(taskShareId);
                    UnShareHelper.getInstance().addShareIdAndValues(shareTargetId, taskShareId, shareParams, null, taskShareIds, photoIdsForUnShare, videoIdsForUnShare, task.notificationCodes);
                }
            }
        }
        // The same timestamp is used for both notification paths and the request body; it is null
        // unless the share answers a request.
        String requestedAt = fromRequest ? TimeUtil.getISODate() : null;
        // This modal is queued only when every recipient was covered by existing shares. If some
        // still need a new share, the POST branch queues its own modal instead, and only after a
        // successful response.
        if (!updateShareTasks.isEmpty() && shareePhotoIds.isEmpty()) {
            SendNotificationHelper.getInstance().addNotificationModalWithShares(shareTargetId, albumId, controller.isTagShare(), shareIds, allAssetIds, targetShareIds, false, requestedAt, controller.isViewAndShare(), smartShareSettings, controller.getNotificationId());
        }
        if (!shareePhotoIds.isEmpty()) {
            SyncAPI syncAPI = SyncAPI.getInstance();
            // Recipients are split by isContact into contact ids and other ids. invitedFriends
            // gets the other ids first, then the contacts, and is used only for analytics.
            for (String other_id : shareePhotoIds) {
                if (isContact(other_id, persons)) {
                    contacts.put(other_id);
                } else {
                    otherIds.put(other_id);
                    invitedFriends.put(other_id);
                }
            }
            try {
                for (int i = 0; i < contacts.length(); i++) {
                    invitedFriends.put(contacts.get(i));
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
            try {
                AnalyticsLib.track("Invited friends to album", new EventProperties("friends", invitedFriends.toString(), "contacts", contacts.toString(), "album", albumId));
                // For contacts the SMS event is chosen in order: photo-only sharing, then a named
                // feed card, otherwise an album share.
                if (contacts.length() > 0) {
                    if (photosOnly) {
                        AnalyticsLib.track("photoshare", new EventProperties("medium", "sms"));
                    } else {
                        if (controller != null && !TextUtils.isEmpty(controller.getCardName())) {
                            AnalyticsLib.track("feedcardshare", new EventProperties("medium", "sms", "feed_card", controller.getCardName()));
                        } else {
                            AnalyticsLib.track("albumshare", new EventProperties("medium", "sms"));
                        }
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("v3", true);
                jsonObject.put("s3_version", "v2");
                jsonObject.put("v4", true);
                jsonObject.put("album_id", albumId);
                if (!TextUtils.isEmpty(genericFeedCardId)) {
                    jsonObject.put("generic_feed_card_id", genericFeedCardId);
                }
                // contact_ids with the inviting flag, and other_ids, are sent only when non-empty.
                if (contacts.length() > 0) {
                    jsonObject.put("contact_ids", contacts);
                    jsonObject.put("inviting", true);
                }
                if (fromRequest) {
                    jsonObject.put("requested_at", requestedAt);
                }
                if (otherIds.length() > 0) {
                    jsonObject.put("other_ids", otherIds);
                }
                jsonObject.put("photo_ids", JsonUtil.toArray(photoIds));
                jsonObject.put("video_ids", JsonUtil.toArray(videoIds));
                addDownloadablePhotoIds(jsonObject, JsonUtil.toArray(photoIds), canDownload);
                addDownloadableVideoIds(jsonObject, JsonUtil.toArray(videoIds), canDownload);
                // Smart share options are applied only when there is no album or the album was not
                // reached by invitation; invited albums are always sent with friends privacy.
                if (album == null || !album.invited()) {
                    for (HashMap.Entry<SmartShareSettings, Boolean> entry : smartShareSettings.entrySet()) {
                        boolean isEnabled = entry.getValue();
                        SmartShareSettings settings = entry.getKey();
                        switch (settings.getType()) {
                            case STORY_OPTIONS:
                                if (isEnabled) {
                                    long duration = settings.getValue();
                                    // The setting value is divided by 1000, so 3,600,000 becomes
                                    // 3600. A zero or negative value falls back to 86400.
                                    jsonObject.put("duration", duration > 0 ? duration / 1000 : 86400L);
                                    jsonObject.put("disappearing", true);
                                }
                                break;
                            case PUBLIC_OPTIONS:
                                // If the map has no public entry, no privacy key is sent at all.
                                States.privacy sharePrivacy = States.privacy.friends;
                                if (isEnabled) {
                                    sharePrivacy = States.privacy.friendsOf;
                                }
                                jsonObject.put("privacy", sharePrivacy.value());
                                break;
                            case QUALITY_OPTIONS:
                                if (isEnabled) {
                                    jsonObject.put("quality_photo_ids", JsonUtil.toArray(photoIds));
                                }
                        }
                    }
                } else {
                    jsonObject.put("privacy", States.privacy.friends.value());
                }
                // The album privacy update runs before the POST, so it happens even if the share
                // request then fails.
                if (album != null) {
                    updateAlbumPrivacy(album);
                }
                // The server's raw response is kept, and success is read from the SyncAPI instance
                // right after the call.
                String lastShared = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/data/share"), "/data/share"), jsonObject, context);
                if (syncAPI.getSuccess()) {
                    // Share ids are saved for unsharing before the notification modal and the
                    // response parsing, so a later unshare can find them.
                    saveShareIdForUnShare(lastShared, photoIds, videoIds, jsonObject);
                    SendNotificationHelper.getInstance().addNotificationModal(shareTargetId, albumId, controller.isTagShare(), lastShared, allAssetIds, targetShareIds, false, requestedAt, controller.isViewAndShare(), smartShareSettings, controller.getNotificationId());
                    success = true;
                    super.parseShareResponse(contacts, lastShared, selectedAssets, controller.getSubject());
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        // Face-tag refresh and the app event log only follow a successful share. Exceptions there
        // are reported but do not change the returned result.
        if (success) {
            try {
                sendEventForFaceTaggedPhotos(controller.getNotificationId());
                AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                logger.logEvent("Share with friends");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        return success;
    }

    /**
     * Posts a refresh only when the id is non-empty, the notification exists locally and is of the
     * face-tagged-photos kind.
     */
    protected void sendEventForFaceTaggedPhotos(String notificationId) {
        if (!TextUtils.isEmpty(notificationId)) {
            Notification notification = Notification.searchById(notificationId);
            if (notification != null && notification.kind(States.notificationType.face_tagged_photos)) {
                EventBus.getDefault().post(new FaceTaggedPhotosUpdatedEvent(0, notificationId));
            }
        }
    }

    /**
     * isPublic takes the value of the public option's entry for albums that were not reached by
     * invitation. The privacy task then runs synchronously on the calling thread.
     */
    private void updateAlbumPrivacy(Album album) {
        // Album inviting will always be private(community share).
        boolean isPublic = false;
        if (!album.invited()) {
            for (HashMap.Entry<SmartShareSettings, Boolean> entry : smartShareSettings.entrySet()) {
                boolean isEnabled = entry.getValue();
                SmartShareSettings settings = entry.getKey();
                switch (settings.getType()) {
                    case PUBLIC_OPTIONS:
                        isPublic = isEnabled;
                        break;
                }
            }
        }
        new UpdateAlbumPrivacyTask(album.albumId, isPublic).executeBackground();
    }

    @Override
    protected void createInvite(JSONArray inviterIds, JSONObject jsonObject, AlbumInterface albumInterface) {

    }

    /**
     * model is whichever entry the selected-people set yields first, or null when the set is null
     * or empty.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Model model = null;
        Set<Model> selectedPeopleSet = controller.getSelectedPeople();
        if (selectedPeopleSet != null && !selectedPeopleSet.isEmpty()) {
            model = selectedPeopleSet.iterator().next();
        }
        // If upload started successfully.
        if (this.success && shouldUpload) {
            ShareDataHolder.INSTANCE.startUploading(this.shareTargetId, this.controller);
        } else if (!this.success) {
            // Upload failed, show the error message.
            ShotoSnackBarUtil.enqueueSharingFailed(this.shareTargetId);
        }
        // Album shares notify viewer listeners. Without an album, the first selected asset is
        // reported as a single-asset share, so the asset list must not be empty.
        if (controller.getAlbum() != null) {
            if (this.fromRequest) {
                String albumId = controller.getAlbum() != null ? controller.getAlbum().albumId : "";
                EventBus.getDefault().post(new ElementRequestedEvent(albumId, true, model));
            }
            EventBus.getDefault().post(new AlbumViewersChangedEvent(controller.getAlbum(), model));
        } else {
            AssetInterface asset = controller.getSelectedAssets().get(0);
            EventBus.getDefault().post(new SingleImageSharedEvent(asset.getAssetId(), asset instanceof Photo, model, this.success));
        }
    }

    // Keep a reference of the shareId in memory for UnShare.
    private void saveShareIdForUnShare(String jsonString, Set<String> photoIds, Set<String> videoIds, JSONObject jsonObject) {
        // The share ids come from the "shares" array of the POST response; the request body itself
        // is stored for unsharing rather than RequestParams.
        JSONObject jsonObj = JsonUtil.safeJsonObject(jsonString);
        JSONArray shares = JsonUtil.safeJsonArray(jsonObj, "shares");
        JSONArray notifications = JsonUtil.safeJsonArray(jsonObj, "notifications");
        Set<String> notificationCodes = new HashSet<>();
        Set<String> shareIds = new HashSet<>();
        for (int i = 0; i < shares.length(); i++) {
            try {
                // A share without an id is recorded as an empty string.
                String shareId = shares.getJSONObject(i).optString("id", "");
                shareIds.add(shareId);
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        for (int i = 0; i < notifications.length(); i++) {
            try {
                // Each returned notification is saved locally, and its code is kept so an unshare
                // can refer to it.
                Notification notification = Notification.updateOrCreate(JsonUtil.convertJson(notifications.getJSONObject(i)));
                notificationCodes.add(notification.getCode());
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        // Every share id is registered with the full id set, the photo and video ids and the
        // notification codes of this one request.
        UnShareHelper.getInstance().addShareIdAndTargetShare(shareTargetId, shareIds);
        for (String shareId : shareIds) {
            UnShareHelper.getInstance().addShareIdAndValues(shareTargetId, shareId, null, jsonObject, shareIds, photoIds, videoIds, notificationCodes);
        }
    }

    /**
     * Only replaces the field; anything the constructor already registered under the earlier id
     * stays under that id.
     */
    public void setShareTargetId(String id) {
        this.shareTargetId = id;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}

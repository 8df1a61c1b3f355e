/*
 * Pushes share updates to the server for one or more shares and records what the server sends
 * back. The constructors pick the target shares and seed one shared params object with the status
 * and the asset ids; setExtraData and setShareTargetId must be called before execution to shape
 * smart-share params and the notification. doInBackground resolves the list of shares and sends a
 * PUT for each one with the same params object. For each successful reply it patches album
 * privacy, stores the returned notifications and shares, queues a notification if asked, and hands
 * the reply to the base class parser. onPostExecute then posts an album-viewers event for the
 * album loaded at the end of the background work.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.activeandroid.query.Select;
import com.brivora.shoto.feature.share.SendNotificationHelper;
import com.brivora.shoto.feature.share.UnShareModal;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateShareTask extends BaseShareTask {
    String TAG = this.getClass().getSimpleName();
    /**
     * Each successful server reply adds to these; callers read them through the getters after the
     * task has run.
     */
    Set<String> shareIds = new HashSet<>();
    Set<String> assetIds = new HashSet<>();
    /**
     * Keyed by saved share id; the photo-id set comes from the locally stored share returned by
     * updateOrCreate.
     */
    HashMap<String, Set<String>> photoIds = new HashMap<>();
    HashMap<String, Set<String>> videoIds = new HashMap<>();
    Set<String> notificationCodes = new HashSet<>();
    /**
     * Defaults to sending a notification; only setExtraData can turn it off.
     */
    boolean shouldSendNotification = true;
    /**
     * Passed as-is to the notification helper; the locals of the same name in updateAlbumPrivacy
     * and addSmartShareParams shadow it rather than set it.
     */
    boolean isViewAndShare = false;

    String albumId;
    String userId;
    private String shareId;
    List<Share> givenShares;
    Share share;
    Runnable runnable;
    /**
     * Reset at the start of doInBackground, so a task that is run again reports only the latest
     * run.
     */
    private Boolean success = false;
    private boolean isUnShare = false;
    /**
     * One instance is reused for every share in the loop, so keys set by the constructor,
     * setParams or addSmartShareParams go out with every request.
     */
    RequestParams params = new RequestParams();
    private UnShareModal unShareModal;
    private String shareTargetId;
    private HashMap<SmartShareSettings, Boolean> settings;
    Album album;

    private UpdateShareTask() {
        super();
    }

    /**
     * Targets a single share that is looked up by id at run time; no context is set here, so the
     * request gets whatever context the base class holds.
     */
    public UpdateShareTask(String shareId, States.status status, boolean isUnShare, UnShareModal unShareModal) {
        this(); // calling the basic constructor

        this.shareId = shareId;
        this.isUnShare = isUnShare;
        this.unShareModal = unShareModal;
        params.put("status", status.value());
    }

    /**
     * albumId is taken from the first share, so an empty list throws here; the later album lookup
     * and event use that album even if the shares span several albums.
     */
    public UpdateShareTask(WeakReference<Context> context, States.status status, List<Share> shares) {
        this();

        this.context = context;
        givenShares = shares;
        albumId = shares.get(0).albumId;
        params.put("status", status.value());
    }

    /**
     * The download lists are added by base helpers from the same arrays; requested_at is stamped
     * now, at construction, and not when the task runs.
     */
    public UpdateShareTask(WeakReference<Context> context, States.status status, Share share, JSONArray photoIds,
            JSONArray videoIds, Boolean setRequestedAt, Boolean allowDownloads,
            boolean newlyViewedOnly) {
        this();

        this.context = context;
        albumId = share.albumId;
        this.share = share;

        params.put("status", status.value());

        params.put("photo_ids", photoIds);
        params.put("video_ids", videoIds);

        addDownloadablePhotoIds(params, photoIds, allowDownloads);
        addDownloadableVideoIds(params, videoIds, allowDownloads);

        if (setRequestedAt) {
            params.put("requested_at", TimeUtil.getISODate());
        }
    }

    /**
     * The status is derived from the asset counts: 0 photos and 0 videos gives deleted, while 2
     * photos and 0 videos gives active.
     */
    public UpdateShareTask(WeakReference<Context> context, Share share, JSONArray photoIds, JSONArray videoIds) {
        this();

        this.context = context;
        albumId = share.albumId;
        this.share = share;

        params.put("photo_ids", photoIds);
        params.put("video_ids", videoIds);

        if ((photoIds.length() + videoIds.length()) == 0) {
            params.put("status", States.status.deleted.value());
        } else {
            params.put("status", States.status.active.value());
        }
    }

    /**
     * Must be called before the task executes; settings set here drive both the smart-share params
     * and the privacy patch.
     */
    public void setExtraData(Set<String> assets, boolean shouldSendNotification,
            HashMap<SmartShareSettings, Boolean> settings) {
        this.assetIds = assets;
        this.shouldSendNotification = shouldSendNotification;
        this.settings = settings;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        JSONArray shareInvites = new JSONArray();
        JSONArray albumInvites = new JSONArray();
        JSONArray reshareInvites = new JSONArray();
        List<Share> shares = new ArrayList<>();
        success = false;

        // Precedence is the given list, then the single share object, then the id lookup, and
        // finally every share matching albumId and userId.
        if (givenShares != null) {
            shares = givenShares;
        } else if (share != null) {
            shares.add(share);
        } else {
            if (shareId != null) {
                shares.add(Share.searchById(shareId));
            } else {
                // Return all shares associated with this AlbumId
                shares = Share.searchByData(albumId, userId);
            }
        }
        // Computed once, before the loop, and only when a single share object was given and it was
        // recommended; all other cases pass null to the notification helper.
        String requestedAt = (share != null && share.wasRecommended()) ? TimeUtil.getISODate() : null;
        // The loop variable shadows the share field, so inside the loop share means the current
        // element.
        for (Share share : shares) {
            SyncAPI syncAPI = SyncAPI.getInstance();
            String url = SyncAPI.getUserUrlV2("/shares/" + share.shareId);

            // These puts overwrite the same keys on each pass, so repeating them for every share
            // adds no duplicates.
            params.put("v3", true);
            params.put("v4", true);
            params.put("s3_version", "v2");

            // Does nothing when settings is null; otherwise it writes privacy, quality and story
            // keys into the shared params for this share's album.
            addSmartShareParams(share.albumId, assetIds);
            String response = syncAPI.put(new Request(url, "user/shares"), params, context);

            if (syncAPI.getSuccess()) {

                try {
                    // The privacy patch result is ignored, and a failed patch does not stop the
                    // reply from being processed.
                    updateAlbumPrivacy(share.albumId);
                    JSONObject obj = JsonUtil.safeJsonObject(response);
                    JSONArray savedShares = JsonUtil.safeJsonArray(obj, "shares");
                    JSONArray notifications = JsonUtil.safeJsonArray(obj, "notifications");

                    // Each notification is saved or updated locally and checked before its code is
                    // recorded for getNotificationCodes.
                    for (int i = 0; i < notifications.length(); i++) {
                        Notification notification = Notification
                                .updateOrCreate(JsonUtil.convertJson(notifications.getJSONObject(i)));
                        NotificationUtil.validateNotification(notification);
                        notificationCodes.add(notification.getCode());
                    }

                    // go through shares and build set of newly shared ids
                    // to include in associated notifications
                    Set<String> newlySharedWithIds = new HashSet<>();
                    // If several replies return the same share id, the later reply replaces the
                    // earlier photo and video sets.
                    for (int i = 0; i < savedShares.length(); i++) {
                        Share savedShare = Share.updateOrCreate(JsonUtil.convertJson(savedShares.getJSONObject(i)));
                        shareIds.add(savedShare.shareId);
                        photoIds.put(savedShare.shareId, savedShare.getPhotoIdSet());
                        videoIds.put(savedShare.shareId, savedShare.getVideoIdSet());
                        newlySharedWithIds.add(savedShare.otherId);
                    }

                    // Once set, success stays true even if a later share in the loop fails, so the
                    // result means at least one reply parsed this far.
                    success = true;

                    // With null settings the defaults are used, matching the fallback in
                    // updateAlbumPrivacy.
                    if (shouldSendNotification) {
                        SendNotificationHelper.getInstance().addNotificationModal(
                            shareTargetId,
                            share.albumId,
                            false,
                            response,
                            assetIds,
                            newlySharedWithIds,
                            false,
                            requestedAt,
                            isViewAndShare,
                                settings != null ? settings : SmartShareSettings.getDefault(),
                                null);
                    }

                    super.parseShareResponse(albumInvites, response, getAssetsFromAssetIds(assetIds), null);

                } catch (JSONException e) {
                    // A JSON error before success is set leaves success false for this share; the
                    // loop still goes on to the remaining shares.
                    ExceptionHandler.sendException(e);
                }
            }
        }

        // Loaded here on the background thread so onPostExecute can post the event without a
        // database query; it is null if the album is not stored.
        album = Album.searchByAlbumId(albumId);

        // Runs on the background thread before the result is returned, so any UI work inside it
        // must be posted elsewhere.
        if (runnable != null) {
            runnable.run();
        }

        return success;
    }

    /**
     * Both tables are searched with the same id list, so each id matches in whichever table holds
     * it; videos come before photos in the returned list.
     */
    private List<AssetInterface> getAssetsFromAssetIds(Set<String> assets) {

        String query = ModelUtil.makeQuery(assets.toArray(new String[assets.size()]));

        List<Photo> photos = new Select().from(Photo.class).where("PhotoId IN (" + query + ")")
                .execute();
        List<Video> videos = new Select().from(Video.class).where("VideoId IN (" + query + ")")
                .execute();

        List<AssetInterface> uploadList = new ArrayList<>();
        uploadList.addAll(videos);
        uploadList.addAll(photos);
        return uploadList;
    }

    /**
     * Invited albums always get friends privacy; otherwise a PUBLIC_OPTIONS entry of true gives
     * friendsOf and false gives friends. With no such entry the patch is still sent, but with
     * empty params.
     */
    private boolean updateAlbumPrivacy(String albumId) {
        RequestParams params = new RequestParams();
        boolean isViewAndShare = Album.searchByAlbumId(albumId).invited;

        HashMap<SmartShareSettings, Boolean> settings = this.settings;
        if (settings == null) {
            settings = SmartShareSettings.getDefault();
        }

        if (!isViewAndShare) {
            for (Map.Entry<SmartShareSettings, Boolean> entry : settings.entrySet()) {
                switch (entry.getKey().getType()) {
                    case PUBLIC_OPTIONS:
                        boolean isPublic = entry.getValue();
                        params.put("privacy", isPublic ? States.privacy.friendsOf.value() :
                                States.privacy.friends.value());
                        break;
                }
            }
        } else {
            params.put("privacy", States.privacy.friends.value());
        }

        SyncAPI syncAPI = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/albums/" + albumId);
        syncAPI.patch(new Request(url), params);
        return syncAPI.getSuccess();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The album may be null here if the lookup in doInBackground found nothing.
        EventBus.getDefault().post(new AlbumViewersChangedEvent(album));
    }

    @Override
    protected void createInvite(JSONArray array, JSONObject jsonObject, AlbumInterface albumInterface) {

    }

    public Share getShare() {
        return share;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setShareTargetId(String shareTargetId) {
        this.shareTargetId = shareTargetId;
    }

    public Set<String> getShareIds() {
        return shareIds;
    }

    /**
     * Returns null for a share id that no reply contained.
     */
    public Set<String> getPhotoIds(String shareId) {
        if (photoIds != null) {
            return photoIds.get(shareId);
        }

        return null;
    }

    public Set<String> getVideoIds(String shareId) {
        if (videoIds != null) {
            return videoIds.get(shareId);
        }

        return null;
    }

    /**
     * Invited albums are forced to friends privacy and skip the quality and story options.
     */
    public void addSmartShareParams(final String albumId, Set<String> assets) {

        if (settings == null) {
            return;
        }

        boolean isViewAndShare = Album.searchByAlbumId(albumId).invited;

        if (!isViewAndShare) {
            for (Map.Entry<SmartShareSettings, Boolean> entry : settings.entrySet()) {
                boolean value = entry.getValue();

                switch (entry.getKey().getType()) {
                    case PUBLIC_OPTIONS:
                        params.put("privacy", value ? States.privacy.friendsOf.value() :
                                States.privacy.friends.value());
                        break;
                    case QUALITY_OPTIONS:
                        // mark all assets in upload list as high quality

                        if (value) {
                            // Every id in assets is sent, whether it names a photo or a video.
                            params.put("quality_photo_ids", JsonUtil.toArray(assets));
                        }
                        break;
                    case STORY_OPTIONS:
                        if (value) {
                            long duration = entry.getKey().getValue();
                            // A setting of 30000 gives 30; 5000 gives 5, which the next line
                            // raises to 10; 0 or less gives 10.
                            duration = (duration > 0) ? (duration / 1000) : 10; // 10 second min. default

                            params.put("duration", duration < 10 ? 10 : duration);
                            params.put("disappearing", true);
                        }
                        break;

                }
            }
        } else {
            params.put("privacy", States.privacy.friends.value());
        }
    }

    public RequestParams getParams() {
        return params;
    }

    /**
     * Replacing the params drops the status and asset keys that the constructor put in.
     */
    public void setParams(RequestParams params) {
        this.params = params;
    }


    public Set<String> getNotificationCodes() {
        return notificationCodes;
    }
}

/*
 * Builds the request for the /shares/send_share_notifications endpoint from a
 * SendNotificationModel and posts it off the main thread. doInBackground reads the local database
 * to find recipients who also own media in the album or trip, then maps the smart-share settings
 * into request params. It then checks for wallpaper notifications of the remaining recipients. If
 * any exist, it downloads those wallpapers and sends the request from the download callback, with
 * the saved assets attached. Otherwise it posts directly. callSendShareNotificationsAPI handles
 * the outcome: success stores the returned notifications and posts a completion event, failure
 * hands the model back to SendNotificationHelper, and the share target's job is removed in both
 * cases.
 */
package com.brivora.shoto.feature.share;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceTaggedPhotosUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.share.SendShareNotificationCompletedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JobUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.workers.WallpaperDownloadUtil;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendNotificationAsyncTask extends AsyncTask {
    /**
     * userIds is later pruned with removeAll in doInBackground. shareIds is this task's own set,
     * built in the constructor.
     */
    Set<String> photoIds, userIds, shareIds;
    String requestedAt = "", shareTargetId = "", albumId = "";
    SendNotificationModel model;
    /**
     * Maps each smart-share setting to its on or off state. The setting's type decides which
     * request params it produces.
     */
    private final HashMap<SmartShareSettings, Boolean> settings;

    public SendNotificationAsyncTask(SendNotificationModel model) {
        shareTargetId = model.getShareTargetId();
        photoIds = model.getPhotoIds();
        userIds = model.getUserIds();
        requestedAt = model.getRequestedAt();
        albumId = model.getAlbumId();
        // A fresh HashSet is filled here, so the task's share ids are held apart from the
        // collection the model returns.
        Set<String> shareIds = new HashSet<String>();
        shareIds.addAll(model.getShareIds());
        this.shareIds = shareIds;
        this.model = model;
        this.settings = model.getSettings();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        LogUtil.controlledLog("ZEUS", "doInBackground of SendNotificationAsyncTask");
        HashSet<String> shareBacToUserIds = new HashSet<>();
        // Share-back recipients are only computed when requestedAt is non-empty. Otherwise
        // sharing_back_user_ids is left out of the request.
        if (!TextUtils.isEmpty(requestedAt)) {
            if (model.isTrip()) {
                Trip trip = Trip.searchById(albumId);
                if (trip != null) {
                    Set<String> tripAlbumIds = trip.getAlbumIds();
                    List photoOwnerIds, videoOwnerIds;
                    // Collects the distinct other users who own active photos or videos in any
                    // album of the trip. retainAll then keeps only those who are also recipients.
                    // For example, owners {A, B} and userIds {B, C} give {B}. An id found among
                    // both photo and video owners collapses to one entry in the HashSet.
                    photoOwnerIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "AlbumId", new ModelUtil.ParamsList(tripAlbumIds), "Status = 'active' AND UserId != '" + Constants.user_id() + "'");
                    videoOwnerIds = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "AlbumId", new ModelUtil.ParamsList(tripAlbumIds), "Status = 'active' AND UserId != '" + Constants.user_id() + "'");
                    photoOwnerIds.addAll(videoOwnerIds);
                    photoOwnerIds.retainAll(userIds);
                    shareBacToUserIds.addAll(photoOwnerIds);
                }
            } else {
                // Same owner lookup as the trip case, but limited to the single album given by
                // albumId.
                List photoOwnerIds = ModelUtil.search(Photo.class, "DISTINCT UserId", "Status = 'active' AND AlbumId = ? AND UserId != '" + Constants.user_id() + "'", new String[]{albumId});
                photoOwnerIds.addAll(ModelUtil.search(Video.class, "DISTINCT UserId", "Status = 'active' AND AlbumId = ? AND UserId != '" + Constants.user_id() + "'", new String[]{albumId}));
                photoOwnerIds.retainAll(userIds);
                //Adding all photoowner ids to share back
                shareBacToUserIds.addAll(photoOwnerIds);
            }
        }
        // Final because the wallpaper callback below captures it and may send it later.
        final RequestParams params1 = new RequestParams();
        params1.put("share_ids", new JSONArray(shareIds));
        params1.put("invite_id", new JSONArray());
        params1.put("requested_at", requestedAt);
        if (model.isTrip()) {
            params1.put("trip_id", albumId);
            params1.put("share_back", true);
        } else {
            params1.put("album_id", albumId);
        }
        if (model.isTagShare()) {
            params1.put("tagged_and_share", true);
        }
        // View-and-share overrides tag-share, so the request never carries both flags.
        if (model.isViewAndShare()) {
            params1.remove("tagged_and_share");
            params1.put("view_and_share", true);
        }
        params1.put("am", true);
        params1.put("photo_ids", JsonUtil.toArray(photoIds));
        params1.put("user_ids", JsonUtil.toArray(userIds));
        if (shareBacToUserIds.size() > 0) {
            params1.put("sharing_back_user_ids", JsonUtil.toArray(shareBacToUserIds));
        }

        if (settings != null) {
            Iterator it = settings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                boolean onOff = (boolean) entry.getValue();
                switch (((SmartShareSettings) entry.getKey()).getType()) {
                    case STORY_OPTIONS:
                        if (onOff) {
                            // The stored value is divided by 1000 and floored at 10. For example,
                            // 25000 gives 25, 4000 gives 4 which is raised to 10, and 0 or a
                            // negative value gives 10.
                            long d = ((SmartShareSettings) entry.getKey()).getValue();
                            if (d > 0) {
                                d = d / 1000;
                            } else {
                                d = 10;
                            }
                            if (d < 10) {
                                d = 10;
                            }
                            params1.put("duration", d);
                            params1.put("disappearing", true);
                        }

                        break;
                    // The on state widens privacy to friendsOf. The off state still sends a
                    // privacy value, namely friends.
                    case PUBLIC_OPTIONS:
                        States.privacy privacy;
                        if (onOff) {
                            privacy = States.privacy.friendsOf;
                        } else {
                            privacy = States.privacy.friends;
                        }
                        params1.put("privacy", privacy.value());
                        break;
                    case QUALITY_OPTIONS:
                        if (onOff) {
                            // All photos in the share are listed, not just a subset.
                            params1.put("quality_photo_ids", JsonUtil.toArray(photoIds));
                        }
                        break;
                }


            }
        }

        String kind = States.notificationType.wallpaper_downloaded.value();
        // Recipients who already have a wallpaper_downloaded notification, matched by SubjectId,
        // are dropped before the wallpaper lookup.
        List userIdsDownloadedWallpaper = ModelUtil.getColumnIn(Notification.class, "SubjectId", "SubjectId", new ModelUtil.ParamsList(userIds), "Kind = '" + kind + "'", false);
        userIds.removeAll(userIdsDownloadedWallpaper);
        final List<String> unLockedWallnotificationIds = new ArrayList<>();
        boolean unLockedWallpapers = false;
        List<Notification> notifications = null;
        // Only the remaining recipients are checked for wallpaper notifications. Finding any of
        // them switches the send to the download path.
        if (userIds.size() > 0) {
            String conditionWallpaper = "Kind = '" + States.notificationType.wallpaper.value() + "'" + " AND SubjectId IN(" + ModelUtil.makeQuery(userIds.toArray(new String[0])) + ")";
            notifications = new Select().from(Notification.class).where(conditionWallpaper).execute();
            if (notifications.size() > 0) {
                unLockedWallpapers = true;
            }
        }

        // With unlocked wallpapers, the API call happens later, from the download callback.
        // Without them, it runs right here on this background thread.
        if (unLockedWallpapers) {
            //Download WallPapers
            final List<String> urls = new ArrayList<>();
            final JSONArray unlockWPUserIds = new JSONArray();
            // otherIdsHashList maps each subjectId to its local wallpaper paths. localToUrlMap
            // maps each path back to its source url, so the callback can pair every url with its
            // created asset.
            final HashArrayList<String, String> otherIdsHashList = new HashArrayList<>();
            final HashMap<String, String> localToUrlMap = new HashMap<>();
            for (Notification data : notifications) {
                unlockWPUserIds.put(data.subjectId);
                List<String> itemUrls = JsonUtil.toList(data.getItems());
                urls.addAll(itemUrls);
                for (String url : itemUrls) {
                    // The name is the text between the last "/" and the last ".jpg". For example,
                    // ".../abc.jpg" gives "abc", saved as folder + "abc.jpg". A url without ".jpg"
                    // after its last "/" keeps the whole last part, as WallpaperDownloadUtil names it.
                    int wpNameEnd = url.lastIndexOf(".jpg");
                    // lastIndexOf returns -1 when ".jpg" is absent, and a ".jpg" that sits before
                    // the last slash also falls below the name's start index. Both cases take the
                    // name up to the end of the url.
                    if (wpNameEnd < url.lastIndexOf("/") + 1) {
                        wpNameEnd = url.length();
                    }
                    String wpName = url.substring(url.lastIndexOf("/") + 1, wpNameEnd);
                    otherIdsHashList.put(data.subjectId, WallpaperDownloadUtil.WALLPAPER_DOWNLOAD_FOLDER + wpName + ".jpg");
                    localToUrlMap.put(WallpaperDownloadUtil.WALLPAPER_DOWNLOAD_FOLDER + wpName + ".jpg", url);
                }
                unLockedWallnotificationIds.add(data.notificationId);
            }
            // Every notification adds one entry to unlockWPUserIds, so this holds whenever the
            // branch above is taken.
            if (unlockWPUserIds.length() > 0) {
                params1.put("wp_unlock", true);
                final WallpaperDownloadUtil.PhotoCreatorUtilCallback callback = new WallpaperDownloadUtil.PhotoCreatorUtilCallback() {
                    @Override
                    public void onAssetsCreated(Map<String, String> assets) {
                        // Builds other_ids as {subjectId: {url: asset}}. For example, subject S
                        // with local path P for url U, where assets maps P to X, gives {"S": {"U":
                        // X}}. The request is sent only if at least one subject was collected.
                        try {
                            Set<String> subjectIds = otherIdsHashList.keySet();
                            JSONObject obj1 = new JSONObject();
                            for (String subjectId : subjectIds) {
                                JSONObject obj2 = new JSONObject();
                                List<String> locals = otherIdsHashList.get(subjectId);
                                for (String local : locals) {
                                    String url = localToUrlMap.get(local);
                                    obj2.put(url, assets.get(local));
                                }
                                obj1.put(subjectId, obj2);

                            }
                            if (obj1.length() > 0) {
                                params1.put("other_ids", obj1);
                                callSendShareNotificationsAPIAsync(params1, unLockedWallnotificationIds);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }

                    @Override
                    public void onError() {
                        // On download failure the request still goes out with wp_unlock set, but
                        // without other_ids.
                        callSendShareNotificationsAPIAsync(params1, unLockedWallnotificationIds);

                    }
                };
                new WallpaperDownloadUtil()
                        .downloadWallpapersForUrls(Util.getAnyContext(), urls, null, callback);
            }

        } else {
            callSendShareNotificationsAPI(params1, unLockedWallnotificationIds);
        }
        return null;
    }

    /**
     * Moves the blocking post onto ShareAndRequestTaskExecutor instead of running it on the thread
     * that delivers the download callback.
     */
    private void callSendShareNotificationsAPIAsync(final RequestParams params1, final List<String> unLockedWallnotificationIds) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                callSendShareNotificationsAPI(params1, unLockedWallnotificationIds);
                return null;
            }
        }.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
    }


    /**
     * Posts params1 synchronously and reads the success flag from the SyncAPI singleton straight
     * after the post. Any exception while handling the result is reported, not thrown, and in that
     * case the job removal below is skipped.
     */
    private void callSendShareNotificationsAPI(final RequestParams params1, final List<String> unLockedWallnotificationIds) {
        Log.wtf("JOB_UTIL", "callSendShareNotificationsAPI");
        SyncAPI api = SyncAPI.getInstance();
        String urlString = SyncAPI.getUserUrlV2("/shares/send_share_notifications");
        String response = api.post(new Request(urlString), params1);
        boolean success = api.getSuccess();
        try {
            if (success) {
                // Only view-and-share sends may trigger the face-tagged update event.
                if (model.isViewAndShare()) {
                    sendEventForFaceTaggedPhotos(model.getNotificationId());
                }

                // The pending entry for this share target is cleared before the response is
                // processed.
                SendNotificationHelper.getInstance().removeSendNotification(shareTargetId, true);
                JSONArray notifications = JsonUtil.safeJsonArray(JsonUtil.safeJsonObject(response), "notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    // Each returned notification is upserted into the local store and then
                    // validated.
                    com.brivora.shoto.models.Notification notification = Notification.updateOrCreate(JsonUtil.convertJson(notifications.getJSONObject(i)));
                    NotificationUtil.validateNotification(notification);
                }
                // Marks the unlocked wallpaper notifications as recently updated. This list is
                // empty when no wallpapers were involved.
                NotificationUtil.updateUpdatedRecently(unLockedWallnotificationIds);
                EventBus.getDefault().post(new SendShareNotificationCompletedEvent(shareTargetId));
            } else {
                // On failure, every field of the model is registered again with
                // SendNotificationHelper under the same share target.
                SendNotificationHelper.getInstance().addNotificationModal(model.getShareTargetId(),
                        model.getAlbumId(),
                        model.isTagShare(),
                        model.getResponse(),
                        model.getPhotoIds(),
                        model.getUserIds(),
                        model.isTrip(),
                        model.getRequestedAt(),
                        model.isViewAndShare(),
                        model.getSettings(),
                        model.getNotificationId());
            }
            // Runs after both success and failure, so the job for this share target is removed
            // either way.
            removeJobs(Util.getAnyContext(), shareTargetId);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

    }

    protected void sendEventForFaceTaggedPhotos(String notificationId) {
        // The event is posted only when the id is non-empty, the notification exists locally and
        // its kind is face_tagged_photos.
        if (!TextUtils.isEmpty(notificationId)) {
            Notification notification = Notification.searchById(notificationId);
            if (notification != null && notification.kind(States.notificationType.face_tagged_photos)) {
                EventBus.getDefault().post(new FaceTaggedPhotosUpdatedEvent(1, notificationId));
            }
        }
    }

    private void removeJobs(Context anyContext, String shareTargetId) {
        // Jobs are keyed by the share target id.
        JobUtil.INSTANCE.removeJob(anyContext, shareTargetId);
    }
}

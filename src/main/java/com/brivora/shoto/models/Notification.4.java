package com.brivora.shoto.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.appevents.AppEventsLogger;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.JournalViewActivity;
import com.brivora.shoto.MemoryAlbumActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.RoutingActivity;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.WebViewActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OnBackupAlertEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.workers.AssetBackupWorker;
import com.brivora.shoto.threads.workers.Worker;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notification")
public class Notification extends Model {

    /**
     * The unique constraint with REPLACE means saving a row whose notificationId already exists
     * replaces that row instead of adding a duplicate. The save() in startIntent relies on this.
     */
    @Column(name = "NotificationId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String notificationId;

    @Column(name = "Kind")
    public String kind;

    @Column(name = "TargetId")
    public String targetId;

    @Column(name = "SubjectId")
    public String subjectId;

    @Column(name = "InternalRead")
    public Boolean internalRead;

    @Column(name = "Read")
    public Boolean read;

    private int photoCount;

    private int videoCount;

    private boolean userHasShared = false;

    private ArrayList<String> albumIdsForTrips = null;

    @Column(name = "Message")
    public String message = "";

    /**
     * Returns null for a null album. Otherwise it looks the trip up in the global cache by album
     * id.
     */
    protected Trip getTrip(Album album) {
        if (album == null)
            return null;
        return  GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    /**
     * Shows the backup prompt. Accepting turns on auto-upload and wifi-only upload, and declining
     * posts the event with backup disabled.
     */
    private void openBackupAlert(final Context mContext) {
        final OnBackupAlertEvent event = new OnBackupAlertEvent(true);
        DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
            Boolean value = true;

            PreferencesUtil.setAutoUpload(value);

            PreferencesUtil.setAutoUploadWifi(value);
            // Wifi-only was just set to true, so the backup task is enqueued only while wifi is
            // connected. The enable event is posted only inside this block, so off wifi no event
            // is posted at all.
            if (!PreferencesUtil.getAutoUploadWifi() || Util.getWifiConnected()) {
                UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
                AnalyticsLib.track("Enable Backup");

                try {
                    AppEventsLogger facebookAnalytics = AppEventsLogger.newLogger(CustomApplication.getContext());
                    facebookAnalytics.logEvent("Photo back up is on");
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }

        };
        
        // Reuses the same event instance, flipped to disabled, so listeners see which choice was
        // made.
        DialogInterface.OnClickListener negativeListener = (dialogInterface, i) -> {
            event.setEnableBackup(false);
            EventBus.getDefault().post(event);
        };

        Util.createAlertDialog(mContext, Util.getString(R.string.settings_backup), Util.getString(R.string.shoto_feed_message_backup_alert), positiveListener, negativeListener);
    }

    /**
     * Handles a generic card action by type. Share photos and share link return after showing
     * their UI. Deeplink routes through RoutingActivity. Any other type, including shareImage,
     * ends by launching TimelineActivity. All exceptions are reported and swallowed.
     */
    private void parseGenericAction(final Context context, JSONObject action) {
        try {
            Bundle extras = new Bundle();
            String type = JsonUtil.safeJsonString(action, "type");
            JSONObject params = JsonUtil.safeJsonObject(action, "params");

            Class<?> targetActivity = null;

            if (type.equals(States.genericActionTypes.sharePhotos.value())) {
                JSONArray photosIdS = JsonUtil.safeJsonArray(params, "photo_ids");
                JSONArray videosIdS = JsonUtil.safeJsonArray(params, "video_ids");

                // The array holds both lists, e.g. 3 photo ids and 2 video ids give length 5, with
                // photos at 0–2 and videos at 3–4.
                String[] assets = new String[photosIdS.length() + videosIdS.length()];

                // photo ids first, then video ids after them
                int index = 0;
                for (int i = 0; i < photosIdS.length(); i++, index++) {
                    assets[index] = photosIdS.getString(i);
                }

                for (int i = 0; i < videosIdS.length(); i++, index++) {
                    assets[index] = videosIdS.getString(i);
                }

                PhotosShareDialog shareDialog = new PhotosShareDialog(context, null, assets, 2, null);

                shareDialog.slideUp();
                return;
            }
            else if (type.equals(States.genericActionTypes.deeplink.value())) {
                String deeplink = JsonUtil.safeJsonString(params, "deeplink");
                targetActivity = RoutingActivity.class;

                extras.putBoolean("forcedParse", true);
                extras.putString("data", deeplink);
            }
            else if (type.equals(States.genericActionTypes.shareLink.value())) {
                String link = JsonUtil.safeJsonString(params, "share_link");
                SupportUtil.shareWithOtherApps(context, link);
                return;
            }
            else if (type.equals(States.genericActionTypes.shareImage.value())) {
                // This branch has no return. After posting the share it falls through and also
                // launches TimelineActivity. The image path comes from this notification's message
                // JSON, while the caption comes from the action params.
                ThreadUtil.postToUiThread(new Worker() {
                    @Override
                    public void run() {
                        try {
                            JSONObject messageParams = new JSONObject(Notification.this.message);
                            String pathImage = JsonUtil.safeJsonString(messageParams, "image");
                            String text = JsonUtil.safeJsonString(params, "caption");

                            SupportUtil.shareImage(context, pathImage, true, text, false, "");
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                });
            }

            if (targetActivity == null) {
                targetActivity = TimelineActivity.class;
            }

            Intent mIntent = new Intent(context, targetActivity);

            // Only the deeplink branch sets "data". It becomes the intent URI and is removed so it
            // is not also sent as an extra.
            if (extras.containsKey("data")) {
                mIntent.setData(Uri.parse(extras.getString("data")));
                extras.remove("data");
            }

            mIntent.putExtras(extras);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Brings an existing instance of the activity to the front of the stack.

            context.startActivity(mIntent);
        }
        catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * A null friend shows nothing. The caller still returns true.
     */
    private void showShareWithFriend(Context context, Friend mFriend) {
        if (mFriend == null)
            return;

        FriendShareDialog mFriendShareDialog = new FriendShareDialog(context, mFriend, 0, null, true);
        mFriendShareDialog.slideUp();
    }

    /**
     * Routes a tapped notification by kind, then by target type, to a screen or dialog. It returns
     * false only when a liked or commented asset has no album, or when the in-app update message
     * fails to parse. Otherwise it returns true, even when an exception is caught and reported.
     * Kinds that leave activityLaunch null fall back to TimelineActivity.
     */
    public Boolean startIntent(final Context context) {

        try {
            // mark the notification as read and save
            if (unread()) {
                this.internalRead = false;
                this.read = true;
                this.save();
            }

            // Decide which screen to launch
            Class<?> activityLaunch = null;
            Bundle extras = new Bundle();

            // This only tracks analytics. It is not part of the branch chain, so these kinds still
            // reach their own branches below and may be tracked twice.
            if (kind(States.notificationType.albumInvite) || kind(States.notificationType.photosAdded) || kind(States.notificationType.startSharing)
                    || kind(States.notificationType.photosMemory) || kind(States.notificationType.tripInvite) || kind(States.notificationType.tripPhotosAdded)
                    || kind(States.notificationType.photoLike) || kind(States.notificationType.photoComment)) {
                AnalyticsLib.track("RecievedPhotosCard_View");
            }

            if (kind(States.notificationType.friendJoined)) {
                AnalyticsLib.track("FriendJoinedCard_Tapped");

                activityLaunch = UserProfileViewActivity.class;

                // show me your shoto button
                if (this.getFriend().getSharesCount() != 0) {
                    extras.putBoolean(States.extras.showShare.value(), true);
                }

                extras.putString(States.extras.userId.value(), subjectId);

                extras.putBoolean(States.extras.notification.value(), true);
            }
            else if (kind(States.notificationType.friendJoinedInvite)) {
                AnalyticsLib.track("FriendInvitedJoinedCard_Tapped");

                activityLaunch = UserProfileViewActivity.class;

                extras.putString(States.extras.userId.value(), subjectId);

                extras.putBoolean(States.extras.notification.value(), true);
            }
            else if (kind(States.notificationType.firstPhotosReceived)
                    || kind(States.notificationType.firstPhotosShared)
                    || kind(States.notificationType.photosDownloaded) && targetType(States.targetType.album)
                    || kind(States.notificationType.requestedPhotos) && targetType(States.targetType.album)
                    || kind(States.notificationType.publicShare) && targetType(States.targetType.album)
                    || kind(States.notificationType.albumChange) && targetType(States.targetType.album)) {

                if (kind(States.notificationType.albumChange)) {
                    AnalyticsLib.track("AlbumTitleCoverChangedCard_Tapped");
                }

                activityLaunch = AlbumViewActivityNew.class;
                extras.putString(States.extras.albumId.value(), targetId);
            }
            else if (kind(States.notificationType.albumInvite) || kind(States.notificationType.photosAdded)) {
                activityLaunch = AlbumViewActivityNew.class;
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putBoolean("forceOpenActivitiesTab", true);
            }
            else if (kind(States.notificationType.tripMilestone)) {

                activityLaunch = AlbumViewActivityNew.class;

                // albumIdsForTrips is not persisted and starts null, so the list put here can be
                // null.
                extras.putStringArrayList(States.extras.albumIdList.value(), albumIdsForTrips);
            }
            else if (kind(States.notificationType.photoComment) || kind(States.notificationType.photoLike)) {

                if (kind(States.notificationType.photoLike)) {
                    AnalyticsLib.track("FriendLikedCard_Tapped");
                }
                else if (kind(States.notificationType.photoComment)) {
                    AnalyticsLib.track("FriendCommentedCard_Tapped");
                }

                AssetInterface clickedAsset = null;

                clickedAsset = this.getPhoto();

                if (clickedAsset == null) {
                    clickedAsset = this.getVideo();
                }

                Album asset = clickedAsset.getAlbum();

                if (asset == null) {
                    return false;
                }

                List<Photo> photos = asset.photos();
                List<Video> videos = asset.videos();

                List<AssetInterface> assets = new ArrayList<>();
                assets.addAll(photos);
                assets.addAll(videos);

                int currentPosition = 0;

                // The position is an index into photos followed by videos, e.g. with 4 photos the
                // 2nd video is 5. If no id matches, the position stays 0.
                for (int i = 0; i < assets.size(); i++) {
                    AssetInterface photo = assets.get(i);
                    if (photo.getAssetId().equals(clickedAsset.getAssetId())) {
                        currentPosition = i;
                        break;
                    }
                }

                extras.putString(States.extras.albumId.value(), clickedAsset.getAlbumId());
                extras.putInt(States.extras.currentPosition.value(), currentPosition);
                extras.putString(States.extras.currentPhotoId.value(), clickedAsset.getAssetId());
                extras.putBoolean(States.extras.showComments.value(), true);

                activityLaunch = SingleImageActivity.class;
            }
            else if (kind(States.notificationType.photosMemory)) {

                // Memory
                activityLaunch = MemoryAlbumActivity.class;
                // Passes this notification's own id rather than targetId.
                extras.putString(States.extras.notificationId.value(), this.notificationId);
                extras.putBoolean(States.extras.disableSharing.value(), true);
            }
            else if (kind(States.notificationType.startSharing)) {

                activityLaunch = AlbumViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                // The share prompt is shown only when userHasShared is false. That field is not
                // persisted and starts false.
                if (!userHasShared) {
                    extras.putBoolean(States.extras.showShare.value(), true);
                }
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putString(States.extras.friendId.value(), subjectId);
            } else if (kind(States.notificationType.photosRequest)) {

                if (targetType(States.targetType.share)) {
                    activityLaunch = AlbumViewActivityNew.class;
                    extras.putBoolean(States.extras.notification.value(), true);
                    extras.putBoolean(States.extras.showRequest.value(), true);
                    extras.putString(States.extras.shareId.value(), targetId);
                    extras.putString(States.extras.albumId.value(), getShare().albumId);
                } else if (targetType(States.targetType.friend)) {
                    showShareWithFriend(context, getFriend());
                    return true;
                } else if (targetType(States.targetType.trip)) {
                    activityLaunch = TripViewActivityNew.class;
                    extras.putBoolean(States.extras.showRequest.value(), true);
                    extras.putString(States.extras.userId.value(), subjectId);
                    extras.putString(States.extras.tripId.value(), targetId);
                }

                // Verify if there are any assets
                if ((photoCount + videoCount)>0) {
                    extras.putBoolean(States.extras.showRequest.value(), false);
                }

            }
            else if (isTrip() || kind(States.notificationType.photosDownloaded) && targetType(States.targetType.trip)
                    || kind(States.notificationType.requestedPhotos) && targetType(States.targetType.trip)
                    || kind(States.notificationType.publicShare) && targetType(States.targetType.trip)) {

                activityLaunch = TripViewActivityNew.class;
                extras.putString(States.extras.tripId.value(), targetId);
            }
            else if (isEnvelope() || kind(States.notificationType.photosDownloaded) && targetType(States.targetType.envelope)) {

                // Filter by envelope Type
                if (kind(States.notificationType.envelopeSubmit)) {
                    AnalyticsLib.track("EventSubmitCard_Tapped");
                    activityLaunch = TimelineActivity.class;
                }
                else {
                    activityLaunch = EventViewActivityNew.class;

                    if (kind(States.notificationType.envelopeCreated)) {

                        extras.putBoolean(States.extras.showInvite.value(), true);

                    } else if (kind(States.notificationType.envelopeEnded)) {

                        AnalyticsLib.track("EventEndedCard_Tapped");

                        extras.putBoolean(States.extras.showShare.value(), false);
                    } else if (kind(States.notificationType.envelopeStarted)) {

                        AnalyticsLib.track("EventStartedCard_Tapped");

                        extras.putBoolean(States.extras.showShare.value(), false);
                    } else if (kind(States.notificationType.envelopeJoined)) {

                        extras.putBoolean(States.extras.showShare.value(), false);
                    }
                }

                extras.putString(States.extras.envelopeId.value(), targetId);
            }
            else if (isDiscoverRealtime()) {

                AnalyticsLib.track("RealTimeCard_ShareTapped");

                activityLaunch = AlbumViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                extras.putBoolean(States.extras.showShare.value(), true);
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putString(States.extras.friendId.value(), subjectId);
            }
            else if (kind(States.notificationType.web)) {
                // Web View Activity
                activityLaunch = WebViewActivity.class;
                extras.putString("url", targetId);
            }
            else if (kind(States.notificationType.friendSubmit)) {

                activityLaunch = UserProfileViewActivity.class;
                extras.putBoolean(States.extras.showShare.value(), true);
                extras.putString(States.extras.friendId.value(), targetId);
                extras.putBoolean(States.extras.notification.value(), true);

                JSONArray items = getItems();
                // The items array must hold the after-share URL at index 0 and the photo count at
                // index 1. A missing entry throws, which is caught below, and then nothing is
                // launched.
                extras.putString(States.extras.afterShareUrl.value(), items.getString(0));
                extras.putInt(States.extras.photoCount.value(), items.getInt(1));
                extras.putBoolean(States.extras.forceShare.value(), true);
            }
            else if (kind(States.notificationType.google_photo_sync)) {
                activityLaunch = TimelineActivity.class;
                extras.putString("view", "timeline");
            }
            else if (kind(States.notificationType.dropbox_sync)) {
                activityLaunch = TimelineActivity.class;
                extras.putString("view", "timeline");
            }
            else if (kind(States.notificationType.genericMessage)) {

                activityLaunch = TimelineActivity.class;
                extras.putString("view", "timeline");
            }
            else if (kind(States.notificationType.enable_backup)) {
                openBackupAlert(context);
                return true;
            }
            else if (kind(States.notificationType.banner)) {

                JSONArray items = getItems();

                // Item 0 is the URL and item 3 the target type. With fewer than 4 items no
                // activity is set, and the timeline opens instead.
                if(items.length() >=4) {
                    String url = items.getString(0);
                    String targetType = items.getString(3);
                    States.targetType.web.value().equalsIgnoreCase(targetType);
                    // Web View Activity
                    extras.putString("url", url);
                    activityLaunch = WebViewActivity.class;
                }

            }
            else if (kind(States.notificationType.journal)) {
                activityLaunch = JournalViewActivity.class;
                extras.putBoolean(States.extras.notification.value(), true);
                extras.putString(States.extras.notificationId.value(), this.notificationId);
            }
            else if (kind(States.notificationType.swappable_journal)) {
                activityLaunch = AlbumViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putBoolean("fromSwappable", true);
            }
            else if (kind(States.notificationType.friendTravelling)) {
                // Any other target type leaves activityLaunch null, so the timeline opens.
                if (targetType(States.targetType.user)) {
                    activityLaunch = UserProfileViewActivity.class;
                    extras.putBoolean(States.extras.showRequest.value(), true);
                    extras.putString(States.extras.userId.value(), subjectId);
                }
            }
            else if (kind(States.notificationType.askGDrivePermission)) {
                // No activity is set here, so after opening Drive the timeline is launched as
                // well.
                Util.openGDrive(context);
            }
            else if (kind(States.notificationType.askDropboxPermission)) {
                // No activity is set here, so after opening Dropbox the timeline is launched as
                // well.
                Util.openDropbox(context);
            }
            else if (kind(States.notificationType.friendJournalCard)) {
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
                return true;
            }
            else if (kind(States.notificationType.genericCard)) {
                // The message field holds JSON for this kind. parseGenericAction reports its own
                // exceptions, so this branch always returns true.
                JSONObject action = JsonUtil.safeJsonObject(new JSONObject(message), "action");

                parseGenericAction(context, action);

                return true;
            }
            else if (kind(States.notificationType.inAppAction)) {
                // A web target only checks for an app update and returns without opening a screen.
                if (targetType(States.targetType.web)) {
                    try {
                        JSONObject messageParams = new JSONObject(message);

                        String currentVersionName = JsonUtil.safeJsonString(messageParams, "version_name");

                        if (!TextUtils.isEmpty(currentVersionName)) {
                            String appVersionName = Util.getAppVersionName(Util.getAnyContext());

                            // Versions are compared as plain strings, character by character. For
                            // example, "1.2.0" sorts before "1.3", so the Play Store opens only
                            // when the installed name sorts before version_name.
                            if (appVersionName.compareTo(currentVersionName) < 0) {
                                Util.openPlayStore(Util.getAnyContext());

                                AnalyticsLib.track("Update framework notification tapped");
                            }
                        }

                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                        return false;
                    }
                    return true;
                } else if (targetType(States.targetType.user)) {
                    activityLaunch = UserProfileViewActivity.class;

                    extras.putString(States.extras.userId.value(), targetId);

                    AnalyticsLib.track("Friend is back on Shoto notification tapped");
                }
            }
            else if (kind(States.notificationType.peekCardRequest)) {
                activityLaunch = TripViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                extras.putString(States.extras.tripId.value(), targetId);
            }
            else if (kind(States.notificationType.friendTravellingRequested)) {
                activityLaunch = TripViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                extras.putString(States.extras.tripId.value(), targetId);
            }
            else if (kind(States.notificationType.autoHiddenPhotosLocal)) {

                // Only a successful verification opens HiddenPhotosActivity, marked as
                // authenticated. Error and exit do nothing.
                HiddenPhotosVerificationCallback callback = new HiddenPhotosVerificationCallback() {

                    @Override
                    public void onVerificationSuccess() {
                        Intent mIntent = new Intent(context, HiddenPhotosActivity.class);
                        mIntent.putExtra("authenticated", true);
                        context.startActivity(mIntent);
                    }

                    @Override
                    public void onVerificationError() {

                    }

                    @Override
                    public void onVerificationExited() {

                    }
                };

                Util.openHidden(context, callback, true);
                return true;
            }

            if (activityLaunch == null) {
                activityLaunch = TimelineActivity.class;
            }

            Intent mIntent = new Intent(context, activityLaunch);

            if (extras.containsKey("data")) {
                mIntent.setData(Uri.parse(extras.getString("data")));
                extras.remove("data");
            }

            mIntent.putExtras(extras);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Brings an existing instance of the activity to the front of the stack.

            context.startActivity(mIntent);
        }
        catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return true;
    }
}

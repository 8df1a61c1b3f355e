package com.brivora.shoto.models;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapLoopCompleteEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.pojo.TempUser;
import com.brivora.shoto.presenter.notifications.NotificationRichMediaHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notification")
public class Notification extends Model {

    /**
     * Values for reminderState. It is not a column, so it starts at UNKNOWN (3) on every load.
     */
    public static final int ABLE_TO_REMIND = 1;
    public static final int UNABLE_TO_REMIND = 0;
    public static final int ALREADY_REMINDED = 2;
    public static final int UNKNOWN = 3;

    @Column(name = "Code")
    public String code;
    Contact contact;
    @Column(name = "CreatedAt")
    public String createdAt;
    private Envelope envelope;
    @Column(name = "InternalRead")
    public Boolean internalRead;
    @Column(name = "ItemsType")
    public String itemsType;
    @Column(name = "Kind")
    public String kind;
    @Column(name = "LastUpdated")
    public String lastUpdated;
    protected String lockedPhotosShareId;
    private int myPhotoCount;
    private int myVideoCount;
    /**
     * Saving a second row with the same NotificationId replaces the stored row instead of adding
     * one. This is what lets the generated ids below update a single card.
     */
    @Column(name = "NotificationId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String notificationId;
    @Column(name = "ObjectIds")
    public String objectIds;
    private int photoCount;
    @Column(name = "Read")
    public Boolean read;
    @Column(name = "RemindedAt")
    public String remindedAt;
    @Column(name = "Status")
    public String status;
    @Column(name = "SubjectId")
    public String subjectId;
    @Column(name = "SubjectType")
    public String subjectType;
    @Column(name = "TargetId")
    public String targetId;
    @Column(name = "TargetType")
    public String targetType;
    ArrayList<TempUser> tempUserList;
    @Column(name = "Type")
    public String type;
    @Column(name = "UpdatedRecently")
    public Integer updatedRecently;
    @Column(name = "UserId")
    public String userId;
    private int videoCount;
    @Column(name = "ViewStatus")
    public String viewStatus;

    public int reminderState = UNKNOWN;

    protected List<AssetInterface> myAssets = null;

    boolean friendShared = false;
    String TAG = getClass().getSimpleName();
    Set<String> envelopePhotoUrl = new HashSet<>();
    Set<String> envelopeAvatarUrlList = new HashSet<>();
    private boolean hasSwapped = false;
    private boolean userHasShared = false;
    private boolean hasInvited = false;
    private boolean hasRequested = false;
    private boolean actionComplete = false;
    private boolean hasGenericImage = false;
    private boolean isFaceCard = false;
    private boolean hiddenPhotos = false;
    private String nCoverTitle = null;
    private String nCoverSubtitle = null;
    private String nCardSubtitle = null;
    private String button2Text = null;
    private List<AssetInterface> coverAssets = null;
    private List<Friend> friendsList = null;
    private List<String> faceIds = null;
    private ArrayList<String> albumIdsForTrips = null;
    private List<Trip> trips = new ArrayList<>();
    private int totalFriends = 0;
    private boolean isFbConnected = false;
    @Column(name = "Message")
    public String message = "";
    @Column(name = "ItemsId")
    public String itemsId = "";
    @Column(name = "UpdatedAt")
    public String updatedAt = "";
    @Column(name = "Visibility")
    public Integer visibility = States.notificationVisibility.normal.value();

    /**
     * executeSingle returns the first match or null. NotificationId is unique, so at most one row
     * matches.
     */
    public static Notification searchById(String notificationId) {
        return new Select()
                .from(Notification.class)
                .where("NotificationId = ?", notificationId)
                .executeSingle();
    }

    /**
     * LastUpdated is a text column, so DESC orders by string comparison of the stored values.
     */
    public static List<Notification> getAll() {
        return new Select().from(Notification.class).orderBy("LastUpdated DESC").execute();
    }

    /**
     * Only rows whose UpdatedRecently equals the valid state are returned, newest LastUpdated
     * first.
     */
    public static List<Notification> getAllValid() {
        return new Select().from(Notification.class).where("UpdatedRecently = ?", States.notificationState.valid.value()).orderBy("LastUpdated DESC").execute();
    }

    // UPDATEORCREATE Update or create Notification from a hashmap
    public static Notification updateOrCreate(Map<String, Object> notificationHash) {
        return updateOrCreate(notificationHash, null);
    }

    /**
     * Passing myNotification skips the lookup by id. Otherwise the stored row with the same id is
     * used, and a new one is created when none exists.
     */
    public static Notification updateOrCreate(Map<String, Object> notificationHash, Notification myNotification) {
        String notificationId = (String) notificationHash.get("id");
        // A JSON null or missing message compares as "". items_ids of any type is compared by its
        // toString form.
        String message = (notificationHash.get("message") == null || notificationHash.get("message").equals(JSONObject.NULL)) ? "" : (String) notificationHash.get("message");
        String itemsIds = (notificationHash.get("items_ids") == null) ? "" : notificationHash.get("items_ids").toString();
        if (TextUtils.isEmpty((String) notificationHash.get("kind")) && myNotification == null) {
            myNotification = Notification.searchById(notificationId);
        }
        String updatedAt = (String) notificationHash.get("updated_at");
        if (myNotification == null) {
            myNotification = Notification.searchById(notificationId);
        }
        // The itemsId is captured before createFromHash runs, because that call overwrites the
        // fields. Only stored mediaCreated rows keep their old value, which is restored after the
        // copy.
        String oldItemsId = "";
        if (myNotification != null && myNotification.kind(States.notificationType.mediaCreated)) {
            oldItemsId = myNotification.itemsId;
        }
        Boolean myNotificationUpdated = false;
        // This snapshot of the stored state is taken before the incoming values are applied. It
        // drives the save decision, the lastUpdated comparison, and handleMediaCreated. A new row
        // compares against this empty map.
        Map<String, Object> oldNotificationHash = new HashMap<String, Object>();
        if (myNotification != null) {
            oldNotificationHash = myNotification.toHash();
        }

        Boolean createdKind = false;
        if (myNotification == null) {
            myNotification = new Notification();
            myNotification.message = "";
            // New and changed rows are marked updated rather than valid, so getAllValid leaves
            // them out until their state is set to valid again.
            myNotification.updatedRecently = States.notificationState.updated.value();
            createdKind = true;
        } else if (!myNotification.message.equals(message) || !myNotification.itemsId.equals(itemsIds) || !myNotification.updatedAt.equals(updatedAt)) {
            myNotification.updatedRecently = States.notificationState.updated.value();
            myNotificationUpdated = true;
        }
        JsonUtil.createFromHash(notificationHash, myNotification);

        myNotification.notificationId = notificationId;
        myNotification.itemsId = itemsIds;

        // createFromHash has just overwritten itemsId with the incoming value, so for a stored
        // mediaCreated row the earlier non-empty itemsId is put back. For that kind, incoming
        // items_ids never replace a list that is already set.
        if (myNotification.kind(States.notificationType.mediaCreated) && !TextUtils.isEmpty(oldItemsId)) { // Keep the existing itemsId for mediaCreated notifications
            myNotification.itemsId = oldItemsId;
        }

        // If the hash has no visibility key, visibility is reset to normal. A hidden row therefore
        // reappears unless the server sends visibility again or the status check below hides it.
        if (!notificationHash.containsKey("visibility")) {
            myNotification.visibility = States.notificationVisibility.normal.value();
        }
        if (TextUtils.isEmpty(myNotification.viewStatus)) {
            myNotification.viewStatus = States.notificationViewStatus.unseen.value();
        }

        // The row is saved only when toHash differs from the snapshot. A new row is compared
        // against an empty map, so it is saved whenever toHash returns any entry.
        if (propertiesChanged(oldNotificationHash, myNotification.toHash())) {
            myNotification.save();
        }

        // status must be non-null after the copy. Hidden or deleted rows are forced to hidden
        // visibility and failed validity, and are saved even when nothing else changed.
        if (myNotification.status.equals(States.status.hidden.value()) || myNotification.status.equals(States.status.deleted.value())) {
            myNotification.visibility = States.notificationVisibility.hidden.value();
            myNotification.setValidity(States.notificationState.failed);
            myNotification.save();
        }

        // mediaCreated returns here. It skips the created event, the analytics calls, the
        // swap-loop check and validateNotification. Only a stored row whose lastUpdated moved is
        // unhidden and announced.
        if (myNotification.kind(States.notificationType.mediaCreated)) {
            new NotificationRichMediaHelper().handleMediaCreated(oldNotificationHash, myNotification);
            if (!createdKind && !oldNotificationHash.get("lastUpdated").equals(myNotification.lastUpdated)) {
                myNotification.unhide();
                EventBus.getDefault().post(new NotificationUpdatedEvent(myNotification));
            }
            return myNotification;
        }

        if (createdKind) {
            AnalyticsLib.track("Notifications Panel - Notification Received");
            EventBus.getDefault().post(new NotificationCreatedEvent(myNotification));
            if (myNotification.kind(States.notificationType.photosMemory)) {
                AnalyticsLib.albumReceivedMemory("regular", myNotification.notificationId, myNotification.getItems().length());
            } else if (myNotification.kind(States.notificationType.photosAdded)) {
                Album album = myNotification.getAlbum();
                if (album != null) {
                    album.setLastPhotosAdded(myNotification.subjectId, myNotification.getItems().length());
                }
            }
        } else if (!oldNotificationHash.get("lastUpdated").equals(myNotification.lastUpdated)) {
            myNotification.unhide();
            EventBus.getDefault().post(new NotificationUpdatedEvent(myNotification));
        }

        // This branch applies only to photosRequest notifications that target a share or a trip.
        // It runs only while the swap-loop dialog has not been shown and no swap-loop data is
        // stored. Once data is stored below, later calls skip it.
        if (myNotification.kind(States.notificationType.photosRequest) && (myNotification.targetType(States.targetType.share) || myNotification.targetType(States.targetType.trip)) && !PreferencesUtil.getSwapLoopCompleteDialogShown() && PreferencesUtil.getSwapLoopCompleteData() == null) {
            Share share = myNotification.getShare();
            if (share != null && share.wasRecommended() && share.status(States.status.active) && share.requested()) {
                // The swap counts as done when the other user has an active photo in the shared
                // album, or failing that an active video.
                boolean swapped = (new Select().from(Photo.class).where("AlbumId = ? AND Status = ? AND UserId = ?", share.albumId, States.status.active.value(), share.otherId).exists()) ? true : new Select().from(Video.class).where("AlbumId = ? AND Status = ? AND UserId = ?", share.albumId, States.status.active.value(), share.otherId).exists();

                if (swapped) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("album_id", share.albumId);
                        jsonObject.put("friend_id", share.otherId);

                        // The data is stored before the event is posted and the local card is
                        // created. Any exception is reported and not rethrown, so the caller still
                        // gets the notification.
                        PreferencesUtil.setSwapLoopCompleteData(jsonObject);

                        EventBus.getDefault().post(new SwapLoopCompleteEvent());
                        createSwapCompleteNotification(States.targetType.album.value(), share.albumId);
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        }

        if (myNotificationUpdated) {
            NotificationUtil.validateNotification(myNotification);
        }
        if (createdKind) {
            if (myNotification.kind(States.notificationType.discoverRealtime)) {
                AnalyticsLib.track("Realtime generated");
            } else if (myNotification.kind(States.notificationType.inAppAction)) {
                if (myNotification.targetType(States.targetType.web)) {
                    try {
                        JSONObject message1 = new JSONObject(myNotification.message);
                        String versionName = JsonUtil.safeJsonString(message1, "version_name");
                        if (!TextUtils.isEmpty(versionName)) {
                            // This tracks only when the installed version name sorts before
                            // version_name, compared as plain strings.
                            if (Util.getAppVersionName(Util.getAnyContext()).compareTo(versionName) < 0) {
                                AnalyticsLib.track("Update framework notification generated");
                            }
                        }
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                } else if (myNotification.targetType(States.targetType.user)) {
                    AnalyticsLib.track("Friend is back on Shoto notification generated");
                } else if (myNotification.targetType(States.targetType.delta)) {
                    AnalyticsLib.track("backupgenerate");
                }
            } else if (myNotification.kind(States.notificationType.genericCard)) {
                try {
                    JSONObject jsonObject = new JSONObject(myNotification.message);
                    jsonObject = JsonUtil.safeJsonObject(jsonObject, "generic_card_data");
                    String title = JsonUtil.safeJsonString(jsonObject, "title");
                    JSONArray array = JsonUtil.safeJsonArray(jsonObject, "actions");
                    boolean congratsCard = false;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject action = array.getJSONObject(i);
                        String type = JsonUtil.safeJsonString(action, "type");
                        if (!TextUtils.isEmpty(type) && type.equals(States.genericActionTypes.rewards.value())) {
                            congratsCard = true;
                            break;
                        }
                    }
                    // The "50" check runs before the "10" check, so a title that contains both
                    // counts as a points card. A rewards card whose title has neither is not
                    // tracked.
                    if (congratsCard) {
                        if (title.contains("50")) {
                            AnalyticsLib.track("Points Card Generated");
                        } else if (title.contains("10")) {
                            AnalyticsLib.track("Sub Task Completed Card Generated");
                        }
                    }

                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

            }
            // This is tracked for every newly created row except mediaCreated, which has already
            // returned.
            AnalyticsLib.track("Generated Card Received", new EventProperties("card type", myNotification.kind));
        }
        return myNotification;
    }

    /**
     * Map equality, so any differing value, or any key present in only one map, counts as a
     * change.
     */
    public static Boolean propertiesChanged(Map<String, Object> notificationHash1, Map<String, Object> notificationHash2) {
        return !notificationHash1.equals(notificationHash2);
    }


    public static Notification searchByCode(String code) {
        return new Select()
                .from(Notification.class)
                .where("Code = ?", code)
                .executeSingle();
    }

    /**
     * Fetches the notification for a code from the server and upserts it locally. The Code column
     * itself is never queried here.
     */
    public static Notification getByCode(String code) {
        Notification notification = null;
        SyncAPI syncApi = SyncAPI.getInstance();
        Request request = new Request(SyncAPI.getUserUrl("/n/" + code), "users/notifications/code");
        String response = syncApi.get(request);
        if (syncApi.getSuccess()) {
            JSONObject jsonObject = JsonUtil.safeJsonObject(response);
            notification = Notification.updateOrCreate(JsonUtil.convertJson(jsonObject));
            // updateOrCreate has already posted NotificationCreatedEvent for a row new to the
            // table, except mediaCreated. In that case listeners receive it twice. Returns null
            // when the request fails.
            EventBus.getDefault().post(new NotificationCreatedEvent(notification));
        }
        return notification;
    }

    // Notification kinds to exclude
    public static String getExcludedNotificationKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.banner.value()
        });
    }

    // Notification kinds to exclude from the outbox
    public static String getExcludedOutboxNotificationKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.banner.value(),
                States.notificationType.photosRequest.value(),
                States.notificationType.albumChange.value(),
                States.notificationType.sharedPhoto.value(),
                States.notificationType.inviteToApp.value(),
                States.notificationType.journalCard.value(),
                States.notificationType.activityLog.value(),
                States.notificationType.inviteToEnvelope.value(),
                States.notificationType.swappable_journal.value(),
                States.notificationType.face_tagged_photos.value(),
                States.notificationType.startSharing.value(),
                States.notificationType.discoverRealtime.value(),
                States.notificationType.requestPhotos.value(),
                States.notificationType.request_new_photos.value(),
                States.notificationType.requestedPhotos.value(),
                States.notificationType.swapCompleteLocal.value(),
                States.notificationType.envelopeFirstPhoto.value(),
                States.notificationType.sharedPhoto.value(),
                States.notificationType.friendJoined.value(),
                States.notificationType.sharedPhotoReminder.value(),
                States.notificationType.photosDownloaded.value()
        });
    }

    public static String getOutboxKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.sharedPhoto.value(),
                States.notificationType.inviteToApp.value(),
                States.notificationType.friendTravellingRequested.value(),
                States.notificationType.journalCard.value(),
                States.notificationType.activityLog.value()
        });
    }
    public static String getMyActivityOutboxKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.sharedTaggedPhotos.value(),
                States.notificationType.facePhotosRequested.value(),
                States.notificationType.envelopeCreated.value(),
                States.notificationType.envelopeJoined.value(),
                States.notificationType.envelopePhotosAdded.value(),
                States.notificationType.inviteToEnvelope.value(),
                States.notificationType.inviteToApp.value(),
                States.notificationType.friendTravellingRequested.value(),
                States.notificationType.userProfile.value(),
                States.notificationType.feedPost.value(),
                States.notificationType.photosDownloaded.value()
        });
    }

    public static String getMyActivityOutboxKindsForActivityType(){
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.sharedPhoto.value(),
                States.notificationType.photoLike.value(),
                States.notificationType.photoComment.value(),
                States.notificationType.sharedPhotosAction.value(),
                States.notificationType.sharedTaggedPhotos.value(),
                States.notificationType.mediaCreated.value()
        });
    }

    public static String getOutboxKindsForActivityType() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.photoLike.value(),
                States.notificationType.tripInvite.value(),
                States.notificationType.envelopeJoinReminder.value(),
                States.notificationType.friendJoinedEnvelope.value(),
                States.notificationType.photoComment.value()
        });
    }

    public static String getTestingOutboxKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.facePhotosRequested.value(),
                States.notificationType.inviteToEnvelope.value()
        });
    }

    public static String getNotificationOutboxKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.envelopeStarted.value(),
                States.notificationType.facePhotosReminder.value(),
                States.notificationType.friendInvitedEnvelope.value(),
                States.notificationType.envelopeEnded.value(),
                States.notificationType.envelopeSubmit.value(),
                States.notificationType.envelopePhotosAdded.value(),
                States.notificationType.envelopeJoinReminder.value(),
                States.notificationType.userProfile.value(),
                States.notificationType.albumChange.value(),
                States.notificationType.friendTravelling.value(),
                States.notificationType.tripPhotosAdded.value(),
                States.notificationType.sharedPhotoReminder.value(),
                States.notificationType.photosAdded.value(),
                States.notificationType.albumInvite.value(),
                States.notificationType.feedPost.value(),
                States.notificationType.peekCardRequest.value(),
                States.notificationType.friendJoined.value(),
                States.notificationType.albumChange.value(),
                States.notificationType.userBday.value(),
                States.notificationType.friendJoinedInvite.value(),
                States.notificationType.openEnvelope.value(),
                States.notificationType.inAppAction.value(),
                States.notificationType.activityLog.value()

        });
    }

    public static String getDYKCardKinds() {
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.askGDrivePermission.value(),
                States.notificationType.askDropboxPermission.value(),
                States.notificationType.enable_backup.value(),
                States.notificationType.FBLocal.value(),
                States.notificationType.appRatingLocal.value()
        });
    }

    /**
     * The id is built from targetId, so repeated calls for one target rewrite the same row. For
     * example, targetId "a1" gives "generated_auto_hidden_photos_a1". The count travels as text in
     * message, such as 7 becoming "7". target_id is left empty.
     */
    public static void createAutoHiddenNotification(String targetType1, String targetId, int autoHiddenPhotos) {
        HashMap<String, Object> notificationHash = new HashMap<String, Object>();
        notificationHash.put("kind", States.notificationType.autoHiddenPhotosLocal.value());
        notificationHash.put("target_id", "");
        notificationHash.put("message", Integer.toString(autoHiddenPhotos));
        notificationHash.put("id", "generated_auto_hidden_photos_" + targetId);
        notificationHash.put("subject_type", States.targetType.user.value());
        notificationHash.put("subject_id", Constants.user_id());
        notificationHash.put("target_type", targetType1);
        createNotification(notificationHash);
        AnalyticsLib.track("SpreadLoveCard_Generated");
    }

    /**
     * target_id holds the user id while target_type is album. items_ids is a one-element JSON
     * array string, so an albumId of "x" gives ["x"]. One row per album.
     */
    public static void createFeedPostNotification(String userId, String albumId){
        HashMap<String, Object> notificationHash = new HashMap<String, Object>();
        notificationHash.put("kind", States.notificationType.feedPost.value());
        notificationHash.put("target_id", userId);
        notificationHash.put("message", "");
        notificationHash.put("id", "generated_feed_post_" + albumId);
        notificationHash.put("subject_type", States.targetType.user.value());
        notificationHash.put("subject_id", Constants.user_id());
        notificationHash.put("target_type", States.targetType.album.value());
        JSONArray itemIds = new JSONArray();
        itemIds.put(albumId);
        notificationHash.put("items_ids", itemIds.toString());
        Notification.createNotification(notificationHash);
    }

    /**
     * items_ids is set to an empty string, and the id is keyed by targetId, so one row exists per
     * shared target.
     */
    public static void createPubliclySharedNotification(String targetType1, String targetId) {
        HashMap<String, Object> notificationHash = new HashMap<String, Object>();
        notificationHash.put("items_ids", "");
        notificationHash.put("kind", States.notificationType.publicShare.value());
        notificationHash.put("target_id", targetId);
        notificationHash.put("id", "generated_public_share_" + targetId);
        notificationHash.put("subject_type", States.targetType.user.value());
        notificationHash.put("subject_id", Constants.user_id());
        notificationHash.put("target_type", targetType1);
        createNotification(notificationHash);
    }

    /**
     * Keyed by targetId, so a later download for the same target replaces the earlier row and its
     * items_ids. Items are always typed Photo.
     */
    public static void createDownloadNotification(String targetType1, String targetId, JSONArray itemsIds) {
        HashMap<String, Object> notificationHash = new HashMap<String, Object>();
        notificationHash.put("items_ids", itemsIds.toString());
        notificationHash.put("items_type", "Photo");
        notificationHash.put("kind", States.notificationType.photosDownloaded.value());
        notificationHash.put("target_id", targetId);
        notificationHash.put("id", "generated_download_" + targetId);
        notificationHash.put("subject_type", States.targetType.user.value());
        notificationHash.put("subject_id", Constants.user_id());
        notificationHash.put("target_type", targetType1);
        createNotification(notificationHash);
    }

    /**
     * Keyed by targetId. The swap-loop branch in updateOrCreate passes the album type and album
     * id.
     */
    public static void createSwapCompleteNotification(String targetType1, String targetId) {
        HashMap<String, Object> notificationHash = new HashMap<String, Object>();
        notificationHash.put("kind", States.notificationType.swapCompleteLocal.value());
        notificationHash.put("target_id", targetId);
        notificationHash.put("id", "generated_swap_complete_" + targetId);
        notificationHash.put("subject_type", States.targetType.user.value());
        notificationHash.put("subject_id", Constants.user_id());
        notificationHash.put("target_type", targetType1);
        createNotification(notificationHash);
        AnalyticsLib.track("SpreadLoveCard_Generated");
    }


}

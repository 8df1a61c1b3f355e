/*
 * Stores one feed card as a local database row and turns it into what the feed shows and what a
 * tap opens. Server or locally built hashes enter through updateOrCreate, which merges them into
 * the row, decides whether it is new or changed, saves it and posts created or updated events on
 * the EventBus. The static create methods build hashes with ids that start with generated_ and
 * pass them through createNotification. The kind-list helpers return query fragments built by
 * ModelUtil.makeQuery. getLabel recomputes the non-persisted card fields, such as cover titles,
 * cover assets, counts, friends and flags, and returns the friend and label. startIntent and the
 * getters read those fields, so getLabel has to run before them for values that depend on the
 * current data.
 */
package com.brivora.shoto.models;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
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
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.OnBackupAlertEvent;
import com.brivora.shoto.lib.eventbus.events.SwapLoopCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.DownloadUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.pojo.TempUser;
import com.brivora.shoto.presenter.notifications.NotificationRichMediaHelper;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.AssetBackupWorker;
import com.brivora.shoto.threads.workers.Worker;
import com.brivora.shoto.viewHolder.outbox.NotificationActionElement;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.facebook.appevents.AppEventsLogger;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notification")
public class Notification extends Model {

    /**
     * These are the values of reminderState. updateReminderStateAfterRemind writes them, and the
     * friendTravelling branch of getLabel treats ALREADY_REMINDED as a finished action.
     */
    public static final int ABLE_TO_REMIND = 1;
    public static final int UNABLE_TO_REMIND = 0;
    public static final int ALREADY_REMINDED = 2;
    public static final int UNKNOWN = 3;

    @Column(name = "Code")
    public String code;
    /**
     * This is set only by the firstPhotosReceived/firstPhotosShared branch of getLabel, when no
     * Friend can be found for the card, and it is read back through getContact.
     */
    Contact contact;
    @Column(name = "CreatedAt")
    public String createdAt;
    /**
     * This caches the envelope that getLabel loaded. getEnvelope returns it when present, so after
     * one getLabel call later lookups skip the database.
     */
    private Envelope envelope;
    @Column(name = "InternalRead")
    public Boolean internalRead;
    @Column(name = "ItemsType")
    public String itemsType;
    @Column(name = "Kind")
    public String kind;
    @Column(name = "LastUpdated")
    public String lastUpdated;
    /**
     * This is set in the albumInvite/photosAdded branch of getLabel to the id of the most recent
     * recommended share for the album and friend, whether or not the share's photos are locked.
     */
    protected String lockedPhotosShareId;
    /**
     * These count the current user's own active photos and videos in the card's album. Only the
     * albumInvite/photosAdded branch of getLabel fills them, and it resets them to 0 at the start
     * of every call.
     */
    private int myPhotoCount;
    private int myVideoCount;
    /**
     * The column is unique and conflicts are resolved with REPLACE. A save that carries an id
     * already present replaces that row rather than adding a second one, which is why
     * updateOrCreate can be fed the same server id repeatedly.
     */
    @Column(name = "NotificationId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String notificationId;
    /**
     * This is a JSON array kept as text and parsed by getObjects. The like and comment branches of
     * getLabel read the like or comment id at index 0, and firstPhotosShared uses index 0 as a
     * fallback friend or contact id.
     */
    @Column(name = "ObjectIds")
    public String objectIds;
    /**
     * This is the photo count for the card, recomputed per kind by getLabel. Where getLabel does
     * not set it, it stays 0 from the reset. startIntent reads it in the photosRequest case to
     * switch off the request button.
     */
    private int photoCount;
    @Column(name = "Read")
    public Boolean read;
    @Column(name = "RemindedAt")
    public String remindedAt;
    /**
     * This holds the status value from the hash under the column Status. updateOrCreate calls
     * equals on it, so any hash passed there must carry a status; createNotification sets one.
     */
    @Column(name = "Status")
    public String status_2;
    @Column(name = "SubjectId")
    public String subjectId;
    @Column(name = "SubjectType")
    public String subjectType;
    @Column(name = "TargetId")
    public String targetId;
    /**
     * This is compared case-insensitively by targetType(States.targetType). Most lookups, such as
     * getAlbum and getTrip, check it before they use targetId.
     */
    @Column(name = "TargetType")
    public String targetType_2;
    /**
     * This is filled only by the openEnvelope branch of getLabel, one TempUser per entry in the
     * message's members array.
     */
    ArrayList<TempUser> tempUserList;
    @Column(name = "Type")
    public String type;
    /**
     * This holds a States.notificationState value. getAllValid filters on the valid value, and
     * setValidity writes and saves it.
     */
    @Column(name = "UpdatedRecently")
    public Integer updatedRecently;
    @Column(name = "UserId")
    public String userId;
    private int videoCount;
    @Column(name = "ViewStatus")
    public String viewStatus;

    /**
     * This starts as UNKNOWN on every new instance because it is not a column, so a value set
     * through setReminderState or updateReminderStateAfterRemind lasts only as long as this
     * object.
     */
    public int reminderState = UNKNOWN;

    /**
     * This holds the current user's own assets for the card. getLabel replaces it with an empty
     * list on each call, and the albumInvite/photosAdded and journal branches fill it.
     */
    protected List<AssetInterface> myAssets = null;

    /**
     * This is true when the friend on the share already has an active photo or video in the album.
     * Only the sharedPhoto branch of getLabel sets it.
     */
    boolean friendShared = false;
    /**
     * This is the log tag for LogUtil.controlledLog. It is the simple class name taken at
     * construction, so a subclass logs under its own name.
     */
    String TAG = getClass().getSimpleName();
    /**
     * These two sets are filled by the envelope branch of getLabel but never cleared there.
     * Repeated calls add to the same sets, and being sets they keep a URL that repeats only once.
     */
    Set<String> envelopePhotoUrl = new HashSet<>();
    Set<String> envelopeAvatarUrlList = new HashSet<>();
    /**
     * These flags describe the card's action state for the outbox and feed views. getLabel sets
     * them per kind, and they keep their last values across calls, because only some branches
     * reset them.
     */
    private boolean hasSwapped = false;
    private boolean userHasShared = false;
    private boolean hasInvited = false;
    private boolean hasRequested = false;
    private boolean actionComplete = false;
    private boolean hasGenericImage = false;
    private boolean isFaceCard = false;
    private boolean hiddenPhotos = false;
    /**
     * These cover texts are set to empty strings at the start of getLabel, except nCardSubtitle,
     * which keeps its value unless a branch such as swappable_journal, genericCard or inAppAction
     * writes it.
     */
    private String nCoverTitle = null;
    private String nCoverSubtitle = null;
    private String nCardSubtitle = null;
    private String button2Text = null;
    /**
     * These lists hold the assets shown on the card's cover. getLabel replaces them with empty
     * lists each call, and most branches cap them at three or six entries.
     */
    private List<AssetInterface> coverAssets = null;
    private List<Friend> friendsList = null;
    private List<String> faceIds = null;
    /**
     * This is filled by the tripMilestone branch of getLabel with the album ids of the three
     * trips, and startIntent passes it to the album view. It stays null until that branch has run.
     */
    private ArrayList<String> albumIdsForTrips = null;
    /**
     * This is set to a fresh list only by the tripMilestone and peekCardRequest branches. The trip
     * and friendTravellingRequested branches add to the existing list, so repeated getLabel calls
     * can grow it.
     */
    private List<Trip> trips = new ArrayList<>();
    private int totalFriends = 0;
    private boolean isFbConnected = false;
    /**
     * The default is an empty string, because updateOrCreate compares the stored message with
     * equals. A new or loaded row needs a non-null value there.
     */
    @Column(name = "Message")
    public String message = "";
    /**
     * This is the JSON array of item ids kept as text, with a default of an empty string. getItems
     * parses it on every call, so each read reflects the latest value.
     */
    @Column(name = "ItemsId")
    public String itemsId = "";
    /**
     * updateOrCreate compares this with the incoming updated_at to detect a change, which is why
     * it defaults to an empty string rather than null.
     */
    @Column(name = "UpdatedAt")
    public String updatedAt = "";
    /**
     * Visibility is reset to normal by updateOrCreate whenever the incoming hash has no visibility
     * key, so a hidden card comes back on the next update without that key.
     */
    @Column(name = "Visibility")
    public Integer visibility = States.notificationVisibility.normal.value();

    public static Notification searchById(String notificationId) {
        // executeSingle gives the first matching row or null. Because NotificationId is unique, at
        // most one row can match.
        return new Select()
                .from(Notification.class)
                .where("NotificationId = ?", notificationId)
                .executeSingle();
    }

    public static List<Notification> getAll() {
        // LastUpdated is stored as text, so DESC sorts it as strings. Timestamps written in the
        // same ISO format sort newest first this way.
        return new Select().from(Notification.class).orderBy("LastUpdated DESC").execute();
    }

    public static List<Notification> getAllValid() {
        // Only rows whose UpdatedRecently equals the valid state are returned. Rows that were just
        // created or updated, or that setValidity marked failed, are left out until something
        // moves them to valid.
        return new Select().from(Notification.class).where("UpdatedRecently = ?", States.notificationState.valid.value()).orderBy("LastUpdated DESC").execute();
    }

    // UPDATEORCREATE Update or create Notification from a hashmap
    public static Notification updateOrCreate(Map<String, Object> notificationHash) {
        // No existing instance is passed, so the row is looked up by the hash's id.
        return updateOrCreate(notificationHash, null);
    }

    public static Notification updateOrCreate(Map<String, Object> notificationHash, Notification myNotification) {
        // The hash must carry id as a String, because the cast throws otherwise. Every later
        // lookup and the final notificationId use this value.
        String notificationId = (String) notificationHash.get("id");
        // A missing message or a JSON null becomes an empty string, so the equals comparison
        // against the stored message below never sees null.
        String message = (notificationHash.get("message") == null || notificationHash.get("message").equals(JSONObject.NULL)) ? "" : (String) notificationHash.get("message");
        // items_ids may arrive as a JSONArray or as text. toString gives the same JSON text either
        // way, and an absent value becomes an empty string.
        String itemsIds = (notificationHash.get("items_ids") == null) ? "" : notificationHash.get("items_ids").toString();
        // When the hash has no kind and no instance was passed, the row is looked up by id. The
        // check just below repeats the lookup when kind is present, so an existing row with this
        // id is found whenever no instance was supplied.
        if (TextUtils.isEmpty((String) notificationHash.get("kind")) && myNotification == null) {
            myNotification = Notification.searchById(notificationId);
        }
        String updatedAt = (String) notificationHash.get("updated_at");
        if (myNotification == null) {
            myNotification = Notification.searchById(notificationId);
        }
        // For mediaCreated rows the previous items text is kept here, because the merge below
        // overwrites itemsId and that kind keeps its first list.
        String oldItemsId = "";
        if (myNotification != null && myNotification.kind(States.notificationType.mediaCreated)) {
            oldItemsId = myNotification.itemsId;
        }
        Boolean myNotificationUpdated = false;
        // The snapshot is taken before the merge. It drives both the save decision and the
        // lastUpdated comparison that posts update events. For a new row it stays an empty map.
        Map<String, Object> oldNotificationHash = new HashMap<String, Object>();
        if (myNotification != null) {
            oldNotificationHash = myNotification.toHash();
        }

        Boolean createdKind = false;
        // A new row starts as updated and is flagged as created, so the created-only analytics and
        // the NotificationCreatedEvent run further down.
        if (myNotification == null) {
            myNotification = new Notification();
            myNotification.message = "";
            myNotification.updatedRecently = States.notificationState.updated.value();
            createdKind = true;
        } else if (!myNotification.message.equals(message) || !myNotification.itemsId.equals(itemsIds) || !myNotification.updatedAt.equals(updatedAt)) {
            myNotification.updatedRecently = States.notificationState.updated.value();
            myNotificationUpdated = true;
        }
        // After this call notificationId and itemsId are set again from the values read above, so
        // they hold those values whatever this step copied.
        JsonUtil.createFromHash(notificationHash, myNotification);

        myNotification.notificationId = notificationId;
        myNotification.itemsId = itemsIds;

        // For example, with a stored itemsId of ["a"] and an incoming ["a","b"], a mediaCreated
        // row keeps ["a"]. The richer media handling below works from the old hash and this row.
        if (myNotification.kind(States.notificationType.mediaCreated) && !TextUtils.isEmpty(oldItemsId)) { // Keep the existing itemsId for mediaCreated notifications
            myNotification.itemsId = oldItemsId;
        }

        // A hash without visibility always yields normal here. This is how a card hidden locally
        // becomes visible again after a server update.
        if (!notificationHash.containsKey("visibility")) {
            myNotification.visibility = States.notificationVisibility.normal.value();
        }
        // A new or blank row starts as unseen. An existing seen status is left alone because the
        // value is not empty.
        if (TextUtils.isEmpty(myNotification.viewStatus)) {
            myNotification.viewStatus = States.notificationViewStatus.unseen.value();
        }

        // toHash is compared field by field, so the row is written only when a public field
        // changed. A new row always differs from the empty snapshot and is saved.
        if (propertiesChanged(oldNotificationHash, myNotification.toHash())) {
            myNotification.save();
        }

        // Rows whose status is hidden or deleted are hidden and marked failed. setValidity saves
        // once and the save after it writes the same state again, so such a row drops out of
        // getAllValid.
        if (myNotification.status_2.equals(States.status.hidden.value()) || myNotification.status_2.equals(States.status.deleted.value())) {
            myNotification.visibility = States.notificationVisibility.hidden.value();
            myNotification.setValidity(States.notificationState.failed);
            myNotification.save();
        }

        // mediaCreated rows return from this branch. They skip the created analytics, the swap
        // check and validateNotification, and only unhide and post an update when lastUpdated
        // moved.
        if (myNotification.kind(States.notificationType.mediaCreated)) {
            new NotificationRichMediaHelper().handleMediaCreated(oldNotificationHash, myNotification);
            // toHash leaves out null fields, so this comparison relies on the stored row having a
            // lastUpdated. The created case is excluded first because its snapshot is empty.
            if (!createdKind && !oldNotificationHash.get("lastUpdated").equals(myNotification.lastUpdated)) {
                myNotification.unhide();
                EventBus.getDefault().post(new NotificationUpdatedEvent(myNotification));
            }
            return myNotification;
        }

        if (createdKind) {
            // Only rows that did not exist before reach this, so each server id is counted once as
            // received. The event lets open feed views insert the card.
            AnalyticsLib.track("Notifications Panel - Notification Received");
            EventBus.getDefault().post(new NotificationCreatedEvent(myNotification));
            if (myNotification.kind(States.notificationType.photosMemory)) {
                // The memory analytics call records the id and the number of item ids, parsed from
                // itemsId as a JSON array.
                AnalyticsLib.albumReceivedMemory("regular", myNotification.notificationId, myNotification.getItems().length());
            } else if (myNotification.kind(States.notificationType.photosAdded)) {
                // For photosAdded, the album records who added photos and how many. getAlbum
                // returns null unless the target is an album stored locally.
                Album album = myNotification.getAlbum();
                if (album != null) {
                    album.setLastPhotosAdded(myNotification.subjectId, myNotification.getItems().length());
                }
            }
        } else if (!oldNotificationHash.get("lastUpdated").equals(myNotification.lastUpdated)) {
            myNotification.unhide();
            EventBus.getDefault().post(new NotificationUpdatedEvent(myNotification));
        }

        // The swap-loop check runs only for photo requests on a share or trip, and only while the
        // completion dialog has not been shown and no completion data is stored. Once data is
        // stored, the last condition stops later runs.
        if (myNotification.kind(States.notificationType.photosRequest) && (myNotification.targetType(States.targetType.share) || myNotification.targetType(States.targetType.trip)) && !PreferencesUtil.getSwapLoopCompleteDialogShown() && PreferencesUtil.getSwapLoopCompleteData() == null) {
            Share share = myNotification.getShare();
            // The share must have been recommended, be active and have been requested. getShare
            // looks up by targetId even for a trip target, and a missing share skips the block.
            if (share != null && share.wasRecommended() && share.status(States.status.active) && share.requested()) {
                // A swap counts as done when the other user has at least one active photo in the
                // album. Videos are checked only when no such photo exists.
                boolean swapped = (new Select().from(Photo.class).where("AlbumId = ? AND Status = ? AND UserId = ?", share.albumId, States.status.active.value(), share.otherId).exists()) ? true : new Select().from(Video.class).where("AlbumId = ? AND Status = ? AND UserId = ?", share.albumId, States.status.active.value(), share.otherId).exists();

                if (swapped) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("album_id", share.albumId);
                        jsonObject.put("friend_id", share.otherId);

                        // The album and friend ids are stored for the completion dialog. Storing
                        // them also makes the guard above false on later calls while the data
                        // stays set.
                        PreferencesUtil.setSwapLoopCompleteData(jsonObject);

                        EventBus.getDefault().post(new SwapLoopCompleteEvent());
                        // This builds a local swapComplete card with id generated_swap_complete_
                        // followed by the album id. It re-enters updateOrCreate through
                        // createNotification, so a second call for the same album updates that
                        // row.
                        createSwapCompleteNotification(States.targetType.album.value(), share.albumId);
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        }

        // Only rows whose message, items or updated time changed are validated here. Rows built by
        // createNotification are validated by that method after this returns.
        if (myNotificationUpdated) {
            NotificationUtil.validateNotification(myNotification);
        }
        if (createdKind) {
            if (myNotification.kind(States.notificationType.discoverRealtime)) {
                AnalyticsLib.track("Realtime generated");
            } else if (myNotification.kind(States.notificationType.inAppAction)) {
                if (myNotification.targetType(States.targetType.web)) {
                    try {
                        // The message of an inAppAction web card is expected to be JSON. A parse
                        // failure is reported and no analytics event is sent.
                        JSONObject message1 = new JSONObject(myNotification.message);
                        String versionName = JsonUtil.safeJsonString(message1, "version_name");
                        if (!TextUtils.isEmpty(versionName)) {
                            // This tracks only when the installed version name is below
                            // version_name, compared part by part.
                            if (NotificationPresenter.compareVersionNames(Util.getAppVersionName(Util.getAnyContext()), versionName) < 0) {
                                AnalyticsLib.track("Update framework notification generated");
                            }
                        }
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                } else if (myNotification.targetType(States.targetType.user)) {
                    // The user target type is tracked separately from the web and delta targets.
                    // Other target types send only the generic event below.
                    AnalyticsLib.track("Friend is back on Shoto notification generated");
                } else if (myNotification.targetType(States.targetType.delta)) {
                    AnalyticsLib.track("backupgenerate");
                }
            } else if (myNotification.kind(States.notificationType.genericCard)) {
                // The genericCard message is expected to be JSON with generic_card_data holding a
                // title and an actions array. Any failure, such as a missing key, is reported and
                // only the generic event is sent.
                try {
                    JSONObject jsonObject = new JSONObject(myNotification.message);
                    jsonObject = JsonUtil.safeJsonObject(jsonObject, "generic_card_data");
                    String title = JsonUtil.safeJsonString(jsonObject, "title");
                    JSONArray array = JsonUtil.safeJsonArray(jsonObject, "actions");
                    boolean congratsCard = false;
                    // The loop stops at the first action whose type is the rewards type. One such
                    // action is enough to treat the card as a congratulations card.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject action = array.getJSONObject(i);
                        String type = JsonUtil.safeJsonString(action, "type");
                        if (!TextUtils.isEmpty(type) && type.equals(States.genericActionTypes.rewards.value())) {
                            congratsCard = true;
                            break;
                        }
                    }
                    if (congratsCard) {
                        // The 50 test runs before the 10 test, so a title containing both is
                        // tracked only as a points card.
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
            // Every newly created row sends this event with its kind, after any kind-specific
            // event above.
            AnalyticsLib.track("Generated Card Received", new EventProperties("card type", myNotification.kind));
        }
        return myNotification;
    }

    public static Boolean propertiesChanged(Map<String, Object> notificationHash1, Map<String, Object> notificationHash2) {
        // Map equality compares each key and value with equals. Key order does not matter, and a
        // field that went from a value to null counts as a change because toHash drops null
        // fields.
        return !notificationHash1.equals(notificationHash2);
    }


    public static Notification searchByCode(String code) {
        // Codes are matched exactly, and executeSingle gives the first match or null when none
        // exists.
        return new Select()
                .from(Notification.class)
                .where("Code = ?", code)
                .executeSingle();
    }

    public static Notification getByCode(String code) {
        // syncApi.get returns the response text, so the request runs on the calling thread. On
        // failure the method returns null and nothing is stored.
        Notification notification = null;
        SyncAPI syncApi = SyncAPI.getInstance();
        Request request = new Request(SyncAPI.getUserUrl("/n/" + code), "users/notifications/code");
        String response = syncApi.get(request);
        if (syncApi.getSuccess()) {
            JSONObject jsonObject = JsonUtil.safeJsonObject(response);
            // The response is merged through updateOrCreate like any server notification, and the
            // created event is then posted for this row.
            notification = Notification.updateOrCreate(JsonUtil.convertJson(jsonObject));
            EventBus.getDefault().post(new NotificationCreatedEvent(notification));
        }
        return notification;
    }

    // Notification kinds to exclude
    public static String getExcludedNotificationKinds() {
        // This fragment is built by ModelUtil.makeQuery from kind values and is meant to be
        // embedded in a query. Only banners are excluded here.
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.banner.value()
        });
    }

    // Notification kinds to exclude from the outbox
    public static String getExcludedOutboxNotificationKinds() {
        // This kind list is wider than the general exclusion. It starts with banners and adds the
        // request, invite, journal, activity and local swap kinds. sharedPhoto appears twice,
        // which does not change which kinds match.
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
        // These kinds make up the outbox. inviteToApp and activityLog are also in the outbox
        // exclusion list above, so the two lists serve different queries.
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.sharedPhoto.value(),
                States.notificationType.inviteToApp.value(),
                States.notificationType.friendTravellingRequested.value(),
                States.notificationType.journalCard.value(),
                States.notificationType.activityLog.value()
        });
    }
    public static String getMyActivityOutboxKinds() {
        // These kinds make up the my-activity section of the outbox. The list is separate from
        // getMyActivityOutboxKindsForActivityType, which adds likes, comments and media.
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
        // These kinds are grouped by activity type for the my-activity outbox.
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
        // These kinds are grouped by activity type for the outbox. photoLike and photoComment
        // appear in both activity-type lists.
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.photoLike.value(),
                States.notificationType.tripInvite.value(),
                States.notificationType.envelopeJoinReminder.value(),
                States.notificationType.friendJoinedEnvelope.value(),
                States.notificationType.photoComment.value()
        });
    }

    public static String getTestingOutboxKinds() {
        // These are the two kinds used by the testing outbox query.
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.facePhotosRequested.value(),
                States.notificationType.inviteToEnvelope.value()
        });
    }

    public static String getNotificationOutboxKinds() {
        // These kinds make up the notifications outbox. albumChange appears twice, which does not
        // change which kinds match.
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
        // These are the local prompt kinds for cloud permission, backup, Facebook and rating.
        // createLocalNotifications builds most of them, with ids made from generated_ and the
        // kind.
        return ModelUtil.makeQuery(new String[]{
                States.notificationType.askGDrivePermission.value(),
                States.notificationType.askDropboxPermission.value(),
                States.notificationType.enable_backup.value(),
                States.notificationType.FBLocal.value(),
                States.notificationType.appRatingLocal.value()
        });
    }

    public static void createAutoHiddenNotification(String targetType1, String targetId, int autoHiddenPhotos) {
        // The id is built from the target id, so a second call for the same target updates the
        // same row. The hidden count travels as text in message, and getLabel puts it in front of
        // the auto-hide string.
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

    public static void createFeedPostNotification(String userId, String albumId){
        // The card targets an album while target_id holds the user id. items_ids is a one-element
        // JSON array with the album id, and the id generated_feed_post_ plus the album id keeps
        // one row per album.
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

    public static void createPubliclySharedNotification(String targetType1, String targetId) {
        // The id uses the target id, so each album or trip has at most one public-share row.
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

    public static void createDownloadNotification(String targetType1, String targetId, JSONArray itemsIds) {
        // items_ids keeps the downloaded asset ids as JSON text, and getLabel counts them for the
        // card. A second download of the same target replaces the list.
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

    public static void createSwapCompleteNotification(String targetType1, String targetId) {
        // The swap-complete card has one row per target id. getLabel shows it only while its album
        // exists locally.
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

    public String getCreatedAt() {
        return createdAt;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getItemsId() {
        return itemsId;
    }

    public String getItemsType() {
        return itemsType;
    }

    public String getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getRead() {
        return read;
    }

    public Boolean getInternalRead() {
        return internalRead;
    }

    /**
     * Returns the column stored as Status.
     */
    public String getStatus() {
        return status_2;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Returns the raw target type string. targetType(States.targetType) is the case-insensitive
     * comparison.
     */
    public String getTargetType() {
        return targetType_2;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getUpdatedRecently() {
        return updatedRecently;
    }

    public String getCode() {
        return code;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getViewStatus() {
        return viewStatus;
    }

    public Integer getVisibility() {
        return visibility;
    }

    /**
     * These accessors return flags that getLabel computed on its last run. Before the first call
     * they hold their initial false.
     */
    public boolean isHasSwapped() {
        return hasSwapped;
    }

    public boolean isHasUserShared() {
        return userHasShared;
    }

    public boolean isHasInvited() {
        return hasInvited;
    }

    public boolean isHasRequested() {
        return hasRequested;
    }

    public boolean isActionComplete() {
        return actionComplete;
    }

    public void setActionComplete(boolean actionComplete) {
        this.actionComplete = actionComplete;
    }

    public boolean isHasGenericImage() {
        return hasGenericImage;
    }

    public boolean isFaceCard() {
        return isFaceCard;
    }

    /**
     * These counts are only meaningful after getLabel, which resets them to 0 and fills them per
     * kind.
     */
    public int getPhotoCount() {
        return photoCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public String getnCoverTitle() {
        return nCoverTitle;
    }

    public void setnCoverTitle(String nCoverTitle) {
        this.nCoverTitle = nCoverTitle;
    }

    public String getnCoverSubtitle() {
        return nCoverSubtitle;
    }

    public void setnCoverSubtitle(String nCoverSubtitle) {
        this.nCoverSubtitle = nCoverSubtitle;
    }

    public String getnCardSubtitle() {
        return nCardSubtitle;
    }

    public void setnCardSubtitle(String nCardSubtitle) {
        this.nCardSubtitle = nCardSubtitle;
    }

    public String getButton2Text() {
        return button2Text;
    }

    /**
     * The cover list is replaced on each getLabel call, so callers that keep the returned list
     * hold the previous run's assets.
     */
    public List<AssetInterface> getCoverAssets() {
        return coverAssets;
    }

    public List<Friend> getFriendsList() {
        return friendsList;
    }

    public List<String> getFaceIds() {
        return faceIds;
    }

    public int getTotalFriends() {
        return totalFriends;
    }

    public boolean hasHiddenPhotos() {
        return hiddenPhotos;
    }

    public List<AssetInterface> getMyAssets() {
        return myAssets;
    }

    public int getMyPhotoCount() {
        return myPhotoCount;
    }

    public int getMyVideoCount() {
        return myVideoCount;
    }

    public static void createLocalNotifications(String kind) {
        // The id is generated_ followed by the kind, so each local prompt kind has at most one
        // row. Repeating the call updates that row.
        Map<String, Object> map = new HashMap<>();
        map.put("kind", kind);
        map.put("id", "generated_" + kind);
        map.put("subject_type", States.targetType.user.value());
        map.put("subject_id", Constants.user_id());
        createNotification(map);
        if (kind.equals(States.notificationType.appRatingLocal.value()))
            AnalyticsLib.track("RateUsCard_Generated");
        else if (kind.equals(States.notificationType.FBLocal.value()))
            AnalyticsLib.track("ConnectFacebookCard_Generated");
    }

    public static void createNotification(Map<String, Object> map) {

        // A single timestamp is used for created, updated and last-updated, so a new local card
        // has all three equal.
        String isoDate = TimeUtil.getISODate();
        // The caller's map is changed in place. Any status, timestamps, user_id or read it held
        // are overwritten before the merge.
        map.put("status", States.status.active.value());
        map.put("updated_at", isoDate);
        map.put("created_at", isoDate);
        map.put("last_updated", isoDate);
        map.put("user_id", Constants.user_id());
        map.put("read", true);
        // updated_at is fresh on every call, so an existing row with the same id normally differs
        // from the stored updatedAt and is treated as updated.
        Notification notification = updateOrCreate(map);

        // Validation runs here for every local card, because updateOrCreate validates only rows it
        // saw as updated.
        NotificationUtil.validateNotification(notification);
        EventBus.getDefault().post(new NotificationCreatedEvent(notification));

    }

    /**
     * This matches the method above except that read comes from the caller rather than being fixed
     * at true.
     */
    public static void createNotification(Map<String, Object> map, boolean isRead) {

        String isoDate = TimeUtil.getISODate();
        map.put("status", States.status.active.value());
        map.put("updated_at", isoDate);
        map.put("created_at", isoDate);
        map.put("last_updated", isoDate);
        map.put("user_id", Constants.user_id());
        map.put("read", isRead);
        Notification notification = updateOrCreate(map);

        NotificationUtil.validateNotification(notification);
        EventBus.getDefault().post(new NotificationCreatedEvent(notification));

    }

    public Album getAlbum() {
        // Only album targets resolve to an album. For example, a trip target returns null without
        // querying.
        return targetId != null && this.targetType(States.targetType.album) ? Album.searchByAlbumId(targetId) : null;
    }

    public void markAsSeen() {
        // The row is written only when the status actually changes, so calling this on each bind
        // of a seen card causes no database writes.
        if (!viewStatus(States.notificationViewStatus.seen)) {
            viewStatus = States.notificationViewStatus.seen.value();
            this.save();
        }
    }

    public void markAsUnseen() {
        // Like markAsSeen, this saves only on a real change.
        if (!viewStatus(States.notificationViewStatus.unseen)) {
            viewStatus = States.notificationViewStatus.unseen.value();
            this.save();
        }
    }

    public JSONArray getObjects() {
        // Any value that fails to parse gives an empty array after the exception is reported, so
        // callers can call length on the result safely.
        JSONArray objects = null;
        try {
            objects = new JSONArray(objectIds);
        } catch (Exception e) {
            objects = new JSONArray();
            ExceptionHandler.sendException(e);
        }
        return objects;
    }

    public JSONArray getItems() {
        // itemsId is parsed again on every call, so each call returns a new array. getAssets
        // appends to its own copy without touching the stored text.
        JSONArray objects = null;
        try {
            objects = new JSONArray(itemsId);
        } catch (Exception e) {
            objects = new JSONArray();
            ExceptionHandler.sendException(e);
        }
        return objects;
    }

    public Friend getFriend() {
        // The friend is looked up from subjectId, and hidden friends are excluded, so a hidden
        // friend makes most getLabel branches return null.
        return subjectId != null ? Friend.searchNonHiddenByOtherId(subjectId) : null;
    }

    public Share getShare() {
        // The share is looked up by targetId whatever the target type. A target that is not a
        // share id returns whatever Share.searchById finds for it.
        return targetId != null ? Share.searchById(targetId) : null;
    }

    public Trip getTrip() {
        // Only trip targets resolve, and every other target returns null.
        return this.targetType(States.targetType.trip) ? Trip.searchById(targetId) : null;
    }

    public String[] getAssetIds() {
        // An empty array is returned if the conversion fails. getItems already turns a parse
        // failure into an empty array.
        String[] ids = {};
        try {
            ids = JsonUtil.toStringArray(getItems());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ids;
    }

    public List<AssetInterface> getAssets(AtomicBoolean hasAllPicturesDeleted) {
        // A count of -1 is passed as the default for the lookups.
        return getAssets(hasAllPicturesDeleted, -1);
    }

    public List<AssetInterface> getAssets(AtomicBoolean hasAllPicturesDeleted, int count) {
        List<AssetInterface> assets = new ArrayList<>();
        // For like, comment and profile cards the target itself is the asset, so its id is added
        // to this parsed copy of the items.
        JSONArray items = getItems();
        if (this.kind(States.notificationType.photoComment) || this.kind(States.notificationType.photoLike) || this.kind(States.notificationType.userProfile))
            items.put(targetId);
        // These kinds never resolve assets, even when they carry items.
        Set<String> noItemsNoAssetKinds = new HashSet<>();
        noItemsNoAssetKinds.add(States.notificationType.friendSubmit.value());
        noItemsNoAssetKinds.add(States.notificationType.banner.value());


        // The flag is set when the kind carries no assets, or when there are no item ids and the
        // kind is not startSharing, since startSharing reads the whole album instead.
        if (noItemsNoAssetKinds.contains(kind) || (!(items.length() > 0 || kind(States.notificationType.startSharing)))) {
            hasAllPicturesDeleted.set(true);
            //This means that no assets are present.
        } else {
            int deletedAssetsCount = 0, totalAssetsCount = 0;
            String limit = null;
            // startSharing shows every photo and video of the target album. A missing album leaves
            // the list empty, and the check below then sets the flag.
            if (this.kind(States.notificationType.startSharing)) {
                Album album = getAlbum();
                if (album != null) {
                    assets.addAll(album.photos());
                    assets.addAll(album.videos());
                }
            } else {
                // Item ids are matched against both the photo and the video tables with the same
                // count, so each table is limited on its own.
                Set<String> itemIds = JsonUtil.toSet(items);
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(itemIds);
                assets.addAll(ModelUtil.searchIn(Photo.class, "PhotoId", limit, paramsList, false, count));
                assets.addAll(ModelUtil.searchIn(Video.class, "VideoId", limit, paramsList, false, count));
            }
            // Hidden assets are removed while every asset found is counted, so the result holds
            // only visible assets.
            for (Iterator<AssetInterface> iterator = assets.iterator(); iterator.hasNext(); ) {
                AssetInterface asset = iterator.next();
                totalAssetsCount++;
                if (asset.hidden()) {
                    iterator.remove();
                    deletedAssetsCount++;
                }
            }
            // For example, three found and three hidden sets the flag. Zero found also sets it,
            // because 0 equals 0.
            if (deletedAssetsCount == totalAssetsCount) {
                hasAllPicturesDeleted.set(true);
            }
        }
        // Assets are sorted with the newest start time first. getStartedAt is compared directly,
        // so each asset needs a start time.
        Collections.sort(assets, (p1, p2) -> p2.getStartedAt().compareTo(p1.getStartedAt()));
        return assets;
    }

    public List<AssetInterface> getAssets() {
        // The all-deleted flag is thrown away here.
        return getAssets(new AtomicBoolean());
    }

    public Photo getPhoto() {
        // This looks up a photo by targetId without checking the target type. getLabel and
        // startIntent use it for like, comment and profile cards.
        return Photo.searchById(targetId);
    }

    public Video getVideo() {
        return Video.searchById(targetId);
    }

    public Map<String, Object> toHash() {
        HashMap<String, Object> map = new HashMap<>();
        // getFields lists every public field, including inherited ones and the static constants.
        // Static values are the same on both sides of a comparison, so only instance fields decide
        // a change.
        Field[] fields = Notification.class.getFields();

        // Fields whose value is null are left out, so the keys are Java field names such as
        // lastUpdated or status_2 and never column names. reminderState is public and is included
        // even though it is not stored.
        for (Field f : fields) {
            Object value = null;
            try {
                value = f.get(this);
                if (value != null) {
                    map.put(f.getName(), value);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        return map;
    }

    public Boolean unread() {
        // A read of null counts as unread, so rows stored without a read value are treated as new.
        return this.read == null || this.read != true;
    }

    public Envelope getEnvelope() {
        // The cached envelope from getLabel wins. Without it, targetId is used as the envelope id
        // whatever the target type.
        return envelope != null ? envelope : Envelope.searchById(targetId);
    }

    public Boolean isEnvelope() {
        // These kinds share the envelope branch of getLabel and the envelope route in startIntent.
        return (kind(States.notificationType.envelopeEnded) ||
                kind(States.notificationType.envelopeStarted) ||
                kind(States.notificationType.envelopeCreated) ||
                kind(States.notificationType.envelopeMessage) ||
                kind(States.notificationType.envelopeSubmit) ||
                kind(States.notificationType.envelopeJoined) ||
                kind(States.notificationType.envelopeFirstPhoto) ||
                kind(States.notificationType.envelopePhotosAdded) ||
                kind(States.notificationType.friendJoinedEnvelope) ||
                kind(States.notificationType.envelopeJoinReminder) ||
                kind(States.notificationType.inviteToEnvelope));
    }

    public Boolean isDiscoverRealtime() {
        return kind(States.notificationType.discoverRealtime);
    }

    public Boolean isTrip() {
        // Trip cards are trip invites and trip photo additions. Other kinds with a trip target are
        // handled separately.
        return kind(States.notificationType.tripPhotosAdded) || kind(States.notificationType.tripInvite);
    }

    public Boolean kind(States.notificationType kindType) {
        // equals is called on the stored kind, so every row reaching this must have a kind.
        // updateOrCreate relies on the merged hash setting one.
        return kind.equals(kindType.value());

    }

    public Boolean targetType(States.targetType type) {
        // A null target type matches nothing. The comparison ignores case, so ALBUM and album are
        // treated the same.
        return (targetType_2 != null) && targetType_2.equalsIgnoreCase(type.value());
    }

    public Boolean viewStatus(States.notificationViewStatus viewStatus) {
        // This is a null-safe, case-insensitive comparison against the stored view status.
        return (this.viewStatus != null && this.viewStatus.equalsIgnoreCase(viewStatus.value()));
    }

    public void fetchPhotos() {
        // fetch the photos in the notification
        if (targetType(States.targetType.trip)) {
            // For a trip, the trip index is fetched first, so the local trip, and through it the
            // album ids, exist before its albums are fetched.
            ModelUtil.fetchIndex(targetId, Trip.class);
            Trip trip = Trip.searchById(targetId);
            if (trip != null) {
                Set<String> albumIds = trip.getAlbumIds();
                ModelUtil.fetchIndex(albumIds, Album.class);

                // The items are fetched as both photos and videos with the same ids. Only ids that
                // exist in a table come back from that table.
                Set<String> itemIds = JsonUtil.toSet(getItems());
                Collection<Photo> photos = ModelUtil.fetchIndex(itemIds, Photo.class).values();
                Collection<Video> videos = ModelUtil.fetchIndex(itemIds, Video.class).values();

                // The album event is posted only when at least one photo or video was fetched. It
                // names every album of the trip.
                if (!photos.isEmpty() || !videos.isEmpty()) {
                    EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
                }
            }
        } else if (this.targetType(States.targetType.album)) {
            // An album target fetches the album itself before its items, so the assets can be tied
            // to it.
            Set<String> albumIds = new HashSet<>();
            albumIds.add(targetId);
            ModelUtil.fetchIndex(albumIds, Album.class);

            Set<String> itemIds = JsonUtil.toSet(getItems());
            Collection<Photo> photos = ModelUtil.fetchIndex(itemIds, Photo.class).values();
            // Each fetched photo and video is assigned to the target album and saved, overriding
            // whatever album the fetch stored.
            for (Photo p : photos) {
                p.albumId = targetId;
                p.save();
            }

            Collection<Video> videos = ModelUtil.fetchIndex(itemIds, Video.class).values();
            for (Video video : videos) {
                video.albumId = targetId;
                video.save();
            }

            if ((photos != null && !photos.isEmpty()) || (videos != null && !videos.isEmpty())) {
                EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
            }
        }
    }

    public Boolean hasPhotos() {
        return kind(States.notificationType.albumInvite) ||
                kind(States.notificationType.photosAdded) ||
                kind(States.notificationType.startSharing) ||
                kind(States.notificationType.photosMemory) ||
                kind(States.notificationType.tripInvite) ||
                kind(States.notificationType.tripPhotosAdded) ||
                kind(States.notificationType.photoLike) ||
                kind(States.notificationType.photoComment) ||
                kind(States.notificationType.journal) ||
                kind(States.notificationType.swappable_journal) ||
                kind(States.notificationType.peekCardRequest) ||
                kind(States.notificationType.friendTravellingRequested);
    }

    public boolean hasSinglePhoto() {
        return kind(States.notificationType.photoComment) ||
                kind(States.notificationType.photoLike);
    }

    /**
     * The row is marked read and failed, and the delete event removes it from open views. The row
     * itself stays in the database, unlike cleanDelete.
     */
    public void invalidate() {
        this.read = true;
        this.setValidity(States.notificationState.failed);
        EventBus.getDefault().post(new NotificationDeletedEvent(notificationId));
    }

    public boolean isHidden() {
        // A null visibility counts as not hidden.
        return visibility != null && visibility.equals(States.notificationVisibility.hidden.value());
    }

    public void hide() {
        // This saves at once. updateOrCreate undoes it when a later hash lacks visibility or
        // lastUpdated changes.
        this.visibility = States.notificationVisibility.hidden.value();
        this.save();
    }

    public void unhide() {
        this.visibility = States.notificationVisibility.normal.value();
        this.save();
    }

    public boolean isSelf(Friend friend) {
        // These kinds describe the current user's own activity. Envelope kinds count only when no
        // friend is known, and web and inAppAction count only when the subject is the current
        // user.
        boolean isSelf = kind(States.notificationType.photosMemory) ||
                (isEnvelope() && friend == null) ||
                kind(States.notificationType.photosDownloaded) ||
                kind(States.notificationType.requestedPhotos) ||
                kind(States.notificationType.publicShare) ||
                kind(States.notificationType.google_photo_sync) ||
                kind(States.notificationType.dropbox_sync) ||
                kind(States.notificationType.genericMessage) ||
                kind(States.notificationType.enable_backup) ||
                kind(States.notificationType.inviteToApp) ||
                kind(States.notificationType.envelopeJoined) ||
                kind(States.notificationType.journal) ||
                (kind(States.notificationType.web) && subjectId != null && subjectId.equals(Constants.user_id())) ||
                (kind(States.notificationType.inAppAction) && subjectId != null && subjectId.equals(Constants.user_id()));
        return isSelf;
    }

    /**
     * This is a source-only annotation with no members, so nothing reads it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RemindState {
    }

    public String getAlbumId() {
        // A comment card targets a photo, so the album comes from that photo. getPhoto must find
        // the photo locally, because its albumId is read directly. Other kinds return targetId as
        // it is.
        if (kind(States.notificationType.photoComment)) {
            return getPhoto().albumId;
        } else {
            return targetId;
        }
    }

    public void setValidity(States.notificationState newState){
        // This writes the state and saves at once, so callers do not need a separate save.
        this.updatedRecently=newState.value();
        this.save();
    }

    public void cleanDelete(){
        // The row is deleted with no event posted and nothing else touched. The sharedPhoto branch
        // of getLabel uses this when no active assets are left.
        super.delete();
    }

    public boolean isExpired(){
        boolean expired = false;
        try{
            // Only banners expire. For banners, items index 4 holds the expiry time, index 0 the
            // URL and index 3 the target type.
            if(kind(States.notificationType.banner)){
                JSONArray items = getItems();
                String expires_at= null;
                // A banner with fewer than five items has no expiry and is never reported as
                // expired. For example, four items leave expires_at null.
                if(items.length()>=5) expires_at = items.getString(4);
                if(expires_at!=null){
                    expired = TimeUtil.isExpired(expires_at);
                }
            }
        }catch(Exception e){
            ExceptionHandler.sendException(e);
        }
        return expired;
    }

    public boolean isFriendShared() {
        return friendShared;
    }

    public ArrayList<TempUser> getTempUserList() {
        return tempUserList;
    }

    public  String  getFormattedDate(){
        // The date is formatted from createdAt. The false flag is passed through to TimeUtil
        // unchanged.
        return TimeUtil.formatDateFromISOString(this.createdAt, false);
    }

    private  boolean getFriendsForEnvelopeKinds(){
        // Only these three envelope kinds load the full member list into friendsList in the
        // envelope branch of getLabel.
        return  (kind(States.notificationType.envelopeStarted)||
                kind(States.notificationType.envelopeEnded)||
                kind(States.notificationType.envelopeCreated));
    }

    private String getJournalTitle(Date date) {
        // The date argument is not used, so every journal gets the same title string.
        return Util.getString(R.string.journal);
    }

    /**
     * This returns how many of searchIds exist locally as active assets of the given type that
     * belong to userId. For example, ids {p1,p2,p3} with p2 missing gives 2. A type other than
     * Photo or Video returns 0.
     */
    protected int getAssetCountFromNotifcationAndDb(Class type, Set<String> searchIds, String userId) {
        List result;
        String name = "PhotoId";
        if (type.equals(Photo.class)) {
            name = "PhotoId";
        } else if (type.equals(Video.class)) {
            name = "VideoId";
        } else {
            return 0;
        }
        // escape quotes so the id cannot break out of the SQL literal
        String safeUserId = userId == null ? null : userId.replace("'", "''");
        result = ModelUtil.getColumnIn(type, name, name, new ModelUtil.ParamsList(searchIds), "Status = 'active' AND UserId = '" + safeUserId + "'");
        return result.size();
    }

    public void fetchPhotosInBackground(){
        // fetchPhotos makes network fetches, so this runs it on the shared AsyncTaskExecutor and
        // returns at once.
        new VoidTask(){
            @Override
            protected Void doInBackground(Void... params) {
                fetchPhotos();
                return null;
            }
        }.executeOnExecutor(
                AsyncTaskExecutor.getExecutor(),               // task executor
                new Void[]{});

    }

    public void updateReminderStateAfterRemind(){

        // Both dates are parsed from updatedAt, so getUpdatedAt must give a string that
        // TimeUtil.stringToDate can parse before the time arithmetic runs.
        Date updatedAt = TimeUtil.stringToDate(getUpdatedAt());
        Date updatePlusOne = TimeUtil.stringToDate(getUpdatedAt());
        String nowString = TimeUtil.getISODate(new Date());
        Date now = TimeUtil.stringToDate(nowString);
        long difference = now.getTime() - updatedAt.getTime();
        // The difference is in milliseconds and is converted to whole seconds before it is
        // compared with SECONDS_TO_SHOW_REMINDER.
        long dayDiffSeconds = TimeUnit.MILLISECONDS.toSeconds(difference);
        boolean  remindedAtExists = !TextUtils.isEmpty(remindedAt);
        // Any non-empty remindedAt means a reminder was already sent, whatever the elapsed time.
        if(remindedAtExists){
            reminderState=ALREADY_REMINDED;
        }else if (!remindedAtExists && (updatedAt.getTime()) >= updatePlusOne.getTime() && dayDiffSeconds > NotificationActionElement.SECONDS_TO_SHOW_REMINDER) {
            // older than 24 hours
            reminderState=ABLE_TO_REMIND;

        }else{
            // A card is left unable to remind until more than SECONDS_TO_SHOW_REMINDER seconds
            // have passed since its last update.
            reminderState=UNABLE_TO_REMIND;
        }

    }

    public String getDateRangeAndLocationText(String locationname,String start_at,String end_at) {
        // For example, a range of X and a location of Paris gives X, then the dot resource, then
        // Paris, with single spaces. A null or empty location gives only the range.
        String dateRange =  TimeUtil.getFeedDateRange(start_at, end_at);

        String finalMessage=dateRange;
        if(!TextUtils.isEmpty(locationname)) {
            finalMessage= finalMessage +" "+ Util.getString(R.string.dot) + " " + locationname;
        }
        return  finalMessage;
    }

    public boolean isFbConnected() {
        return isFbConnected;
    }

    public void setFbConnected(boolean isFbConnected) {
        this.isFbConnected = isFbConnected;
    }

    public String getLockedPhotosShareId() {
        return lockedPhotosShareId;
    }

    public void setLockedPhotosShareId(String lockedPhotosShareId) {
        this.lockedPhotosShareId = lockedPhotosShareId;
    }

    public Contact getContact() {
        return contact;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public void setReminderState(int reminderState) {
        this.reminderState = reminderState;
    }

    public Set<String> getEnvelopeAvatarUrlList() {
        return envelopeAvatarUrlList;
    }

    public Set<String> getEnvelopePhotoUrl() {
        return envelopePhotoUrl;
    }

    public String getShareEndedAt() {
        // The message must be JSON for this to find share_ended_at. safeJsonObject and
        // safeJsonString are used, so the lookup works through those helpers rather than parsing
        // directly.
        return JsonUtil.safeJsonString(JsonUtil.safeJsonObject(message), "share_ended_at");
    }

    protected Trip getTrip(Album album) {
        // Trips are resolved through the global cache by album id rather than by a database query.
        if (album == null)
            return null;
        return  GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    private void openBackupAlert(final Context mContext) {
        final OnBackupAlertEvent event = new OnBackupAlertEvent(true);
        // The positive button turns on both auto-upload and Wi-Fi-only upload. Because Wi-Fi-only
        // was just set, the check below mostly comes down to whether Wi-Fi is connected.
        DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
            Boolean value = true;

            PreferencesUtil.setAutoUpload(value);

            PreferencesUtil.setAutoUploadWifi(value);
            // The backup worker, the analytics and the Facebook event run only when the upload may
            // start now. Without a Wi-Fi connection nothing is queued and no event is posted.
            if (!PreferencesUtil.getAutoUploadWifi() || Util.getWifiConnected()) {
                UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
                AnalyticsLib.track("Enable Backup");

                try {
                    AppEventsLogger facebookAnalytics = AppEventsLogger.newLogger(CustomApplication.getContext());
                    facebookAnalytics.logEvent("Photo back up is on");
                    // The enable event is posted inside the try, after Facebook logging. A failure
                    // in the logger call is reported and the event is then not posted.
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }

        };
        
        DialogInterface.OnClickListener negativeListener = (dialogInterface, i) -> {
            // Dismissing posts the same event object with backup disabled, so listeners hear about
            // both answers.
            event.setEnableBackup(false);
            EventBus.getDefault().post(event);
        };

        Util.createAlertDialog(mContext, Util.getString(R.string.settings_backup), Util.getString(R.string.shoto_feed_message_backup_alert), positiveListener, negativeListener);
    }

    private void parseGenericAction(final Context context, JSONObject action) {
        // The action object has a type and a params object. Share types handle themselves and
        // return, while the others fall through to start an activity, with the timeline when no
        // target was chosen.
        try {
            Bundle extras = new Bundle();
            String type = JsonUtil.safeJsonString(action, "type");
            JSONObject params = JsonUtil.safeJsonObject(action, "params");

            Class<?> targetActivity = null;

            if (type.equals(States.genericActionTypes.sharePhotos.value())) {
                JSONArray photosIdS = JsonUtil.safeJsonArray(params, "photo_ids");
                JSONArray videosIdS = JsonUtil.safeJsonArray(params, "video_ids");

                // The array holds photo ids first, then video ids. For example, two photos and one
                // video give [p1, p2, v1].
                String[] assets = new String[photosIdS.length() + videosIdS.length()];

                // photo ids first, then video ids after them
                int index = 0;
                for (int i = 0; i < photosIdS.length(); i++, index++) {
                    assets[index] = photosIdS.getString(i);
                }

                for (int i = 0; i < videosIdS.length(); i++, index++) {
                    assets[index] = videosIdS.getString(i);
                }

                // The dialog is built from asset ids alone. The null and 2 are passed through to
                // PhotosShareDialog unchanged.
                PhotosShareDialog shareDialog = new PhotosShareDialog(context, null, assets, 2);

                shareDialog.slideUp();
                return;
            }
            else if (type.equals(States.genericActionTypes.deeplink.value())) {
                // The deeplink is given to RoutingActivity as the intent's data URI, with
                // forcedParse set, through the data key moved out of the extras below.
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
                // The image share is posted to the UI thread. This branch does not return, so
                // execution continues and the timeline activity is also started.
                ThreadUtil.postToUiThread(new Worker() {
                    @Override
                    public void run() {
                        try {
                            // The image path comes from this notification's message JSON, while
                            // the caption comes from the action params.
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

            // The data key is moved from the extras into the intent's data URI, so the routing
            // activity reads it from the URI rather than from the extras.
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

    private void showShareWithFriend(Context context, Friend mFriend) {
        // A missing friend shows nothing.
        if (mFriend == null)
            return;

        FriendShareDialog mFriendShareDialog = new FriendShareDialog(context, mFriend, 0, null, true);
        mFriendShareDialog.slideUp();
    }

    /**
     * Marks the card read and opens the screen for its kind. Some kinds act directly, for example
     * a dialog or event, and return true. A kind with no route opens the timeline. Exceptions are
     * reported and still give true. False comes only from a like or comment whose album is
     * missing, or an inAppAction web card with unreadable JSON.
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

            // Every card kind that shows received photos logs the same view event before its route
            // is chosen.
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
                // The activities tab is forced open for invites and photo additions, so the card's
                // new photos are in view.
                activityLaunch = AlbumViewActivityNew.class;
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putBoolean("forceOpenActivitiesTab", true);
            }
            else if (kind(States.notificationType.tripMilestone)) {

                activityLaunch = AlbumViewActivityNew.class;

                // This passes the list built by the tripMilestone branch of getLabel. Without a
                // prior getLabel call the extra is null.
                extras.putStringArrayList(States.extras.albumIdList.value(), albumIdsForTrips);
            }
            else if (kind(States.notificationType.photoComment) || kind(States.notificationType.photoLike)) {

                if (kind(States.notificationType.photoLike)) {
                    AnalyticsLib.track("FriendLikedCard_Tapped");
                }
                else if (kind(States.notificationType.photoComment)) {
                    AnalyticsLib.track("FriendCommentedCard_Tapped");
                }

                // The target is tried as a photo first, then as a video. If neither exists,
                // getAlbum throws and the outer catch reports it without opening anything.
                AssetInterface clickedAsset = null;

                clickedAsset = this.getPhoto();

                if (clickedAsset == null) {
                    clickedAsset = this.getVideo();
                }

                Album album = clickedAsset.getAlbum();

                if (album == null) {
                    return false;
                }

                List<Photo> photos = album.photos();
                List<Video> videos = album.videos();

                List<AssetInterface> assets = new ArrayList<>();
                assets.addAll(photos);
                assets.addAll(videos);

                int currentPosition = 0;

                // The position is the asset's index in the album's photos followed by its videos.
                // For example, the second video after three photos is at index 4. An asset that is
                // not found leaves the position at 0.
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
                extras.putString(States.extras.notificationId.value(), this.notificationId);
                extras.putBoolean(States.extras.disableSharing.value(), true);
            }
            else if (kind(States.notificationType.startSharing)) {

                activityLaunch = AlbumViewActivityNew.class;
                extras.putBoolean(States.extras.notification.value(), true);
                // userHasShared is set by getLabel. When the user has not shared yet, the album
                // opens with the share prompt.
                if (!userHasShared) {
                    extras.putBoolean(States.extras.showShare.value(), true);
                }
                extras.putString(States.extras.albumId.value(), targetId);
                extras.putString(States.extras.friendId.value(), subjectId);
            } else if (kind(States.notificationType.photosRequest)) {

                // Photo requests route by target. A share opens its album, a friend opens the
                // share dialog and returns, and a trip opens the trip view. Any other target falls
                // through to the timeline.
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
                // For web cards targetId holds the URL.
                extras.putString("url", targetId);
            }
            else if (kind(States.notificationType.friendSubmit)) {

                activityLaunch = UserProfileViewActivity.class;
                extras.putBoolean(States.extras.showShare.value(), true);
                extras.putString(States.extras.friendId.value(), targetId);
                extras.putBoolean(States.extras.notification.value(), true);

                // For friendSubmit, items index 0 is the after-share URL and index 1 the photo
                // count. Fewer items throw, and the exception is reported with nothing opened.
                JSONArray items = getItems();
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

                // A banner needs at least four items, with the URL at index 0 and the target type
                // at index 3. Shorter banners fall through to the timeline.
                JSONArray items = getItems();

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
                if (targetType(States.targetType.user)) {
                    activityLaunch = UserProfileViewActivity.class;
                    extras.putBoolean(States.extras.showRequest.value(), true);
                    extras.putString(States.extras.userId.value(), subjectId);
                }
            }
            else if (kind(States.notificationType.askGDrivePermission)) {
                // No activity is chosen here, so after the drive or dropbox prompt opens, the
                // timeline activity is started as well.
                Util.openGDrive(context);
            }
            else if (kind(States.notificationType.askDropboxPermission)) {
                Util.openDropbox(context);
            }
            else if (kind(States.notificationType.friendJournalCard)) {
                // Journal cards of friends switch the timeline view through an event rather than
                // opening a screen.
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
                return true;
            }
            else if (kind(States.notificationType.genericCard)) {
                // The message must be JSON with an action object. A parse failure is caught by the
                // outer handler, and true is returned without any action.
                JSONObject action = JsonUtil.safeJsonObject(new JSONObject(message), "action");

                parseGenericAction(context, action);

                return true;
            }
            else if (kind(States.notificationType.inAppAction)) {
                if (targetType(States.targetType.web)) {
                    try {
                        JSONObject messageParams = new JSONObject(message);

                        String currentVersionName = JsonUtil.safeJsonString(messageParams, "version_name");

                        if (!TextUtils.isEmpty(currentVersionName)) {
                            String appVersionName = Util.getAppVersionName(Util.getAnyContext());

                            // Versions are compared part by part, numerically where the parts are
                            // numbers. For example, "1.9" is below "1.10", so the Play Store opens
                            // only when the installed name is below version_name.
                            if (NotificationPresenter.compareVersionNames(appVersionName, currentVersionName) < 0) {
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
                    // The profile opened is targetId. Unlike friendJoined, this does not use
                    // subjectId.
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

                // The hidden photos screen opens only after verification succeeds, with
                // authenticated set. Errors and exits do nothing.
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
                // Kinds with no route, and branches that chose none, open the timeline.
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

    /**
     * Builds the feed label (title, cover title/subtitle and cover assets) for this notification.
     * Returns null when the notification should not be shown.
     */
    public Pair<Friend, SpannableString> getLabel() {
        // Highlights collect the substrings that the label marks in the title. Every transient
        // field below is reset here, so each call starts from the same state.
        List<String> highlights = new ArrayList<>();
        String title = null;
        String filteredName = null;
        nCoverTitle = "";
        nCoverSubtitle = "";
        coverAssets = new ArrayList<>();
        myAssets = new ArrayList<>();
        friendsList = new ArrayList<>();
        faceIds = new ArrayList<>();
        // isFaceCard starts true on every call, and only the swappable_journal branch can turn it
        // off.
        isFaceCard = true;
        photoCount = videoCount = myPhotoCount = myVideoCount = 0;
        // context maps placeholder names such as user, assets, title and location to values that
        // DynamicLabel puts into the title at the end.
        DynamicLabel.Context context = new DynamicLabel.Context();
        // The subject's friend is loaded once. Several branches return null when it is missing and
        // some replace it, and the final pair carries whichever friend is set at the end.
        Friend friend = getFriend();
        // A friend-joined card is dropped when the friend is unknown, and it uses a fixed title
        // with no placeholders filled.
        if (kind(States.notificationType.friendJoined)) {
            title = Util.getString(R.string.notification_title_friend_joined_zero);
            if (friend == null) {
                return null;
            }
        } else if (kind(States.notificationType.friendJoinedInvite)) {
            if (friend != null) {
                title = Util.getString(R.string.notification_title_friend_joined_invite);
                // The item count counts the people who joined. For example, three items give the
                // first name plus the plural-others text for 2.
                int total = getItems().length();
                filteredName = (friend != null ? friend.getFirstName() : Util.getString(R.string.your_friend));
                if (TextUtils.isEmpty(filteredName)) {
                    filteredName = "";
                }
                if (total > 1 && !TextUtils.isEmpty(filteredName)) {
                    filteredName = filteredName + Util.getPluralOthers(total - 1);
                }
                context.put("user", filteredName);
            } else {
                return null;
            }
        } else if (kind(States.notificationType.albumInvite) || kind(States.notificationType.photosAdded)) {
            title = Util.getString(R.string.feed_photos_added_title);
            Album album = getAlbum();
            if (album != null && friend != null && album.status(States.status.active)) {
                Set<String> ids = JsonUtil.toSet(getItems());
                photoCount = getAssetCountFromNotifcationAndDb(Photo.class, ids, subjectId);
                videoCount = getAssetCountFromNotifcationAndDb(Video.class, ids, subjectId);
                String assetsStr = Util.getAssetsText(photoCount, videoCount);
                context.put("assets", assetsStr, "title", album.getTruncatedTitle());
                highlights.add(assetsStr);
                nCoverTitle = album.getTruncatedTitle();
                nCoverSubtitle = getDateRangeAndLocationText(album.name, album.getDateForFeed(), null);
                // This finds the most recent recommended share for this album and friend. A share
                // that exists but has no recommended media, or was not requested, locks the card.
                Share share = new Select().from(Share.class)
                        .where("CreatedStatus = 'recommended' AND AlbumId = ? AND OtherId = ?", targetId, friend.otherId)
                        .orderBy("UpdatedAt DESC")
                        .executeSingle();
                // For example, a requested share with 2 recommended photos and 0 videos gives
                // hasSwapped true. The same share with 0 and 0 gives false, and the locked-photos
                // title follows.
                hasSwapped = (share != null && share.requested() && ((share.getRecommendedPhotosCount() + share.getRecommendedVideosCount()) > 0));
                hiddenPhotos = false;
                if (share != null && !hasSwapped) {
                    hiddenPhotos = true;
                    title = Util.getString(R.string.feed_envelope_locked_photos);
                }
                if (share != null) {
                    lockedPhotosShareId = share.shareId;
                }
                new DynamicLabel.Context().put("user", friend.name);

                List<String> user_friend = new ArrayList<>();
                user_friend.add(friend.name);
                user_friend.add(Util.getString(R.string.unlock));
                user_friend.add(Util.getString(R.string.share).toLowerCase());

                // The current user's own active photos and videos in the album are gathered for
                // the card. myPhotoCount and myVideoCount are their sizes.
                myAssets.clear();
                String user = Constants.user_id();
                List<Photo> myPhotos = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, user).execute();
                myAssets.addAll(myPhotos);
                myPhotoCount = myPhotos.size();

                List<Video> myVideos = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, user).execute();
                myAssets.addAll(myVideos);
                myVideoCount = myVideos.size();

                // A locked card with nothing of the user's own to offer is not shown.
                if (hiddenPhotos && myAssets.isEmpty()) {
                    return null;
                }

                coverAssets.clear();
                // Locked cards show at most three covers and others at most six. Videos fill only
                // the gap that photos leave.
                int limit = 6;
                if(hiddenPhotos) limit = 3;
                final String whereCondition = "Status = 'active' AND AlbumId = " + DatabaseUtils.sqlEscapeString(album.albumId);
                final Set<String> coverIds = JsonUtil.toSet(getItems());
                final List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", whereCondition, new ModelUtil.ParamsList(coverIds), false, limit);
                coverAssets.addAll(photos);
                // For example, a limit of 3 with 1 matching photo asks for up to 2 videos.
                if(photos.size() < limit) {
                    final List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", whereCondition, new ModelUtil.ParamsList(coverIds), false, limit - photos.size());
                    coverAssets.addAll(videos);
                }
                if(coverAssets.isEmpty()) {
                    return null;
                }
                // The friend's first name fills the user placeholder and is highlighted.
                context.put("user", friend.getFirstName());
                highlights.add(friend.getFirstName());
            }
            else {
                return null;
            }
        } else if (kind(States.notificationType.firstPhotosReceived) || kind(States.notificationType.firstPhotosShared)) {
            contact = null;
            try {
                // For a shared card the name source is tried in order: the subject friend, then a
                // friend for object index 0, then a contact by subject, then a contact by object
                // index 0. If none is found the card is dropped.
                if (kind(States.notificationType.firstPhotosShared)) {
                    title = Util.getString(R.string.shared_photos_friend);
                    friend = getFriend();
                    if (friend == null) {
                        if (getObjects().length() > 0) {
                            friend = Friend.searchByOtherId(getObjects().get(0).toString());
                            if (friend == null) {
                                contact = Contact.searchById(subjectId);
                                if(contact == null) {
                                    contact = Contact.searchById(getObjects().get(0).toString());
                                    if (contact == null) {
                                        return null;
                                    }
                                }
                            }
                        } else {
                            contact = Contact.searchById(subjectId);
                            if(contact == null) {
                                return null;
                            }
                        }
                    }
                } else {
                    title = Util.getString(R.string.activity_title_photo_invite);
                    final Friend friend1 = getFriend();
                    if (friend1 == null) {
                        return null;
                    }
                    friend = friend1;
                }

                final Album album = getAlbum();
                if (album != null) {
                    nCoverTitle = album.getTruncatedTitle();
                } else {
                    return null;
                }
                nCoverSubtitle = getDateRangeAndLocationText(album.name, album.getDateForFeed(), null);
                // Unlike the invite branch, the photo count here is the raw item count, not a
                // database count, and videoCount stays 0.
                photoCount = getItems().length();

                // sqlEscapeString quotes the album id as an SQL literal for this hand-built
                // condition.
                String whereCondition = "Status = 'active' AND AlbumId = " + DatabaseUtils.sqlEscapeString(album.albumId);
                final Set<String> coverIds = JsonUtil.toSet(getItems());
                final List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", whereCondition, new ModelUtil.ParamsList(coverIds), false, 3);
                coverAssets.addAll(photos);
                if(photos.size() < 3) {
                    final List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", whereCondition, new ModelUtil.ParamsList(coverIds), false, 3 - photos.size());
                    coverAssets.addAll(videos);
                }
                if(coverAssets.isEmpty()) {
                    return null;
                }
                // The name falls back from friend to contact to the someone string. The try around
                // this branch reports errors but still returns a label.
                filteredName = Util.getString(R.string.someone);
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
                if (friend != null) {
                    filteredName = friend.getFirstName();
                } else if (contact != null) {
                    filteredName = contact.getFirstName();
                }
                context.put("user", filteredName);
                highlights.add(filteredName);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (kind(States.notificationType.tagMilestone)) {
            title = Util.getString(R.string.tag_more_people_and_get_new_suggestions);
            String whereCondition = "Status != 'hidden'";
            // Up to five non-hidden friends come from the item ids. An empty result drops the
            // card, and the cover title reports how many were found.
            friendsList = ModelUtil.searchIn(Friend.class, "OtherId", whereCondition, new ModelUtil.ParamsList(JsonUtil.toSetString(getItems(), true)), false, 5);
            if(friendsList == null || friendsList.size() == 0) {
                return null;
            }
            nCoverTitle = Util.getString(R.string.you_tagged_five_people, friendsList.size());
        } else if (kind(States.notificationType.inviteMilestone)){
            title = Util.getString(R.string.invite_more_people_and_expand_your_circle);
            String whereCondition = "Status != 'hidden'";
            // The invite milestone has no empty check, so a card with no matching friends still
            // shows, with a count of 0 in its cover title.
            friendsList = ModelUtil.searchIn(Friend.class, "OtherId", whereCondition, new ModelUtil.ParamsList(JsonUtil.toSet(getItems())), false, 5);
            nCoverTitle = Util.getString(R.string.you_invited_five_people, friendsList.size());
        } else if (kind(States.notificationType.tripMilestone)) {
            albumIdsForTrips = new ArrayList<>();
            title = Util.getString(R.string.take_a_look_at_your_last_three_trips);
            nCoverTitle = Util.getString(R.string.three_trips_completed);
            try {
                // The milestone needs exactly three item ids that all resolve to local trips,
                // ordered by creation time.
                if (getItems().length() == 3) {
                    trips = new Select().from(Trip.class).where("TripId IN (?,?,?)", getItems().getString(0), getItems().getString(1), getItems().getString(2)).orderBy("CreatedAt").execute();
                    if (trips == null || trips.size() != 3)
                        return null;
                }
                else {
                    return null;
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
            Date minDate = TimeUtil.stringToDate(trips.get(0).startedAt);
            TimeUtil.stringToDate(trips.get(2).startedAt);
            // Each trip contributes one cover from its first album, a photo if one exists and
            // otherwise a video. A trip with no albums drops the card.
            for (Trip trip : trips) {
                if (trip.getAlbumIds() != null && trip.getAlbumIds().size() != 0) {
                    String albumId = trip.getAlbumIds().iterator().next();
                    Photo photo = new Select().from(Photo.class).where("Status = 'active' AND AlbumId IN (?)", albumId).executeSingle();
                    if(photo == null) {
                        Video video = new Select().from(Video.class).where("Status = 'active' AND AlbumId IN (?)", albumId).executeSingle();
                        coverAssets.add(video);
                    }
                    else {
                        coverAssets.add(photo);
                    }
                    albumIdsForTrips.addAll(trip.getAlbumIds());
                }
                else {
                    return null;
                }
            }
            // The cover list must end with exactly three entries, one per trip.
            if(coverAssets.size() != 3) {
                return null;
            }
            nCoverSubtitle = getDateRangeAndLocationText(null, minDate.toString(), null);
        } else if (kind(States.notificationType.inviteMilestone)){
            title = Util.getString(R.string.invite_more_people_and_expand_your_circle);
        } else if(isTrip()){
            title = Util.getString(R.string.feed_title_trip_photos_added);
            final Trip trip = getTrip();
            // A trip card needs both the trip and the friend.
            if (trip == null || friend == null){
                return null;
            }
            trips.add(trip);
            button2Text = Util.getString(R.string.view);
            Set<String> ids = JsonUtil.toSet(getItems());
            photoCount = getAssetCountFromNotifcationAndDb(Photo.class, ids, subjectId);
            videoCount = getAssetCountFromNotifcationAndDb(Video.class, ids, subjectId);
            String assetsStr = Util.getAssetsText(photoCount, videoCount);
            context.put("assets", assetsStr);
            highlights.add(assetsStr);
            context.put("user", friend.getFirstName());
            nCoverTitle = trip.getTruncatedTitle();
            nCoverSubtitle = getDateRangeAndLocationText(trip.getTruncatedTitle(), trip.startedAt, trip.endedAt);
            coverAssets.clear();
            List<String> tripAlbumIds = new ArrayList<>(trip.getAlbumIds());
            // The IN list gets one placeholder per trip album, and the ids are bound as arguments.
            // For example, two albums give AlbumId IN(?,?).
            String albumIds = placeholders(tripAlbumIds.size());
            List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND AlbumId IN(" + albumIds + ")", tripAlbumIds.toArray()).limit(3).execute();
            coverAssets.addAll(photos);
            if(photos.size() < 3) {
                List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND AlbumId IN(" + albumIds + ")", tripAlbumIds.toArray()).limit(3 - photos.size()).execute();
                coverAssets.addAll(videos);
            }
            if(coverAssets.isEmpty()) {
                return null;
            }
            context.put("name", trip.getTruncatedTitle());
            highlights.add(friend.getFirstName());
        } else if (kind(States.notificationType.photoComment) || kind(States.notificationType.photoLike)) {
            // Likes and comments share this branch. The asset is a photo unless the target type is
            // video.
            boolean isLike = kind(States.notificationType.photoLike);
            title = Util.getString(isLike ? R.string.notification_title_photo_like : R.string.notification_title_photo_comment);
            AssetInterface asset = getPhoto();
            String mediaTitle;
            if (targetType(States.targetType.video)) {
                mediaTitle = Util.getString(R.string.video);
                asset = getVideo();
            } else {
                mediaTitle = Util.getString(R.string.photo);
            }
            // Index 0 of objectIds is the like or comment id. When it is not stored locally a
            // download is started, and the label is still built from what is present.
            JSONArray objectIdArr = JsonUtil.safeJsonArray(objectIds);
            if (objectIdArr.length() > 0) {
                try {
                    if (isLike) {
                        String likeId = objectIdArr.getString(0);
                        boolean liked = new Select().from(Like.class).where("LikeId = ?", likeId).exists();
                        if (!liked) {
                            DownloadUtil.getInstance().downloadLike(likeId, targetType(States.targetType.photo), Like.class, targetId);
                        }
                    } else {
                        String commentId = objectIdArr.getString(0);
                        boolean commented = new Select().from(PhotoComment.class).where("PhotoCommentId = ?", commentId).exists();
                        if (!commented) {
                            DownloadUtil.getInstance().downloadComment(commentId, targetType(States.targetType.photo), targetId);
                        }
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
            // Only an active asset that is not hidden gets a card.
            if (asset == null || !asset.status(States.status.active)) {
                return null;
            }
            if (asset.hidden()) {
                return null;
            }
            // The owner reads as the your string for the user's own asset, otherwise as the
            // owner's name followed by 's.
            context.put("owner", asset.isUsers() ? Util.getString(R.string.your) : Friend.getName(asset.getUserId()) + "'s");
            int total = getItems().length();
            // For likes, the cover title counts the item ids. For example, four ids give the
            // plural-likes text for 4.
            if (isLike && total > 0) {
                nCoverTitle = Util.getPluralLikes(total);
            }
            // When no friend is found the subject is named as you if it is the current user, and
            // as someone otherwise.
            filteredName = (friend != null ? friend.getFirstName() : (subjectId.equals(Constants.user_id()) ? Util.getString(R.string.you) : Util.getString(R.string.someone)));
            if(TextUtils.isEmpty(filteredName)) {
                filteredName = "";
            }
            if (total > 1 && !TextUtils.isEmpty(filteredName)) {
                filteredName = filteredName + Util.getPluralOthers(total - 1);
            }
            context.put("user", filteredName);
            context.put("media", mediaTitle);
            coverAssets.clear();
            coverAssets.add(asset);
            highlights.add(filteredName);
        } else if (this.kind(States.notificationType.userProfile)) {
            friendsList.clear();
            if(friend != null) {
                friendsList.add(friend);
            }
            Set<String> ids = JsonUtil.toSet(getItems());
            if (ids == null || ids.size() == 0) {
                return null;
            }
            AssetInterface asset = null;
            if (itemsType.equals(States.targetType.photo.value())) {
                asset = Photo.searchActiveById(ids.iterator().next());
                // A photo not yet stored locally starts a download and drops the card for now, so
                // a later getLabel call can show it once it arrives.
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<>(ids), Photo.class);
                    return null;
                }
                // An active asset owned by someone else gets the statusFriend status in memory
                // only. The check below accepts either status.
                if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                    asset.setStatus(States.status.statusFriend);
                }
            } else if (itemsType.equals(States.targetType.video.value())) {
                asset = new Select().from(Video.class).where("VideoId = ? AND Status = ?", ids.iterator().next(), States.status.active.value()).executeSingle();
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<>(ids), Video.class);
                    return null;
                }
                if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                    asset.setStatus(States.status.statusFriend);
                }
            }

            //If profile picture was updated by me
            if (subjectId.equals(Constants.user_id())) {
                filteredName = Util.getString(R.string.you);
                title = Util.getString(R.string.you_updated_your_profile_picture);
            }
            else {
                filteredName = Util.getString(R.string.you);
                title = Util.getString(R.string.your_friend_updated_their_profile_picture);
                Friend user = Friend.searchByOtherId(subjectId);
                if (user == null) {
                    return null;
                }
                filteredName = user.getFirstName();
                context.put("user", filteredName);
            }

            highlights.add(filteredName);

            if (asset == null || (!asset.status(States.status.active) && !asset.status(States.status.statusFriend)) || asset.hidden()) {
                LogUtil.controlledLog(TAG, "user_profile asset failed to create");
                return null;
            }
            coverAssets.clear();
            coverAssets.add(asset);
            LogUtil.controlledLog(TAG, "user_profile asset created");

        } else if (this.kind(States.notificationType.feedPost)) {
            friendsList.clear();
            if(friend != null) {
                friendsList.add(friend);
            }
            Set<String> ids = JsonUtil.toSet(getItems());
            if (ids == null || ids.size() == 0) {
                return null;
            }
            AssetInterface asset = null;
            if (States.targetType.photo.value().equals(itemsType)) {
                asset = Photo.searchActiveById(ids.iterator().next());
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<>(ids), Photo.class);
                    return null;
                }
                if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                    asset.setStatus(States.status.statusFriend);
                }
            } else if (States.targetType.video.value().equals(itemsType)) {
                asset = new Select().from(Video.class).where("VideoId = ? AND Status = ?", ids.iterator().next(), States.status.active.value()).executeSingle();
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<>(ids), Video.class);
                    return null;
                }
                if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                    asset.setStatus(States.status.statusFriend);
                }
            }

            //If the photo was posted by me
            if (subjectId.equals(Constants.user_id())) {
                filteredName = Util.getString(R.string.you);
                title = Util.getString(R.string.feed_title_you_posted_a_new_photo);
            }
            else {
                filteredName = Util.getString(R.string.you);
                title = Util.getString(R.string.feed_title_your_friend_posted_a_new_photo);
                Friend user = Friend.searchByOtherId(subjectId);
                if (user == null) {
                    return null;
                }
                filteredName = user.getFirstName();
                context.put("user", filteredName);
            }

            highlights.add(filteredName);

            if (asset == null || (!asset.status(States.status.active) && !asset.status(States.status.statusFriend)) || asset.hidden()) {
                LogUtil.controlledLog(TAG, "user_profile asset failed to create");
                return null;
            }
            coverAssets.clear();
            coverAssets.add(asset);
            LogUtil.controlledLog(TAG, "user_profile asset created");

        } else if (this.kind(States.notificationType.photosRequest)) {
            // Photo-request cards need the subject friend. totalFriends is therefore 0 or 1, and 0
            // drops the card.
            photoCount = 0;
            videoCount = 0;
            friendsList.clear();
            if (friend != null) {
                friendsList.add(friend);
            }
            totalFriends = friendsList.size();
            if(totalFriends == 0) {
                return null;
            }
            if(targetType(States.targetType.share)) {
                Share share = getShare();
                if (share == null)
                    return null;
                Album album = share.getAlbum();
                if (album == null)
                    return null;
                title = Util.getString(R.string.feed_photos_request_card_title);
                // For a share target, the counts are the subject's active assets in the share's
                // album, and a total of zero drops the card.
                photoCount = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, subjectId).count();
                videoCount = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, subjectId).count();
                if(photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
                coverAssets.clear();
                List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, subjectId).limit(3).execute();
                coverAssets.addAll(photos);
                if(photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, subjectId).limit(3 - photos.size()).execute();
                    coverAssets.addAll(videos);
                }
                nCoverTitle = album.getTruncatedTitle();
                nCoverSubtitle = getDateRangeAndLocationText(album.name, album.startedAt, album.endedAt);
                // A share counts as swapped unless it was recommended and still has recommended
                // status.
                hasSwapped = !share.wasRecommended() || !share.status(States.status.recommended);
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
                if (friend != null) {
                    context.put("user", friend.getFirstName());
                } else {
                    context.put("user", Util.getString(R.string.your_friend));
                }
            } else if(targetType(States.targetType.friend)) {
                title = Util.getString(R.string.notification_title_photos_request_friend);
                if (friend == null)
                    return null;
            } else if (targetType(States.targetType.trip)) {
                final Trip trip = getTrip();
                if (trip == null)
                    return null;
                Set<String> albumIds = trip.getAlbumIds();
                String userId = subjectId;
                // For a trip target, the counts add up the recommended media over every share
                // between the subject and the trip's albums. For example, shares with 2 and 3
                // photos give a photoCount of 5.
                List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "OtherId = " + DatabaseUtils.sqlEscapeString(userId), new ModelUtil.ParamsList(albumIds));
                for (Share share : shares) {
                    photoCount += share.getRecommendedPhotosCount();
                    videoCount += share.getRecommendedVideosCount();
                }
                title = Util.getString(R.string.feed_photos_request_card_title);
                coverAssets.clear();
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'active' AND UserId = " + DatabaseUtils.sqlEscapeString(userId), new ModelUtil.ParamsList(albumIds), false, 3);
                coverAssets.addAll(photos);
                if(photos.size() < 3) {
                    List<Video> videos = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'active' AND UserId = " + DatabaseUtils.sqlEscapeString(userId), new ModelUtil.ParamsList(albumIds), false, 3 - photos.size());
                    coverAssets.addAll(videos);
                }
                if(photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
                nCoverTitle = trip.getFormattedTitle();
                nCoverSubtitle = trip.getDateRange();
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
                if (friend != null) {
                    context.put("user", friend.getFirstName());
                } else {
                    context.put("user", Util.getString(R.string.your_friend));
                }
            } else {
                return null;
            }
        } else if (isEnvelope()) {
            String header = "";
            String start = "";
            String code = "";
            AssetInterface envelopeCoverAsset = null;
            Set<String> mediaIdsSet = null;
            String message = "";
            // The envelope is cached in the field, so getEnvelope and startIntent reuse it. A
            // missing envelope leaves header, message, start and code empty.
            envelope = getEnvelope();
            if (envelope != null) {
                code = envelope.code;
                header = envelope.title;
                message = envelope.message;
                start = envelope.getDateRange();
                coverAssets.clear();
                envelopeCoverAsset = envelope.getCoverPhoto();
                if (envelopeCoverAsset != null) {
                    coverAssets.add(envelopeCoverAsset);
                }
                // The counts come from the envelope's own active assets, not from the items.
                photoCount = envelope.getActivePhotoCount();
                videoCount = envelope.getActiveVideoCount();
                nCoverTitle = envelope.title;
                String sublocation = "";
                // Only the first location name is used in the subtitle.
                List<Envelope.Location> locations = envelope.getLocationList();
                if(!locations.isEmpty()) {
                    sublocation = locations.get(0).name;
                }
                if (!TextUtils.isEmpty(sublocation)) {
                    nCoverSubtitle = Util.getDotSplitString(start, sublocation);
                } else {
                    nCoverSubtitle = start;
                }
                if(getFriendsForEnvelopeKinds()) {
                    friendsList = envelope.getEnvelopeMembers();
                    totalFriends = friendsList == null ? 0 : friendsList.size();
                }
            }
            // Each envelope kind picks its title. envelopeSubmit uses the raw message as the
            // title, and envelopeMessage uses this row's message for the message placeholder.
            if(kind(States.notificationType.envelopeMessage)) {
                title = Util.getString(R.string.notification_title_envelope_message);
                message = this.message;
            } else if(kind(States.notificationType.envelopeSubmit)) {
                title = this.message;
            } else if(kind(States.notificationType.envelopeFirstPhoto)) {
                title = Util.getString(R.string.notification_title_envelope_first_photos);
            } else if(kind(States.notificationType.friendJoinedEnvelope)) {
                title = Util.getString(R.string.shoto_feed_message_friend_joined_event);
            } else if(kind(States.notificationType.inviteToEnvelope)) {
                title = Util.getString(R.string.shoto_feed_message_invited_friend_to_event);
                if(TextUtils.isEmpty(targetId)){
                    return null;
                }
            } else if (kind(States.notificationType.envelopePhotosAdded) || kind(States.notificationType.envelopeCreated) || kind(States.notificationType.envelopeJoined) || kind(States.notificationType.envelopeEnded) || kind(States.notificationType.envelopeStarted)) {
                mediaIdsSet = JsonUtil.toSet(getItems());
                if (kind(States.notificationType.envelopePhotosAdded)) {
                    title = Util.getString(R.string.feed_envelope_photos_added_card_title);
                } else if (kind(States.notificationType.envelopeEnded)) {
                    title = Util.getString(R.string.feed_envelope_ended_title);
                    if(envelope != null) {
                        mediaIdsSet.addAll(envelope.getPhotoIdList());
                        mediaIdsSet.addAll(envelope.getVideoIdList());
                        if (mediaIdsSet.size() == 0) {
                            return null;
                        }
                    }
                } else if (kind(States.notificationType.envelopeCreated)) {
                    title = Util.getString(R.string.notification_title_envelope_created);
                    if(envelope != null) {
                        mediaIdsSet.addAll(envelope.getPhotoIdList());
                        mediaIdsSet.addAll(envelope.getVideoIdList());
                        if(envelope.isClosed())
                            return null;
                    }
                } else if (kind(States.notificationType.envelopeStarted)) {
                    title = Util.getString(R.string.feed_envelope_started_title);
                    if(envelope != null) {
                        mediaIdsSet.addAll(envelope.getPhotoIdList());
                        mediaIdsSet.addAll(envelope.getVideoIdList());
                        if(envelope.isClosed())
                            return null;
                    }
                } else if (kind(States.notificationType.envelopeJoined)) {
                    title = Util.getString(R.string.feed_envelope_joined_title);
                    if(envelope != null) {
                        mediaIdsSet.addAll(envelope.getPhotoIdList());
                        mediaIdsSet.addAll(envelope.getVideoIdList());
                    }
                } else {
                    title = Util.getString(R.string.feed_envelope_started_card_title);
                }
                if (envelope != null) {
                    String envelopeName = envelope.getLocationName();
                    String startDate = envelope.startedAt;
                    String endDate = envelope.endedAt;
                    nCoverSubtitle = getDateRangeAndLocationText(envelopeName, startDate, endDate);
                }
                context.put("assets", Util.getAssetsName(photoCount, videoCount));
                // Covers are up to three active photos, then videos for the rest. The envelope's
                // cover asset is removed from the videos, which keeps the cover photo from showing
                // twice when it is a video.
                final List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(mediaIdsSet), false, 3);
                coverAssets.clear();
                coverAssets.addAll(photos);
                if(coverAssets.size() < 3) {
                    final List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(mediaIdsSet), false, 3 - coverAssets.size());
                    if (!videos.isEmpty() && envelopeCoverAsset != null)
                        videos.remove(envelopeCoverAsset);
                    coverAssets.addAll(videos);
                }
                // totalFriends is first the subject friend count, then replaced by the member
                // count whenever the envelope is known.
                friendsList.clear();
                if(friend != null) {
                    friendsList.add(friend);
                }
                totalFriends = friendsList.size();
                if (envelope != null) {
                    friendsList = envelope.getEnvelopeMembers();
                }
                if(friendsList != null) {
                    totalFriends = friendsList.size();
                }
            }
            // For these kinds total is forced to 1, so the name below never gets the plus-others
            // suffix.
            boolean isEnvNotif = kind(States.notificationType.envelopePhotosAdded) || kind(States.notificationType.envelopeJoined) || kind(States.notificationType.envelopeStarted) || kind(States.notificationType.envelopeCreated) || kind(States.notificationType.envelopeEnded) || kind(States.notificationType.friendJoinedEnvelope);
            int total = getItems().length();
            if(isEnvNotif) {
                total = 1;

                // parse out envelope thumbnail urls
                try {
                    // The message JSON may carry thumbnail URLs and member ids. Each URL gets
                    // style, device and envelope query parameters appended, and members become
                    // avatar URLs.
                    JSONObject actual_body = JsonUtil.safeJsonObject(this.message);

                    JSONArray photo_urls = JsonUtil.safeJsonArray(actual_body,"notification_photo_urls");
                    for (int i = 0; i < photo_urls.length(); i++) {
                        String photo = photo_urls.getString(i);
                        String extra_params = "?style=" + BaseImageView.size.thumbnail.value()+ "&device_id=" + Constants.device_id() + "&envelope_id=" + this.envelope.envelopeId + "&__device_token=" + Constants.device_token();
                        photo += extra_params;
                        envelopePhotoUrl.add(photo);
                    }
                    JSONArray envelope_members = JsonUtil.safeJsonArray(actual_body,"members");
                    for (int i = 0; i < envelope_members.length(); i++) {
                        JSONObject jsonObject = envelope_members.getJSONObject(i);
                        String id = JsonUtil.safeJsonString(jsonObject, "id");
                        String avatarUrl = SyncAPI.getAvatarUrl(id);
                        envelopeAvatarUrlList.add(avatarUrl);
                    }
                }
                catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                // A photos-added card with neither covers nor thumbnail URLs is dropped.
                if(coverAssets.size() == 0 && envelopePhotoUrl.size()==0) {
                    if(kind(States.notificationType.envelopePhotosAdded)) {
                        return null;
                    }
                }
                // When the subject is someone other than the user and not a known friend, the
                // friend is downloaded and the card is skipped until that finishes.
                if(friend == null) {
                    Set<String> ids = new HashSet<>();
                    if(!TextUtils.isEmpty(subjectId) && !subjectId.equals(Constants.user_id())) {
                        ids.add(subjectId);
                        DownloadUtil.getInstance().downloadData(ids, Friend.class);
                        return null;
                    }
                }
                String envelopeName = envelope != null ? envelope.getLocationName() : null;
                String startDate = createdAt;
                // This subtitle uses the card's createdAt as its start date, replacing any
                // subtitle set above.
                nCoverSubtitle = getDateRangeAndLocationText(envelopeName, startDate, null);
                if(kind(States.notificationType.envelopePhotosAdded)){
                    // When the envelope reports no assets, the assets text falls back to the item
                    // count.
                    if(photoCount + videoCount ==0)
                        context.put("assets", Util.getAssetsName(getItems().length(), 0));
                }
            }
            // The name source is tried in order: the friend, you for the subject or the envelope
            // owner, someone, or for joined and started cards the member who owns the envelope.
            String filteredString;
            if (friend != null) {
                filteredString = friend.getFirstName();
            } else if (Constants.user_id().equals(subjectId)) {
                filteredString = Util.getString(R.string.you);
            } else if (this.envelope != null && Constants.user_id().equals(this.envelope.userId)) {
                filteredString = Util.getString(R.string.you);
            } else if ((!kind(States.notificationType.envelopeJoined) && !kind(States.notificationType.envelopeStarted)) || this.envelope == null) {
                filteredString = Util.getString(R.string.someone);
            } else {
                filteredString = "";
                if (friendsList != null) {
                    // name of the member who owns the envelope
                    for(Friend envelopeFriend :friendsList) {
                        if(this.envelope.userId.equals(envelopeFriend.otherId)) {
                            filteredString = envelopeFriend.getFirstName();
                            break;
                        }
                    }
                    highlights.add(Util.getString(R.string.you));
                }
            }
            if(TextUtils.isEmpty(filteredString)) {
                filteredString = "";
            }
            // For example, three items on a non-photos-added card whose total was not forced give
            // the name plus the plural-others text for 2.
            if(!kind(States.notificationType.envelopePhotosAdded) && (total > 1 && !TextUtils.isEmpty(filteredString))) {
                filteredString = filteredString + Util.getPluralOthers(total - 1);
            }
            context.put("user", filteredString);
            context.put("title", header, "message", message, "start", start, "code", code);
            highlights.add(filteredString);
        } else if (kind(States.notificationType.photosMemory)) {
            // Memory cards count the active photos and videos among the items, and a count of zero
            // drops the card.
            try {
                title = Util.getString(R.string.notification_title_memory);
                JSONArray items = getItems();
                if (items == null || items.length() == 0) {
                    return null;
                }
                List<String> mediaIdList = JsonUtil.toList(items);
                String mediaIds = placeholders(mediaIdList.size());
                Object[] mediaArgs = mediaIdList.toArray();
                photoCount = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + mediaIds + ")", mediaArgs).count();
                videoCount = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + mediaIds + ")", mediaArgs).count();
                String prefix;
                // The prefix is the these string for more than one asset and the this string for
                // exactly one.
                if (photoCount + videoCount > 1) {
                    prefix = Util.getString(R.string._these) + " ";
                } else if (photoCount + videoCount == 1) {
                    prefix = Util.getString(R.string._this) + " ";
                } else {
                    return null;
                }
                context.put("assets", prefix + Util.getAssetsName(photoCount, videoCount));
                coverAssets.clear();
                // A memory shows one cover, a photo if any exists, otherwise one video.
                List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + mediaIds + ")", mediaArgs).limit(1).execute();
                coverAssets.addAll(photos);
                if (photos.size() < 1) {
                    List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + mediaIds + ")", mediaArgs).limit(1 - photos.size()).execute();
                    coverAssets.addAll(videos);
                }
                List<Photo> allPhotos = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + mediaIds + ")", mediaArgs).execute();
                List<Video> allVideos = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + mediaIds + ")", mediaArgs).execute();
                List<AssetInterface> allAssets = new ArrayList<>();
                allAssets.addAll(allPhotos);
                allAssets.addAll(allVideos);
                // The subtitle takes its location from the first album with a non-empty name. The
                // albums are in a HashSet, so which non-empty name wins is not fixed when several
                // exist.
                if (!coverAssets.isEmpty()) {
                    Album album = coverAssets.get(0).getAlbum();
                    Set<Album> albums = new HashSet<>();
                    for (AssetInterface asset : allAssets) {
                        albums.add(asset.getAlbum());
                    }
                    // first album with a non-empty name
                    String location = "";
                    for (Album memoryAlbum : albums) {
                        location = memoryAlbum.name;
                        if (!TextUtils.isEmpty(location)) {
                            break;
                        }
                    }
                    if (album != null) {
                        nCoverSubtitle = getDateRangeAndLocationText(location, album.startedAt, null);
                    }
                }
                highlights.add(Util.getString(R.string.you));
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (kind(States.notificationType.startSharing)) {
            // The start-sharing prompt appears only while the user has active photos or videos of
            // their own in the target album.
            Album album = Album.searchByAlbumId(targetId);
            if (album == null) {
                return null;
            }
            boolean hasOwnAssets = new Select().from(Photo.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), targetId, Constants.user_id()).count() > 0;
            if (!hasOwnAssets) {
                hasOwnAssets = new Select().from(Video.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), targetId, Constants.user_id()).count() > 0;
            }
            if (!hasOwnAssets) {
                return null;
            }
            // An active share with the subject decides the shared title and sets userHasShared,
            // which startIntent reads to decide whether to show the share prompt.
            Share share = new Select().from(Share.class).where("OtherId = ? AND AlbumId = ? AND Status = ?", subjectId, targetId, States.status.active.value()).executeSingle();
            nCoverTitle = album.getTruncatedTitle();
            nCoverSubtitle = album.getDateForFeed();
            userHasShared = false;
            if (share == null) {
                title = Util.getString(R.string.notification_title_start_sharing);
            } else {
                userHasShared = true;
                title = Util.getString(R.string.notification_title_start_sharing_shared);
                context.put("photos", Util.getAssetsText(share.getPhotoIdSet().size(), share.getVideoIdSet().size()));
            }
            if (friend != null) {
                context.put("user", friend.getFirstName());
            } else {
                context.put("user", Util.getString(R.string.your_friend));
            }
            coverAssets.clear();
            List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), targetId).limit(3).execute();
            coverAssets.addAll(photos);
            if (photos.size() < 3) {
                List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), targetId).limit(3 - photos.size()).execute();
                coverAssets.addAll(videos);
            }
        } else if (kind(States.notificationType.photosDownloaded)) {
            // The download count is the number of item ids. No ids drops the card.
            String[] assetIds = getAssetIds();
            if (assetIds.length == 0) {
                return null;
            }
            title = Util.getString(R.string.notification_title_photos_downloaded);
            context.put("count", Util.getPluralPhotos(assetIds.length));
            // The name comes from the album, trip or envelope target, and a missing target drops
            // the card. Other target types keep no name.
            if (targetType(States.targetType.album)) {
                Album album = getAlbum();
                if (album == null) {
                    return null;
                }
                context.put("name", album.getTitle());
            } else if (targetType(States.targetType.trip)) {
                Trip trip = getTrip();
                if (trip == null) {
                    return null;
                }
                context.put("name", trip.getTitle());
            } else if (targetType(States.targetType.envelope)) {
                envelope = getEnvelope();
                if (envelope == null) {
                    return null;
                }
                context.put("name", envelope.title);
            }
        } else if (kind(States.notificationType.requestedPhotos)) {
            if (targetType(States.targetType.album)) {
                if (getAlbum() == null) {
                    return null;
                }
            } else if (targetType(States.targetType.trip) && getTrip() == null) {
                return null;
            }
            // Items hold the ids of friends who asked for the photos. When none resolve to names,
            // the card is dropped.
            String names = Friend.getNames(Friend.getFriends(JsonUtil.toList(getItems())));
            if (names == null || names.isEmpty()) {
                return null;
            }
            context.put("friends", names);
            if (targetType(States.targetType.album)) {
                Album album = getAlbum();
                if (album == null) {
                    return null;
                }
                title = Util.getString(R.string.notification_title_album_requested);
                context.put("name", album.getTruncatedTitle());
            } else if (targetType(States.targetType.trip)) {
                Trip trip = getTrip();
                if (trip == null) {
                    return null;
                }
                title = Util.getString(R.string.notification_title_trip_requested);
                context.put("name", trip.getFormattedTitle());
            }
        } else if (kind(States.notificationType.publicShare)) {
            // A public-share card needs an album or trip that exists locally. Other targets drop
            // it.
            if (targetType(States.targetType.album)) {
                Album album = getAlbum();
                if (album == null) {
                    return null;
                }
                title = Util.getString(R.string.notification_title_album_shared_publicly);
                context.put("name", album.getTruncatedTitle());
            } else if (targetType(States.targetType.trip)) {
                Trip trip = getTrip();
                if (trip == null) {
                    return null;
                }
                title = Util.getString(R.string.notification_title_trip_shared_publicly);
                context.put("name", trip.getFormattedTitle());
            } else {
                return null;
            }
        } else if (kind(States.notificationType.web)) {
            title = this.message;
            // A web card shows only when both the target id (its URL) and the message are set.
            if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(this.message)) {
                return null;
            }
        } else if (kind(States.notificationType.friendSubmit)) {
            title = this.message;
        } else if (kind(States.notificationType.google_photo_sync)) {
            title = Util.getString(R.string.notification_title_import_photos);
            context.put("name", Util.getString(R.string.google_drive));
            // Import cards with a photo target show only once that photo exists locally.
            if (targetType(States.targetType.photo) && !TextUtils.isEmpty(targetId)
                    && !new Select().from(Photo.class).where("PhotoId = ?", targetId).exists()) {
                return null;
            }
        } else if (kind(States.notificationType.dropbox_sync)) {
            title = Util.getString(R.string.notification_title_import_photos);
            context.put("name", Util.getString(R.string.dropbox));
            if (targetType(States.targetType.photo) && !TextUtils.isEmpty(targetId)
                    && !new Select().from(Photo.class).where("PhotoId = ?", targetId).exists()) {
                return null;
            }
        } else if (kind(States.notificationType.genericMessage)) {
            title = this.message;
            if (TextUtils.isEmpty(title)) {
                return null;
            }
        } else if (kind(States.notificationType.enable_backup)) {
            // The backup prompt disappears once auto-upload is on.
            if (PreferencesUtil.getAutoUpload()) {
                return null;
            }
            title = Util.getString(R.string.notification_title_enable_backup);
        } else if (kind(States.notificationType.inviteToApp)) {
            hasInvited = true;
            // A seen invite counts as complete and names the friend, falling back to the contact.
            // An unseen invite needs the contact, and a missing one drops the card.
            if (viewStatus(States.notificationViewStatus.seen)) {
                actionComplete = true;
                title = Util.getString(R.string.outbox_message_reminder_action_complete_invite);
                String inviteeName;
                if (friend != null) {
                    inviteeName = friend.name;
                } else {
                    Contact invitee = Contact.searchById(targetId);
                    if (invitee == null) {
                        return null;
                    }
                    inviteeName = invitee.getName();
                }
                context.put("user", inviteeName);
            } else {
                actionComplete = false;
                title = Util.getString(R.string.outbox_message_reminder_unseen_invite);
                Contact invitee = Contact.searchById(targetId);
                if (invitee == null) {
                    return null;
                }
                context.put("user", invitee.getName());
            }
        } else if (kind(States.notificationType.invite_to_app_local)) {
            // The local invite card keeps its title even when the contact is gone, leaving the
            // user placeholder unfilled.
            hasInvited = true;
            title = Util.getString(R.string.outbox_message_done_invite_friend);
            Contact invitee = Contact.searchById(targetId);
            if (invitee != null) {
                context.put("user", invitee.getName());
            }
        } else if (kind(States.notificationType.banner)) {
            title = this.message;
            // Banners need at least four items, matching what startIntent reads.
            if (getItems().length() < 4) {
                return null;
            }
        } else if(kind(States.notificationType.journal)) {
            // Journal items are album ids. At least one must be an active local album, and the
            // user needs active media in them.
            if (targetType(States.targetType.album) && getItems() != null) {
                final List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(getItems())));
                if(albums.isEmpty()) {
                    return null;
                }
                final List<String> journalAlbumIds = JsonUtil.toList(getItems());
                final String albumIn = placeholders(journalAlbumIds.size());
                // queryArgs puts the user id first, then the album ids in the placeholder order.
                // For example, two albums give [user, a1, a2] against UserId = ? AND AlbumId IN
                // (?,?).
                final Object[] albumArgs = queryArgs(Constants.user_id(), journalAlbumIds);
                photoCount = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN ("+albumIn+")", albumArgs).count();
                videoCount = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN ("+albumIn+")", albumArgs).count();
                if(!(photoCount > 0 || videoCount > 0)) {
                    return null;
                } else {
                    myAssets.clear();
                    String assets = Util.getAssetsText_C(photoCount, videoCount);
                    context.put("assets", assets);
                    context.put("location", albums.get(0).getName());
                    coverAssets.clear();
                    List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN ("+albumIn+")", albumArgs).execute();
                    if(photos.size() > 3) {
                        coverAssets.addAll(photos.subList(0, 3));
                    }
                    else {
                        coverAssets.addAll(photos);
                    }
                    List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN ("+albumIn+")", albumArgs).execute();
                    // Videos fill only the cover slots photos left. For example, one photo and
                    // five videos give one photo and the first two videos.
                    if(!(coverAssets.size() == 3)) {
                        if(coverAssets.size() <= 3) {
                            if (videos.size() <= 3 - coverAssets.size()) {
                                coverAssets.addAll(videos);
                            } else {
                                coverAssets.addAll(videos.subList(0, 3 - coverAssets.size()));
                            }
                        }
                    }
                    // myAssets holds every matching photo and video, not just the covers.
                    myAssets.addAll(photos);
                    myAssets.addAll(videos);
                    // Sort albums by start date so the latest one is at the end.
                    Collections.sort(albums, (first, second1) -> first.startedAt.compareTo(second1.startedAt));
                    String startedAt = albums.get(0).getFormattedDate();
                    String endedAt = "";
                    String location = "";
                    if(albums.size() >= 1) {
                        endedAt = albums.get(albums.size() - 1).getFormattedDate();
                        location = albums.get(albums.size() - 1).name;
                        // After the sort the first album is the earliest. Its formatted date feeds
                        // the title, and the last album gives the end date and location.
                        nCoverTitle = Util.getString(R.string.feed_your_journal, getJournalTitle(TimeUtil.stringToDate(albums.get(0).startedAt)));
                        title = Util.getString(R.string.feed_journal_message_text, startedAt);
                        context.put("time", nCoverTitle);
                    }
                    if (!TextUtils.isEmpty(startedAt) && !TextUtils.isEmpty(endedAt)) {
                        nCoverSubtitle = getDateRangeAndLocationText(location, startedAt, endedAt);
                    }
                    else {
                        nCoverSubtitle = getDateRangeAndLocationText(location, startedAt, null);
                    }
                }
            } else {
                return null;
            }
        } else if(kind(States.notificationType.swappable_journal)) {
            // The swappable journal needs the album, at least one recommended friend and some
            // media of the user's own.
            final Album album = getAlbum();
            if (album == null)
                return null;
            final List<Friend> recommendedFriends = album.getRecommendedFriends();
            if (recommendedFriends.isEmpty())
                return null;
            int ownAssetsCount = album.getNormalAssetCount(Constants.user_id(), false);
            if(ownAssetsCount <= 0) {
                return null;
            }
            totalFriends = recommendedFriends.size();
            // friendsList takes at most five recommended friends, while totalFriends keeps the
            // full count.
            for (Friend friend1 : recommendedFriends) {
                friendsList.add(friend1);
                if (friendsList.size() >= 5) {
                    break;
                }
            }
            isFaceCard = true;
            int shared_photo = 0, shared_video = 0;
            List<Share> shares = album.getAllShares();
            // The card stops being a face card as soon as a recommended share in recommended
            // status carries media. Shares after that are not read.
            for (Share share1 : shares) {
                if(share1.wasRecommended() && share1.status(States.status.recommended)) {
                    shared_photo = shared_photo + share1.getRecommendedPhotosCount();
                    shared_video = shared_video + share1.getRecommendedVideosCount();
                }
                if (shared_photo > 0 || shared_video > 0) {
                    isFaceCard = false;
                    break;
                }
            }
            photoCount = album.getPhotoCount(Constants.user_id(), false);
            videoCount = album.getVideoCount(Constants.user_id(), false);
            if(photoCount <= 0 && videoCount <= 0) {
                return null;
            }
            if (isFaceCard) {
                title = Util.getString(R.string.feed_face_photos_card_message);
                nCardSubtitle = Util.getString(R.string.feed_face_photos_card_subtitle);
                String assetsStr = Util.getAssetsText(photoCount, videoCount);
                context.put("assets", assetsStr);
            } else {
                title = Util.getString(R.string.feed_sw_journal_card_title);
                nCardSubtitle = Util.getString(R.string.feed_sw_journal_card_subtitle);
                context.put("location", album.getName());
                DynamicLabel label = new DynamicLabel("", nCardSubtitle, context);
                nCardSubtitle = label.getHighlights(0, highlights).toString();
            }
            coverAssets.clear();
            List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), album.albumId).limit(3).execute();
            coverAssets.addAll(photos);
            if(photos.size() < 3) {
                List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), album.albumId).limit(3 - photos.size()).execute();
                coverAssets.addAll(videos);
            }
            // The first recommended friend names the card, plus the others text when more than one
            // friend is listed.
            friend = recommendedFriends.get(0);
            filteredName = friend.getFirstName();
            int total = friendsList.size();
            if (total > 1 && !TextUtils.isEmpty(filteredName)) {
                filteredName = filteredName + Util.getPluralOthers(total - 1);
            }
            String customTitle = "";
            try {
                // The cover title is the custom_title up to its first comma. For example,
                // Lakeside, Summer gives Lakeside. A parse failure builds the heading from the
                // album name instead.
                JSONObject object = new JSONObject(message);
                customTitle = JsonUtil.safeJsonString(object, "custom_title");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                DynamicLabel label = new DynamicLabel("", Util.getString(R.string.feed_sw_journal_card_heading), new DynamicLabel.Context("location", album.getName()));
                customTitle = label.getBody();
            }
            nCoverTitle = customTitle.split(",")[0];
            nCoverSubtitle = album.getDateForFeed();
            context.put("user", TextUtils.isEmpty(filteredName) ? Util.getString(R.string.your_friend) : filteredName);
            context.put("location", album.getName());
        } else if (kind(States.notificationType.friendTravelling)) {
            title = Util.getString(R.string.notification_title_friend_travelling);
            // A friend-travelling card needs a trip target that is not stored locally. A local
            // trip means it is already shared and drops the card.
            if (!targetType(States.targetType.trip)) {
                return null;
            }
            try {
                Trip trip = Trip.searchById(targetId);
                if (trip != null) {
                    return null;
                }
                JSONObject object = new JSONObject(message);
                // The message keys pc and vc give the photo and video counts, and loc gives the
                // location. A total of zero drops the card.
                photoCount = JsonUtil.safeJsonInt(object, "pc");
                videoCount = JsonUtil.safeJsonInt(object, "vc");
                String locationStr = JsonUtil.safeJsonString(object, "loc");
                String startedAt = JsonUtil.safeJsonString(object, "started_at");
                String endedAt = JsonUtil.safeJsonString(object, "ended_at");
                nCoverSubtitle = getDateRangeAndLocationText(locationStr, startedAt, endedAt);
                if (!(photoCount > 0 || videoCount > 0)) {
                    return null;
                }
                String assetsStr = Util.getAssetsName(photoCount, videoCount);
                context.put("assets", assetsStr);
                // The action is complete when a requested card exists for the same target, when
                // lastUpdated sorts after createdAt as text, or when a reminder was already sent.
                actionComplete = new Select().from(Notification.class).where("Kind = ? AND targetId = ?", States.notificationType.friendTravellingRequested.value(), targetId).exists();
                if(!actionComplete && !TextUtils.isEmpty(lastUpdated)) {
                    actionComplete = lastUpdated.compareTo(createdAt) > 0;
                }
                if (reminderState == ALREADY_REMINDED) {
                    actionComplete = true;
                }
                if (friend != null) {
                    filteredName = friend.getFirstName();
                } else {
                    return null;
                }
                context.put("user", filteredName);
                context.put("location", locationStr);
                highlights.add(filteredName);
                nCoverTitle = locationStr + " " + Util.getString(R.string.trip);
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (kind(States.notificationType.askGDrivePermission)) {
            title = Util.getString(R.string.shoto_feed_message_import_photo_drive);
        } else if (kind(States.notificationType.askDropboxPermission)) {
            title = Util.getString(R.string.shoto_feed_message_import_photo_dropbox);
        } else if (kind(States.notificationType.albumChange)) {
            // An album change needs the album and the friend. The cover title is the friend's name
            // plus the others text for extra items.
            final Album album = getAlbum();
            if (album == null || friend == null) {
                return null;
            }
            title = Util.getString(R.string.shoto_feed_message_album_change);
            context.put("message", album.getTruncatedTitle());
            final int total = getItems().length();
            filteredName = friend.getFirstName();
            filteredName = (TextUtils.isEmpty(filteredName) ? "" : filteredName);
            if (total > 1 && !TextUtils.isEmpty(filteredName)) {
                filteredName = filteredName + Util.getPluralOthers(total - 1);
            }
            nCoverTitle = filteredName;
        } else if (kind(States.notificationType.openEnvelope)) {
            title = Util.getString(R.string.feed_nearby_event_card_subtitle);
            JSONObject actual_body = JsonUtil.safeJsonObject(this.message);
            String code = JsonUtil.safeJsonString(actual_body, "code");
            if(TextUtils.isEmpty(code)) {
                return null;
            }
            // If an envelope with this code is already stored, compared without case, the card is
            // marked failed in memory only and dropped.
            boolean detected = new Select().from(Envelope.class).where("UPPER(Code) = ?",code.toUpperCase()).exists();
            if(!TextUtils.isEmpty(code) && detected){
                updatedRecently = States.notificationState.failed.value();
                return null;
            } else {
                JSONObject json_photo = JsonUtil.safeJsonObject(actual_body, "photo_url");
                String imageURL = JsonUtil.safeJsonString(json_photo, "thumbnail");
                String start_date = JsonUtil.safeJsonString(actual_body, "started_at");
                String end_date = JsonUtil.safeJsonString(actual_body, "ended_at");
                String envelope_days = TimeUtil.getDateRange(start_date, end_date);
                photoCount = JsonUtil.safeJsonInt(actual_body, "total_photos");
                videoCount = JsonUtil.safeJsonInt(actual_body, "total_videos");
                try {
                    tempUserList = new ArrayList<>();
                    JSONArray jsonArray = JsonUtil.safeJsonArray(actual_body, "members");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String member_id = JsonUtil.safeJsonString(jsonObject, "id");
                        String avatar_id = JsonUtil.safeJsonString(jsonObject, "avatar_id");
                        String avatar_url = JsonUtil.safeJsonString(jsonObject, "avatar_url");
                        String phone = JsonUtil.safeJsonString(jsonObject, "phone");
                        String name = JsonUtil.safeJsonString(jsonObject, "name");
                        String updated_at = JsonUtil.safeJsonString(jsonObject, "updated_at");
                        String created_at = JsonUtil.safeJsonString(jsonObject, "created_at");
                        TempUser user = new TempUser(name, phone, avatar_id, avatar_url, updated_at, created_at, member_id);
                        tempUserList.add(user);
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
                String name = JsonUtil.safeJsonString(actual_body, "name");
                if(!TextUtils.isEmpty(envelope_days)) {
                    nCoverSubtitle = envelope_days + " " + Util.getString(R.string.dot) + " " + name;
                }
                else {
                    nCoverSubtitle = name;
                }
                nCoverTitle = JsonUtil.safeJsonString(actual_body, "title");
                // An unsaved Photo is built with name set to the thumbnail URL and photoId set to
                // the current ISO time, so the cover list can hold the image.
                Photo asset = new Photo();
                asset.name = imageURL;
                asset.photoId = TimeUtil.getISODate();
                asset.userId = "";
                coverAssets.clear();
                coverAssets.add(asset);
                highlights.add(Util.getString(R.string.you).toLowerCase());
            }
        } else if (kind(States.notificationType.friendInvitedEnvelope)) {
            title = Util.getString(R.string.you_are_invited_by);
            JsonUtil.toSet(getItems());
            JSONObject actual_body = JsonUtil.safeJsonObject(this.message);
            String code = JsonUtil.safeJsonString(actual_body, "code");
            if(TextUtils.isEmpty(code)) {
                return null;
            }
            // As with openEnvelope, a code that matches a stored envelope drops the card and marks
            // it failed in memory without saving.
            if(!TextUtils.isEmpty(code) && new Select().from(Envelope.class).where("UPPER(Code) = ?",code.toUpperCase()).exists()) {
                updatedRecently = States.notificationState.failed.value();
                return null;
            } else {
                nCoverTitle = JsonUtil.safeJsonString(actual_body, "title");
                String start_date = JsonUtil.safeJsonString(actual_body, "started_at");
                String end_date = JsonUtil.safeJsonString(actual_body, "ended_at");
                String start = TimeUtil.formatDateFromISOString(start_date);
                String end = TimeUtil.formatDateFromISOString(end_date);
                String envelope_days = TimeUtil.getDateRange(start_date, end_date);
                JSONArray location = JsonUtil.safeJsonArray(actual_body, "locations");
                String envelope_location = "";
                try {
                    // Only the first location is read. A missing location is reported and leaves
                    // the location text empty.
                    JSONObject single_location = location.getJSONObject(0);
                    String name = JsonUtil.safeJsonString(single_location, "name");
                    envelope_location = "," + name;
                }
                catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
                // The subtitle is set only when both dates format to non-empty strings.
                if(!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end))
                {
                    nCoverSubtitle = envelope_days + " " + Util.getString(R.string.dot) + " " + envelope_location;
                }

                List<String> other_ids = JsonUtil.toList(JsonUtil.safeJsonArray(actual_body, "other_ids"));
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(other_ids);
                String where = "Status = 'active'";
                // Up to five active friends from the message's other_ids fill the avatar row.
                friendsList = ModelUtil.searchIn(Friend.class, "OtherId", where, paramsList, false, 5);
                if(friendsList!=null) {
                    totalFriends = friendsList.size();
                }

                JSONArray photo_ids = JsonUtil.safeJsonArray(actual_body, "photo_ids");
                JSONArray video_ids = JsonUtil.safeJsonArray(actual_body, "video_ids");
                List<String> photoIdList = JsonUtil.toList(photo_ids);
                List<String> videoIdList = JsonUtil.toList(video_ids);
                String photoIn = placeholders(photoIdList.size());
                String videoIn = placeholders(videoIdList.size());
                Object[] photoArgs = queryArgs(Constants.user_id(), photoIdList);
                Object[] videoArgs = queryArgs(Constants.user_id(), videoIdList);
                coverAssets.clear();
                photoCount = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + photoIn + ")", photoArgs).count();
                videoCount = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + videoIn + ")", videoArgs).count();
                List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + photoIn + ")", photoArgs).limit(3).execute();
                coverAssets.addAll(photos);
                if(photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + videoIn + ")", videoArgs).limit(3 - photos.size()).execute();
                    coverAssets.addAll(videos);
                }
                filteredName = friend != null ? friend.getFirstName() : Util.getString(R.string.someone);
                context.put("user", filteredName);
            }
        } else if (kind(States.notificationType.peekCardRequest)) {
            // A peek request needs a trip target, the trip and the friend, and the user must have
            // media in the trip group.
            if (targetType(States.targetType.trip)) {
                final Trip trip = getTrip();
                if (trip == null) {
                    return null;
                } else {
                    if (friend != null) {
                        trips = new ArrayList<>();
                        trips.add(trip);
                        title = Util.getString(R.string.shoto_feed_message_peek_request);
                        TripGroupDecorator tgd = new TripGroupDecorator(trip);
                        String user = Constants.user_id();
                        photoCount = tgd.getPhotoCount(user, false);
                        videoCount = tgd.getVideoCount(user, false);
                        if (photoCount <= 0 && videoCount <= 0) {
                            return null;
                        }
                        String assetsStr = Util.getAssetsName(photoCount, videoCount);
                        context.put("assets", assetsStr);
                        // The card is dropped once any share with this friend covers an album of
                        // the trip, since the friend already has those photos.
                        List<Share> shares = new Select().from(Share.class).where("OtherId = ?", friend.otherId).execute();
                        if (shares != null && shares.size() > 0) {
                            for (Share share : shares) {
                                if (tgd.albumIds.contains(share.albumId)) {
                                    return null;
                                }
                            }
                        }
                        // The covers are every photo and video in the trip group, with no cap.
                        coverAssets.clear();
                        coverAssets.addAll(tgd.allPhotos());
                        coverAssets.addAll(tgd.allVideos());
                        TimeUtil.getDateRange(trip.createdAt, trip.endedAt);
                        try {
                            // The first entry of the trip's names array is used as the location,
                            // and the card's createdAt as the date.
                            nCoverSubtitle = getDateRangeAndLocationText(", " + JsonUtil.safeJsonArray(trip.names).getString(0), createdAt, null);
                            friend = getFriend();
                            if (friend != null) {
                                totalFriends = 1;
                                String user_friend = friend.getFirstName();
                                filteredName = (TextUtils.isEmpty(user_friend) ? "" : user_friend);
                                if (totalFriends > 1 && !TextUtils.isEmpty(filteredName)) {
                                    filteredName = filteredName + Util.getPluralOthers(totalFriends - 1);
                                }
                                context.put("user", user_friend);
                                context.put("location", JsonUtil.safeJsonArray(trip.names).getString(0));
                                highlights.add(user_friend);
                                nCoverTitle = trip.title;
                            } else {
                                return null;
                            }
                        } catch (JSONException e) {
                            ExceptionHandler.sendException(e);
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        } else if (kind(States.notificationType.userBday)) {
            // Deleted birthdays are dropped. For the user's own birthday, the first word of the
            // stored name fills the greeting.
            if (status_2.equals(States.status.deleted.value())) {
                return null;
            }
            if (this.subjectId.equals(Constants.user_id())) {
                title = Util.getString(R.string.create_an_event_and_invite_all_your_friends);
                String firstName = PreferencesUtil.getName();
                if(firstName != null) {
                    firstName = firstName.split(" ")[0];
                }
                nCoverTitle = Util.getString(R.string.feed_happy_bday_user, firstName);
            } else {
                final Friend user = friend;
                if (user == null) {
                    return null;
                }
                title = Util.getString(R.string.feed_create_an_event_for_this_occasion);
                filteredName = user.getFirstName();
                nCoverTitle = Util.getString(R.string.feed_its_friend_happy_bday, filteredName);
            }
            nCoverSubtitle = TimeUtil.stringToTime(createdAt, "MMM, dd");
            // Once TimeUtil.timeDiff between now and createdAt reaches 60*60*10, the card is
            // hidden and saved that way, then dropped.
            if (!(TimeUtil.timeDiff(TimeUtil.getISODate(), createdAt) < (60 * 60 * 10))) {
                hide();
                return null;
            }
        } else if (kind(States.notificationType.sharedPhoto)) {
            //Find the share on which notification is created
            Share share = null;
            // A shared-photo card needs the friend, and it looks up the recommended active share
            // by album, or by any album of a trip.
            if (friend == null) {
                return null;
            }
            final Album theAlbum = getAlbum();
            if (targetType(States.targetType.album)) {
                if (theAlbum == null) {
                    return null;
                }
                share = new Select().from(Share.class).
                        where("CreatedStatus = 'recommended' AND Status = 'active' AND AlbumId = ? AND OtherId = ?", targetId, friend.otherId)
                        .orderBy("UpdatedAt DESC")
                        .executeSingle();
                hasSwapped = share != null && (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0);

            } else if (targetType(States.targetType.trip)) {
                final Trip trip = getTrip();
                if (trip == null) {
                    return null;
                }
                // The trip's album ids come first and the friend id last, so the IN list needs one
                // fewer placeholder than the arguments. For example, two albums give IN(?,?) with
                // [a1, a2, friendId].
                List<Object> shareArgs = new ArrayList<Object>(trip.getAlbumIds());
                shareArgs.add(friend.otherId);
                share = new Select().from(Share.class).
                        where("CreatedStatus = 'recommended' AND Status = 'active' AND AlbumId IN(" + placeholders(shareArgs.size() - 1) + ") AND OtherId = ?", shareArgs.toArray())
                        .executeSingle();
                hasSwapped = share != null && (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0);
            }
            // Without a swap the user is treated as having shared.
            if (!hasSwapped) {
                userHasShared = true;
            }

            // friendShared is true when the friend already has an active photo, or failing that an
            // active video, in the share's album.
            if (share != null) {
                friendShared = new Select().from(Photo.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), share.albumId, share.otherId).exists();
                if (!friendShared) {
                    friendShared = new Select().from(Video.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), share.albumId, share.otherId).exists();
                }
            }

            // A swapped card counts the share's ids. Otherwise it counts the active assets among
            // the items.
            if (hasSwapped) {
                photoCount = share.getPhotoIds().length();
                videoCount = share.getVideoIds().length();
            } else {
                List<String> mediaIdList = JsonUtil.toList(getItems());
                photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
                videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            }
            // A card left with no active assets is deleted from the database rather than hidden.
            if (photoCount + videoCount == 0) {
                cleanDelete();
                return null;
            }
            boolean seen = viewStatus(States.notificationViewStatus.seen);
            // Titles follow the state. A swap answered by the friend is complete, a seen share is
            // complete, and anything else waits. The complete states also mark the card seen.
            if (hasSwapped) {
                if (friendShared) {
                    actionComplete = true;
                    markAsSeen();
                    title = Util.getString(R.string.outbox_message_reminder_action_complete_swap);
                } else {
                    actionComplete = false;
                    title = seen ? Util.getString(R.string.outbox_message_reminder_seen_swap) : Util.getString(R.string.outbox_message_reminder_unseen_swap);
                }
            } else {
                if (seen) {
                    actionComplete = true;
                    markAsSeen();
                    title = Util.getString(R.string.outbox_message_reminder_seen_share);
                } else {
                    actionComplete = false;
                    title = Util.getString(R.string.outbox_message_reminder_unseen_share);
                }
            }
            context.put("user", friend != null ? friend.name : Util.getString(R.string.your_friend));
            context.put("assets", Util.getAssetsName(photoCount, videoCount));
        } else if (kind(States.notificationType.sharedPhotoLocal)) {
            if (friend == null) {
                return null;
            }
            filteredName = friend.getFirstName();
            if (filteredName != null && !filteredName.isEmpty()) {
                context.put("user", filteredName);
                // Local shared cards whose id starts with generated_swap_ count as swaps, and any
                // other id counts as a share. Neither flag is set when the friend has no first
                // name.
                if (notificationId != null && notificationId.startsWith("generated_swap_")) {
                    hasSwapped = true;
                } else {
                    userHasShared = true;
                }
            }
            title = hasSwapped ? Util.getString(R.string.outbox_message_done_swapped) : Util.getString(R.string.outbox_message_done_shared);
            List<String> mediaIdList = JsonUtil.toList(getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
        } else if (kind(States.notificationType.friendTravellingRequested)) {
            // A requested-trip card needs a trip target and the friend. A missing trip drops it,
            // and a found one marks the card seen and complete.
            if (targetType(States.targetType.trip)) {
                hasRequested = true;
                final Trip trip = getTrip();
                if (friend == null) {
                    return null;
                } else {
                    friendsList.clear();
                    friendsList.add(friend);
                    totalFriends = friendsList.size();
                    if(trip != null) {
                        filteredName = friend.name;
                        trips.add(trip);
                        markAsSeen();
                        actionComplete = true;
                        title = Util.getString(R.string.user_shared_x_photos_from_trip_with_you);
                        TripGroupDecorator tgd = new TripGroupDecorator(trip);
                        photoCount = tgd.getPhotoCount();
                        videoCount = tgd.getVideoCount();
                        coverAssets.clear();
                        coverAssets.addAll(tgd.allPhotos());
                        coverAssets.addAll(tgd.allVideos());
                        try {
                            JSONObject object = new JSONObject(message);
                            String location = JsonUtil.safeJsonArray(trip.names).getString(0);
                            // The assets text here is the pc plus vc total from the message. For
                            // example, pc 3 and vc 2 give 5.
                            String assetsStr = String.valueOf(JsonUtil.safeJsonInt(object, "pc") + JsonUtil.safeJsonInt(object, "vc"));
                            context.put("assets", assetsStr);
                            context.put("location", location);
                            nCoverTitle = location + "," + Util.getString(R.string.trip);
                            nCoverSubtitle = TimeUtil.getDateRange(TimeUtil.formatDateFromISOString(trip.startedAt), TimeUtil.formatDateFromISOString(trip.endedAt)) + " " + Util.getString(R.string.dot) + " " + location;
                        } catch (JSONException e) {
                            ExceptionHandler.sendException(e);
                        }
                        if (!(photoCount > 0 || videoCount > 0)) {
                            return null;
                        }
                        context.put("user", filteredName);
                        highlights.add(filteredName);
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        } else if (kind(States.notificationType.friendTravellingRequestedLocal)) {
            // The local requested card takes its counts from the message pc and vc. A parse
            // failure keeps the title with counts left at 0.
            if (targetType(States.targetType.trip)) {
                hasRequested = true;
                title = Util.getString(R.string.outbox_message_done_requested);
                try {
                    JSONObject object = new JSONObject(message);
                    photoCount = JsonUtil.safeJsonInt(object, "pc");
                    videoCount = JsonUtil.safeJsonInt(object, "vc");
                    String assetsStr = Util.getAssetsText_C(photoCount, videoCount);
                    context.put("assets", assetsStr);
                    if (friend != null) {
                        context.put("user", friend.getFirstName());
                    } else {
                        context.put("user", Util.getString(R.string.your_friend));
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            } else {
                return null;
            }
        } else if (isDiscoverRealtime()) {
            // The cover title is the friend's first name, plus the others text when several items
            // exist.
            int total = getItems().length();
            if (friend == null) {
                return null;
            }
            String user_friend = friend.getFirstName();
            user_friend = (TextUtils.isEmpty(user_friend) ? "" : user_friend);
            if (total > 1 && !TextUtils.isEmpty(user_friend)) {
                user_friend = user_friend + Util.getPluralOthers(total - 1);
            }
            nCoverTitle = user_friend;
            title = Util.getString(R.string.shoto_notification_message_discover_realtime);
        } else if (kind(States.notificationType.friendJournalCard)) {
            title = Util.getString(R.string.feed_friend_journal_title);
            Friend user = friend;
            if (user == null) {
                return null;
            }
            // The friend journal needs an album target, non-empty items and a non-zero count of
            // active media owned by others.
            if (targetType(States.targetType.album) && getItems() != null) {
                JSONArray albumIds = getItems();
                List<String> albumIdList = JsonUtil.toList(albumIds);
                if (albumIds.length() == 0) return null;
                photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(albumIdList), "Status = 'active' AND UserId !='" + Constants.user_id() + "'").size();
                videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(albumIdList), "Status = 'active' AND UserId !='" + Constants.user_id() + "'").size();
                if (!(photoCount > 0 || videoCount > 0)) return null;
                String assetsStr = Util.getAssetsText(photoCount, videoCount);
                context.put("assets", assetsStr);
                context.put("user", friend.getFirstName());
                highlights.add(friend.getFirstName());
                highlights.add(assetsStr);
                String mediaIds = placeholders(albumIdList.size());
                coverAssets.clear();
                List<Photo> photos = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + mediaIds + ")", albumIdList.toArray()).limit(3).execute();
                coverAssets.addAll(photos);
                if (photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + mediaIds + ")", albumIdList.toArray()).limit(3 - photos.size()).execute();
                    coverAssets.addAll(videos);
                }
                if (!coverAssets.isEmpty()) {
                    AssetInterface asset = coverAssets.get(0);
                    Album album = asset.getAlbum();
                    if (album != null) {
                        nCoverTitle = getJournalTitle(TimeUtil.stringToDate(album.startedAt));
                        String dateTimeStr = album.getDateForFeed();
                        nCoverSubtitle = dateTimeStr;
                    }
                }
            } else {
                return null;
            }
        } else if (kind(States.notificationType.journalCard)) {
            // A journal share is complete once seen. The counts come from the active assets among
            // the items, and zero drops the card.
            userHasShared = true;
            if (viewStatus(States.notificationViewStatus.seen)) {
                actionComplete = true;
                title = Util.getString(R.string.outbox_message_reminder_seen_share);
            } else {
                actionComplete = false;
                title = Util.getString(R.string.outbox_message_reminder_unseen_share);
            }
            List<String> mediaIdList = JsonUtil.toList(getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            if(!(photoCount > 0 || videoCount > 0)) {
                return null;
            }
            context.put("assets", Util.getAssetsName(photoCount, videoCount));
            context.put("user", friend != null ? friend.name : Util.getString(R.string.your_friend));
        } else if (kind(States.notificationType.journalCardLocal)) {
            // The local journal card counts the active assets among the items, and zero drops the
            // card.
            userHasShared = true;
            title = Util.getString(R.string.shoto_feed_message_journal_shared);
            List<String> mediaIdList = JsonUtil.toList(getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(mediaIdList), "Status = 'active'").size();
            if(!(photoCount > 0 || videoCount > 0)) {
                return null;
            }
            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
            if (friend != null) {
                context.put("user", friend.getFirstName());
            } else {
                context.put("user", Util.getString(R.string.your_friend));
            }
        } else if (kind(States.notificationType.swapCompleteLocal)) {
            // The swap-complete card shows only while its album exists locally.
            if (getAlbum() == null) {
                return null;
            }
            title = Util.getString(R.string.feed_swap_complete_magic_card_subtitle);
        } else if (kind(States.notificationType.genericCard)) {
            try {
                // Generic cards need JSON in message under generic_card_data. Malformed JSON drops
                // the card.
                if (TextUtils.isEmpty(message)) {
                    return null;
                }
                JSONObject object = JsonUtil.safeJsonObject(new JSONObject(message), "generic_card_data");
                String cardTitle = JsonUtil.safeJsonString(object, "title");
                nCardSubtitle = JsonUtil.safeJsonString(object, "subtitle");
                String imageUrl = JsonUtil.safeJsonString(object , "image_url");
                JSONObject extrasObject = JsonUtil.safeJsonObject(object, "extras");
                JSONArray actions = JsonUtil.safeJsonArray(object, "actions");
                boolean containsRewards = false;
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject actionObject = actions.getJSONObject(i);
                    String type = JsonUtil.safeJsonString(actionObject, "type");
                    if (!TextUtils.isEmpty(type) && type.equals(States.genericActionTypes.rewards.value())) {
                        containsRewards = true;
                        break;
                    }
                }
                // Cards with a rewards action are hidden whenever rewards are switched off.
                if (containsRewards && !Util.showRewards()) {
                    return null;
                }
                friendsList.clear();
                List<Photo> photoList = new ArrayList<>();
                List<Album> albumList = new ArrayList<>();
                List<Video> videoList = new ArrayList<>();
                // The photos, albums, videos, friends and faces in extras are each merged into the
                // database through updateOrCreate, so building the label also stores them.
                if (extrasObject != null && extrasObject.length() > 0) {
                    JSONArray photos = JsonUtil.safeJsonArray(extrasObject, "photos");
                    JSONArray videos = JsonUtil.safeJsonArray(extrasObject, "videos");
                    JSONArray albums = JsonUtil.safeJsonArray(extrasObject, "albums");
                    JSONArray friends = JsonUtil.safeJsonArray(extrasObject, "friends");
                    JSONArray faces = JsonUtil.safeJsonArray(extrasObject, "faces");
                    for(int i = 0, l = photos.length(); i < l; i++) {
                        photoList.add(Photo.updateOrCreate(JsonUtil.convertJson(photos.getJSONObject(i))));
                    }
                    for(int i = 0, l = albums.length(); i < l; i++) {
                        albumList.add(Album.updateOrCreate(JsonUtil.convertJson(albums.getJSONObject(i))));
                    }
                    for(int i = 0, l = videos.length(); i < l; i++) {
                        videoList.add(Video.updateOrCreate(JsonUtil.convertJson(videos.getJSONObject(i))));
                    }
                    for(int i = 0, l = friends.length(); i < l; i++) {
                        Friend f = Friend.updateOrCreate(JsonUtil.convertJson(friends.getJSONObject(i)));
                        friendsList.add(f);
                    }
                    for(int i = 0, l = faces.length(); i < l; i++) {
                        Face f = Face.updateOrCreate(JsonUtil.convertJson(faces.getJSONObject(i)));
                        faceIds.add(f.faceId);
                    }
                }
                coverAssets.clear();
                coverAssets.addAll(photoList);
                coverAssets.addAll(videoList);
                // The card has an image when it has media covers or a non-empty image_url.
                hasGenericImage = !coverAssets.isEmpty() || !TextUtils.isEmpty(imageUrl);
                title = cardTitle;
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (kind(States.notificationType.FBLocal)) {
            // The connection status is read on each call and stored for the view through
            // isFbConnected.
            isFbConnected = SocialProfile.isConnectedToFacebook();
            nCoverTitle = Util.getString(R.string.shoto_feed_dyk_fb_title);
            title = Util.getString(R.string.shoto_feed_message_fb_not_connected);
        } else if (kind(States.notificationType.appRatingLocal)) {
            title = Util.getString(R.string.shoto_feed_message_rate_us);
            nCoverTitle = Util.getString(R.string.shoto_feed_dyk_rate_us_title);
        } else if (kind(States.notificationType.requestPhotos)) {
            title = Util.getString(R.string.album_match_card_request_photos_title);
            if (friend == null) {
                return null;
            }
            nCoverTitle = "";
            nCoverSubtitle = "";
            try {
                JSONObject object = new JSONObject(message);
                photoCount = JsonUtil.safeJsonInt(object, "pc");
                videoCount = JsonUtil.safeJsonInt(object, "vc");
                String locationStr = JsonUtil.safeJsonString(object, "location");
                // The subtitle is built only when a location is present. A location_count above 1
                // appends the second sentence with the count, for example 3.
                if (!TextUtils.isEmpty(locationStr)) {
                    int locationCount = JsonUtil.safeJsonInt(object, "location_count");
                    String requestPhotosCardText = Util.getString(R.string.album_match_card_request_photos_subtitle);
                    DynamicLabel.Context labelContext = new DynamicLabel.Context();
                    labelContext.put("location", locationStr);
                    if (locationCount > 1) {
                        requestPhotosCardText = requestPhotosCardText + " " + Util.getString(R.string.album_match_card_request_photos_subtitle2);
                        labelContext.put("count", Integer.toString(locationCount));
                    }
                    DynamicLabel label = new DynamicLabel("", requestPhotosCardText, labelContext);
                    nCoverSubtitle = label.getBody();
                }
                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }
            if (friend != null) {
                context.put("user", friend.getFirstName());
            } else {
                context.put("user", Util.getString(R.string.your_friend));
            }
        } else if (kind(States.notificationType.activityLog)) {
            // Activity-log cards use the target, not the subject, as the friend.
            friend = Friend.searchByOtherId(targetId);
            if (friend == null) {
                return null;
            }
            nCoverTitle = "";
            nCoverSubtitle = "";
            try {
                JSONObject object = new JSONObject(message);
                photoCount = JsonUtil.safeJsonInt(object, "pc");
                videoCount = JsonUtil.safeJsonInt(object, "vc");
                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }
            String notifList = ModelUtil.makeQuery(new String[]{States.notificationType.albumInvite.value(), States.notificationType.photosAdded.value(), States.notificationType.tripInvite.value(), States.notificationType.tripPhotosAdded.value()});
            // The action is complete when a valid album or trip photos card from this friend was
            // created after this one, with dates compared as text.
            String where = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND (Kind IN (" + notifList + ")) AND SubjectId = ? AND CreatedAt > ?";
            actionComplete = new Select().from(Notification.class).where(where, friend.otherId, createdAt).exists();
            title = actionComplete ? Util.getString(R.string.outbox_message_reminder_action_complete_peek) : Util.getString(R.string.outbox_message_reminder_unseen_peek);
            if (friend != null) {
                context.put("user", friend.getFirstName());
            } else {
                return null;
            }
            context.put("assets", Util.getAssetsText(photoCount, videoCount));
        } else if (kind(States.notificationType.inAppAction)) {
            try {
                // Delta backup cards need onboarding sent. They hide once a backup is restored,
                // and need a positive delta index, which fills the count.
                if (targetType(States.targetType.delta)) {
                    if (!PreferencesUtil.sentOBComplete()) {
                        return null;
                    }
                    if (PreferencesUtil.backupRestored()) {
                        hide();
                        return null;
                    }
                    title = Util.getString(R.string.delta_backup_title);
                    nCardSubtitle = Util.getString(R.string.delta_backup_subtitle);
                    final int number = PreferencesUtil.getLastDeltaIndexBeforeOB();
                    if (number <= 0) {
                        return null;
                    }
                    DynamicLabel.Context labelContext = new DynamicLabel.Context("count", Util.getFormattedNumber(number));
                    final DynamicLabel label = new DynamicLabel("", Util.getString(R.string.delta_backup_files_found), labelContext);
                    nCoverSubtitle = label.getBody();
                } else if (targetType(States.targetType.user)) {
                    // Returning-friend cards are not shown in the feed.
                    return null;
                } else {
                    JSONObject object = new JSONObject(message);
                    String msg = JsonUtil.safeJsonString(object, "text");
                    String versionAsked = JsonUtil.safeJsonString(object, "version_name");
                    if (!TextUtils.isEmpty(versionAsked)) {
                        String version = Util.getAppVersionName(Util.getAnyContext());
                        // Versions are compared part by part, numerically where the parts are
                        // numbers. The card is hidden once the installed version is at or above
                        // the requested one.
                        if (NotificationPresenter.compareVersionNames(version, versionAsked) >= 0) {
                            return null;
                        }
                    }
                    title = msg;
                }
            } catch (JSONException je) {
                ExceptionHandler.sendException(je);
                return null;
            }
        } else if (kind(States.notificationType.autoHiddenPhotosLocal)) {
            // message holds the hidden-photo count as text, and it is placed in front of the
            // auto-hide string.
            title = this.message + " " + Util.getString(R.string.shoto_feed_auto_hide_card_message);
            nCoverTitle = "";
            nCoverSubtitle = "";
        } else {
            // Kinds without a branch produce no card.
            return null;
        }
        if (title == null) {
            return null;
        }
        // The title template is filled from context, and the collected highlights are marked. The
        // pair also carries the friend as it stands after the branch.
        final DynamicLabel label = new DynamicLabel(null, title, context);
        return new Pair<>(friend, label.getHighlights(1, highlights));
    }

    private static String placeholders(int count) {
        // For example, 3 gives ?,?,? and 0 gives an empty string. Callers pass the argument list
        // of the same size.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private static Object[] queryArgs(Object leading, List<String> values) {
        // For example, a leading value u and values [a, b] give [u, a, b], which matches a query
        // with one ? before an IN list of two.
        List<Object> args = new ArrayList<>();
        args.add(leading);
        args.addAll(values);
        return args.toArray();
    }

}

package com.brivora.shoto.models;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

@com.activeandroid.annotation.Table(name = "Notification")
public class Notification extends com.activeandroid.Model {

    /**
     * The unique column with REPLACE means saving a row whose NotificationId already exists
     * replaces the stored row instead of failing.
     */
    @com.activeandroid.annotation.Column(name = "NotificationId", unique = true, onUniqueConflict = com.activeandroid.annotation.Column.ConflictAction.REPLACE)
    public String notificationId;

    @com.activeandroid.annotation.Column(name = "Code")
    public String code;

    @com.activeandroid.annotation.Column(name = "ObjectIds")
    public String objectIds;

    @com.activeandroid.annotation.Column(name = "ItemsId")
    public String itemsId = "";

    @com.activeandroid.annotation.Column(name = "ItemsType")
    public String itemsType;

    @com.activeandroid.annotation.Column(name = "SubjectType")
    public String subjectType;

    @com.activeandroid.annotation.Column(name = "SubjectId")
    public String subjectId;

    @com.activeandroid.annotation.Column(name = "TargetType")
    public String targetType_2;

    @com.activeandroid.annotation.Column(name = "TargetId")
    public String targetId;

    @com.activeandroid.annotation.Column(name = "Message")
    public String message = "";

    @com.activeandroid.annotation.Column(name = "Kind")
    public String kind;

    @com.activeandroid.annotation.Column(name = "Status")
    public String status_2;

    @com.activeandroid.annotation.Column(name = "CreatedAt")
    public String createdAt;

    @com.activeandroid.annotation.Column(name = "UpdatedAt")
    public String updatedAt = "";

    @com.activeandroid.annotation.Column(name = "UserId")
    public String userId;

    @com.activeandroid.annotation.Column(name = "Read")
    public Boolean read;

    @com.activeandroid.annotation.Column(name = "InternalRead")
    public Boolean internalRead;

    @com.activeandroid.annotation.Column(name = "LastUpdated")
    public String lastUpdated;

    @com.activeandroid.annotation.Column(name = "ViewStatus")
    public String viewStatus;

    /**
     * New notifications start visible.
     */
    @com.activeandroid.annotation.Column(name = "Visibility")
    public Integer visibility = States.notificationVisibility.normal.value();

    @com.activeandroid.annotation.Column(name = "UpdatedRecently")
    public Integer updatedRecently;

    private boolean hasSwapped = false;
    private boolean userHasShared = false;
    private boolean hasInvited = false;
    private boolean hasRequested = false;
    private boolean actionComplete = false;
    private boolean hasGenericImage = false;
    private boolean isFaceCard = false;
    private boolean hiddenPhotos = false;

    private int photoCount;
    private int videoCount;
    private int myPhotoCount;
    private int myVideoCount;

    protected List<AssetInterface> myAssets = null;

    private String nCoverTitle = null;
    private String nCoverSubtitle = null;
    private String nCardSubtitle = null;

    private String button2Text = null;

    private List<AssetInterface> coverAssets = null;

    private List<Friend> friendsList = null;
    private List<String> faceIds = null;
    private int totalFriends = 0;


    private com.brivora.shoto.models.Envelope envelope;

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

    /**
     * The id depends only on kind, so repeated calls for the same kind always produce the same id,
     * for example "generated_x" for kind "x". Analytics is tracked only for the two known local
     * kinds.
     */
    public static void createLocalNotifications(String kind) {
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

    /**
     * This writes over any status, timestamps, user_id and read already in the caller's map, and
     * marks the notification read. The notification is validated before the created event is
     * posted, so listeners receive it after validation.
     */
    public static void createNotification(Map<String, Object> map) {

        String isoDate = TimeUtil.getISODate();
        map.put("status", States.status.active.value());
        map.put("updated_at", isoDate);
        map.put("created_at", isoDate);
        map.put("last_updated", isoDate);
        map.put("user_id", Constants.user_id());
        map.put("read", true);
        Notification notification = updateOrCreate(map);

        NotificationUtil.validateNotification(notification);
        EventBus.getDefault().post(new NotificationCreatedEvent(notification));

    }

    /**
     * Same as the overload above, except that the caller chooses the read flag.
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

    /**
     * Returns null unless the target is an album with an id.
     */
    public Album getAlbum() {
        return targetId != null && this.targetType(States.targetType.album) ? Album.searchByAlbumId(targetId) : null;
    }

    /**
     * The row is saved only when the status actually changes, so repeated calls do not write
     * again.
     */
    public void markAsSeen() {
        if (!viewStatus(States.notificationViewStatus.seen)) {
            viewStatus = States.notificationViewStatus.seen.value();
            this.save();
        }
    }

    /**
     * As in markAsSeen, the row is saved only on a change.
     */
    public void markAsUnseen() {
        if (!viewStatus(States.notificationViewStatus.unseen)) {
            viewStatus = States.notificationViewStatus.unseen.value();
            this.save();
        }
    }

    /**
     * Never returns null. If objectIds cannot be parsed, an empty array is returned and the
     * exception is reported.
     */
    public JSONArray getObjects() {
        JSONArray objects = null;
        try {
            objects = new JSONArray(objectIds);
        } catch (Exception e) {
            objects = new JSONArray();
            ExceptionHandler.sendException(e);
        }
        return objects;
    }

    /**
     * Same as getObjects, for itemsId. Any parse failure gives an empty array.
     */
    public JSONArray getItems() {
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
        return subjectId != null ? Friend.searchNonHiddenByOtherId(subjectId) : null;
    }

    public Share getShare() {
        return targetId != null ? Share.searchById(targetId) : null;
    }

    public Trip getTrip() {
        return this.targetType(States.targetType.trip) ? Trip.searchById(targetId) : null;
    }

    /**
     * Falls back to an empty array if conversion fails.
     */
    public String[] getAssetIds() {
        String[] ids = {};
        try {
            ids = JsonUtil.toStringArray(getItems());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ids;
    }

    public List<AssetInterface> getAssets(AtomicBoolean hasAllPicturesDeleted) {
        return getAssets(hasAllPicturesDeleted, -1);
    }

    /**
     * count is passed unchanged to both lookups, so photos and videos are each limited separately.
     * limit below is always null here.
     */
    public List<AssetInterface> getAssets(AtomicBoolean hasAllPicturesDeleted, int count) {
        List<AssetInterface> assets = new ArrayList<>();
        JSONArray items = getItems();
        // These kinds point at a single asset through targetId, so it is added to the id list and
        // found by the same Photo/Video lookup. getItems parses a fresh array on each call, so
        // this does not change itemsId.
        if (this.kind(States.notificationType.photoComment) || this.kind(States.notificationType.photoLike) || this.kind(States.notificationType.userProfile))
            items.put(targetId);
        Set<String> noItemsNoAssetKinds = new HashSet<>();
        noItemsNoAssetKinds.add(States.notificationType.friendSubmit.value());
        noItemsNoAssetKinds.add(States.notificationType.banner.value());


        // friendSubmit and banner never load assets. Other kinds need at least one item id, except
        // startSharing, which reads its assets from the target album.
        if (noItemsNoAssetKinds.contains(kind) || (!(items.length() > 0 || kind(States.notificationType.startSharing)))) {
            hasAllPicturesDeleted.set(true);
            //This means that no assets are present.
        } else {
            int deletedAssetsCount = 0, totalAssetsCount = 0;
            String limit = null;
            if (this.kind(States.notificationType.startSharing)) {
                Album album = getAlbum();
                if (album != null) {
                    assets.addAll(album.photos());
                    assets.addAll(album.videos());
                }
            } else {
                Set<String> itemIds = JsonUtil.toSet(items);
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(itemIds);
                assets.addAll(ModelUtil.searchIn(Photo.class, "PhotoId", limit, paramsList, false, count));
                assets.addAll(ModelUtil.searchIn(Video.class, "VideoId", limit, paramsList, false, count));
            }
            // Hidden assets are removed from the result but still counted, so the all-deleted
            // check below compares hidden against everything found.
            for (Iterator<AssetInterface> iterator = assets.iterator(); iterator.hasNext(); ) {
                AssetInterface asset = iterator.next();
                totalAssetsCount++;
                if (asset.hidden()) {
                    iterator.remove();
                    deletedAssetsCount++;
                }
            }
            // An empty lookup also lands here, because 0 == 0, so finding no assets at all is
            // reported the same as every asset being hidden.
            if (deletedAssetsCount == totalAssetsCount) {
                hasAllPicturesDeleted.set(true);
            }
        }
        // This runs on both branches, so the caller always gets the list newest first by start
        // time, including an empty list when no assets were loaded.
        Collections.sort(assets, (p1, p2) -> p2.getStartedAt().compareTo(p1.getStartedAt()));
        return assets;
    }

    /**
     * The deleted-assets result is discarded.
     */
    public List<AssetInterface> getAssets() {
        return getAssets(new AtomicBoolean());
    }

    public Photo getPhoto() {
        return Photo.searchById(targetId);
    }

    public Video getVideo() {
        return Video.searchById(targetId);
    }

    /**
     * Only public fields are read through reflection, so the private flags and counts are left
     * out. Keys are Java field names such as "targetType_2" and "status_2", not column names, and
     * null values are omitted.
     */
    public Map<String, Object> toHash() {
        HashMap<String, Object> map = new HashMap<>();
        Field[] fields = Notification.class.getFields();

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

    /**
     * A null read flag counts as unread.
     */
    public Boolean unread() {
        return this.read == null || this.read != true;
    }

    /**
     * Uses the held envelope when set, otherwise looks it up by targetId on every call.
     */
    public Envelope getEnvelope() {
        return envelope != null ? envelope : Envelope.searchById(targetId);
    }


    public Boolean isEnvelope() {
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
        return kind(States.notificationType.tripPhotosAdded) || kind(States.notificationType.tripInvite);
    }

    /**
     * Exact, case-sensitive match, and kind must not be null. targetType and viewStatus below
     * ignore case and return false for null.
     */
    public Boolean kind(States.notificationType kindType) {
        return kind.equals(kindType.value());

    }

    public Boolean targetType(States.targetType type) {
        return (targetType_2 != null) && targetType_2.equalsIgnoreCase(type.value());
    }

    public Boolean viewStatus(States.notificationViewStatus viewStatus) {
        return (this.viewStatus != null && this.viewStatus.equalsIgnoreCase(viewStatus.value()));
    }

    /**
     * For a trip, the trip index is fetched first because its album ids are read from the stored
     * trip. The album event is posted only when at least one photo or video was fetched.
     */
    public void fetchPhotos() {
        // fetch the photos in the notification
        if (targetType(States.targetType.trip)) {
            ModelUtil.fetchIndex(targetId, Trip.class);
            Trip trip = Trip.searchById(targetId);
            if (trip != null) {
                Set<String> albumIds = trip.getAlbumIds();
                ModelUtil.fetchIndex(albumIds, Album.class);

                Set<String> itemIds = JsonUtil.toSet(getItems());
                Collection<Photo> photos = ModelUtil.fetchIndex(itemIds, Photo.class).values();
                Collection<Video> videos = ModelUtil.fetchIndex(itemIds, Video.class).values();

                if (!photos.isEmpty() || !videos.isEmpty()) {
                    EventBus.getDefault().post(new AlbumCreatedEvent(albumIds));
                }
            }
        } else if (this.targetType(States.targetType.album)) {
            Set<String> albumIds = new HashSet<>();
            albumIds.add(targetId);
            ModelUtil.fetchIndex(albumIds, Album.class);

            Set<String> itemIds = JsonUtil.toSet(getItems());
            Collection<Photo> photos = ModelUtil.fetchIndex(itemIds, Photo.class).values();
            // Each fetched asset is tied to the target album and saved, so album queries can find
            // it.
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
     * Read is set before validity is changed, and listeners receive only the notification id.
     */
    public void invalidate() {
        this.read = true;
        this.setValidity(States.notificationState.failed);
        EventBus.getDefault().post(new NotificationDeletedEvent(notificationId));
    }

    /**
     * A null visibility counts as not hidden.
     */
    public boolean isHidden() {
        return visibility != null && visibility.equals(States.notificationVisibility.hidden.value());
    }

    public void hide() {
        this.visibility = States.notificationVisibility.hidden.value();
        this.save();
    }

    public void unhide() {
        this.visibility = States.notificationVisibility.normal.value();
        this.save();
    }

    /**
     * Envelope kinds count as self only when no friend is given, but envelopeJoined always does.
     * web and inAppAction count only when the subject is the current user.
     */
    public boolean isSelf(Friend friend) {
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
}

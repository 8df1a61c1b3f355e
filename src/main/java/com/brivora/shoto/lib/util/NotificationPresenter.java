/*
 * Builds the text, counts, thumbnails and flags for one notification card in a feed or activity
 * list, and decides what screen a tap on that card opens. The two-argument constructor calls
 * parseLabel, which runs getLabelForActivity. That method resets the card fields, picks one branch
 * by the notification's kind, reads local database rows (photos, videos, albums, shares, friends,
 * contacts) and returns either a friend with a highlighted label or null. isValid records whether
 * that result was non-null, and the getters expose the fields filled during the parse. startIntent
 * later reads the same notification, plus userHasShared, photoCount and videoCount from that
 * parse, to choose an activity and its extras. Private helpers build SQL placeholder lists,
 * argument arrays and escaped literals, and compare version names.
 */
package com.brivora.shoto.lib.util;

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
import com.activeandroid.query.Select;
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
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter;
import com.brivora.shoto.presenter.notifications.NotificationAssetsProvider;
import com.brivora.shoto.presenter.notifications.NotificationLabelProvider;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.workers.AssetBackupWorker;
import com.brivora.shoto.threads.workers.Worker;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPresenter {
    /**
     * Passed to parseLabel to pick a label source. Both values lead to getLabelForActivity; any
     * other value makes parseLabel return null, so the presenter is built with isValid false.
     */
    public static final int TYPE_FEED = 0, TYPE_ACTIVITY = 1;
    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes. In the sharedPhotosAction branch, a swapped share
     * updated more than this long ago can offer a remind button. An unswapped notification younger
     * than this is not shown at all, and its displayed time is lastUpdated plus this amount.
     */
    public static final long TIME_TO_SHOW_REMIND = 1000 * 60 * 2;

    /**
     * Carries the results of handleEnvelopPhotosAdded back to the envelope branch, which copies
     * highlights, dynamicId, labelText, labelContext and friend into its own locals. The
     * constructor takes no friend list, so friendList keeps its empty default.
     */
    public class LabelData {
        public List<String> highlights;
        public DynamicLabel.Context labelContext;
        public String dynamicId = null;
        public String labelText = null;
        public List<Friend> friendList = new ArrayList<Friend>();
        public Friend friend;

        public LabelData(List<String> highlights, String dynamicId, String labelText, DynamicLabel.Context labelContext, Friend friend) {
            this.highlights = highlights;
            this.dynamicId = dynamicId;
            this.labelText = labelText;
            this.labelContext = labelContext;
            this.friend = friend;
        }
    }

    /**
     * The notification being presented. Only the two-argument constructor sets it.
     * recentlyReminded and handleEnvelopPhotosAdded read this field rather than a parameter, so
     * they depend on that constructor having run.
     */
    protected Notification notification;
    /**
     * Set only in the sharedPhotosAction branch: true when the friend on a recommended, requested
     * share has an active photo or video in the share's album updated after share.requestedAt.
     */
    protected boolean friendShared = false;

    /**
     * Log tag for LogUtil.controlledLog in the userProfile branch. getSimpleName is evaluated on
     * the runtime class, so a subclass logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Card state flags. getLabelForActivity resets only isFaceCard, hiddenPhotos and shouldRemind
     * at the start of a parse. hasSwapped, userHasShared, hasInvited, hasRequested,
     * actionComplete, hasGenericImage and shouldRequest keep whatever an earlier parse on the same
     * object left in them, unless the chosen branch assigns them.
     */
    protected boolean hasSwapped = false, userHasShared = false, hasInvited = false, hasRequested = false, actionComplete = false,
            hasGenericImage = false, isFaceCard = false, hiddenPhotos = false, shouldRemind = false, shouldRequest = false;
    /**
     * Text shown on the card cover and under it. Each parse resets these to empty strings, so a
     * branch that never touches them yields "" rather than null.
     */
    protected String nCoverTitle = null,
            nCoverSubtitle = null,
            nCardSubtitle = null,
            button2Text = null;
    /**
     * Highlighted card subtitle built with DynamicLabel.getHighlights. It is set by the
     * locked-photos, swappable journal, new photos, face tagged and faces found paths; otherwise
     * it stays null after the reset.
     */
    protected SpannableString nCardSubtitleSpan = null;

    /**
     * coverAssets are the thumbnails shown on the card. myAssets are the current user's own active
     * photos and videos in the same album or trip, filled by the swap-style branches, and
     * sometimes sorted newest first with sortAssets.
     */
    protected List<AssetInterface> coverAssets = null, myAssets = null;
    protected List<Friend> friendsList = null;
    protected List<String> faceIds = null;
    protected List<Face> faces;
    /**
     * Recipients of a shared photo card. It mixes Friend and Contact rows, so it is typed as the
     * common Model base. The faces_found branch also fills it with the single tagged friend or
     * contact.
     */
    protected List<Model> sharedWithFriends = null;
    protected Album album;
    /**
     * The meaning of photoCount and videoCount depends on the branch. They may count the
     * notification's items that exist locally, sum recommended counts over shares, or come from
     * the "pc" and "vc" keys of the message JSON. totalFriends is set to 0 only at construction
     * and is not reset by a parse.
     */
    protected int photoCount,
            videoCount,
            myPhotoCount,
            myVideoCount,
            totalFriends = 0;
    /**
     * Last Share row a branch looked up. It is not reset between parses, so it can hold a share
     * from a previous kind until the current branch assigns it.
     */
    protected Share share;
    protected Trip trip;
    /**
     * isValid mirrors whether parsing produced a label. taggedSelf is set only by the faces_found
     * branch, when the chosen face belongs to the current user.
     */
    protected boolean isValid = false, taggedSelf = false;
    /**
     * The friend (may be null) and the final highlighted label returned by getLabelForActivity.
     * The no-argument constructor stores a null friend with an empty span, so callers get a
     * non-null pair.
     */
    protected Pair<Friend, SpannableString> parsedData;
    protected int type;

    public boolean isValid() {
        return isValid;
    }

    public Pair<Friend, SpannableString> getParsedData() {
        return parsedData;
    }

    /**
     * Same field as isHiddenPhotos. Both names read hiddenPhotos, which marks the album and trip
     * cards whose photos stay locked until the user shares back.
     */
    public boolean hiddenPhotos() {
        return hiddenPhotos;
    }

    public boolean shouldRemind() {
        return shouldRemind;
    }

    /**
     * Same value as shouldRemind(). Both read the field that the sharedPhotosAction branch sets
     * when a remind button should appear.
     */
    public boolean isShouldRemind() {
        return shouldRemind;
    }

    public void setShouldRemind(boolean shouldRemind) {
        this.shouldRemind = shouldRemind;
    }

    /**
     * Same value as shouldRequest(). It is set true only in the swapped sharedPhotosAction path,
     * once the share is older than TIME_TO_SHOW_REMIND.
     */
    public boolean isShouldRequest() {
        return shouldRequest;
    }

    public void setShouldRequest(boolean shouldRequest) {
        this.shouldRequest = shouldRequest;
    }

    public boolean isHasSwapped() {
        return hasSwapped;
    }

    public void setHasSwapped(boolean hasSwapped) {
        this.hasSwapped = hasSwapped;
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

    /**
     * True while the card is built from tagged faces (face_tagged_photos). The new_photos_added
     * branch also sets it just before dropping a card whose shares carry no recommended assets.
     */
    public boolean isFaceCard() {
        return isFaceCard;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getMyPhotoCount() {
        return myPhotoCount;
    }

    public int getMyVideoCount() {
        return myVideoCount;
    }

    public String getnCoverTitle() {
        return nCoverTitle;
    }

    public String getnCoverSubtitle() {
        return nCoverSubtitle;
    }

    public String getnCardSubtitle() {
        return nCardSubtitle;
    }

    public SpannableString getnCardSubtitleSpan() {
        return nCardSubtitleSpan;
    }

    public String getButton2Text() {
        return button2Text;
    }

    public void setButton2Text(String button2Text) {
        this.button2Text = button2Text;
    }

    public List<AssetInterface> getCoverAssets() {
        return coverAssets;
    }

    public List<AssetInterface> getMyAssets() {
        return myAssets;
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

    public boolean isFriendShared() {
        return friendShared;
    }

    public Album getAlbum() {
        return album;
    }

    public Trip getTrip() {
        return trip;
    }

    public List<Face> getFaces() {
        return faces;
    }

    public List<Model> getSharedWithFriends() {
        return sharedWithFriends;
    }

    public boolean shouldRequest() {
        return shouldRequest;
    }

    /**
     * Reports whether a reminder timestamp is on record and TimeUtil.timeDiff, measured in seconds
     * from remindedAt to now, is positive. A null or empty remindedAt gives false before any date
     * parsing. The swapped sharedPhotosAction path uses this to show the "reminded" label and
     * button instead of offering a new reminder.
     */
    public boolean recentlyReminded() {
        if (TextUtils.isEmpty(notification.remindedAt)) {
            return false;
        }

        String updateAt = this.notification.remindedAt;
        String now = TimeUtil.getISODate();

        return TimeUtil.timeDiff(now, updateAt, TimeUnit.SECONDS) > 0;
    }

    /**
     * Creates an empty, invalid presenter with no notification. Methods that read the notification
     * field need the two-argument constructor instead.
     */
    public NotificationPresenter() {
        this.isValid = false;
        this.parsedData = new Pair<>(null, new SpannableString(""));
    }

    /**
     * Parses straight away, so every card field is filled as a side effect of construction.
     * notification and type are assigned before parseLabel runs because handleEnvelopPhotosAdded
     * reads the field.
     */
    public NotificationPresenter(Notification notification, int type) {
        this.notification = notification;
        this.type = type;
        this.parsedData = parseLabel(notification, type);
        this.isValid = this.parsedData != null;
    }

    /**
     * Both known types take the same path. The branches read the notification parameter, but
     * recentlyReminded and handleEnvelopPhotosAdded read the field. Passing a notification other
     * than the one given to the constructor would therefore mix data from the two.
     */
    public Pair<Friend, SpannableString> parseLabel(Notification notification, int type) {
        if (type == TYPE_FEED) {
            return getLabelForActivity(notification);
        } else if (type == TYPE_ACTIVITY) {
            return getLabelForActivity(notification);
        }

        return null;
    }

    /**
     * Orders assets newest first by comparing the second asset's getStartedAt against the first's,
     * which reverses the natural order.
     */
    protected void sortAssets(List<AssetInterface> assets) {
        Collections.sort(assets, (p1, p2) -> p2.getStartedAt().compareTo(p1.getStartedAt()));
    }

    /**
     * Produces the card's friend and highlighted label. It first resets the per-card fields, then
     * tests the branches top to bottom and stops at the first kind that matches, so the order
     * matters (albumInvite and photosAdded are tested before isTrip, and photosRequest before
     * isEnvelope). A branch returns null to hide the card, or sets label and labelContext. A kind
     * that matches nothing leaves label null, which the final check turns into null.
     */
    protected Pair<Friend, SpannableString> getLabelForActivity(Notification notification) {
        List<String> highlights = new ArrayList<>();
        String label = null, dynamicId = null, username = "";
        // Starts as the notification's friend. The envelopePhotosAdded, swappable_journal,
        // new_photos_added, activityLog and faces_found paths replace it, and the returned pair
        // carries that replacement.
        Friend friend = notification.getFriend();

        // The reset is needed because one presenter may be parsed more than once, and branches
        // assume empty lists and zero counts. share, totalFriends and several flags are left out
        // of the reset and survive between calls.
        nCoverTitle = "";
        nCoverSubtitle = "";
        button2Text = "";
        nCardSubtitle = "";
        nCardSubtitleSpan = null;
        coverAssets = new ArrayList<>();
        myAssets = new ArrayList<>();
        friendsList = new ArrayList<>();
        faceIds = new ArrayList<>();
        faces = new ArrayList<>();
        sharedWithFriends = new ArrayList<>();
        isFaceCard = false;
        hiddenPhotos = false;
        shouldRemind = false;
        photoCount = 0;
        videoCount = 0;
        myPhotoCount = 0;
        myVideoCount = 0;
        album = null;
        trip = null;

        // Named values that DynamicLabel substitutes into the label template. Each branch puts its
        // own keys, such as "user", "assets", "title", "name" or "count".
        DynamicLabel.Context labelContext = new DynamicLabel.Context();

        if (notification.kind(States.notificationType.friendJoined)) { //FRIEND JOINED

            // A friend-joined card has a fixed label with no substitutions; it needs only a known
            // friend.
            label = Util.getString(R.string.notification_title_friend_joined_zero);

            if (friend == null) {
                return null;
            }

        } else if (notification.kind(States.notificationType.friendJoinedInvite)) {

            label = Util.getString(R.string.notification_title_friend_joined_invite);

            if (friend == null) {
                return null;
            }

            // The items array holds one entry per joined friend. With three items, the friend's
            // first name gets Util.getPluralOthers(2) appended. An empty first name gets no
            // suffix.
            int friendsCount = notification.getItems().length();

            if (friend != null) {
                username = friend.getFirstName();
            } else {
                username = Util.getString(R.string.your_friend);
            }

            if (TextUtils.isEmpty(username)) {
                username = "";
            }

            if (friendsCount > 1 && !TextUtils.isEmpty(username)) {
                username += Util.getPluralOthers(friendsCount - 1);
            }

            labelContext.put("user", username);

        } else if (notification.kind(States.notificationType.albumInvite) || notification.kind(States.notificationType.photosAdded)) { //NEW REC OR ADDED PHOTOS

            // Album invite or photos added. The album must exist and be active, and the friend
            // must be known; otherwise the card is dropped before any asset query runs.
            label = Util.getString(R.string.activity_title_photo_invite);

            this.album = notification.getAlbum();

            if (album == null || friend == null || !album.status(States.status.active)) {
                return null;
            }

            // Counts only the notification's items that exist locally as active rows owned by the
            // subject. Items that were deleted or belong to someone else are left out; for
            // example, five listed ids with three active matching photos give photoCount 3.
            Set<String> assetSet = JsonUtil.toSet(notification.getItems());
            photoCount = getAssetCountFromNotifcationAndDb(Photo.class, assetSet, notification.subjectId);
            videoCount = getAssetCountFromNotifcationAndDb(Video.class, assetSet, notification.subjectId);
            String assetPhrase = Util.getAssetsText(photoCount, videoCount);

            labelContext.put("assets", assetPhrase, "title", album.getTruncatedTitle());
            labelContext.put("owner", friend.getFirstName());
            highlights.add(assetPhrase);

            nCoverTitle = album.getTruncatedTitle();
            nCoverSubtitle = album.getFormattedDate();

            // Takes the newest recommended share between this album and the friend. hasSwapped
            // needs that share to be requested and to carry at least one recommended photo or
            // video. A share that exists without meeting this marks the photos as hidden and
            // switches to the locked label.
            share = new Select().from(Share.class).where("CreatedStatus = 'recommended' AND AlbumId = ? AND OtherId = ?", notification.targetId, friend.otherId).orderBy("UpdatedAt DESC").executeSingle();
            hasSwapped = share != null && share.requested() && (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0);

            if (share != null && !hasSwapped) {
                hiddenPhotos = true;
                label = Util.getString(R.string.activity_title_photo_invite_locked);
            }

            // The locked-photos subtitle span is built here whether or not the photos are hidden.
            // The trip branch builds it only when hiddenPhotos is true.
            DynamicLabel.Context localLabelContext = new DynamicLabel.Context();
            localLabelContext.put("user", friend.name);
            List<String> localHighlights = new ArrayList<>();
            localHighlights.add(friend.name);
            localHighlights.add(Util.getString(R.string.unlock));
            localHighlights.add(Util.getString(R.string.share).toLowerCase());
            DynamicLabel localLabel = new DynamicLabel("", Util.getString(R.string.activity_locked_photos_subtitle), localLabelContext);
            nCardSubtitleSpan = localLabel.getHighlights(1, localHighlights);

            coverAssets.clear();
            // A locked card shows up to 3 thumbnails and an open card up to 6. Photos fill first
            // and videos only fill the remainder; for a limit of 6 with 4 matching photos, at most
            // 2 videos are fetched.
            int coverLimit = hiddenPhotos ? 3 : 6;

            // The album and subject ids are inlined as escaped literals through sqlString. The
            // notification's item ids go in through ParamsList as the IN list on PhotoId or
            // VideoId.
            String coverQuery = "Status = 'active' AND AlbumId = " + sqlString(album.albumId) + " AND UserId = " + sqlString(notification.subjectId);
            Set<String> coverAssetSet = JsonUtil.toSet(notification.getItems());
            List<Photo> photoList = ModelUtil.searchIn(Photo.class, "PhotoId", coverQuery, new ModelUtil.ParamsList(coverAssetSet), false, coverLimit);
            coverAssets.addAll(photoList);
            if (photoList.size() < coverLimit) {
                List<Video> videoList = ModelUtil.searchIn(Video.class, "VideoId", coverQuery, new ModelUtil.ParamsList(coverAssetSet), false, coverLimit - photoList.size());
                coverAssets.addAll(videoList);
            }

            // A card with no visible cover asset is not shown.
            if (coverAssets.isEmpty()) {
                return null;
            }

            // myAssets gathers all of the current user's active photos and videos in this album,
            // not only the notification's items. The two counts are the sizes of those lists.
            myAssets.clear();
            String userId = Constants.user_id();
            List<Photo> myPhotoList = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, userId).execute();
            myAssets.addAll(myPhotoList);
            myPhotoCount = myPhotoList.size();

            List<Video> myVideoList = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, userId).execute();
            myAssets.addAll(myVideoList);
            myVideoCount = myVideoList.size();

            // A locked card is dropped when the user has no assets of their own in the album.
            if (hiddenPhotos && myAssets.isEmpty()) {
                return null;
            }

            labelContext.put("user", friend.getFirstName());
            highlights.add(friend.getFirstName());

        } else if (notification.isTrip()) {
            // Trip invite or trip photos added. The label template is the same as for albums, but
            // counts and shares span all albums of the trip.
            label = Util.getString(R.string.activity_title_photo_invite);
            trip = notification.getTrip();
            Set<String> assetSet = JsonUtil.toSet(notification.getItems());

            if (trip == null || friend == null) {
                return null;
            }

            photoCount = getAssetCountFromNotifcationAndDb(Photo.class, assetSet, notification.subjectId);
            videoCount = getAssetCountFromNotifcationAndDb(Video.class, assetSet, notification.subjectId);

            labelContext.put("assets", Util.getAssetsText(photoCount, videoCount), "title", trip.getTruncatedTitle());
            labelContext.put("owner", friend.getFirstName());

            nCoverTitle = trip.getTruncatedTitle();
            nCoverSubtitle = trip.getDateRange();

            // The trip's album ids drive a "?" list built by placeholders. concatArgs puts those
            // ids first and friend.otherId last, matching the order of "IN(...) AND OtherId = ?".
            // For two albums the clause becomes "IN(?,?) AND OtherId = ?" with three arguments.
            List<String> albumIds = JsonUtil.toList(trip.getAlbumIdsJSON());

            share = new Select().from(Share.class)
                    .where("CreatedStatus = 'recommended' AND Status = 'active' AND AlbumId IN(" + placeholders(albumIds.size()) + ") AND OtherId = ?", concatArgs(albumIds, Collections.singletonList(friend.otherId)))
                    .executeSingle();

            // Unlike the album branch, a trip share counts as swapped without checking
            // requested(); the query itself requires an active share.
            hasSwapped = share != null && (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0);
            if (share != null && !hasSwapped) {
                hiddenPhotos = true;
                label = Util.getString(R.string.activity_title_photo_invite_locked);
            }

            if (hiddenPhotos) {
                DynamicLabel.Context localLabelContext = new DynamicLabel.Context();
                localLabelContext.put("user", friend.name);
                List<String> localHighlights = new ArrayList<>();
                localHighlights.add(friend.name);
                localHighlights.add(Util.getString(R.string.unlock));
                localHighlights.add(Util.getString(R.string.share).toLowerCase());
                DynamicLabel localLabel = new DynamicLabel("", Util.getString(R.string.activity_locked_photos_subtitle), localLabelContext);
                nCardSubtitleSpan = localLabel.getHighlights(1, localHighlights);
            }

            coverAssets.clear();
            int coverLimit = hiddenPhotos ? 3 : 6;

            // getItemAssets returns the subject's active items, limited to the cover size, with
            // photos taking precedence over videos as in the album branch.
            List<Photo> photos = getItemAssets(Photo.class, assetSet, notification.subjectId, coverLimit);
            coverAssets.addAll(photos);
            if (photos.size() < coverLimit) {
                List<Video> videos = (List<Video>) getItemAssets(Video.class, assetSet, notification.subjectId, coverLimit - photos.size());
                coverAssets.addAll(videos);
            }

            if (coverAssets.isEmpty()) {
                return null;
            }

            // The card's album is taken from the first cover asset, so getAlbum returns a value
            // for trip cards too.
            this.album = Album.searchByAlbumId(coverAssets.get(0).getAlbumId());

            myAssets.clear();
            String userId = Constants.user_id();
            // Own assets are gathered across every album in the trip, reusing one argument array
            // for both the photo and the video query.
            List<String> tripAlbumIds = JsonUtil.toList(trip.getAlbumIdsJSON());
            String tripAlbumPlaceholders = placeholders(tripAlbumIds.size());
            Object[] myAssetArgs = concatArgs(tripAlbumIds, Collections.singletonList(userId));
            List<Photo> myPhotoList = new Select().from(Photo.class).where("Status = 'active' AND AlbumId IN(" + tripAlbumPlaceholders + ") AND UserId = ?", myAssetArgs).execute();
            myAssets.addAll(myPhotoList);
            myPhotoCount = myPhotoList.size();

            List<Video> myVideoList = new Select().from(Video.class).where("Status = 'active' AND AlbumId IN(" + tripAlbumPlaceholders + ") AND UserId = ?", myAssetArgs).execute();
            myAssets.addAll(myVideoList);
            myVideoCount = myVideoList.size();

            if (hiddenPhotos && myAssets.isEmpty()) {
                return null;
            }

            labelContext.put("user", friend.getFirstName());
            highlights.add(friend.getFirstName());

        } else if (notification.kind(States.notificationType.photoComment) || notification.kind(States.notificationType.photoLike)) {

            // A photo like or comment card. Only the label template differs between the two kinds.
            if (notification.kind(States.notificationType.photoLike)) {
                label = Util.getString(R.string.notification_title_photo_like);
            } else {
                label = Util.getString(R.string.notification_title_photo_comment);
            }

            AssetInterface asset = null;

            // Resolves the first active photo among the items, or else the first active video. If
            // neither exists the card is dropped.
            List<Photo> photo = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
            if (photo.size() > 0) {
                asset = photo.get(0);
            }

            if (asset == null) {
                List<Video> video = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                if (video.size() > 0) {
                    asset = video.get(0);
                }
                if (asset == null) {
                    return null;
                }
            }

            // The asset is checked again for active status, and a hidden asset also drops the
            // card.
            if (asset == null || !asset.status(States.status.active)) {
                return null;
            }

            if (asset.hidden()) {
                return null;
            }

            // The media word follows the notification's target type. The owner reads as "your" for
            // the user's own asset, and otherwise as the owner's name followed by "'s".
            String target = notification.targetType(States.targetType.video) ? Util.getString(R.string.video) : Util.getString(R.string.photo);
            String owner = "";
            if (asset.isUsers()) {
                owner = Util.getString(R.string.your);
            } else {
                owner = Friend.getName(asset.getUserId()) + "'s";
            }
            labelContext.put("owner", owner);

            // The items array holds one entry per person who reacted. Only likes put a plural like
            // count into the cover title, for example for 4 items.
            int friendsCount = notification.getItems().length();
            if (notification.kind(States.notificationType.photoLike) && friendsCount > 0) {
                nCoverTitle = Util.getPluralLikes(friendsCount);
            }

            // Chooses the actor's name: the friend's first name if known; otherwise "someone" when
            // the subject is another user, or "you" when the subject is the current user or
            // missing.
            String user = "";
            if (friend != null) {
                user = friend.getFirstName();
            } else if (notification.getSubjectId() != null) {
                if (!Constants.user_id().equals(notification.getSubjectId())) {
                    user = Util.getString(R.string.someone);
                } else {
                    user = Util.getString(R.string.you);
                }
            } else {
                user = Util.getString(R.string.you);
            }

            String userLabel = TextUtils.isEmpty(user) ? "" : user;

            if (friendsCount > 1 && !TextUtils.isEmpty(userLabel)) {
                userLabel += Util.getPluralOthers(friendsCount - 1);
            }

            labelContext.put("user", userLabel);
            labelContext.put("media", target);

            coverAssets.clear();
            coverAssets.add(asset);

            highlights.add(owner);
            highlights.add(user);

        } else if (notification.kind(States.notificationType.userProfile)) {

            // A user profile card. The friend, if known, is the only entry in friendsList.
            friendsList.clear();
            if (friend != null) {
                friendsList.add(friend);
            }

            AssetInterface asset = null;
            if (notification.itemsType.equals(States.targetType.photo.value())) {
                // Loads the items in memory and keeps the last one iterated as the card's asset.
                // Another user's active asset has its status changed to statusFriend on the loaded
                // object, so it passes the status check below.
                Iterator iterator = ModelUtil.fetchIndexInMemory(JsonUtil.toSet(notification.getItems()), Photo.class).values().iterator();
                while (iterator.hasNext()) {
                    asset = (Photo) iterator.next();
                    // Active assets owned by someone else are shown as friend assets
                    if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                        asset.setStatus(States.status.statusFriend);
                    }
                }
            } else if (notification.itemsType.equals(States.targetType.video.value())) {
                Iterator iterator = ModelUtil.fetchIndexInMemory(JsonUtil.toSet(notification.getItems()), Video.class).values().iterator();
                while (iterator.hasNext()) {
                    asset = (Video) iterator.next();
                    if (asset.getStatus().equals(States.status.active.value()) && !asset.getUserId().equals(Constants.user_id())) {
                        asset.setStatus(States.status.statusFriend);
                    }
                }
            }

            // The label is the "text" value of the message JSON. A missing key gives an empty
            // string, which is not null, so the card still passes the final label check.
            try {
                label = new JSONObject(notification.message).optString("text", "");
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                label = null;
            }

            // && binds tighter than ||. The card is dropped when the asset is missing, or has
            // neither active nor friend status, or is hidden.
            if (asset == null || !asset.status(States.status.active) && !asset.status(States.status.statusFriend) || asset.hidden()) {
                LogUtil.controlledLog(TAG, "user_profile asset failed to create");
                return null;
            }

            coverAssets.clear();
            coverAssets.add(asset);
            LogUtil.controlledLog(TAG, "user_profile asset created");

        } else if (notification.kind(States.notificationType.photosRequest)) { //FRIEND REQUEST SHARE

            // A photos request card. It resets both counts and requires a known friend, so
            // totalFriends is 1 whenever the card survives. Each of the three target types fills
            // different fields.
            photoCount = 0;
            videoCount = 0;
            friendsList.clear();
            if (friend != null) {
                friendsList.add(friend);
            }
            totalFriends = friendsList.size();
            if (totalFriends == 0) {
                return null;
            }

            // A share target. It counts the subject's active photos and videos in the share's
            // album and drops the card when both are zero. The cover takes up to 3 photos, then
            // videos to fill the remainder.
            if (notification.targetType(States.targetType.share)) {

                share = notification.getShare();
                if (share == null) {
                    return null;
                }

                Album album = share.getAlbum();
                if (album == null) {
                    return null;
                }
                label = Util.getString(R.string.feed_photos_request_card_title);
                this.photoCount = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, notification.subjectId).count();
                videoCount = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, notification.subjectId).count();

                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }

                coverAssets.clear();
                List<Photo> photoList = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, notification.subjectId).limit(3).execute();
                coverAssets.addAll(photoList);
                if (photoList.size() < 3) {
                    List<Video> videoList = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", share.albumId, notification.subjectId).limit(3 - photoList.size()).execute();
                    coverAssets.addAll(videoList);
                }

                nCoverTitle = album.getTruncatedTitle();
                nCoverSubtitle = album.getFormattedDateRange();

                // The request counts as swapped unless the share was recommended and is still in
                // recommended status.
                hasSwapped = !share.wasRecommended() || !share.status(States.status.recommended);

                labelContext.put("assets", Util.getAssetsText(photoCount, videoCount));

                if (friend != null) {
                    labelContext.put("user", friend.getFirstName());
                } else {
                    labelContext.put("user", Util.getString(R.string.your_friend));
                }

            } else if (notification.targetType(States.targetType.friend)) {

                // A friend target only needs the friend and a label. startIntent returns true for
                // this target without opening a screen.
                label = Util.getString(R.string.notification_title_photos_request_friend);

                if (friend == null) {
                    return null;
                }
            } else if (notification.targetType(States.targetType.trip)) {

                // A trip target sums the recommended counts over every share with the subject
                // across the trip's albums. For example, shares of 3 photos and 1 video plus 2
                // photos and 0 videos give photoCount 5 and videoCount 1.
                Trip trip = notification.getTrip();

                if (trip == null) {
                    return null;
                }

                Set<String> albumIdSet = trip.getAlbumIds();

                String userId = notification.subjectId;
                List<Share> recommendedShares = ModelUtil.searchIn(Share.class, "AlbumId", "OtherId = " + sqlString(userId), new ModelUtil.ParamsList(albumIdSet));
                for (Share share : recommendedShares) {
                    photoCount += share.getRecommendedPhotosCount();
                    videoCount += share.getRecommendedVideosCount();
                }

                label = Util.getString(R.string.feed_photos_request_card_title);
                coverAssets.clear();
                // The cover shows the subject's own active assets in any trip album. It is filled
                // before the count check below, so these queries also run for cards that end up
                // dropped.
                String coverphotoQuery = "Status = 'active' AND UserId = " + sqlString(userId);
                List<Photo> photoList = ModelUtil.searchIn(Photo.class, "AlbumId", coverphotoQuery, new ModelUtil.ParamsList(albumIdSet), false, 3);
                coverAssets.addAll(photoList);
                if (photoList.size() < 3) {
                    List<Video> videoList = ModelUtil.searchIn(Video.class, "AlbumId", coverphotoQuery, new ModelUtil.ParamsList(albumIdSet), false, 3 - photoList.size());
                    coverAssets.addAll(videoList);
                }

                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }

                nCoverTitle = trip.getFormattedTitle();
                nCoverSubtitle = trip.getDateRange();
                labelContext.put("assets", Util.getAssetsText(photoCount, videoCount));

                if (friend != null) {
                    labelContext.put("user", friend.getFirstName());
                } else {
                    labelContext.put("user", Util.getString(R.string.your_friend));
                }
            }
        } else if (notification.isEnvelope()) { //ENVELOPE MESSAGE

            // The envelope may be missing. Code, title, message and start then stay empty, but the
            // card is still built from the sub-kind's label.
            Envelope envelope = notification.getEnvelope();

            String code = "", title = "", message = "", start = "";
            if (envelope != null) {
                code = envelope.code;
                title = envelope.title;
                message = envelope.message;
                start = envelope.getDateRange();
                coverAssets.clear();
                AssetInterface cover = envelope.getCoverPhoto();
                if (cover != null) {
                    coverAssets.add(cover);
                }
                this.photoCount = envelope.getActivePhotoCount();
                this.videoCount = envelope.getActiveVideoCount();

                nCoverTitle = envelope.title;

                // The cover subtitle is the date range joined to the first location's name by
                // Util.getDotSplitString. When there is no named location it is just the range.
                List<Envelope.Location> locationList = envelope.getLocationList();
                String locationName = "";
                if (!locationList.isEmpty()) {
                    locationName = locationList.get(0).getName();
                }

                if (!TextUtils.isEmpty(locationName)) {
                    nCoverSubtitle = Util.getDotSplitString(start, locationName);
                } else {
                    nCoverSubtitle = start;
                }
            }

            // Chooses the label by envelope sub-kind. An envelope kind not listed here keeps label
            // null, and the card is dropped at the end.
            if (notification.kind(States.notificationType.envelopeStarted)) {
                label = Util.getString(R.string.notification_title_event_started);
                highlights.add(Util.getString(R.string.title_event));
            } else if (notification.kind(States.notificationType.envelopeEnded)) {
                label = Util.getString(R.string.notification_title_event_ended);
                highlights.add(Util.getString(R.string.title_event));
            } else if (notification.kind(States.notificationType.envelopeCreated)) {
                label = Util.getString(R.string.notification_title_you_created_this_event);
                highlights.add(label);
            } else if (notification.kind(States.notificationType.envelopeMessage)) {
                label = Util.getString(R.string.notification_title_envelope_message);
                // For an envelope message, the "message" substitution carries the notification's
                // own text rather than the envelope's stored message.
                message = notification.message;
            } else if (notification.kind(States.notificationType.envelopeSubmit)) {
                label = notification.message;
            } else if (notification.kind(States.notificationType.envelopeJoined)) {
                label = Util.getString(R.string.notification_title_event_joined);

                String user = "";
                if (notification.getSubjectId() == null) {
                    user = Util.getString(R.string.you);
                } else if (Constants.user_id().equals(notification.getSubjectId())) {
                    user = Util.getString(R.string.you);
                } else {
                    user = friend != null ? friend.getFirstName() : Util.getString(R.string.someone);
                }
                labelContext.put("user", user);
                highlights.add(user);
            } else if (notification.kind(States.notificationType.envelopeFirstPhoto)) {
                label = Util.getString(R.string.notification_title_envelope_first_photos);
            } else if (notification.kind(States.notificationType.friendJoinedEnvelope)) {
                label = Util.getString(R.string.shoto_feed_message_friend_joined_event);
            } else if (notification.kind(States.notificationType.inviteToEnvelope)) {
                label = Util.getString(R.string.shoto_feed_message_invited_friend_to_event);
                if (TextUtils.isEmpty(notification.targetId)) {
                    return null;
                }
            } else if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                // Photos-added cards are built by handleEnvelopPhotosAdded. It receives this
                // branch's highlights and labelContext objects and hands them back in LabelData.
                // Its null result means no active asset was found.
                LabelData labelData = handleEnvelopPhotosAdded(null, highlights, labelContext);
                if (labelData == null) {
                    return null;
                }
                highlights.addAll(labelData.highlights);
                friend = labelData.friend;
                dynamicId = labelData.dynamicId;
                label = labelData.labelText;
                friendsList = labelData.friendList;
                labelContext = labelData.labelContext;
            }

            // For envelopes the items array normally counts people. For photos-added it holds
            // asset ids, so the count is forced to 1 and no "others" suffix is added.
            int friendsCount = notification.getItems().length();
            if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                friendsCount = 1;
            }
            String user = "";
            if (friend != null) {
                user = friend.getFirstName();
            } else if (notification.getSubjectId() != null) {
                if (notification.getSubjectId().equals(Constants.user_id())) {
                    user = Util.getString(R.string.you);
                } else {
                    user = Util.getString(R.string.someone);
                }
            }

            if (TextUtils.isEmpty(user)) {
                user = "";
            }

            if (!notification.kind(States.notificationType.envelopePhotosAdded) && friendsCount > 1 && !TextUtils.isEmpty(user)) {
                user += Util.getPluralOthers(friendsCount - 1);
            }

            if (!TextUtils.isEmpty(user)) {
                labelContext.put("user", user);
            }

            // Every envelope card gets the title, message, start and code substitutions, even when
            // the envelope is missing and they are empty.
            labelContext.put("title", title, "message", message, "start", start, "code", code);
            highlights.add(user);

        } else if (notification.kind(States.notificationType.photosMemory)) { //PHOTOS MEMORY

            label = Util.getString(R.string.notification_title_memory);
            // Items are asset ids. The same placeholder list and argument array serve both the
            // PhotoId and the VideoId query, since an id matches in only one of the tables.
            JSONArray assetIds = notification.getItems();
            if (assetIds == null || assetIds.length() <= 0) {
                return null;
            }

            List<String> photoIdList = JsonUtil.toList(assetIds);
            String photoIds = placeholders(photoIdList.size());
            Object[] photoIdArgs = photoIdList.toArray();
            photoCount = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + photoIds + ")", photoIdArgs).count();
            videoCount = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + photoIds + ")", photoIdArgs).count();

            // Chooses "these" for more than one asset and "this" for exactly one. No active asset
            // at all drops the card.
            String these = null;
            if (photoCount + videoCount > 1) {
                these = Util.getString(R.string._these) + " ";
            } else if (photoCount + videoCount == 1) {
                these = Util.getString(R.string._this) + " ";
            } else {
                return null;
            }
            labelContext.put("assets", these + Util.getAssetsName(photoCount, videoCount));

            coverAssets.clear();
            List<Photo> photoList = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + photoIds + ")", photoIdArgs).limit(3).execute();
            coverAssets.addAll(photoList);
            if (photoList.size() < 3) {
                List<Video> videoList = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + photoIds + ")", photoIdArgs).limit(3 - photoList.size()).execute();
                coverAssets.addAll(videoList);
            }

            if (!coverAssets.isEmpty()) {
                AssetInterface asset = coverAssets.get(0);
                Album album = asset.getAlbum();
                if (album != null) {
                    // For memories, the cover title is the album date and the subtitle is the
                    // album name, the reverse of most other branches.
                    nCoverTitle = album.getFormattedDate();
                    nCoverSubtitle = album.getName();
                }
            }

        } else if (notification.kind(States.notificationType.startSharing)) { //START FRIEND SHARING

            // Start-sharing cards need the target album to exist locally and to contain at least
            // one active photo, or failing that a video, owned by the current user.
            Album album = Album.searchByAlbumId(notification.targetId);
            if (album == null) {
                return null;
            }

            boolean hasPhoto = new Select().from(Photo.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), notification.targetId, Constants.user_id()).count() > 0;
            if (!hasPhoto) {
                hasPhoto = new Select().from(Video.class).where("Status = ? AND AlbumId = ? AND UserId = ?", States.status.active.value(), notification.targetId, Constants.user_id()).count() > 0;
            }
            if (!hasPhoto) {
                return null;
            }

            // An active share from the subject in this album means the friend has already shared.
            // The label then switches to the shared version with counts taken from the share's
            // photo and video id sets, and startIntent later skips the share prompt.
            share = new Select().from(Share.class).where("OtherId = ? AND AlbumId = ? AND Status = ?", notification.subjectId, notification.targetId, States.status.active.value()).executeSingle();

            nCoverTitle = album.getTruncatedTitle();
            nCoverSubtitle = album.getFormattedDate();

            userHasShared = false;

            if (share == null) {

                label = Util.getString(R.string.notification_title_start_sharing);
                if (friend != null) {
                    labelContext.put("user", friend.getFirstName());
                } else {
                    labelContext.put("user", Util.getString(R.string.your_friend));
                }
            } else {
                userHasShared = true;
                label = Util.getString(R.string.notification_title_start_sharing_shared);
                labelContext.put("photos", Util.getAssetsText(share.getPhotoIdSet().size(), share.getVideoIdSet().size()));

                if (friend != null) {
                    labelContext.put("user", friend.getFirstName());
                } else {
                    labelContext.put("user", Util.getString(R.string.your_friend));
                }
            }

            coverAssets.clear();
            List<Photo> photoList = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), notification.targetId).limit(3).execute();
            coverAssets.addAll(photoList);
            if (photoList.size() < 3) {
                List<Video> videoList = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), notification.targetId).limit(3 - photoList.size()).execute();
                coverAssets.addAll(videoList);
            }

        } else if (notification.kind(States.notificationType.photosDownloaded)) { //DOWNLOADED PHOTOS

            // A downloaded-photos card counts the notification's asset ids. The "name"
            // substitution comes from the album title (or the album name when the title is empty),
            // the trip title or the envelope title. Other target types leave "name" unset.
            String [] notificationItems = notification.getAssetIds();
            if( notificationItems.length <= 0 )
                return null;
            label = Util.getString(R.string.notification_title_photos_downloaded);
            labelContext.put("count",Util.getPluralPhotos(notificationItems.length));
            if( notification.targetType( States.targetType.album )){
                Album album = notification.getAlbum();
                if( album == null )
                    return null;

                String title = album.getTitle();
                if( title.isEmpty())
                    labelContext.put("name", album.getName());
                else
                    labelContext.put("name", title );
            } else if( notification.targetType( States.targetType.trip )){
                Trip trip = notification.getTrip();
                if( trip == null )
                    return null;
                labelContext.put("name", trip.getFormattedTitle());
            } else if( notification.targetType( States.targetType.envelope )){
                Envelope envelope = notification.getEnvelope();
                if( envelope == null )
                    return null;
                labelContext.put("name", envelope.title );
            }

        } else if (notification.kind(States.notificationType.requestedPhotos)) { //REQUESTED PHOTOS

            // Requested-photos cards need their album or trip to exist. Items are friend ids, and
            // the card is dropped when none of them resolve to a name. A target that is neither
            // album nor trip leaves label null.
            if (notification.targetType(States.targetType.album)) {
                if (notification.getAlbum() == null) {
                    return null;
                }
            } else if (notification.targetType(States.targetType.trip) && notification.getTrip() == null) {
                return null;
            }
            List<Friend> friends = Friend.getFriends(JsonUtil.toList(notification.getItems()));
            String names = Friend.getNames(friends);
            if (names == null || names.isEmpty()) {
                return null;
            }
            labelContext.put("friends", names);

            if (notification.targetType(States.targetType.album)) {
                Album album = notification.getAlbum();
                if (album == null) {
                    return null;
                }
                label = Util.getString(R.string.notification_title_album_requested);
                labelContext.put("name", album.getTruncatedTitle());
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) {
                    return null;
                }
                label = Util.getString(R.string.notification_title_trip_requested);
                labelContext.put("name", trip.getFormattedTitle());
            }

        } else if (notification.kind(States.notificationType.publicShare)) { //USER CREATED PUBLIC SHARE

            // A public share card for any target other than album or trip leaves label null and is
            // dropped at the end.
            if (notification.targetType(States.targetType.album)) {
                Album album = notification.getAlbum();
                if (album == null) {
                    return null;
                }
                label = Util.getString(R.string.notification_title_album_shared_publicly);
                labelContext.put("name", album.getTruncatedTitle());
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) {
                    return null;
                }
                label = Util.getString(R.string.notification_title_trip_shared_publicly);
                labelContext.put("name", trip.getFormattedTitle());
            }

        } else if (notification.kind(States.notificationType.web)) {
            // A web card uses its message as the label and needs both a message and a targetId,
            // which startIntent opens as a URL.
            label = notification.message;
            if (TextUtils.isEmpty(notification.targetId) || TextUtils.isEmpty(notification.message)) {
                return null;
            }

        } else if (notification.kind(States.notificationType.friendSubmit)) {
            label = notification.message;

        } else if (notification.kind(States.notificationType.google_photo_sync)) {
            label = Util.getString(R.string.notification_title_import_photos);
            labelContext.put("name", Util.getString(R.string.google_drive));
            // Import cards that point at a single photo are dropped when that photo id is not
            // stored locally. Cards without a photo target are always kept.
            if (notification.targetType(States.targetType.photo) && !TextUtils.isEmpty(notification.targetId)
                    && !new Select().from(Photo.class).where("PhotoId = ?", notification.targetId).exists()) {
                return null;
            }

        } else if (notification.kind(States.notificationType.dropbox_sync)) {
            label = Util.getString(R.string.notification_title_import_photos);
            labelContext.put("name", Util.getString(R.string.dropbox));
            if (notification.targetType(States.targetType.photo) && !TextUtils.isEmpty(notification.targetId)
                    && !new Select().from(Photo.class).where("PhotoId = ?", notification.targetId).exists()) {
                return null;
            }

        } else if (notification.kind(States.notificationType.genericMessage)) {
            label = notification.message;
            if (TextUtils.isEmpty(notification.message)) {
                return null;
            }

        } else if (notification.kind(States.notificationType.enable_backup)) {
            // The backup prompt is hidden once auto upload is on. Tapping the card opens
            // openBackupAlert.
            if (PreferencesUtil.getAutoUpload()) {
                return null;
            }
            label = Util.getString(R.string.notification_title_enable_backup);

        } else if (notification.kind(States.notificationType.inviteToApp)) {

            // An app invite card. A seen invite counts as complete and names the friend, or else
            // the contact in targetId. An unseen invite needs that contact, or the card is
            // dropped.
            hasInvited = true;
            if (notification.viewStatus(States.notificationViewStatus.seen)) {
                actionComplete = true;
                label = Util.getString(R.string.outbox_message_reminder_action_complete_invite);
                String name = "";
                if (friend != null) {
                    name = friend.name;
                } else {
                    Contact contact = Contact.searchById(notification.targetId);
                    if (contact == null) {
                        return null;
                    }
                    name = contact.getName();
                }
                labelContext.put("user", name);
            } else {
                actionComplete = false;
                label = Util.getString(R.string.outbox_message_reminder_unseen_invite);

                Contact contact = Contact.searchById(notification.targetId);
                if (contact != null) {
                    labelContext.put("user", contact.getName());
                } else {
                    return null;
                }
            }
        } else if (notification.kind(States.notificationType.invite_to_app_local)) {
            hasInvited = true;
            label = Util.getString(R.string.outbox_message_done_invite_friend);
            // For a locally created invite a missing contact only leaves "user" unset; the card is
            // still shown.
            Contact contact = Contact.searchById(notification.targetId);
            if (contact != null) {
                labelContext.put("user", contact.getName());
            }

        } else if (notification.kind(States.notificationType.banner)) {
            label = notification.message;
            // Banner cards need at least four items, because startIntent reads the URL from index
            // 0 and a type from index 3.
            if (notification.getItems().length() < 4) {
                return null;
            }

        } else if (notification.kind(States.notificationType.journal)) {
            label = Util.getString(R.string.notification_title_journal);

            // A journal card needs an album target and item ids, at least one of which must be an
            // active album.
            if (!notification.targetType(States.targetType.album) || notification.getItems() == null) {
                return null;
            }

            JSONArray albumIdArray = notification.getItems();
            List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(albumIdArray)));
            if (albums.isEmpty()) {
                return null;
            }

            List<String> albumIdList = JsonUtil.toList(albumIdArray);
            String albumIdString = placeholders(albumIdList.size());
            // The user id comes first in the arguments, matching "UserId = ? AND AlbumId IN
            // (...)", followed by the album ids.
            Object[] journalArgs = concatArgs(Collections.singletonList(Constants.user_id()), albumIdList);
            photoCount = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + albumIdString + ")", journalArgs).count();
            videoCount = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + albumIdString + ")", journalArgs).count();

            if (photoCount <= 0 && videoCount <= 0) {
                return null;
            }

            labelContext.put("assets", Util.getAssetsText_C(photoCount, videoCount));
            labelContext.put("location", albums.get(0).getName());

            String customTitle;
            try {
                // The cover title is the "custom_title" value from the message JSON, cut at the
                // first comma, so "A, B" gives "A". If the JSON fails to parse, the heading
                // template's body is used instead.
                customTitle = JsonUtil.safeJsonString(new JSONObject(notification.message), "custom_title");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                customTitle = new DynamicLabel("", Util.getString(R.string.feed_journal_card_heading)).getBody();
            }
            nCoverTitle = customTitle.split(",")[0];

            coverAssets.clear();
            List<Photo> photoList = new Select().from(Photo.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + albumIdString + ")", journalArgs).limit(3).execute();
            coverAssets.addAll(photoList);
            if (photoList.size() < 3) {
                List<Video> videoList = new Select().from(Video.class).where("Status = 'active' AND UserId = ? AND AlbumId IN (" + albumIdString + ")", journalArgs).limit(3 - photoList.size()).execute();
                coverAssets.addAll(videoList);
            }

            // The albums are sorted oldest first. With more than one album the subtitle reads
            // "start - end"; with a single album only the start date is shown.
            Collections.sort(albums, (album1, album2) -> album1.startedAt.compareTo(album2.startedAt));
            String startDate = albums.get(0).getFormattedDate();
            String endDate = "";
            if (albums.size() > 1) {
                endDate = albums.get(albums.size() - 1).getFormattedDate();
            }

            if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
                nCoverSubtitle = startDate + " - " + endDate;
            } else {
                nCoverSubtitle = startDate;
            }

        } else if (notification.kind(States.notificationType.swappable_journal)) {
            // A swappable journal card needs the album and at least one of the user's own normal
            // assets in it.
            this.album = notification.getAlbum();
            if (album == null) {
                return null;
            }

            boolean hasPhotos = album.getNormalAssetCount(Constants.user_id(), false) > 0;
            if (!hasPhotos) {
                return null;
            }

            Set<String> hiddenFriendIds = new HashSet<>();
            int tempPhotoCount = 0;
            int tempVideoCount = 0;
            // Shares that are still recommended add their recommended counts, and each one with
            // assets adds its friend to the hidden set. Any recommended, active, requested share
            // where TimeUtil.timeDiff(lastUpdated, requestedAt) in minutes is at most zero drops
            // the whole card.
            for (Share share : album.getAllShares()) {
                if (share.wasRecommended() && share.status(States.status.recommended)) {
                    tempPhotoCount += share.getRecommendedPhotosCount();
                    tempVideoCount += share.getRecommendedVideosCount();
                    if (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0) {
                        hiddenFriendIds.add(share.otherId);
                    }
                    continue;
                }
                if (share.wasRecommended() && share.status(States.status.active) && share.requested()
                        && TimeUtil.timeDiff(notification.lastUpdated, share.requestedAt, TimeUnit.MINUTES) <= 0) {
                    return null;
                }
            }
            photoCount = tempPhotoCount;
            videoCount = tempVideoCount;

            if (tempPhotoCount + tempVideoCount == 0) {
                return null;
            }

            // The card names the first matching friend and counts all of them. With three friends
            // the first name gets Util.getPluralOthers(2) appended.
            List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(hiddenFriendIds));
            if (friends.isEmpty()) {
                return null;
            }
            totalFriends = friends.size();
            friendsList.addAll(friends);

            label = Util.getString(R.string.album_activity_first_time_share_and_get_title);

            myAssets.clear();
            String userId = Constants.user_id();
            List<Photo> myPhotoList = new Select().from(Photo.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, userId).execute();
            myAssets.addAll(myPhotoList);
            myPhotoCount = myPhotoList.size();
            List<Video> myVideoList = new Select().from(Video.class).where("Status = 'active' AND AlbumId = ? AND UserId = ?", album.albumId, userId).execute();
            myAssets.addAll(myVideoList);
            myVideoCount = myVideoList.size();
            sortAssets(myAssets);

            if (myAssets.isEmpty()) {
                return null;
            }

            friend = friends.get(0);
            String firstName = friend.getFirstName();
            int friendsCount = friendsList.size();
            if (friendsCount > 1 && !TextUtils.isEmpty(firstName)) {
                firstName += Util.getPluralOthers(friendsCount - 1);
            }

            DynamicLabel.Context localLabelContext = new DynamicLabel.Context();
            localLabelContext.put("date", album.getFormattedDateRange());
            DynamicLabel localLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), localLabelContext);
            nCoverSubtitle = localLabel.getBody();

            button2Text = Util.getString(R.string.title_request_photos);

            if (TextUtils.isEmpty(firstName)) {
                firstName = Util.getString(R.string.your_friend);
            }

            DynamicLabel.Context nCardSubtitleLabelContext = new DynamicLabel.Context();
            nCardSubtitleLabelContext.put("user", firstName);
            List<String> nCardSubtitleHighlights = new ArrayList<>();
            nCardSubtitleHighlights.add(firstName);
            nCardSubtitleHighlights.add(Util.getString(R.string.start));
            nCardSubtitleHighlights.add(Util.getString(R.string.get_back));
            DynamicLabel nCardSubtitleLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_message), nCardSubtitleLabelContext);
            nCardSubtitleSpan = nCardSubtitleLabel.getHighlights(1, nCardSubtitleHighlights);

            // "give" is the user's own asset total and "get" is the friends' recommended total;
            // for example 10 own photos and 2 own videos give "12".
            labelContext.put("give", Integer.toString(myPhotoCount + myVideoCount));
            labelContext.put("get", Integer.toString(photoCount + videoCount));
            highlights.add(firstName);

        } else if (notification.kind(States.notificationType.friendTravelling)) { //FRIEND TRAVELLING

            label = Util.getString(R.string.notification_title_friend_travelling);

            // Only trip targets are shown. The counts come from "pc" and "vc" in the message JSON.
            // A zero total, a missing friend or malformed JSON drops the card.
            if (notification.targetType(States.targetType.trip)) {

                try {
                    JSONObject data = new JSONObject(notification.message);
                    photoCount = JsonUtil.safeJsonInt(data, "pc");
                    videoCount = JsonUtil.safeJsonInt(data, "vc");

                    if (photoCount <= 0 && videoCount <= 0) {
                        return null;
                    }
                    labelContext.put("assets", Util.getAssetsName(photoCount, videoCount));
                    if (friend != null) {
                        nCoverTitle = friend.getFirstName();
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                    return null;
                }
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.askGDrivePermission)) {
            label = Util.getString(R.string.shoto_feed_message_import_photo_drive);
        } else if (notification.kind(States.notificationType.askDropboxPermission)) {
            label = Util.getString(R.string.shoto_feed_message_import_photo_dropbox);

        } else if (notification.kind(States.notificationType.albumChange)) { //CHANGED ALBUM COVER

            Album album = notification.getAlbum();
            if (album == null) {
                return null;
            }
            if (friend == null) {
                return null;
            }
            label = Util.getString(R.string.shoto_feed_message_album_change);
            labelContext.put("message", album.getTruncatedTitle());
            // Album change cards need the album and the friend. The items count adds an "others"
            // suffix to the friend's first name in the cover title.
            int friendsCount = notification.getItems().length();

            if (friend != null) {
                username = friend.getFirstName();
            }

            if (TextUtils.isEmpty(username)) {
                username = "";
            }

            if (friendsCount > 1 && !TextUtils.isEmpty(username)) {
                username += Util.getPluralOthers(friendsCount - 1);
            }

            nCoverTitle = username;

        } else if (notification.kind(States.notificationType.openEnvelope)) {
            label = Util.getString(R.string.shoto_feed_message_nearby_event);

            // A nearby event card reads the event's details from the message JSON. It needs a
            // non-empty code.
            JSONObject notificationData = JsonUtil.safeJsonObject(notification.message);

            String code = JsonUtil.safeJsonString(notificationData, "code");
            if (TextUtils.isEmpty(code)) {
                return null;
            }

            // If an envelope with this code already exists locally (compared in upper case), the
            // card is dropped and updatedRecently is set to failed on this notification object.
            boolean isActive = new Select().from(Envelope.class).where("UPPER(Code) = ?", code.toUpperCase()).exists();
            if (!TextUtils.isEmpty(code) && isActive) {
                notification.updatedRecently = States.notificationState.failed.value();
                return null;
            }

            JSONObject photoUrlData = JsonUtil.safeJsonObject(notificationData, "photo_url");
            String photoUrl = JsonUtil.safeJsonString(photoUrlData, "thumbnail");
            String startedAt = JsonUtil.safeJsonString(notificationData, "started_at");
            String endedAt = JsonUtil.safeJsonString(notificationData, "ended_at");
            String dateRange = TimeUtil.getDateRange(startedAt, endedAt);
            photoCount = JsonUtil.safeJsonInt(notificationData, "total_photos");
            videoCount = JsonUtil.safeJsonInt(notificationData, "total_videos");
            String eventTitle = JsonUtil.safeJsonString(notificationData, "name");
            nCoverSubtitle = !TextUtils.isEmpty(dateRange) ? dateRange + " " + Util.getString(R.string.dot) + " " + eventTitle : eventTitle;
            nCoverTitle = JsonUtil.safeJsonString(notificationData, "title");

            // A new, unsaved Photo carries the remote thumbnail URL as its name, so the cover can
            // show an image that is not stored locally. The current ISO time is used as its id.
            Photo photo = new Photo();
            photo.name = photoUrl;
            photo.photoId = TimeUtil.getISODate();
            photo.userId = "";

            coverAssets.clear();
            coverAssets.add(photo);
        } else if (notification.kind(States.notificationType.friendInvitedEnvelope)) {
            label = Util.getString(R.string.shoto_feed_message_friend_invited_to_event);

            // A friend-invited-to-event card follows the same code checks as the nearby event
            // card, but builds no cover.
            JSONObject data = JsonUtil.safeJsonObject(notification.message);
            String code = JsonUtil.safeJsonString(data, "code");
            if (TextUtils.isEmpty(code)) {
                return null;
            }

            boolean isActive = new Select().from(Envelope.class).where("UPPER(Code) = ?", code.toUpperCase()).exists();
            if (!TextUtils.isEmpty(code) && isActive) {
                notification.updatedRecently = States.notificationState.failed.value();
                return null;
            }

        } else if (notification.kind(States.notificationType.peekCardRequest)) {
            // A peek request card is shown only for a trip target with at least one of the user's
            // photos or videos counted by TripGroupDecorator.
            if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) {
                    return null;
                }
                String peekLabel = Util.getString(R.string.shoto_feed_message_peek_request);
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                photoCount = tripGroupDecorator.getPhotoCount(Constants.user_id(), false);
                videoCount = tripGroupDecorator.getVideoCount(Constants.user_id(), false);

                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }

                labelContext.put("assets", Util.getAssetsName(photoCount, videoCount));
                coverAssets.clear();
                coverAssets.add(tripGroupDecorator.getCoverPhoto());

                // Up to 5 active friends from the item ids are loaded and sorted by avatar index.
                // totalFriends counts every id, so with 8 ids the title gets
                // Util.getPluralOthers(7) even though at most 5 friends are loaded.
                List<String> friendIds = JsonUtil.toList(notification.getItems());
                friendsList = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendIds), false, 5);
                Friend.sortByAvatarIndex(friendsList);
                if (friendsList.isEmpty() && friend != null) {
                    friendsList.add(friend);
                    friendIds.add(friend.otherId);
                }
                totalFriends = friendIds.size();

                if (friend == null) {
                    return null;
                }

                String firstName = friend.getFirstName();
                if (TextUtils.isEmpty(firstName)) {
                    firstName = "";
                }
                nCoverTitle = totalFriends > 1 && !TextUtils.isEmpty(firstName) ? firstName + Util.getPluralOthers(totalFriends - 1) : firstName;
                label = peekLabel;
            } else {
                return null;
            }

        } else if (notification.kind(States.notificationType.userBday)) {
            // The owner substitution is the first word of the stored name. The notification is
            // hidden and the card dropped once TimeUtil.timeDiff(now, createdAt), in its default
            // unit, reaches 5.
            label = Util.getString(R.string.shoto_feed_message_user_birthday);
            String name = PreferencesUtil.getName();
            labelContext.put("owner", name != null ? name.split(" ")[0] : name);
            if (TimeUtil.timeDiff(TimeUtil.getISODate(), notification.createdAt) >= 5) {
                notification.hide();
                return null;
            }

        } else if (notification.kind(States.notificationType.sharedPhoto) || notification.kind(States.notificationType.sharedTaggedPhotos)) { //FRIEND SHARED PHOTO WITH ME

            // Items are shared asset ids and objects are recipient ids. Up to 6 active photos are
            // shown, with videos filling the remainder, sorted newest first.
            label = notification.kind(States.notificationType.sharedTaggedPhotos) ? Util.getString(R.string.activity_title_tagged_and_shared_photos) : Util.getString(R.string.activity_title_shared_photos);

            Set<String> assetSet = JsonUtil.toSet(notification.getItems());
            Set<String> recipientIds = JsonUtil.toSet(notification.getObjects());

            List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(assetSet), false, 6);

            coverAssets.clear();
            coverAssets.addAll(photos);
            if (coverAssets.size() < 6) {
                if (assetSet.size() >= coverAssets.size()) {
                    List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(assetSet), false, 6 - coverAssets.size());
                    coverAssets.addAll(videos);
                }
            }
            Collections.sort(coverAssets, (p1, p2) -> p2.getStartedAt().compareTo(p1.getStartedAt()));

            // The label counts every listed item as a photo, so videoCount is 0 even when videos
            // appear on the cover.
            photoCount = assetSet.size();
            videoCount = 0;

            // With no active asset left, the notification is removed through cleanDelete rather
            // than just being skipped.
            if (coverAssets.isEmpty() || photoCount + videoCount == 0) {
                notification.cleanDelete();
                return null;
            }

            this.album = coverAssets.get(0).getAlbum();

            sharedWithFriends.clear();

            // Recipients may be friends or phone contacts, so both tables are searched with the
            // same ids and the names are joined into one string.
            List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(recipientIds));
            sharedWithFriends.addAll(friends);
            List<Contact> contacts = ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(recipientIds));
            sharedWithFriends.addAll(contacts);

            String user = Util.getModelSingleNameList(sharedWithFriends, false);
            String assetsPhrase = Util.getAssetsText(photoCount, videoCount);
            labelContext.put("user", user);
            labelContext.put("assets", assetsPhrase);
            highlights.add(user);
            highlights.add(assetsPhrase);

        } else if (notification.kind(States.notificationType.sharedPhotoLocal)) {
            if (friend == null) {
                return null;
            }

            String firstName = friend.getFirstName();
            if (firstName != null && !firstName.isEmpty()) {
                labelContext.put("user", firstName);
                // Locally generated notifications whose id starts with "generated_swap_" describe
                // a swap; any other local share is a plain share. When the friend has no first
                // name, neither flag is set and the shared label is used.
                if (notification.notificationId != null && notification.notificationId.startsWith("generated_swap_")) {
                    hasSwapped = true;
                } else {
                    userHasShared = true;
                }
            }

            label = hasSwapped ? Util.getString(R.string.outbox_message_done_swapped) : Util.getString(R.string.outbox_message_done_shared);

            List<String> assetIds = JsonUtil.toList(notification.getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();
            labelContext.put("assets", Util.getAssetsText_C(photoCount, videoCount));

        } else if (notification.kind(States.notificationType.friendTravellingRequested)) {
            // A requested trip peek card needs a known friend. Without the trip row it reads as
            // pending, with counts from the message JSON. When the trip exists locally the
            // notification is marked seen and counted as complete, with counts and cover taken
            // from the trip.
            if (notification.targetType(States.targetType.trip)) {
                hasRequested = true;
                Trip trip = notification.getTrip();

                if (friend == null) {
                    return null;
                }

                friendsList.clear();
                friendsList.add(friend);
                this.totalFriends = friendsList.size();

                if (trip == null) {
                    actionComplete = false;
                    label = notification.viewStatus(States.notificationViewStatus.seen) ? Util.getString(R.string.outbox_message_reminder_seen_peek) : Util.getString(R.string.outbox_message_reminder_unseen_peek);
                    try {
                        JSONObject data = new JSONObject(notification.message);
                        int photoCount = JsonUtil.safeJsonInt(data, "pc");
                        int videoCount = JsonUtil.safeJsonInt(data, "vc");
                        this.photoCount = photoCount;
                        this.videoCount = videoCount;
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                        return null;
                    }
                } else {
                    notification.markAsSeen();
                    actionComplete = true;
                    label = Util.getString(R.string.outbox_message_reminder_action_complete_peek);
                    TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                    this.photoCount = tripGroupDecorator.getPhotoCount();
                    this.videoCount = tripGroupDecorator.getVideoCount();
                    coverAssets.clear();
                    coverAssets.add(tripGroupDecorator.getCoverPhoto());
                }
                nCoverTitle = friend.name;

                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }

                labelContext.put("user", nCoverTitle);
                labelContext.put("assets", Util.getAssetsName(photoCount, videoCount));
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.friendTravellingRequestedLocal)) {
            // Malformed message JSON is only reported here. The label is already set, so the card
            // is shown with zero counts and no substitutions.
            if (notification.targetType(States.targetType.trip)) {
                hasRequested = true;
                label = Util.getString(R.string.outbox_message_done_requested);
                try {
                    JSONObject data = new JSONObject(notification.message);
                    int photoCount = JsonUtil.safeJsonInt(data, "pc");
                    int videoCount = JsonUtil.safeJsonInt(data, "vc");
                    this.photoCount = photoCount;
                    this.videoCount = videoCount;
                    labelContext.put("assets", Util.getAssetsText_C(photoCount, videoCount));
                    if (friend != null) {
                        labelContext.put("user", friend.getFirstName());
                    } else {
                        labelContext.put("user", Util.getString(R.string.your_friend));
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            } else {
                return null;
            }
        } else if (notification.isDiscoverRealtime()) {

            // Realtime discover cards need a known friend. The items count adds an "others" suffix
            // to the name in the cover title.
            int friendsCount = notification.getItems().length();

            if (friend == null) {
                return null;
            }

            if (friend != null) {
                username = friend.getFirstName();
            }

            if (TextUtils.isEmpty(username)) {
                username = "";
            }

            if (friendsCount > 1 && !TextUtils.isEmpty(username)) {
                username += Util.getPluralOthers(friendsCount - 1);
            }

            nCoverTitle = username;

            label = Util.getString(R.string.shoto_notification_message_discover_realtime);

        } else if (notification.kind(States.notificationType.friendJournalCard)) {
            label = Util.getString(R.string.notification_title_friend_journal);

            // A friend journal card needs an album target with at least one item that is active
            // and owned by someone other than the current user.
            if (notification.targetType(States.targetType.album) && notification.getItems() != null) {

                JSONArray assetIds = notification.getItems();
                List<String> assetList = JsonUtil.toList(assetIds);
                if (assetIds.length() == 0) {
                    return null;
                }
                int totalPhotos = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(assetList), "Status = 'active' AND UserId != " + sqlString(Constants.user_id())).size();
                photoCount = totalPhotos;

                int totalVideos = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(assetList), "Status = 'active' AND UserId != " + sqlString(Constants.user_id())).size();
                videoCount = totalVideos;

                if (totalPhotos <= 0 && totalVideos <= 0) {
                    return null;
                }

                labelContext.put("assets", Util.getAssetsText_C(photoCount, videoCount));

                // The cover query filters only on status, so it may show the user's own assets
                // from the same items even though the counts leave them out.
                String assetIdString = placeholders(assetList.size());
                Object[] assetIdArgs = assetList.toArray();

                coverAssets.clear();
                List<Photo> photoList = new Select().from(Photo.class).where("Status = 'active' AND PhotoId IN(" + assetIdString + ")", assetIdArgs).limit(3).execute();
                coverAssets.addAll(photoList);
                if (photoList.size() < 3) {
                    List<Video> videoList = new Select().from(Video.class).where("Status = 'active' AND VideoId IN(" + assetIdString + ")", assetIdArgs).limit(3 - photoList.size()).execute();
                    coverAssets.addAll(videoList);
                }

                if (!coverAssets.isEmpty()) {
                    AssetInterface asset = coverAssets.get(0);
                    Album album = asset.getAlbum();
                    if (album != null) {
                        nCoverTitle = album.getTruncatedTitle();
                        nCoverSubtitle = album.getFormattedDateRange();
                    }
                }
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.journalCard)) {
            // A shared journal card is complete once the notification has been seen. It is dropped
            // when none of its items is still active.
            userHasShared = true;
            if (notification.viewStatus(States.notificationViewStatus.seen)) {
                actionComplete = true;
                label = Util.getString(R.string.outbox_message_reminder_seen_share);
            } else {
                actionComplete = false;
                label = Util.getString(R.string.outbox_message_reminder_unseen_share);
            }

            List<String> assetIds = JsonUtil.toList(notification.getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();

            if (photoCount <= 0 && videoCount <= 0) {
                return null;
            }

            labelContext.put("assets", Util.getAssetsName(photoCount, videoCount));
            labelContext.put("user", friend != null ? friend.name : Util.getString(R.string.your_friend));
        } else if (notification.kind(States.notificationType.journalCardLocal)) {
            userHasShared = true;
            label = Util.getString(R.string.shoto_feed_message_journal_shared);
            List<String> assetIds = JsonUtil.toList(notification.getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(assetIds), "Status = 'active'").size();

            if (photoCount <= 0 && videoCount <= 0) {
                return null;
            }

            labelContext.put("assets", Util.getAssetsText_C(photoCount, videoCount));

            if (friend != null) {
                labelContext.put("user", friend.getFirstName());
            } else {
                labelContext.put("user", Util.getString(R.string.your_friend));
            }

        } else if (notification.kind(States.notificationType.swapCompleteLocal)) {
            // A swap complete card needs its album to exist; its label has no substitutions.
            if (notification.getAlbum() == null) {
                return null;
            }
            label = Util.getString(R.string.feed_swap_complete_magic_card_subtitle);

        } else if (notification.kind(States.notificationType.genericCard)) { //GENERIC CARD

            // A generic card is described by "generic_card_data" in the message JSON: title,
            // subtitle, image URL, extras and actions.
            try {
                if (TextUtils.isEmpty(notification.message)) {
                    return null;
                }

                JSONObject messageData = new JSONObject(notification.message);
                JSONObject genericCardData = JsonUtil.safeJsonObject(messageData, "generic_card_data");

                String cardTitle = JsonUtil.safeJsonString(genericCardData, "title");
                nCardSubtitle = JsonUtil.safeJsonString(genericCardData, "subtitle");
                String coverImage = JsonUtil.safeJsonString(genericCardData, "image_url");
                JSONObject extras = JsonUtil.safeJsonObject(genericCardData, "extras");
                JSONArray actions = JsonUtil.safeJsonArray(genericCardData, "actions");
                boolean shouldShow = false;

                // A card offering a rewards action is hidden unless Util.showRewards allows
                // rewards.
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    String action_title = JsonUtil.safeJsonString(action, "type");
                    if (!TextUtils.isEmpty(action_title) && action_title.equals(States.genericActionTypes.rewards.value())) {
                        shouldShow = true;
                        break;
                    }
                }

                if (shouldShow && !Util.showRewards()) {
                    return null;
                }

                friendsList.clear();

                List<Photo> photos = new ArrayList<>();
                List<Album> albums = new ArrayList<>();
                List<Video> videos = new ArrayList<>();
                // Each photo, album, video, friend and face in the extras is written to the
                // database through updateOrCreate, so parsing this card stores rows. Friends go
                // into friendsList and face ids into faceIds.
                if (extras != null && extras.length() > 0) {
                    JSONArray photosArray = JsonUtil.safeJsonArray(extras, "photos");
                    JSONArray videosArray = JsonUtil.safeJsonArray(extras, "videos");
                    JSONArray albumsArray = JsonUtil.safeJsonArray(extras, "albums");
                    JSONArray friendsArray = JsonUtil.safeJsonArray(extras, "friends");
                    JSONArray facesArray = JsonUtil.safeJsonArray(extras, "faces");

                    for (int i = 0; i < photosArray.length(); i++) {
                        JSONObject photoDictionary = photosArray.getJSONObject(i);
                        Photo photo = Photo.updateOrCreate(JsonUtil.convertJson(photoDictionary));
                        photos.add(photo);
                    }
                    for (int i = 0; i < albumsArray.length(); i++) {
                        JSONObject albumDictionary = albumsArray.getJSONObject(i);
                        Album album = Album.updateOrCreate(JsonUtil.convertJson(albumDictionary));
                        albums.add(album);
                    }
                    for (int i = 0; i < videosArray.length(); i++) {
                        JSONObject videoDictionary = videosArray.getJSONObject(i);
                        Video video = Video.updateOrCreate(JsonUtil.convertJson(videoDictionary));
                        videos.add(video);
                    }
                    for (int i = 0; i < friendsArray.length(); i++) {
                        JSONObject friendDictionary = friendsArray.getJSONObject(i);
                        Friend friend_ = Friend.updateOrCreate(JsonUtil.convertJson(friendDictionary));
                        friendsList.add(friend_);
                    }
                    for (int i = 0; i < facesArray.length(); i++) {
                        JSONObject faceDictionary = facesArray.getJSONObject(i);
                        Face face = Face.updateOrCreate(JsonUtil.convertJson(faceDictionary));
                        faceIds.add(face.faceId);
                    }
                }

                coverAssets.clear();
                coverAssets.addAll(photos);
                coverAssets.addAll(videos);

                // True when there is any cover asset; otherwise true only when image_url is
                // non-empty. No assets and an empty image_url give false.
                hasGenericImage = coverAssets.isEmpty() ? TextUtils.isEmpty(coverImage) ? false : true : true;

                label = cardTitle;

            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }

        } else if (notification.kind(States.notificationType.FBLocal)) {
            // The title and label depend on whether a Facebook profile is connected when the card
            // is parsed.
            if (SocialProfile.isConnectedToFacebook()) {
                nCoverTitle = Util.getString(R.string.shoto_feed_dyk_fb_connected_title);
                label = Util.getString(R.string.shoto_feed_message_fb_connected);
            } else {
                nCoverTitle = Util.getString(R.string.shoto_feed_dyk_fb_title);
                label = Util.getString(R.string.shoto_feed_message_fb_not_connected);
            }
        } else if (notification.kind(States.notificationType.appRatingLocal)) {
            label = Util.getString(R.string.shoto_feed_message_rate_us);
            nCoverTitle = Util.getString(R.string.shoto_feed_dyk_rate_us_title);

        } else if (notification.kind(States.notificationType.requestPhotos)) {
            // A request photos card needs the friend and positive counts from the message JSON.
            // The album is loaded only when the message names an active album id.
            label = Util.getString(R.string.album_match_card_request_photos_title);

            if (friend == null) {
                return null;
            }

            nCoverTitle = "";
            nCoverSubtitle = "";

            try {
                JSONObject data = new JSONObject(notification.message);
                this.photoCount = JsonUtil.safeJsonInt(data, "pc");
                this.videoCount = JsonUtil.safeJsonInt(data, "vc");
                String albumName = JsonUtil.safeJsonString(data, "album_title");
                String albumId = JsonUtil.safeJsonString(data, "album_id");
                nCoverSubtitle = albumName;
                if (!TextUtils.isEmpty(albumId)) {
                    this.album = new Select().from(Album.class).where("Status = ? AND AlbumId = ?", States.status.active.value(), albumId).executeSingle();
                }

                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }

            labelContext.put("user", friend.getFirstName());

        } else if (notification.kind(States.notificationType.activityLog)) {

            // The friend comes from targetId rather than the notification's subject, and counts
            // come from the message JSON.
            friend = Friend.searchByOtherId(notification.targetId);

            if (friend == null) {
                return null;
            }

            nCoverTitle = "";
            nCoverSubtitle = "";

            try {
                JSONObject data = new JSONObject(notification.message);
                int photoCount = JsonUtil.safeJsonInt(data, "pc");
                int videoCount = JsonUtil.safeJsonInt(data, "vc");

                this.photoCount = photoCount;
                this.videoCount = videoCount;

                if (this.photoCount <= 0 && this.videoCount <= 0) {
                    return null;
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }

            // The card counts as complete when a newer valid notification of any of these four
            // sharing kinds exists from this friend, created after this one.
            String actions = ModelUtil.makeQuery(new String[]{States.notificationType.albumInvite.value(),
                    States.notificationType.photosAdded.value(),
                    States.notificationType.tripInvite.value(),
                    States.notificationType.tripPhotosAdded.value()
            });
            String query = "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND (Kind IN (" + actions + ")) AND SubjectId = ? AND CreatedAt > ?";
            boolean hasNewSharing = new Select().from(Notification.class).where(query, friend.otherId, notification.createdAt).exists();

            if (hasNewSharing) {
                actionComplete = true;
                label = Util.getString(R.string.outbox_message_reminder_action_complete_peek);
            } else {
                actionComplete = false;
                label = Util.getString(R.string.outbox_message_reminder_unseen_peek);
            }

            if (friend != null) {
                labelContext.put("user", friend.getFirstName());
                labelContext.put("assets", Util.getAssetsText(photoCount, videoCount));
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.inAppAction)) {
            // The delta backup card needs onboarding to have been sent, is hidden for good once a
            // backup has been restored, and needs a positive delta index.
            try {
                if (notification.targetType(States.targetType.delta)) {
                    if (!PreferencesUtil.sentOBComplete()) {
                        return null;
                    }
                    if (PreferencesUtil.backupRestored()) {
                        notification.hide();
                        return null;
                    }
                    label = Util.getString(R.string.delta_backup_title);
                    nCardSubtitle = Util.getString(R.string.delta_backup_subtitle);
                    int deltaCount = PreferencesUtil.getLastDeltaIndexBeforeOB();
                    if (deltaCount <= 0) {
                        return null;
                    }
                    nCoverSubtitle = new DynamicLabel("", Util.getString(R.string.delta_backup_files_found), new DynamicLabel.Context("count", "" + deltaCount)).getBody();
                } else if (!notification.targetType(States.targetType.user)) {
                    JSONObject data = new JSONObject(notification.message);
                    label = JsonUtil.safeJsonString(data, "text");
                    String versionName = JsonUtil.safeJsonString(data, "version_name");
                    // The card is dropped once the installed version name compares equal to or
                    // above version_name. The comparison goes part by part, numerically where the
                    // parts are numbers, so "1.10" compares above "1.9".
                    if (!TextUtils.isEmpty(versionName) && compareVersionNames(Util.getAppVersionName(Util.getAnyContext()), versionName) >= 0) {
                        return null;
                    }
                } else if (friend == null) {
                    return null;
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (notification.kind(States.notificationType.autoHiddenPhotosLocal)) {
            // The label is the notification message followed by a fixed explanation, with no
            // substitutions.
            label = notification.message + " " + Util.getString(R.string.shoto_feed_auto_hide_card_message);
            nCoverTitle = "";
            nCoverSubtitle = "";

        } else if (notification.kind(States.notificationType.sharedPhotosAction)) {
            // A shared-photos card needs the friend. For an album target it takes the newest
            // active share with the friend; for a trip target it takes an active share in any of
            // the trip's albums. A swap is a recommended share that carries assets.
            if (friend == null) {
                return null;
            }
            album = notification.getAlbum();
            share = null;
            if (notification.targetType(States.targetType.album)) {
                share = new Select().from(Share.class).where("Status = 'active' AND AlbumId = ? AND OtherId = ?", notification.targetId, friend.otherId).orderBy("UpdatedAt DESC").executeSingle();
                hasSwapped = share != null && share.wasRecommended() && share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0;
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip != null) {
                    List<String> albumIds = JsonUtil.toList(trip.getAlbumIdsJSON());
                    share = new Select().from(Share.class).where("Status = 'active' AND AlbumId IN(" + placeholders(albumIds.size()) + ") AND OtherId = ?", concatArgs(albumIds, Collections.singletonList(friend.otherId))).executeSingle();
                }
                hasSwapped = share != null && share.wasRecommended() && share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0;
            }

            // The share id is recorded on the notification so later steps can find which share the
            // locked photos belong to.
            if (share != null) {
                notification.setLockedPhotosShareId(share.shareId);
            }

            if (!hasSwapped) {
                userHasShared = true;
            }
            // "hasRemindedOnce" in the message JSON decides whether a remind button can still be
            // offered; a read failure leaves it false.
            boolean remindedOnce = false;
            try {
                JSONObject data = JsonUtil.safeJsonObject(notification.message);
                remindedOnce = JsonUtil.safeJsonBool(data, "hasRemindedOnce", false);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

            if (this.share != null) {
                if (share.wasRecommended() && share.requested()) {
                    friendShared = new Select().from(Photo.class).where("Status = ? AND AlbumId = ? AND UserId = ? AND UpdatedAt > ?", States.status.active.value(), share.albumId, share.otherId, share.requestedAt).exists();
                    if (!friendShared) {
                        friendShared = new Select().from(Video.class).where("Status = ? AND AlbumId = ? AND UserId = ? AND UpdatedAt > ?", States.status.active.value(), share.albumId, share.otherId, share.requestedAt).exists();
                    }
                }
                photoCount = share.getRecommendedPhotosCount();
                videoCount = share.getRecommendedVideosCount();
            }
            // Without a swap, the counts and myAssets are replaced by the notification's items
            // that are still active, sorted newest first, and the remind button text is preset.
            if (!hasSwapped) {
                button2Text = Util.getString(R.string.remind);
                List<Photo> photoList = ModelUtil.searchIn(Photo.class, "PhotoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toList(notification.getItems())));
                List<Video> videoList = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toList(notification.getItems())));

                myAssets.clear();
                myAssets.addAll(photoList);
                myAssets.addAll(videoList);
                sortAssets(myAssets);

                photoCount = photoList.size();
                videoCount = videoList.size();
            }

            // With nothing left to show, the notification is deleted through cleanDelete.
            if (photoCount + videoCount == 0) {
                notification.cleanDelete();
                return null;
            }

            shouldRemind = false;

            boolean viewed_status = notification.viewStatus(States.notificationViewStatus.seen);

            // Swap path: a recent reminder shows the "reminded" label. If the friend has already
            // shared back, the notification is marked seen and the card dropped. Otherwise a
            // remind button is offered, once, when the share is older than TIME_TO_SHOW_REMIND.
            if (hasSwapped) {
                nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.lastUpdated);
                label = Util.getString(R.string.activity_title_swap);

                if (recentlyReminded()) {
                    actionComplete = false;
                    shouldRequest = false;
                    shouldRemind = false;
                    label = Util.getString(R.string.you_reminded_user_to_share_photos);
                    button2Text = Util.getString(R.string.reminded);
                } else {
                    if (friendShared) {
                        actionComplete = true;
                        button2Text = "";
                        notification.markAsSeen();
                        return null;
                    } else if (!remindedOnce && share != null) {
                        // For example, a share updated three minutes ago gives t = 180000 ms,
                        // above 120000, so the remind state is set; after one minute it is not.
                        float t = TimeUtil.timeDiff(TimeUtil.getISODate(), this.share.updatedAt, TimeUnit.MILLISECONDS);
                        if (t > TIME_TO_SHOW_REMIND) {
                            shouldRequest = true;
                            shouldRemind = true;
                            button2Text = Util.getString(R.string.remind);
                            label = Util.getString(R.string.activity_title_swap_not_shared_back);
                        }
                    }
                    actionComplete = false;
                }
            } else {
                // Non-swap path: a notification younger than two minutes is not shown yet. The
                // time displayed is lastUpdated plus two minutes.
                float t = TimeUtil.timeDiff(TimeUtil.getISODate(), notification.createdAt, TimeUnit.MILLISECONDS);
                if (t < TIME_TO_SHOW_REMIND) {
                    return null;
                }

                String lastUpdated = TimeUtil.getISODate(TimeUtil.longFromISODate(notification.lastUpdated) + TIME_TO_SHOW_REMIND);
                nCoverSubtitle = TimeUtil.formatDateFromISOString(lastUpdated);
                actionComplete = false;
                // A seen notification is complete and has no button. An unseen one with remindedAt
                // set shows the reminded label, but if no reminder has been sent yet and a share
                // exists, the remind button text replaces "reminded".
                if (viewed_status) {
                    label = Util.getString(R.string.activity_title_viewed_photos);
                    actionComplete = true;
                    button2Text = "";
                } else {
                    label = Util.getString(R.string.activity_title_not_viewed_photos);

                    if (!TextUtils.isEmpty(notification.remindedAt)) {
                        label = Util.getString(R.string.outbox_title_reminded_view);
                        button2Text = Util.getString(R.string.reminded);
                    }

                    if (!remindedOnce && this.share != null) {
                        shouldRemind = true;
                        button2Text = Util.getString(R.string.remind);
                    }
                }
            }

            String user = "";
            if (friend != null) {
                user = friend.name;
            } else {
                user = Util.getString(R.string.your_friend);
            }

            String assets = Util.getAssetsText(photoCount, videoCount);

            labelContext.put("user", user);
            labelContext.put("assets", assets);

            // The album substitution prefers the title and falls back to the album name when the
            // title is empty.
            if (album != null) {
                String albumTitle = album.title;
                labelContext.put("album_name", TextUtils.isEmpty(albumTitle) ? album.name : albumTitle);
            }
            highlights.add(user);
            highlights.add(assets);

        } else if (notification.kind(States.notificationType.new_photos_added)) {
            Album album = notification.getAlbum();
            if (album == null) {
                return null;
            }
            Set<String> hiddenFriendIds = new HashSet<>();
            List<Share> allShares = album.getAllShares();

            int tempPhotoCount = 0;
            int tempVideoCount = 0;
            // Sums recommended counts over every recommended share of the album, whatever its
            // status. A requested, active share with assets and a timeDiff of at most zero minutes
            // between lastUpdated and requestedAt drops the card.
            for (Share share : allShares) {
                if (share.wasRecommended()) {
                    tempPhotoCount += share.getRecommendedPhotosCount();
                    tempVideoCount += share.getRecommendedVideosCount();
                    boolean hasRecommendedAssets = (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount()) > 0;
                    if (hasRecommendedAssets) {
                        hiddenFriendIds.add(share.otherId);
                    }
                    if (hasRecommendedAssets && share.status(States.status.active) && share.requested()) {
                        if (TimeUtil.timeDiff(notification.lastUpdated, share.requestedAt, TimeUnit.MINUTES) <= 0) {
                            return null;
                        }
                    }
                }
            }
            photoCount = tempPhotoCount;
            videoCount = tempVideoCount;

            // Shares with no recommended assets set isFaceCard before dropping the card, and the
            // flag stays readable through isFaceCard(). An album without shares reaches the inner
            // else branch and is dropped too.
            if (photoCount + videoCount == 0 && allShares.size() > 0) {
                isFaceCard = true;
                return null;
            } else {
                if ((photoCount + videoCount) > 0 && allShares.size() > 0) {
                    hasSwapped = true;
                    // The local friendsList shadows the field, so the loaded friends are copied
                    // into this.friendsList explicitly.
                    List<Friend> friendsList = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(hiddenFriendIds));
                    totalFriends = friendsList.size();
                    this.friendsList.addAll(friendsList);

                    if (this.friendsList.isEmpty()) {
                        return null;
                    }
                    label = Util.getString(R.string.activity_title_new_photos);
                    myAssets.clear();
                    String userId = Constants.user_id();
                    Set<String> assetSet = JsonUtil.toSet(notification.getItems());
                    String mediaQuery = "Status = 'active' AND AlbumId = " + sqlString(album.albumId) + " AND UserId = " + sqlString(userId);
                    List<Photo> myPhotoList = ModelUtil.searchIn(Photo.class, "PhotoId", mediaQuery, new ModelUtil.ParamsList(assetSet));
                    myAssets.addAll(myPhotoList);
                    List<Video> myVideoList = ModelUtil.searchIn(Video.class, "VideoId", mediaQuery, new ModelUtil.ParamsList(assetSet));
                    myAssets.addAll(myVideoList);

                    myPhotoCount = myPhotoList.size();
                    myVideoCount = myVideoList.size();
                    // From here the card's counts are the user's own matching items, not the
                    // friends' recommended totals summed above.
                    photoCount = myPhotoCount;
                    videoCount = myVideoCount;
                    sortAssets(myAssets);

                    if (myAssets.isEmpty()) {
                        return null;
                    }

                    // One friend gives "you", the and-symbol, then the name. More friends give
                    // "you, name" followed by the "others" count, for example
                    // Util.getPluralOthers(2) for three friends.
                    username = Util.getString(R.string.you);
                    String firstName = "";

                    if (totalFriends == 1) {
                        friend = friendsList.get(0);
                        String itemFriendName = friend.getFirstName();
                        username += " " + Util.getString(R.string.and_sp_char) + " " + itemFriendName;
                        firstName = itemFriendName;
                    } else if (totalFriends > 1) {
                        friend = friendsList.get(0);
                        String itemFriendName = friend.getFirstName();
                        username += ", " + itemFriendName;
                        // Append the count of the other friends
                        username += Util.getPluralOthers(totalFriends - 1);
                        firstName = itemFriendName + Util.getPluralOthers(totalFriends - 1);
                    }
                    DynamicLabel.Context localLabelContext = new DynamicLabel.Context();
                    localLabelContext.put("date", notification.getFormattedDate());
                    DynamicLabel localLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), localLabelContext);
                    nCoverSubtitle = localLabel.getBody();

                    DynamicLabel.Context nCardSubtitleLabelContext = new DynamicLabel.Context();
                    nCardSubtitleLabelContext.put("users", username);
                    List<String> nCardSubtitleHighlights = new ArrayList<>();
                    nCardSubtitleHighlights.add(username);
                    nCardSubtitleHighlights.add(Util.getString(R.string.share).toLowerCase());
                    DynamicLabel nCardSubtitleLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_message), nCardSubtitleLabelContext);
                    nCardSubtitleSpan = nCardSubtitleLabel.getHighlights(1, nCardSubtitleHighlights);

                    // isFaceCard is false on this path, so the preposition resolves to
                    // R.string.with.
                    labelContext.put("preposition", Util.getString(isFaceCard() ? R.string.of : R.string.with));
                    labelContext.put("user", firstName);
                    labelContext.put("count", Integer.toString((photoCount + videoCount)));
                    highlights.add(firstName);
                } else {
                    return null;
                }
            }

        } else if (notification.kind(States.notificationType.request_new_photos)) { // Request new photos
            // Request-new-photos notifications are never shown as cards.
            return null;

        } else if (notification.kind(States.notificationType.face_tagged_photos)) { // Photos of you
            // A tagged-photos card needs a friend who is not the current user, an album that holds
            // the user's own assets, and no recommended share from that friend that carries
            // assets.
            if (friend == null || Constants.user_id().equals(notification.subjectId)) {
                return null;
            }
            album = notification.getAlbum();
            if (album == null) {
                return null;
            }

            boolean hasPhotos = album.getNormalAssetCount(Constants.user_id(), false) > 0;
            if (!hasPhotos) {
                return null;
            }

            Share share = new Select().from(Share.class).where("CreatedStatus = ? AND AlbumId = ? AND OtherId = ?", States.status.recommended.value(), notification.targetId, friend.otherId).orderBy("UpdatedAt DESC").executeSingle();
            boolean hasRecommendedAssets = share != null && (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0);
            if (hasRecommendedAssets) {
                return null;
            }

            // The subject's share in this album is checked for any of the notification's items. If
            // one is already shared through an active share, the card is dropped.
            this.share = new Select().from(Share.class).where("OtherId = ? AND AlbumId = ?", notification.subjectId, notification.targetId).executeSingle();
            Set<String> shareNotificationAssetIdSet = JsonUtil.toSet(notification.getItems());
            if (this.share != null) {
                Set<String> sharedAssetIdSet = this.share.getPhotoIdSet();
                boolean userAlreadySharedPhotos = false;
                for (String s : sharedAssetIdSet) {
                    if (shareNotificationAssetIdSet.contains(s)) {
                        userAlreadySharedPhotos = true;
                        break;
                    }
                }
                userAlreadySharedPhotos = userAlreadySharedPhotos && this.share.active();
                if (userAlreadySharedPhotos) {
                    return null;
                }
            }

            isFaceCard = true;
            // myPhotoCount is the number of listed items, while myAssets below holds only the
            // items that are still active.
            myPhotoCount = notification.getItems().length();
            myVideoCount = 0;

            if (myPhotoCount + myVideoCount == 0) {
                return null;
            }

            totalFriends = 1;
            friendsList.add(friend);

            label = Util.getString(R.string.activity_title_share_tagged_photos);
            myAssets.clear();

            List<Photo> myPhotoList = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(shareNotificationAssetIdSet));
            myAssets.addAll(myPhotoList);
            sortAssets(myAssets);

            if (myAssets.isEmpty()) {
                return null;
            }

            DynamicLabel.Context localLabelContext = new DynamicLabel.Context();
            localLabelContext.put("date", this.album.getFormattedDateRange());
            DynamicLabel localLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), localLabelContext);
            nCoverSubtitle = localLabel.getBody();

            String firstName = friend.getFirstName();
            if (TextUtils.isEmpty(firstName)) {
                firstName = Util.getString(R.string.your_friend);
            }
            String youAnd = Util.getString(R.string.you) + " " + Util.getString(R.string.and_sp_char) + " " + firstName;

            DynamicLabel.Context nCardSubtitleLabelContext = new DynamicLabel.Context();
            nCardSubtitleLabelContext.put("users", youAnd);
            List<String> nCardSubtitleHighlights = new ArrayList<>();
            nCardSubtitleHighlights.add(youAnd);
            nCardSubtitleHighlights.add(Util.getString(R.string.share).toLowerCase());
            DynamicLabel nCardSubtitleLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_message), nCardSubtitleLabelContext);
            nCardSubtitleSpan = nCardSubtitleLabel.getHighlights(1, nCardSubtitleHighlights);

            labelContext.put("user", firstName);
            labelContext.put("count", Integer.toString(myPhotoCount));
            highlights.add(firstName);

        } else if (notification.kind(States.notificationType.faces_found)) { /// Find faces

            nCoverTitle = "";
            nCoverSubtitle = "";

            try {
                faces.clear();
                // Loads the active faces of the listed groups, newest first. Their photos in the
                // target album become the cover, and photoCount is the cover size.
                faces = ModelUtil.searchIn(Face.class, "GroupId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                Collections.sort(faces, (p1, p2) -> p2.createdAt.compareTo(p1.createdAt));

                if (faces.isEmpty()) {
                    return null;
                }

                Set<String> photoIdSet = new HashSet<>();

                for (Face face : faces) {
                    photoIdSet.add(face.photoId);
                }
                coverAssets.clear();
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active' AND AlbumId = " + sqlString(notification.targetId), new ModelUtil.ParamsList(photoIdSet));
                coverAssets.addAll(photos);
                photoCount = coverAssets.size();
                if (coverAssets.isEmpty()) {
                    return null;
                }

                String userId = "";
                String contactId = "";

                Set<String> assetIdSet = new HashSet<>();
                for (AssetInterface asset : coverAssets) {
                    assetIdSet.add(asset.getAssetId());
                }
                Face face_ = null;

                // Picks the first face on a cover photo that has a user id or, failing that, a
                // contact id. Moving it to the end of faces keeps it apart from the rest for the
                // card.
                for (Face iterateFace : faces) {
                    if (TextUtils.isEmpty(userId) && assetIdSet.contains(iterateFace.photoId) && !iterateFace.isOtherIdEmpty()) {
                        userId = iterateFace.otherId;
                        face_ = iterateFace;
                    } else if (TextUtils.isEmpty(contactId) && assetIdSet.contains(iterateFace.photoId) && !iterateFace.isContactIdEmpty()) {
                        contactId = iterateFace.contactId;
                        face_ = iterateFace;
                    }
                    if (face_ != null) {
                        break;
                    }
                }
                if (face_ != null) {
                    faces.remove(face_);
                    faces.add(face_);
                }

                this.album = notification.getAlbum();

                boolean alreadyShared = false;
                // When the tagged face is the current user, any share in the album that holds one
                // of the face photos counts as already shared. For another user, only that user's
                // newest share in the album is intersected with the face photos.
                if (!TextUtils.isEmpty(userId)) {
                    if (userId.equals(Constants.user_id())) {
                        List<Share> shares = new Select().from(Share.class).where("AlbumId = ?", this.album.albumId).execute();

                        if (shares != null) {
                            for (Share share : shares) {
                                for (String photoId : share.getPhotoIdSet()) {
                                    for (String s : photoIdSet) {
                                        if (photoId.equals(s)) {
                                            alreadyShared = true;
                                            break;
                                        }
                                    }
                                    if (alreadyShared) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        this.share = new Select().from(Share.class).where("AlbumId = ? AND OtherId = ?", this.album.albumId, userId).orderBy("UpdatedAt DESC").executeSingle();
                        if (this.share != null) {
                            Set<String> faceGroupSharedAssetIds = this.share.getPhotoIdSet();
                            faceGroupSharedAssetIds.retainAll(photoIdSet);
                            alreadyShared = faceGroupSharedAssetIds.size() > 0;
                        }
                    }
                }
                // An already shared face group hides the notification so it is not offered again.
                if (alreadyShared) {
                    notification.hide();
                    return null;
                }

                // The cover title names the tagged contact, the current user's stored name or the
                // tagged friend, and falls back to the "tag a friend" text when nobody is known.
                if (TextUtils.isEmpty(userId)) {
                    if (!TextUtils.isEmpty(contactId)) {

                        Contact contact = new Select().from(Contact.class).where("ContactId = ?", contactId).executeSingle();
                        if (contact != null) {
                            username = contact.getFirstName();
                            sharedWithFriends.clear();
                            sharedWithFriends.add(contact);
                            nCoverTitle = username;
                        } else {
                            nCoverTitle = Util.getString(R.string.tag_a_friend);
                        }
                    } else {
                        nCoverTitle = Util.getString(R.string.tag_a_friend);
                    }
                } else {
                    if (userId.equals(Constants.user_id())) {
                        taggedSelf = true;
                        nCoverTitle = PreferencesUtil.getName();
                    } else {
                        friend = new Select().from(Friend.class).where("OtherId = ?", userId).executeSingle();
                        if (friend != null) {
                            username = friend.getFirstName();
                            sharedWithFriends.clear();
                            sharedWithFriends.add(friend);
                            nCoverTitle = username;
                        } else {
                            nCoverTitle = Util.getString(R.string.tag_a_friend);
                        }
                    }
                }

                label = Util.getString(R.string.tag_friends_and_share);

                List<String> nCardSubtitleHighlights = new ArrayList<>();
                nCardSubtitleHighlights.add(Util.getString(R.string.identify));
                nCardSubtitleHighlights.add(Util.getString(R.string.share).toLowerCase());
                DynamicLabel nCardSubtitleLabel = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_tag_share_card_subtitle));
                nCardSubtitleSpan = nCardSubtitleLabel.getHighlights(1, nCardSubtitleHighlights);

            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (notification.kind(States.notificationType.mediaCreated)) {
            try {
                JSONObject object = JsonUtil.safeJsonObject(notification.message);
                // A state value of 13 in the message drops the card. An empty items list drops it
                // too, unless this notification is among the rich media dialog's active ids.
                int state = JsonUtil.safeJsonInt(object, "state", false);
                if (state == 13) {
                    return null;
                }
                if (!RichMediaDialogPresenter.Companion.getActiveNotificationIds().contains(notification.notificationId)) {
                    if (notification.getItems().length() == 0) {
                        return null;
                    }
                }

                NotificationAssetsProvider notificationAssetsProvider = new NotificationAssetsProvider();
                // Assets and the story flag come from NotificationAssetsProvider, and label text
                // and highlights from NotificationLabelProvider. A null from either drops the
                // card.
                kotlin.Pair<ArrayList<AssetInterface>, Boolean> assetsForMediaCreated = notificationAssetsProvider.getAssetsForMediaCreated(notification);
                if (assetsForMediaCreated == null) {
                    return null;
                }
                coverAssets.addAll(assetsForMediaCreated.getFirst());
                boolean isStory = assetsForMediaCreated.getSecond();
                NotificationLabelProvider notificationLabelProvider = new NotificationLabelProvider();
                kotlin.Pair<String, ArrayList<String>> labelInfo = notificationLabelProvider.getLabelForMediaCreated(isStory, notification);
                if (labelInfo == null) {
                    return null;
                }
                label = labelInfo.getFirst();
                highlights.addAll(labelInfo.getSecond());

                nCoverSubtitle = notification.getDateRangeAndLocationText(null, notification.createdAt, null);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (notification.kind(States.notificationType.wallpaper_downloaded)) {
            label = Util.getString(R.string.activity_wallpaper_downloaded);

            try {
                // Every value in the message JSON object is treated as a photo id, whatever its
                // key. The label is set before the lookup, so the card is still shown if the
                // lookup fails.
                JSONObject data = JsonUtil.safeJsonObject(notification.message);
                coverAssets.clear();
                List<String> assetIds = new ArrayList<>();
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    assetIds.add(data.getString(key));
                }
                List<Photo> photoList = new Select().from(Photo.class).where("PhotoId IN(" + placeholders(assetIds.size()) + ")", assetIds.toArray()).execute();

                coverAssets.addAll(photoList);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        } else if (notification.kind(States.notificationType.wallpaper)) {
            // Shown only when another notification of the same kind exists for the current user as
            // subject.
            if (new Select().from(Notification.class).where("SubjectId = ? AND Kind = ? AND NotificationId != ?", Constants.user_id(), notification.kind, notification.notificationId).exists()) {
                label = Util.getString(R.string.activity_wallpaper_download);
                String friendName = friend != null ? friend.name : Util.getString(R.string.your_friend);
                highlights.add(friendName);
                labelContext.put("friend", friendName);
            } else {
                return null;
            }
        }

        // Kinds that matched no branch, or branches that never set a label, end here as hidden
        // cards.
        if (label == null) {
            return null;
        }

        // The label template is filled from labelContext, and each string in highlights is marked
        // in the returned span.
        return new Pair<>(friend, new DynamicLabel(dynamicId, label, labelContext).getHighlights(1, highlights));
    }

    /**
     * Shows a confirm dialog for turning on backup. Cancel does nothing.
     */
    protected void openBackupAlert(Context context) {

        DialogInterface.OnClickListener listener = (dialog, which) -> {

            // Auto upload is saved as on before the network check, so it stays enabled even when
            // the upload is not queued now. With Wi-Fi-only upload set and no Wi-Fi, the worker is
            // not enqueued.
            PreferencesUtil.setAutoUpload(true);
            boolean enqueue = true;
            if (PreferencesUtil.getAutoUploadWifi() && !Util.getWifiConnected()) {
                enqueue = false;
            }

            if (enqueue) {
                UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
                AnalyticsLib.track("Enable Backup");
                try {
                    // A failure of the Facebook event logger is only reported, after the backup
                    // task is already queued.
                    AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                    logger.logEvent("Photo back up is on");
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        };

        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
        };

        Util.createAlertDialog(context,
                Util.getString(R.string.settings_backup),
                Util.getString(R.string.shoto_feed_message_backup_alert),
                listener,
                cancelListener);
    }

    /**
     * Runs a generic card's action. Share photos and share link actions return after their dialog
     * or share sheet. A deeplink goes to RoutingActivity with forcedParse. An image share is
     * posted to the UI thread and then falls through to start TimelineActivity like an unknown
     * type.
     */
    protected void parseGenericAction(Context context, JSONObject action, final Notification notification) {

        try {
            Class whereTo = null;
            Bundle args = new Bundle();

            String type = JsonUtil.safeJsonString(action, "type");
            JSONObject params = JsonUtil.safeJsonObject(action, "params");

            if (type.equals(States.genericActionTypes.sharePhotos.value())) {
                JSONArray photoIds = JsonUtil.safeJsonArray(params, "photo_ids");
                JSONArray videoIds = JsonUtil.safeJsonArray(params, "video_ids");
                // Photo ids come first and video ids after them in one array; for example 2 photos
                // and 1 video give a length of 3.
                String[] combinedIds = new String[photoIds.length() + videoIds.length()];
                int index = 0;
                for (int i = 0; i < photoIds.length(); i++) {
                    combinedIds[index++] = photoIds.getString(i);
                }
                for (int i = 0; i < videoIds.length(); i++) {
                    combinedIds[index++] = videoIds.getString(i);
                }
                PhotosShareDialog photosShareDialog = new PhotosShareDialog(context, null, combinedIds, 2, (PhotosShareDialog.PhotoShareDialogListener) null);
                photosShareDialog.slideUp();
                return;
            } else if (type.equals(States.genericActionTypes.deeplink.value())) {
                String deeplink = JsonUtil.safeJsonString(params, "deeplink");
                whereTo = RoutingActivity.class;
                args.putBoolean("forcedParse", true);
                args.putString("data", deeplink);
            } else if (type.equals(States.genericActionTypes.shareLink.value())) {
                String url = JsonUtil.safeJsonString(params, "share_link");
                SupportUtil.shareWithOtherApps(context, url);
                return;
            } else if (type.equals(States.genericActionTypes.shareImage.value())) {

                ThreadUtil.postToUiThread(new Worker() {

                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject(notification.message);
                            String imageurl = JsonUtil.safeJsonString(data, "image");
                            // The image comes from the notification message and the caption from
                            // the action params, both read when the posted work runs.
                            String caption = JsonUtil.safeJsonString(params, "caption");
                            SupportUtil.shareImage(context, imageurl, true, caption, false, "");
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                });
            }

            if (whereTo == null) {
                whereTo = TimelineActivity.class;
            }

            Intent intent = new Intent(context, whereTo);

            // The "data" value becomes the intent's URI and is removed from the extras, so the
            // target activity receives it only as intent data.
            if (args.containsKey("data")) {
                intent.setData(Uri.parse(args.getString("data")));
                args.remove("data");
            }

            intent.putExtras(args);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity forward
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Opens the share dialog for one friend; a null friend does nothing.
     */
    protected void showShareWithFriend(Context context, Friend friend) {
        if (friend == null) return;
        FriendShareDialog friendShareDialog = new FriendShareDialog(context, friend, 0, null, true);
        friendShareDialog.slideUp();
    }

    /**
     * Handles a tap on the card. It marks the notification read and saves it, then picks a target
     * activity and extras by kind, falling back to TimelineActivity. It returns false only when a
     * like or comment asset has no album, or when an update card's JSON is malformed; after any
     * other exception it reports it and still returns true.
     */
    public Boolean startIntent(Context context, Notification notification) {

        try {

            if (notification.unread()) {
                notification.internalRead = false;
                notification.read = true;
                notification.save();
            }

            Class localExtra = null;
            Bundle bundle = new Bundle();

            // A received-photos analytics event is sent for these kinds before the routing below.
            if (notification.kind(States.notificationType.albumInvite) || notification.kind(States.notificationType.photosAdded) || notification.kind(States.notificationType.startSharing) ||
                    notification.kind(States.notificationType.photosMemory) || notification.kind(States.notificationType.tripInvite) ||
                    notification.kind(States.notificationType.tripPhotosAdded) || notification.kind(States.notificationType.photoLike) || notification.kind(States.notificationType.photoComment)) {
                AnalyticsLib.track("RecievedPhotosCard_View");
            }

            if (notification.kind(States.notificationType.friendJoined)) {

                AnalyticsLib.track("FriendJoinedCard_Tapped");

                localExtra = UserProfileViewActivity.class;

                // The friend from getFriend() is used without a null check; a share prompt is
                // added when that friend has shares.
                if (notification.getFriend().getSharesCount() != 0) {
                    bundle.putBoolean(States.extras.showShare.value(), true);
                }

                bundle.putString(States.extras.userId.value(), notification.subjectId);
                bundle.putBoolean(States.extras.notification.value(), true);

            } else if (notification.kind(States.notificationType.friendJoinedInvite)) {

                AnalyticsLib.track("FriendInvitedJoinedCard_Tapped");

                localExtra = UserProfileViewActivity.class;

                bundle.putString(States.extras.userId.value(), notification.subjectId);
                bundle.putBoolean(States.extras.notification.value(), true);

            } else if (notification.kind(States.notificationType.albumInvite) || notification.kind(States.notificationType.photosAdded) ||
                    (notification.kind(States.notificationType.photosDownloaded) && notification.targetType(States.targetType.album)) ||
                    (notification.kind(States.notificationType.requestedPhotos) && notification.targetType(States.targetType.album)) ||
                    (notification.kind(States.notificationType.publicShare) && notification.targetType(States.targetType.album)) ||
                    (notification.kind(States.notificationType.albumChange) && notification.targetType(States.targetType.album))) {

                if (notification.kind(States.notificationType.albumChange)) {
                    AnalyticsLib.track("AlbumTitleCoverChangedCard_Tapped");
                }

                localExtra = AlbumViewActivityNew.class;
                bundle.putString(States.extras.albumId.value(), notification.targetId);

            } else if (notification.kind(States.notificationType.photoComment) || notification.kind(States.notificationType.photoLike)) {

                if (notification.kind(States.notificationType.photoLike)) {
                    AnalyticsLib.track("FriendLikedCard_Tapped");
                } else if (notification.kind(States.notificationType.photoComment)) {
                    AnalyticsLib.track("FriendCommentedCard_Tapped");
                }

                // Uses the notification's photo, or else its video. position is the asset's index
                // in the album's photos followed by its videos, and defaults to 0 when the asset
                // is not found.
                AssetInterface asset = notification.getPhoto();
                if (asset == null) {
                    asset = notification.getVideo();
                }

                Album album = asset.getAlbum();
                if (album == null) {
                    return false;
                }

                List<Photo> photos = album.photos();
                List<Video> videos = album.videos();

                List<AssetInterface> assets = new ArrayList<>();
                assets.addAll(photos);
                assets.addAll(videos);

                int position = 0;
                for (int i = 0; i < assets.size(); i++) {
                    if (assets.get(i).getAssetId().equals(asset.getAssetId())) {
                        position = i;
                        break;
                    }
                }
                bundle.putString(States.extras.albumId.value(), asset.getAlbumId());
                bundle.putInt(States.extras.currentPosition.value(), position);
                bundle.putString(States.extras.currentPhotoId.value(), asset.getAssetId());
                bundle.putBoolean(States.extras.showComments.value(), true);

                localExtra = SingleImageActivity.class;

            } else if (notification.kind(States.notificationType.photosMemory)) {
                localExtra = MemoryAlbumActivity.class;
                bundle.putString(States.extras.notificationId.value(), notification.notificationId);
                bundle.putBoolean(States.extras.disableSharing.value(), true);
            } else if (notification.kind(States.notificationType.startSharing)) {

                localExtra = AlbumViewActivityNew.class;
                bundle.putBoolean(States.extras.notification.value(), true);
                // userHasShared comes from the parse of this same presenter. A startSharing card
                // whose friend had already shared opens the album without the share prompt.
                if(!userHasShared)
                    bundle.putBoolean(States.extras.showShare.value(), true);
                bundle.putString(States.extras.albumId.value(), notification.targetId);
                bundle.putString(States.extras.friendId.value(), notification.subjectId);

            } else if (notification.kind(States.notificationType.photosRequest)) {
                if (notification.targetType(States.targetType.share)) {
                    localExtra = AlbumViewActivityNew.class;
                    bundle.putBoolean(States.extras.notification.value(), true);
                    bundle.putBoolean(States.extras.showRequest.value(), true);
                    bundle.putString(States.extras.shareId.value(), notification.targetId);
                    bundle.putString(States.extras.albumId.value(), notification.getShare().albumId);
                } else if (notification.targetType(States.targetType.friend)) {
                    return true;
                } else if (notification.targetType(States.targetType.trip)) {
                    localExtra = TripViewActivityNew.class;
                    bundle.putBoolean(States.extras.showRequest.value(), true);
                    bundle.putString(States.extras.userId.value(), notification.subjectId);
                    bundle.putString(States.extras.tripId.value(), notification.targetId);
                }
                // photoCount and videoCount come from the earlier parse; any positive total turns
                // showRequest back off.
                if( photoCount + videoCount > 0 ) {
                    bundle.putBoolean(States.extras.showRequest.value(), false);
                }
            } else if (notification.isTrip() || (notification.kind(States.notificationType.photosDownloaded) && notification.targetType(States.targetType.trip)) ||
                    (notification.kind(States.notificationType.requestedPhotos) && notification.targetType(States.targetType.trip)) ||
                    (notification.kind(States.notificationType.publicShare) && notification.targetType(States.targetType.trip))) {

                localExtra = TripViewActivityNew.class;
                bundle.putString(States.extras.tripId.value(), notification.targetId);

            } else if (notification.isEnvelope() || (notification.kind(States.notificationType.photosDownloaded) && notification.targetType(States.targetType.envelope))) {

                // An envelope submit card opens the timeline. Every other envelope kind opens the
                // event view, with invite or share prompts depending on the kind, and all envelope
                // cards pass the envelope id.
                if( notification.kind( States.notificationType.envelopeSubmit ) ) {
                    AnalyticsLib.track( "EventSubmitCard_Tapped" );
                    localExtra = TimelineActivity.class;
                }
                else {
                    localExtra = EventViewActivityNew.class;

                    if (notification.kind(States.notificationType.envelopeCreated)) {
                        bundle.putBoolean(States.extras.showInvite.value(), true);
                    } else if (notification.kind(States.notificationType.envelopeEnded)) {
                        AnalyticsLib.track("EventEndedCard_Tapped");
                        bundle.putBoolean(States.extras.showShare.value(), true);
                    } else if (notification.kind(States.notificationType.envelopeStarted)) {
                        AnalyticsLib.track("EventStartedCard_Tapped");
                        bundle.putBoolean(States.extras.showShare.value(), true);
                    } else if (notification.kind(States.notificationType.envelopeJoined)) {
                        bundle.putBoolean(States.extras.showShare.value(), true);
                    }
                }
                bundle.putString(States.extras.envelopeId.value(), notification.targetId);

            } else if (notification.isDiscoverRealtime()) {

                AnalyticsLib.track("RealTimeCard_ShareTapped");
                localExtra = AlbumViewActivityNew.class;
                bundle.putBoolean(States.extras.notification.value(), true);
                bundle.putBoolean(States.extras.showShare.value(), true);
                bundle.putString(States.extras.albumId.value(), notification.targetId);
                bundle.putString(States.extras.friendId.value(), notification.subjectId);

            } else if (notification.kind(States.notificationType.web)) {
                localExtra = WebViewActivity.class;
                bundle.putString("url", notification.targetId);

            } else if (notification.kind(States.notificationType.friendSubmit)) {

                localExtra = UserProfileViewActivity.class;

                bundle.putBoolean(States.extras.showShare.value(), true);
                bundle.putString(States.extras.friendId.value(), notification.targetId);
                bundle.putBoolean(States.extras.notification.value(), true);

                // Items hold the after-share URL at index 0 and the photo count at index 1.
                JSONArray aux = notification.getItems();
                bundle.putString(States.extras.afterShareUrl.value(), aux.getString(0));
                bundle.putInt(States.extras.photoCount.value(), aux.getInt(1));
                bundle.putBoolean(States.extras.forceShare.value(), true);

            } else if (notification.kind(States.notificationType.google_photo_sync)) {
                localExtra = TimelineActivity.class;
                bundle.putString("view", "timeline");

            } else if (notification.kind(States.notificationType.dropbox_sync)) {
                localExtra = TimelineActivity.class;
                bundle.putString("view", "timeline");

            } else if (notification.kind(States.notificationType.genericMessage)) {
                localExtra = TimelineActivity.class;
                bundle.putString("view", "timeline");

            } else if (notification.kind(States.notificationType.enable_backup)) {
                openBackupAlert(context);
                return true;

            } else if (notification.kind(States.notificationType.banner)) {
                // Opens the URL from the first item in a web view; banners with fewer than four
                // items fall back to the timeline.
                JSONArray aux = notification.getItems();
                if (aux.length() >= 4) {
                    String url = aux.getString(0);
                    String type = aux.getString(3);
                    States.targetType.web.value().equalsIgnoreCase(type);
                    bundle.putString("url", url);
                    localExtra = WebViewActivity.class;
                }

            } else if (notification.kind(States.notificationType.journal)) {
                localExtra = JournalViewActivity.class;
                bundle.putBoolean(States.extras.notification.value(), true);
                bundle.putString(States.extras.notificationId.value(), notification.notificationId);
            } else if (notification.kind(States.notificationType.swappable_journal)) {
                localExtra = AlbumViewActivityNew.class;
                bundle.putBoolean(States.extras.notification.value(), true);
                bundle.putString(States.extras.albumId.value(), notification.targetId);
                bundle.putBoolean("fromSwappable", true);
            } else if (notification.kind(States.notificationType.friendTravelling)) {
                // Only a user target opens a profile with a request prompt; any other target falls
                // back to the timeline.
                if (notification.targetType(States.targetType.user)) {
                    localExtra = UserProfileViewActivity.class;
                    bundle.putBoolean(States.extras.showRequest.value(), true);
                    bundle.putString(States.extras.userId.value(), notification.subjectId);
                }
            } else if (notification.kind(States.notificationType.askGDrivePermission)) {
                // After opening Google Drive or Dropbox, localExtra stays null, so the timeline is
                // also started below.
                Util.openGDrive(context);
            } else if (notification.kind(States.notificationType.askDropboxPermission)) {
                Util.openDropbox(context);

            } else if (notification.kind(States.notificationType.friendJournalCard)) {
                // Asks the timeline to switch views through the event bus instead of starting an
                // activity.
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
                return true;
            } else if (notification.kind(States.notificationType.genericCard)) {

                // The action to run is the "action" object in the message JSON, separate from the
                // card data read during the parse.
                JSONObject messageData = new JSONObject(notification.message);
                JSONObject action = JsonUtil.safeJsonObject(messageData, "action");
                parseGenericAction(context, action, notification);
                return true;
            } else if (notification.kind(States.notificationType.inAppAction)) {
                if (notification.targetType(States.targetType.web)) {
                    try {
                        String data = JsonUtil.safeJsonString(new JSONObject(notification.message), "version_name");
                        // The Play Store opens only when the installed version name sorts below
                        // the one in the message, using the same part-by-part comparison
                        // as the parse step. A message without version_name does nothing but still
                        // returns true.
                        if (!TextUtils.isEmpty(data) && compareVersionNames(Util.getAppVersionName(Util.getAnyContext()), data) < 0) {
                            Util.openPlayStore(Util.getAnyContext());
                            AnalyticsLib.track("Update framework notification tapped");
                        }
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                        return false;
                    }
                    return true;
                } else if (notification.targetType(States.targetType.user)) {
                    // A user target opens that user's profile from targetId; other targets fall
                    // back to the timeline.
                    localExtra = UserProfileViewActivity.class;
                    bundle.putString(States.extras.userId.value(), notification.targetId);
                    AnalyticsLib.track("Friend is back on Shoto notification tapped");
                }
            } else if (notification.kind(States.notificationType.peekCardRequest)) {
                localExtra = TripViewActivityNew.class;
                bundle.putBoolean(States.extras.notification.value(), true);
                bundle.putString(States.extras.tripId.value(), notification.targetId);

            } else if (notification.kind(States.notificationType.autoHiddenPhotosLocal)) {

                // Opens hidden photos only after verification succeeds, passing "authenticated" to
                // skip a second check; errors and exits do nothing.
                Util.openHidden(context, new HiddenPhotosVerificationCallback() {

                    @Override
                    public void onVerificationError() {
                    }

                    @Override
                    public void onVerificationSuccess() {
                        Intent hiddenIntent = new Intent(context, HiddenPhotosActivity.class);
                        hiddenIntent.putExtra("authenticated", true);
                        context.startActivity(hiddenIntent);
                    }

                    @Override
                    public void onVerificationExited() {
                    }
                }, true);
                return true;
            }

            if (localExtra == null) {
                localExtra = TimelineActivity.class;
            }

            Intent intent = new Intent(context, localExtra);

            if (bundle.containsKey("data")) {
                intent.setData(Uri.parse(bundle.getString("data")));
                bundle.remove("data");
            }

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return true;
    }

    /**
     * Counts how many of the given ids exist as active rows of the given type owned by subjectId.
     * Any type other than Photo or Video gives 0.
     */
    protected int getAssetCountFromNotifcationAndDb(Class modelType, Set<String> assetSet, String subjectId) {
        int assetCount = 0;

        if (modelType.equals(Photo.class)) {
            assetCount = (ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(assetSet), "Status = 'active' AND UserId = " + sqlString(subjectId))).size();
        } else if (modelType.equals(Video.class)) {
            assetCount = (ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(assetSet), "Status = 'active' AND UserId = " + sqlString(subjectId))).size();
        }
        return assetCount;
    }

    /**
     * Returns up to limit active items of the given type owned by subjectId. Any other type gives
     * an empty list.
     */
    protected List getItemAssets(Class modelType, Set<String> assetSet, String subjectId, int limit) {
        List assetList = new ArrayList();

        if (modelType.equals(Photo.class)) {
            assetList = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active' AND UserId = " + sqlString(subjectId), new ModelUtil.ParamsList(assetSet), false, limit);
        } else if (modelType.equals(Video.class)) {
            assetList = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active' AND UserId = " + sqlString(subjectId), new ModelUtil.ParamsList(assetSet), false, limit);
        }
        return assetList;
    }

    /**
     * Builds an envelope photos-added card from this.notification. It shows up to 6 active photos,
     * adding videos only when the ids outnumber the photos found. It returns null when nothing is
     * active.
     */
    protected LabelData handleEnvelopPhotosAdded(String dynamicId, List<String> highlights, DynamicLabel.Context labelContext) {

        String label = Util.getString(R.string.outbox_title_envelope_photos_added);
        Friend friend = notification.getFriend();

        coverAssets.clear();
        Set<String> assetSet = JsonUtil.toSet(notification.getItems());
        List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(assetSet), false, 6);

        coverAssets.addAll(photos);
        if (coverAssets.size() < 6) {
            if (assetSet.size() > photos.size()) {
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(assetSet), false, 6 - coverAssets.size());
                coverAssets.addAll(videos);
            }
        }

        if (coverAssets.isEmpty()) {
            return null;
        }

        friendsList.clear();
        if (friend != null) {
            friendsList.add(friend);
        }
        totalFriends = friendsList.size();

        // The count uses every listed id, active or not, all as photos. With 8 ids and 5 active
        // photos, photoCount is 8 and the cover holds 5 photos and at most 1 video.
        photoCount = notification.getItems().length();
        videoCount = 0;
        String photosName = Util.getAssetsText(photoCount, videoCount);

        labelContext.put("assets", photosName);
        highlights.add(photosName);
        return new LabelData(highlights, dynamicId, label, labelContext, friend);
    }

    /**
     * Quotes a value as an SQL string literal and doubles any quote inside it, so "it's" becomes
     * 'it''s'. String.valueOf turns null into the text 'null'.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns one "?" per argument joined by commas, for example "?,?,?" for 3. Zero gives an
     * empty string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * Puts the first list's values before the second's. The order must match the order of the "?"
     * marks in the query.
     */
    private static Object[] concatArgs(List<?> first, List<?> second) {
        List<Object> all = new ArrayList<>(first);
        all.addAll(second);
        return all.toArray();
    }

    /**
     * Compares version names by the numbers in them, in order ("1.9 (45)" gives 1, 9, 45). A
     * missing part counts as "0": "1.10" is above "1.9".
     */
    public static int compareVersionNames(String a, String b) {
        // Splits on runs of non-digits. A leading non-digit leaves an empty first part, which
        // fails to parse and is compared as text. So "v1.2" against "1.3" compares "" with "1" and
        // sorts lower. Parts too large for int also fall back to text comparison.
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].trim() : "0", q = i < y.length ? y[i].trim() : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(p), Integer.parseInt(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            // The first part that differs decides the result. When all parts match, for example
            // "1.0" against "1", the result is 0.
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public boolean isHiddenPhotos() {
        return hiddenPhotos;
    }

    /**
     * The share found by the last parse that looked one up, which may come from an earlier parse.
     */
    public Share getShare() {
        return share;
    }

    public boolean isTaggedSelf() {
        return taggedSelf;
    }
}

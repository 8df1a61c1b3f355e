/*
 * Turns one Notification into the data an outbox card shows. The result is a title span with
 * highlighted words, paired with the friend the card is about, plus cover title and subtitle,
 * second-button text, photo and video counts, asset lists, friend lists and avatar models, all
 * kept in fields. The constructor runs getLabelForReminder once. That method resets every
 * inherited output field, works out the notification's reminder state from its timestamps, then
 * branches on the notification kind. Each branch reads the local database through ActiveAndroid
 * selects and ModelUtil lookups, fills fields, puts named values into a DynamicLabel.Context and
 * collects highlight words. Any branch can stop with null, which is then what parsedData holds.
 * Some branches also write back to the notification, save models or start downloads, and the
 * placeholders and quoted helpers build the SQL fragments the queries splice in.
 */
package com.brivora.shoto.presenter;

import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.DownloadUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.brivora.shoto.viewHolder.outbox.NotificationActionElement;

/**
 * Most of the output lives in fields inherited from NotificationPresenter: notification,
 * parsedData, coverAssets, myAssets, friendsList, share, album, trip, the counters and the flags.
 * Only eventCode, envelope, userAvatars, isShareAndGet and contact are declared here, and each is
 * filled as a side effect of parsing.
 */
public class OutboxDataCreator extends NotificationPresenter {

    /**
     * Event code read from the "code" key of the message JSON, only by the
     * friendInvitedEnvelope/envelopeJoinReminder and openEnvelope branches; for every other kind
     * it keeps this empty default.
     */
    public String  eventCode      = "";

    /**
     * Set only in the isEnvelope branch, from notification.getEnvelope(), and it can still be null
     * there; setEnvelope replaces it afterwards.
     */
    protected Envelope envelope;
    /**
     * Models whose avatars the card shows, in the order the branches add them; it mixes Friend and
     * Contact entries, and entries can be null, such as the null added when the current user is
     * the actor.
     */
    List<Model> userAvatars = new ArrayList<>();

    /**
     * True only when the albumInvite/photosAdded branch finds a share whose createdStatus equals
     * the recommended status value; setShareAndGet can overwrite it later.
     */
    boolean isShareAndGet = false;
    /**
     * Filled by the inviteToApp and invite_to_app_local branches from
     * Contact.searchById(notification.targetId); null for other kinds or when no contact is found.
     */
    Contact contact;

    /**
     * Parsing happens inside the constructor, so parsedData is settled once the object exists; a
     * null parsedData means no branch could build a label for this notification.
     */
    public OutboxDataCreator(Notification notification) {
        this.notification = notification;
        this.sharedWithFriends = new ArrayList<>();
        this.parsedData = this.getLabelForReminder(notification);
    }

    /**
     * Builds the card label for one notification and fills the inherited presenter fields along
     * the way. It returns the friend shown on the card, which may be null, paired with titleText
     * resolved against context with the collected highlights. It returns null when the kind is not
     * handled, a needed row is missing locally, the counts come to zero, or titleText is still
     * null at the end. Some branches change the notification (reminderState, updatedRecently,
     * cleanDelete, markAsSeen) or the database, so a call is not free of effects.
     */
    private Pair<Friend, SpannableString> getLabelForReminder(Notification notification) {

        // Words to emphasize in the final span, in the order added; branches append names, asset
        // texts, locations and titles, and an empty string can end up here too.
        List<String> highlights = new ArrayList<>();
        // Display name for the "user" slot. Starting empty means the "and N others" suffix is only
        // appended once a real name has been assigned.
        String user = "";
        // Template for the final label; every branch that means to show a card must set it,
        // because a null value here makes the method return null at the end.
        String titleText = null;
        // Only the envelopePhotosAdded branch sets this, from the helper's LabelData; every other
        // label is built with a null id.
        String dynamicId = null;

        // Every inherited output is reset before branching, so a branch that exits early or skips
        // a field leaves defaults rather than earlier values, and checks such as
        // coverAssets.isEmpty() or myAssets.isEmpty() start from empty lists.
        this.nCoverTitle = "";
        this.nCoverSubtitle = "";
        this.button2Text = "";
        this.nCardSubtitle = "";
        this.nCardSubtitleSpan = null;
        this.coverAssets = new ArrayList<>();
        this.myAssets = new ArrayList<>();
        this.friendsList = new ArrayList<>();
        this.faceIds = new ArrayList<>();
        this.faces = new ArrayList<>();
        this.sharedWithFriends = new ArrayList<>();
        this.userAvatars = new ArrayList<>();
        this.isFaceCard = false;
        this.hiddenPhotos = false;
        this.shouldRemind = false;
        this.photoCount = this.videoCount = this.myPhotoCount = this.myVideoCount = 0;
        this.album = null;
        this.trip = null;

        // Named values for the placeholders in titleText; branches put keys such as user, assets,
        // title, owner, location, name, count, give and get, and DynamicLabel substitutes them
        // when the label is built at the end.
        DynamicLabel.Context context = new DynamicLabel.Context();
        // Both dates here come from getUpdatedAt(); elapsed time is taken against that timestamp.
        Date createdAt = TimeUtil.stringToDate(notification.getUpdatedAt());
        Date updatedAt = TimeUtil.stringToDate(notification.getUpdatedAt());
        // Now is formatted to an ISO string and parsed back, so both ends of the difference go
        // through the same TimeUtil parsing. diff is in milliseconds, and toSeconds truncates,
        // e.g. 90,500 ms becomes 90 s.
        long diff = TimeUtil.stringToDate(TimeUtil.getISODate(new Date())).getTime() - createdAt.getTime();
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        // reminder state: 0 = waiting, 1 = reminder can be sent, 2 = already reminded
        boolean hasReminded = !TextUtils.isEmpty(notification.remindedAt);
        // A non-empty remindedAt always wins. Otherwise the reminder only becomes available after
        // more than SECONDS_TO_SHOW_REMINDER seconds, and until then the state is
        // UNABLE_TO_REMIND. Branches later read reminderState to choose titles and the Remind or
        // Reminded button.
        if (hasReminded) {
            notification.reminderState = Notification.ALREADY_REMINDED;
        } else if (!hasReminded && createdAt.getTime() >= updatedAt.getTime() && diffInSeconds > NotificationActionElement.SECONDS_TO_SHOW_REMINDER) {
            notification.reminderState = Notification.ABLE_TO_REMIND;
        } else {
            notification.reminderState = Notification.UNABLE_TO_REMIND;
        }
        // Default subtitle is the formatted creation date; many branches overwrite it with an
        // album, trip or envelope date.
        this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.createdAt);
        // The friend tied to the notification. Many branches return null without one; others fall
        // back to "your friend", "someone" or "you".
        Friend friend = notification.getFriend();

        // friendJoined needs the friend: its avatar and first name fill the card.
        if (notification.kind(States.notificationType.friendJoined)) {
            if (friend == null)
                return null;
            userAvatars.add(friend);
            titleText = Util.getString(R.string.outbox_title_friend_joined_shoto);
            if (friend == null)
                return null;
            context.put("user", friend.getFirstName());
        } else if (notification.kind(States.notificationType.friendJoinedInvite)) {
            titleText = Util.getString(R.string.outbox_title_friend_joined_shoto);
            if (friend != null) {
                userAvatars.add(friend);
                user = friend.getFirstName();
                if (TextUtils.isEmpty(user))
                    user = "";
            }  else {
                return null;
            }
            context.put("user", user);
        } else if (notification.kind(States.notificationType.albumInvite) ||
                notification.kind(States.notificationType.photosAdded)) {
            // Default title for an album invite; it is swapped for the locked-photos title below
            // when the friend's recommended share has not been swapped yet.
            titleText = Util.getString(R.string.activity_title_photo_invite);
            this.album = notification.getAlbum();
            this.button2Text = Util.getString(R.string.view);

            if (friend == null)
                return null;

            friendsList.add(friend);
            // The album must exist locally with active status, otherwise there is no card.
            if (this.album == null || friend == null || !album.status(States.status.active)) return null;

            // Counts come from the inherited getAssetCountFromNotifcationAndDb, fed with the
            // notification's item id set and the subject user; the assets text built from them is
            // both a slot value and a highlight.
            this.photoCount = this.getAssetCountFromNotifcationAndDb(Photo.class, JsonUtil.toSet(notification.getItems()), notification.subjectId);
            this.videoCount = this.getAssetCountFromNotifcationAndDb(Video.class, JsonUtil.toSet(notification.getItems()), notification.subjectId);
            String assets = Util.getAssetsText(photoCount, videoCount);

            context.put("assets", assets,
                    "title", this.album.getTruncatedTitle());
            context.put("owner", friend.getFirstName());

            highlights.add(assets);

            this.nCoverTitle = this.album.getTruncatedTitle();
            this.nCoverSubtitle = this.album.getFormattedDate();

            // Takes the newest share (UpdatedAt DESC) created as recommended for this album and
            // friend; targetId serves as the album id, and executeSingle gives null when none
            // match.
            share = (Share) new Select().from(Share.class)
                    .where("CreatedStatus = 'recommended' AND AlbumId = ? AND OtherId = ?",
                            notification.targetId,
                            friend.otherId)
                    .orderBy("UpdatedAt DESC")
                    .executeSingle();
            // Swapped means the share was requested and carries at least one recommended item:
            // requested with 0 photos and 2 videos counts as swapped, requested with 0 and 0 does
            // not.
            this.hasSwapped = this.share != null && this.share.requested() && (this.share.getRecommendedPhotosCount() + this.share.getRecommendedVideosCount()) > 0;
            this.isShareAndGet = share != null && share.createdStatus.equals(States.status.recommended.value());

            // The found share's id is recorded on the notification, whether or not the photos end
            // up locked.
            if(share != null)
                notification.setLockedPhotosShareId(share.shareId);

            // A recommended share that has not been swapped locks the friend's photos:
            // hiddenPhotos turns on, the title becomes the locked-photos text and the second
            // button reads Share.
            if (this.share != null && !this.hasSwapped) {
                this.hiddenPhotos = true;
                titleText = Util.getString(R.string.outbox_title_locked_photos);
                this.button2Text = Util.getString(R.string.share);
            }
            // The locked-photos subtitle span is built in this branch even when photos are not
            // hidden; it highlights the friend's full name and the unlock and share words.
            DynamicLabel.Context subContext = new DynamicLabel.Context();
            subContext.put("user", friend.name);
            List<String> subHighlights = new ArrayList<>();
            subHighlights.add(friend.name);
            subHighlights.add(Util.getString(R.string.unlock));
            subHighlights.add(Util.getString(R.string.share).toLowerCase());
            this.nCardSubtitleSpan = new DynamicLabel("",
                            Util.getString(R.string.activity_locked_photos_subtitle), subContext)
                            .getHighlights(1, subHighlights);

            this.coverAssets.clear();
            // Hidden cards show at most 3 cover assets, open ones at most 6. Photos fill the slots
            // first, and videos take whatever remains: with limit 6 and 4 photos found, the video
            // search asks for 2.
            int limit = this.hiddenPhotos ? 3 : 6;
            // Covers are limited to active assets of the subject user in this album whose ids are
            // among the notification items; album and user ids are spliced in as literals through
            // quoted.
            List<Photo> photos = ModelUtil.searchIn(Photo.class,
                    "PhotoId",
                    "Status = 'active' AND AlbumId = " + quoted(this.album.albumId) + " AND UserId = " + quoted(notification.subjectId),
                    new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())),
                            false,
                            limit);
            coverAssets.addAll(photos);
            if (coverAssets.size() < limit) {
                List<Video> videos = ModelUtil.searchIn(Video.class,
                        "VideoId",
                        "Status = 'active' AND AlbumId = " + quoted(this.album.albumId) + " AND UserId = " + quoted(notification.subjectId),
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())),
                        false,
                        (limit - coverAssets.size()));
                coverAssets.addAll(videos);
            }
            // No visible asset from the friend leaves nothing to show, so no card.
            if (this.coverAssets.isEmpty())
                return null;

            // myAssets collects all of the current user's active photos and videos in the album,
            // with separate counts; the "number" slot uses their combined size.
            this.myAssets.clear();
            String chosenUserId = Constants.user_id();
            List<Photo> chosenPhotos = new Select()
                    .from(Photo.class)
                    .where("Status = 'active' AND AlbumId = ? AND UserId = ?", this.album.albumId, chosenUserId)
                    .execute();
            myAssets.addAll(chosenPhotos);
            this.myPhotoCount = chosenPhotos.size();
            List<Video> chosenVideos = new Select()
                    .from(Video.class)
                    .where("Status = 'active' AND AlbumId = ? AND UserId = ?", this.album.albumId, chosenUserId)
                    .execute();
            myAssets.addAll(chosenVideos);
            this.myVideoCount = chosenVideos.size();
            // A locked card needs the user to have something of their own in the album to share in
            // return; without it there is no card.
            if (this.hiddenPhotos && this.myAssets.isEmpty())
                return null;
            // The friend's avatar is added only once every earlier check has passed.
            userAvatars.add(friend);
            context.put("user", friend.getFirstName());
            context.put("number", Util.getAssetCountsText(this.myAssets.size(), 0));
            highlights.add(friend.getFirstName());
        } else if (notification.isTrip()) {
            titleText = Util.getString(R.string.outbox_title_trip_invite);
            this.trip = notification.getTrip();
            // Trip invites need both the trip and the friend; counts are then worked out the same
            // way as for album invites.
            if (this.trip == null || friend == null) return null;

            this.photoCount = this.getAssetCountFromNotifcationAndDb(Photo.class, JsonUtil.toSet(notification.getItems()), notification.subjectId);
            this.videoCount = this.getAssetCountFromNotifcationAndDb(Video.class, JsonUtil.toSet(notification.getItems()), notification.subjectId);

            context.put("assets", Util.getAssetsText(photoCount, videoCount),
                    "title", this.trip.getTruncatedTitle());
            context.put("owner", friend.getFirstName());

            // The location shown is the trip title; an empty title falls back to the first entry
            // of the names JSON array, and to the raw names string when the array is empty or that
            // entry cannot be read.
            String location = this.trip.title;
            if (location == null || location.isEmpty()) {
                String tripCompatibleLocationsString = this.trip.names;
                JSONArray tripCompatibleArray = JsonUtil.safeJsonArray(this.trip.names);
                if (tripCompatibleArray.length() > 0) {
                    try {
                        location = tripCompatibleArray.getString(0);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                        location = tripCompatibleLocationsString;
                    }
                } else {
                    location = tripCompatibleLocationsString;
                }
            }

            context.put("location", location);
            highlights.add(location);
            this.nCoverTitle = trip.getTruncatedTitle();
            this.nCoverSubtitle = this.trip.getDateRange();
            this.trip.getAlbumIds();
            // Bind arguments are the trip's album ids followed by the friend's id, so the IN list
            // gets one placeholder fewer than there are arguments: 3 albums make 4 arguments and
            // "IN(?,?,?)".
            List<Object> shareArgs = new ArrayList<Object>(trip.getAlbumIds());
            shareArgs.add(friend.otherId);
            this.share = (Share) new Select().from(Share.class)
                    .where("CreatedStatus = 'recommended' AND Status = 'active' AND AlbumId IN(" + placeholders(shareArgs.size() - 1) + ") " +
                                    "AND OtherId = ?",
                            shareArgs.toArray())
                    .executeSingle();
            // Unlike the album branch, any recommended count above zero counts as swapped here,
            // whether or not the share was requested.
            this.hasSwapped = this.share != null && (this.share.getRecommendedPhotosCount() + this.share.getRecommendedVideosCount()) > 0;

            if (this.share != null && !this.hasSwapped) {
                this.hiddenPhotos = true;
                titleText = Util.getString(R.string.outbox_title_trip_invite);
            }
            // The locked-photos subtitle span is only built for trips when photos are hidden, so
            // nCardSubtitleSpan stays null otherwise.
            if (this.hiddenPhotos) {
                DynamicLabel.Context subContext = new DynamicLabel.Context();
                subContext.put("user", friend.name);
                List<String> subHighlights = new ArrayList<>();
                subHighlights.add(friend.name);
                subHighlights.add(Util.getString(R.string.unlock));
                subHighlights.add(Util.getString(R.string.share).toLowerCase());
                this.nCardSubtitleSpan = new DynamicLabel("",
                        Util.getString(R.string.activity_locked_photos_subtitle), subContext)
                        .getHighlights(1, subHighlights);
            }
            this.coverAssets.clear();
            // Here limit only decides whether videos are searched: with at least limit matching
            // photos (3 hidden, 6 open) videos are skipped, otherwise every active photo and video
            // among the items is added.
            int limit = this.hiddenPhotos ? 3 : 6;
            List<Photo> photos = ModelUtil.searchIn(Photo.class,
                    "PhotoId",
                    "Status = 'active'",
                    new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
            coverAssets.addAll(photos);
            if (photos.size() < limit) {
                List<Video> videos = ModelUtil.searchIn(Video.class,
                        "VideoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                coverAssets.addAll(videos);
            }
            // No cover asset means no card; otherwise the album of the first cover becomes the
            // card's album.
            if (this.coverAssets.isEmpty())
                return null;
            this.album = Album.searchByAlbumId(this.coverAssets.get(0).getAlbumId());
            List<Video> loadAllVideos = new ArrayList<>();
            // For tripPhotosAdded, myAssets holds the notification's own active items. For other
            // trip kinds it holds the current user's active assets across all trip albums.
            if (notification.kind(States.notificationType.tripPhotosAdded)) {
                List<Photo> loadAllPhotos = ModelUtil.searchIn(Photo.class,
                        "PhotoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                loadAllVideos = ModelUtil.searchIn(Video.class,
                        "VideoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                this.myAssets.clear();
                this.myAssets.addAll(loadAllPhotos);
                this.myAssets.addAll(loadAllVideos);
                this.friendsList.add(friend);
            } else {
                this.myAssets.clear();
                String chosenUserId = Constants.user_id();
                // Arguments are the album ids followed by the user id, matching "AlbumId IN(...)
                // AND UserId = ?": 2 albums give "IN(?,?)" and 3 arguments. The same args array
                // serves the photo and the video query.
                List<String> tripAlbumIds = JsonUtil.toList(trip.getAlbumIdsJSON());
                List<Object> tripArgs = new ArrayList<Object>(tripAlbumIds);
                tripArgs.add(chosenUserId);
                String tripAlbumIn = placeholders(tripAlbumIds.size());
                List<Photo> chosenPhotos = new Select()
                        .from(Photo.class)
                        .where("Status = 'active' AND AlbumId IN(" + tripAlbumIn + ") AND UserId = ?", tripArgs.toArray())
                        .execute();
                myAssets.addAll(chosenPhotos);
                this.myPhotoCount = chosenPhotos.size();
                List<Video> chosenVideos = new Select()
                        .from(Video.class)
                        .where("Status = 'active' AND AlbumId IN(" + tripAlbumIn + ") AND UserId = ?", tripArgs.toArray())
                        .execute();
                myAssets.addAll(chosenVideos);
                // The video list is kept in loadAllVideos so that myVideoCount below comes from
                // whichever list this trip kind used.
                loadAllVideos = chosenVideos;
                if (friend != null) {
                    this.friendsList.add(friend);
                }
            }
            this.myVideoCount = loadAllVideos.size();
            // As with albums, a locked trip card needs the user's own assets.
            if (this.hiddenPhotos && this.myAssets.isEmpty())
                return null;
            userAvatars.add(friend);
            this.button2Text = Util.getString(R.string.view);
            context.put("user", friend.getFirstName());
            highlights.add(friend.getFirstName());
        } else if (notification.kind(States.notificationType.photoComment) ||
                notification.kind(States.notificationType.photoLike)) {
            // Likes and comments share one path; only the title template and the plural-likes
            // cover title differ.
            boolean isLike = notification.kind(States.notificationType.photoLike);
            titleText = Util.getString(isLike ?
                    R.string.notification_title_photo_like :
                    R.string.notification_title_photo_comment);
            AssetInterface asset;
            // Feed-type or untyped notifications point at one asset through targetId, with photos
            // tried before videos. Other types take the first active photo among the items, or
            // else the first active video.
            if (notification.type == null || notification.type.equals("feed")) {
                asset = Photo.searchById(notification.targetId);
                if (asset == null) {
                    asset = Video.searchById(notification.targetId);
                    if (asset == null) return null;
                }
            } else {
                List<Photo> photos = ModelUtil.searchIn(Photo.class,
                        "PhotoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                asset = photos.size() > 0 ? photos.get(0) : null;
                if (asset == null) {
                    List<Video> videos = ModelUtil.searchIn(Video.class,
                            "VideoId",
                            "Status = 'active'",
                            new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
                    asset = videos.size() > 0 ? videos.get(0) : null;
                    if (asset == null)
                        return null;
                }
            }
            // Deleted or hidden assets produce no card.
            boolean isDeleted = asset == null || !asset.status(States.status.active);
            if (isDeleted)
                return null;

            boolean isHidden = asset.hidden();
            if (isHidden) return null;

            String media = notification.targetType(States.targetType.video) ?
                    Util.getString(R.string.video) :
                    Util.getString(R.string.photo);
            // Possession starts as "your" for the user's own asset and empty otherwise; the
            // branches below may replace it with the owner's name.
            String possession = asset.isUsers() ? Util.getString(R.string.your) : "";
            String name;
            // The item count drives plurals: for a like with 3 items the cover title is
            // getPluralLikes(3), and the actor's name later gets getPluralOthers(2) appended.
            int number = notification.getItems().length();
            if (isLike && number > 0) {
                this.nCoverTitle = Util.getPluralLikes(number);
            }

            // With a known friend as actor, possession names the asset's owner, and an owner
            // missing from the friends table ends the card.
            if (friend != null) {
                name = friend.getFirstName();
                if (asset.isUsers()) {
                    possession = Util.getString(R.string.your);
                } else {
                    Friend owner = Friend.searchByOtherId(asset.getUserId());
                    if (owner == null) return null;
                    possession = owner.getFirstName() + "'s";
                }
                userAvatars.add(friend);
            } else {
                // Without a friend, a null subject or the current user's id means the user acted,
                // shown as "you" with a null avatar. Any other subject becomes "someone", with no
                // avatar and the default possession kept.
                if (notification.getSubjectId() == null || Constants.user_id().equals(notification.getSubjectId())) {
                    name = Util.getString(R.string.you);
                    userAvatars.add(null);
                    if (asset.isUsers()) {
                        possession = Util.getString(R.string.your);
                    } else {
                        Friend owner = Friend.searchByOtherId(asset.getUserId());
                        if (owner == null) return null;
                        possession = owner.getFirstName() + "'s";
                    }
                } else {
                    name = Util.getString(R.string.someone);
                }
            }
            if (!TextUtils.isEmpty(name))
                user = name;

            if (number > 1 && !TextUtils.isEmpty(user))
                user += Util.getPluralOthers(number - 1);

            context.put("owner", possession);
            context.put("user", user);
            context.put("media", media);
            this.coverAssets.clear();
            this.coverAssets.add(asset);

            // The subtitle uses lastUpdated rather than the creation date set at the start.
            this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.lastUpdated);

            highlights.add(possession);
            highlights.add(name);
        } else if (notification.kind(States.notificationType.userProfile)) {
            // A profile-picture update always adds one avatar entry: the friend, or null when
            // there is none.
            this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.createdAt);
            if (friend != null) {
                this.friendsList.add(friend);
                userAvatars.add(friend);
            } else {
                userAvatars.add(null);
            }
            AssetInterface asset;
            String title;
            // Only photo items are handled. An inline photo_obj in the message JSON is turned into
            // a photo with Photo.createPhotoInMemory; otherwise the first item id is looked up
            // among active photos, and when it is missing a download of all items starts and this
            // call returns null.
            if (notification.itemsType.equals(States.targetType.photo.value())) {
                JSONObject photoJson = JsonUtil.safeJsonObject(
                        JsonUtil.safeJsonObject(notification.message), "photo_obj");
                if (photoJson != null && photoJson.length() > 0) {
                    asset = Photo.createPhotoInMemory(JsonUtil.convertJson(photoJson));
                    if (asset == null) return null;
                } else {
                    Set<String> items = JsonUtil.toSet(notification.getItems());
                    if (items == null || items.size() == 0)
                        return null;
                    asset = Photo.searchActiveById(items.iterator().next());
                    if (asset == null) {
                        DownloadUtil.getInstance().downloadAssets(new ArrayList<String>(items), Photo.class);
                        return null;
                    }
                }
                // Another user's active photo is switched to statusFriend and needs the friend for
                // the "user" slot; the current user's own photo takes the "you updated" title, and
                // a non-active photo leaves the title null.
                if (asset.getStatus().equals(States.status.active.value())) {
                    if (!asset.getUserId().equals(Constants.user_id())) {
                        asset.setStatus(States.status.statusFriend);
                        title = Util.getString(R.string.your_friend_updated_their_profile_picture);
                        if (friend == null || asset == null) return null;
                        user = friend.getFirstName();
                        context.put("user", user);
                        highlights.add(user);
                    } else {
                        title = Util.getString(R.string.you_updated_your_profile_picture);
                    }
                } else {
                    title = null;
                }
            } else {
                title = null;
                asset = null;
            }
            // The card exists only for an asset that is active or statusFriend; only then does the
            // chosen title become titleText.
            if (asset != null && (asset.status(States.status.active) || asset.status(States.status.statusFriend))) {
                this.coverAssets.clear();
                this.coverAssets.add(asset);
                LogUtil.controlledLog(TAG, "user_profile asset created");
                titleText = title;
            } else {
                LogUtil.controlledLog(TAG, "user_profile asset failed to create");
                return null;
            }
        } else if (notification.kind(States.notificationType.feedPost)) {
            this.friendsList.clear();
            if (friend != null) this.friendsList.add(friend);
            String title;
            AssetInterface asset = null;
            // Only the first id the item set yields is used; an empty or null set ends the card.
            Set<String> ids = JsonUtil.toSet(notification.getItems());

            if (ids == null || ids.size() == 0) return null;

            // Photo posts look up an active photo; video posts select an active video by id.
            // Either one, when missing, starts a download of every item and returns null. Another
            // user's active asset is switched to statusFriend, as for profile pictures.
            if (notification.itemsType.equals(States.targetType.photo.value())) {
                asset = Photo.searchActiveById(ids.iterator().next());
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<String>(ids), Photo.class);
                    return null;
                }
                if (asset.getStatus().equals(States.status.active.value())) {
                    if (!asset.getUserId().equals(Constants.user_id())) {
                        asset.setStatus(States.status.statusFriend);
                    }
                }
            } else if (notification.itemsType.equals(States.targetType.video.value())) {
                asset = (AssetInterface) new Select().from(Video.class)
                        .where("VideoId = ? AND Status = ?", ids.iterator().next(), States.status.active.value())
                        .executeSingle();
                if (asset == null) {
                    DownloadUtil.getInstance().downloadAssets(new ArrayList<String>(ids), Video.class);
                    return null;
                }
                if (asset.getStatus().equals(States.status.active.value())) {
                    if (!asset.getUserId().equals(Constants.user_id())) {
                        asset.setStatus(States.status.statusFriend);
                    }
                }
            }
            // user defaults to "you". A post by someone else needs that person as a friend, whose
            // first name fills the "user" slot; for the user's own post nothing goes under "user"
            // and "you" is only highlighted.
            user = Util.getString(R.string.you);
            if (notification.subjectId.equals(Constants.user_id())) {
                // I Posted.
                title = Util.getString(R.string.outbox_title_you_posted_a_new_photo);
                userAvatars.add(null);
            } else {
                // Users Posted.
                title = Util.getString(R.string.outbox_title_your_friend_posted_a_new_photo);
                Friend ownerFriend = Friend.searchByOtherId(notification.subjectId);
                if (ownerFriend == null) return null;
                userAvatars.add(ownerFriend);
                user = Friend.searchByOtherId(notification.subjectId).getFirstName();
                context.put("user", user);
            }
            highlights.add(user);
            // The asset must be active or statusFriend and not hidden before it becomes the only
            // cover.
            if (asset == null || !(asset.status(States.status.active) || asset.status(States.status.statusFriend)) || asset.hidden())
                return null;
            this.coverAssets.clear();
            this.coverAssets.add(asset);
            titleText = title;
        } else if (notification.kind(States.notificationType.photosRequest)) {
            photoCount = 0;
            videoCount = 0;
            friendsList.clear();
            if (friend != null)
                friendsList.add(friend);
            // totalFriends is 0 or 1 here, and a request without a friend gives no card.
            this.totalFriends = friendsList.size();
            if (this.totalFriends == 0)
                return null;

            // A share target counts the subject's active assets in the share's album; both counts
            // at zero end the card, and the covers are up to 3, photos first.
            if (notification.targetType(States.targetType.share)) {
                this.share = notification.getShare();
                if (this.share == null) {
                    return null;
                }
                Album album = this.share.getAlbum();
                if (album == null) return null;
                titleText = Util.getString(R.string.feed_photos_request_card_title);

                this.photoCount = new Select().from(Photo.class)
                        .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                share.albumId, notification.subjectId)
                        .count();
                this.videoCount = new Select().from(Video.class)
                        .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                share.albumId, notification.subjectId)
                        .count();
                if (this.photoCount <= 0 && this.videoCount <= 0) return null;
                this.coverAssets.clear();
                List<Photo> photos = new Select().from(Photo.class)
                        .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                share.albumId, notification.subjectId)
                        .limit(3)
                        .execute();
                this.coverAssets.addAll(photos);
                if (photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class)
                            .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                    share.albumId, notification.subjectId)
                            .limit(3 - photos.size())
                            .execute();
                    this.coverAssets.addAll(videos);
                }
                this.nCoverTitle = album.getTruncatedTitle();
                this.nCoverSubtitle = album.getFormattedDateRange();
                // The request is treated as swapped unless the share was recommended and still has
                // recommended status.
                this.hasSwapped = !share.wasRecommended() || !share.status(States.status.recommended);
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
                if (friend != null) {
                    context.put("user", friend.getFirstName());
                } else {
                    context.put("user", Util.getString(R.string.your_friend));
                }
            } else if (notification.targetType(States.targetType.friend)) {
                titleText = Util.getString(R.string.notification_title_photos_request_friend);
                if (friend == null) return null;
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) return null;
                Set<String> albumIds = trip.getAlbumIds();
                String subjectId = notification.subjectId;
                List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId",
                        "OtherId = " + quoted(subjectId),
                        new ModelUtil.ParamsList(albumIds));
                for (Share share : shares) {
                    this.photoCount += share.getRecommendedPhotosCount();
                    this.videoCount += share.getRecommendedVideosCount();
                }
                titleText = Util.getString(R.string.feed_photos_request_card_title);
                this.coverAssets.clear();

                List<Photo> photos = ModelUtil.searchIn(Photo.class,
                        "AlbumId",
                        "Status = 'active' AND UserId = " + quoted(notification.subjectId),
                        new ModelUtil.ParamsList(albumIds),
                        false,
                        3);
                coverAssets.addAll(photos);
                if (photos.size() < 3) {
                    List<Video> videos = ModelUtil.searchIn(Video.class,
                            "AlbumId",
                            "Status = 'active' AND UserId = " + quoted(notification.subjectId),
                            new ModelUtil.ParamsList(albumIds),
                            false,
                            (3 - photos.size()));
                    coverAssets.addAll(videos);
                }
                if (photoCount <= 0 && videoCount <= 0) {
                    return null;
                }
                this.nCoverTitle = trip.getFormattedTitle();
                this.nCoverSubtitle = trip.getDateRange();
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
                if (friend != null) {
                    context.put("user", friend.getFirstName());
                } else {
                    context.put("user", Util.getString(R.string.your_friend));
                }
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.friendInvitedEnvelope) ||
                notification.kind(States.notificationType.envelopeJoinReminder)) {
            // Join-reminder title by default, replaced for friendInvitedEnvelope; both need the
            // friend.
            titleText = Util.getString(R.string.outbox_title_envelope_join_reminder);
            if(notification.kind(States.notificationType.friendInvitedEnvelope))
                titleText = Util.getString(R.string.outbox_title_friend_invited_envelope);
            if (friend == null) {
                return null;
            }

            // An envelope already stored locally under targetId needs no join card.
            if (new Select().from(Envelope.class).where("EnvelopeId = ?", notification.targetId).exists())
                return null;

            userAvatars.add(friend);
            button2Text = Util.getString(R.string.join);
            JSONObject messageObject = JsonUtil.safeJsonObject(notification.message);
            eventCode = JsonUtil.safeJsonString(messageObject, "code");
            String title = JsonUtil.safeJsonString(messageObject, "title");
            // A card is built only when the message JSON carries a non-empty code; its title fills
            // the "title" slot and is highlighted.
            if (TextUtils.isEmpty(eventCode)) return null;
            context.put("title", title);
            context.put("user", friend.getFirstName());
            highlights.add(title);
            // The code is matched case-insensitively against local envelopes; a match marks the
            // notification failed through updatedRecently and drops the card.
            boolean isPlaced = new Select().from(Envelope.class).where("UPPER(Code) = ?", eventCode.toUpperCase()).exists();
            if (!TextUtils.isEmpty(eventCode) && isPlaced) {
                notification.updatedRecently = States.notificationState.failed.value();
                return null;
            }
        } else if (notification.isEnvelope()) {
            // Envelope fields default to empty strings, so when the envelope is missing the slots
            // below still get values.
            envelope = notification.getEnvelope();
            String code = "";
            String title = "";
            String message = "";
            String date = "";
            if (envelope != null) {
                code = envelope.code;
                title = envelope.title;
                message = envelope.message;
                date = envelope.getDateRange();
                this.coverAssets.clear();
                AssetInterface asset = envelope.getCoverPhoto();
                if (asset != null)
                    this.coverAssets.add(asset);
                photoCount = envelope.getActivePhotoCount();
                videoCount = envelope.getActiveVideoCount();
                this.nCoverTitle = envelope.title;
                String location = "";
                // The subtitle is the date range, joined with the first location's name through
                // getDotSplitString when that name is not empty.
                List<Envelope.Location> locations = envelope.getLocationList();
                if (!locations.isEmpty()) location = locations.get(0).getName();
                if (!TextUtils.isEmpty(location))
                    this.nCoverSubtitle = Util.getDotSplitString(date, location);
                else
                    this.nCoverSubtitle = date;
            }
            // Each envelope sub-kind picks its title; an envelope kind not listed leaves titleText
            // null and so no card, and envelopeEnded also needs the envelope itself.
            if (notification.kind(States.notificationType.envelopeStarted)) {
                titleText = Util.getString(R.string.outbox_title_envelope_started);
                this.button2Text = Util.getString(R.string.submit);
            } else if (notification.kind(States.notificationType.envelopeEnded)) {
                titleText = Util.getString(R.string.outbox_title_envelope_ended);
                this.button2Text = Util.getString(R.string.view);
                if (this.envelope == null) return null;
            } else if (notification.kind(States.notificationType.envelopeCreated)) {
                titleText = Util.getString(R.string.outbox_title_envelope_created);
                highlights.add(titleText);
            } else if (notification.kind(States.notificationType.envelopeMessage)) {
                titleText = Util.getString(R.string.notification_title_envelope_message);
                // For envelopeMessage the notification's own message replaces the envelope's
                // message in the "message" slot.
                message = notification.message;
            } else if (notification.kind(States.notificationType.envelopeSubmit)) {
                titleText = notification.message;
            } else if (notification.kind(States.notificationType.envelopeJoined)) {
                titleText = Util.getString(R.string.outbox_title_envelope_joined);
                String joinedUser;
                // A null subject or the current user's id shows "you"; anyone else shows the
                // friend's first name or "someone".
                if (notification.getSubjectId() == null) {
                    joinedUser = Util.getString(R.string.you);
                } else if (Constants.user_id().equals(notification.getSubjectId())) {
                    joinedUser = Util.getString(R.string.you);
                } else {
                    joinedUser = friend != null ? friend.getFirstName() : Util.getString(R.string.someone);
                }
                context.put("user", joinedUser);
                highlights.add(joinedUser);
            } else if (notification.kind(States.notificationType.envelopeFirstPhoto)) {
                titleText = Util.getString(R.string.notification_title_envelope_first_photos);
            } else if (notification.kind(States.notificationType.friendJoinedEnvelope)) {
                titleText = Util.getString(R.string.outbox_title_friend_joined_event);
                userAvatars.add(friend);
            } else if (notification.kind(States.notificationType.inviteToEnvelope)) {
                // Invite cards need the friend, and are skipped when the envelope's OtherIds text
                // already contains that friend's id through a LIKE substring match.
                friend = notification.getFriend();
                if (friend == null) {
                    return null;
                }

                if (envelope != null && new Select().from(Envelope.class)
                        .where("EnvelopeId = ? AND OtherIds LIKE ?", envelope.envelopeId, "%" + friend.otherId + "%")
                        .exists()) {
                    return null;
                }

                userAvatars.add(friend);
                // The reminder state chosen at the start picks the title and button: waiting shows
                // the plain invite, able shows Remind, already reminded shows Reminded.
                switch (notification.reminderState) {
                    case Notification.UNABLE_TO_REMIND:
                        titleText = Util.getString(R.string.outbox_title_invite_to_envelope);
                        break;
                    case Notification.ABLE_TO_REMIND:
                        titleText = Util.getString(R.string.outbox_title_user_has_not_joined_an_event_yet);
                        this.button2Text = Util.getString(R.string.remind);
                        break;
                    case Notification.ALREADY_REMINDED:
                        titleText = Util.getString(R.string.outbox_title_invite_to_envelope_reminded);
                        this.button2Text = Util.getString(R.string.reminded);
                        break;
                    default:
                        titleText = null;
                        break;
                }
                if (TextUtils.isEmpty(notification.targetId)) return null;
            } else if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                // envelopePhotosAdded hands off to the inherited handleEnvelopPhotosAdded and
                // adopts its friend, label id, title, friend list and context; a null result means
                // no card.
                LabelData data = this.handleEnvelopPhotosAdded(null, highlights, context);
                if (data == null) return null;
                highlights.addAll(data.highlights);
                friend = data.friend;
                dynamicId = data.dynamicId;
                titleText = data.labelText;
                friendsList = data.friendList;
                context = data.labelContext;
                userAvatars.add(friend);
            }
            // The item count feeds the "and N others" suffix; envelopePhotosAdded is pinned to 1
            // and also excluded below, so it never gets the suffix.
            int totalItems = notification.getItems().length();
            if (notification.kind(States.notificationType.envelopePhotosAdded))
                totalItems = 1;
            // The name falls back from the friend's first name to "you" for the current user,
            // "someone" for another subject, and empty when there is no subject.
            String firstName;
            if (friend != null)
                firstName = friend.getFirstName();
            else if (notification.getSubjectId() != null && notification.getSubjectId().equals(Constants.user_id()))
                firstName = Util.getString(R.string.you);
            else if (notification.getSubjectId() != null) {
                firstName = Util.getString(R.string.someone);
            } else firstName = "";
            if (!TextUtils.isEmpty(firstName)) user = firstName;

            if (!notification.kind(States.notificationType.envelopePhotosAdded) && totalItems > 1 && !TextUtils.isEmpty(user)) {
                user += Util.getPluralOthers(totalItems - 1);
            }

            // "user" goes into the context only when a name was resolved; title, message, start
            // and code are always put, even when empty.
            if (!TextUtils.isEmpty(firstName))
                context.put("user", user);

            context.put("title", title,
                    "message", message,
                    "start", date,
                    "code", code);
            highlights.add(user);
            highlights.add(title);
        } else if (notification.kind(States.notificationType.photosMemory)) {
            titleText = Util.getString(R.string.notification_title_memory);
            JSONArray itemArray = notification.getItems();
            if (itemArray != null && itemArray.length() > 0) {
                List<String> memoryIds = JsonUtil.toList(itemArray);
                // One placeholder string and one argument array serve all four queries over the
                // memory's item ids.
                String items = placeholders(memoryIds.size());
                Object[] memoryArgs = memoryIds.toArray();
                photoCount = new Select().from(Photo.class)
                        .where("Status = 'active' AND PhotoId IN(" + items + ")", memoryArgs)
                        .count();
                videoCount = new Select().from(Video.class)
                        .where("Status = 'active' AND VideoId IN(" + items + ")", memoryArgs)
                        .count();
                String these;
                // The asset phrase starts with "these" for two or more active items and "this" for
                // exactly one; zero active items end the card.
                if((photoCount + videoCount) > 1) {
                    these = Util.getString(R.string._these)+" ";
                } else if((photoCount + videoCount) == 1) {
                    these = Util.getString(R.string._this)+" ";
                } else {
                    return null;
                }
                context.put("assets", these +
                        Util.getAssetsName(photoCount, videoCount));

                this.coverAssets.clear();
                List<Photo> photos = new Select().from(Photo.class)
                        .where("Status = 'active' AND PhotoId IN(" + items + ")", memoryArgs)
                        .limit(3)
                        .execute();
                this.coverAssets.addAll(photos);
                if (photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class)
                            .where("Status = 'active' AND VideoId IN(" + items + ")", memoryArgs)
                            .limit(3 - photos.size())
                            .execute();
                    this.coverAssets.addAll(videos);
                }
                if (!this.coverAssets.isEmpty()) {
                    // The album of the first cover supplies the cover title (its date) and
                    // subtitle (its name), when that album is found.
                    this.album = this.coverAssets.get(0).getAlbum();
                    if (this.album != null) {
                        this.nCoverTitle = this.album.getFormattedDate();
                        this.nCoverSubtitle = this.album.getName();
                    }
                }
            } else return null;
        } else if (notification.kind(States.notificationType.startSharing)) {
            Album album = Album.searchByAlbumId(notification.targetId);

            if (album == null) return null;
            // A start-sharing card needs at least one active photo or video of the current user in
            // the album; videos are only counted when no photo exists.
            boolean hasPhotos = new Select()
                    .from(Photo.class)
                    .where("Status = ? AND AlbumId = ? AND UserId = ?",
                            States.status.active.value(), notification.targetId, Constants.user_id())
                    .count() > 0;

            if (!hasPhotos) {
                hasPhotos = new Select()
                        .from(Video.class)
                        .where("Status = ? AND AlbumId = ? AND UserId = ?",
                                States.status.active.value(), notification.targetId, Constants.user_id())
                        .count() > 0;
            }

            if (hasPhotos) {
                // An active share for the subject in this album decides the title: none yet asks
                // to start sharing, otherwise the shared title gets counts from the share's photo
                // and video id sets.
                share = (Share) new Select()
                        .from(Share.class)
                        .where("OtherId = ? AND AlbumId = ? AND Status = ?",
                                notification.subjectId, notification.targetId, States.status.active.value())
                        .executeSingle();

                this.nCoverTitle = album.getTruncatedTitle();
                this.nCoverSubtitle = album.getFormattedDate();
                this.userHasShared = false;
                if (this.share == null) {
                    titleText = Util.getString(R.string.notification_title_start_sharing);
                    if (friend != null) {
                        context.put("user", friend.getFirstName());
                    } else {
                        context.put("user", Util.getString(R.string.your_friend));
                    }
                } else {
                    this.userHasShared = true;
                    titleText = Util.getString(R.string.notification_title_start_sharing_shared);
                    context.put("photos", Util.getAssetsText(this.share.getPhotoIdSet().size(), this.share.getVideoIdSet().size()));
                    if (friend != null) {
                        context.put("user", friend.getFirstName());
                    } else {
                        context.put("user", Util.getString(R.string.your_friend));
                    }
                }

                // Covers are up to 3 of the current user's own assets in the album, photos first.
                this.coverAssets.clear();
                List<Photo> photos = new Select().from(Photo.class)
                        .where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), notification.targetId)
                        .limit(3)
                        .execute();
                coverAssets.addAll(photos);
                if (photos.size() < 3) {
                    List<Video> videos = new Select().from(Video.class)
                            .where("Status = 'active' AND UserId = ? AND AlbumId = ?", Constants.user_id(), notification.targetId)
                            .limit(3 - photos.size())
                            .execute();
                    coverAssets.addAll(videos);
                }
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.photosDownloaded)) {
            String[] assetIds = notification.getAssetIds();
            this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.createdAt);
            Set<String> items = JsonUtil.toSet(notification.getItems());
            // A single cover is taken, an active photo among the items if any, otherwise an active
            // video.
            List<Photo> photos = ModelUtil.searchIn(Photo.class,
                    "PhotoId",
                    "Status = 'active'",
                    new ModelUtil.ParamsList(items),
                    false,
                    1);
            coverAssets.clear();
            coverAssets.addAll(photos);
            if (coverAssets.size() < 1 && items.size() >= coverAssets.size()) {
                List<Video> videos = ModelUtil.searchIn(Video.class,
                        "VideoId",
                        "Status = 'active'",
                        new ModelUtil.ParamsList(items),
                        false,
                        1 - coverAssets.size());
                coverAssets.addAll(videos);
            }
            // photoCount is the raw item count and videoCount 0, so the assets text treats every
            // item as a photo, while the "count" slot uses the length of getAssetIds().
            photoCount = items.size();
            videoCount = 0;
            if (assetIds.length <= 0) return null;
            titleText = Util.getString(R.string.notification_title_photos_downloaded);
            context.put("count", Util.getPluralPhotos(assetIds.length));
            String assetsText = Util.getAssetsText(photoCount, videoCount);
            context.put("assets", assetsText);
            // The "name" slot comes from the album, trip or envelope target, and a missing target
            // ends the card; other target types keep user empty, which is still highlighted.
            if (notification.targetType(States.targetType.album)) {
                Album album = notification.getAlbum();
                if(album == null) return null;
                user = album.getName();
                context.put("name", user);
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if(trip == null) return null;
                user = trip.getFormattedTitle();
                context.put("name", user);
            } else if (notification.targetType(States.targetType.envelope)) {
                Envelope envelope = notification.getEnvelope();
                if(envelope == null) return null;
                user = envelope.title;
                context.put("name", user);
            }
            highlights.add(user);
            highlights.add(assetsText);
        } else if (notification.kind(States.notificationType.requestedPhotos)) {
            if (notification.targetType(States.targetType.album)) {
                if (notification.getAlbum() == null) return null;
            } else if (notification.targetType(States.targetType.trip)) {
                if (notification.getTrip() == null) return null;
            }
            // The names of friends found for the item ids fill "friends"; no names means no card.
            // Only album and trip targets get a title, so other targets end with null.
            String names = Friend.getNames(Friend.getFriends(JsonUtil.toList(notification.getItems())));
            if (names == null || names.isEmpty()) return null;
            context.put("friends", names);
            if (notification.targetType(States.targetType.album)) {
                Album album = notification.getAlbum();
                if (album == null) return null;
                titleText = Util.getString(R.string.notification_title_album_requested);
                context.put("name", album.getTruncatedTitle());
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) return null;
                titleText = Util.getString(R.string.notification_title_trip_requested);
                context.put("name", trip.getFormattedTitle());
            } else {
                titleText = null;
            }
        } else if (notification.kind(States.notificationType.publicShare)) {
            // Public shares need an album or trip target that exists locally; every other target
            // type gives no card.
            if (notification.targetType(States.targetType.album)) {
                Album album = notification.getAlbum();
                if (album == null) return null;
                titleText = Util.getString(R.string.notification_title_album_shared_publicly);
                context.put("name", album.getTruncatedTitle());
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                if (trip == null) return null;
                titleText = Util.getString(R.string.notification_title_trip_shared_publicly);
                context.put("name", trip.getFormattedTitle());
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.web)) {
            titleText = notification.message;
            // A web notification without a target id (its URL) or a message is dropped. Otherwise
            // its message is the title.
            if (TextUtils.isEmpty(notification.targetId) || TextUtils.isEmpty(notification.message)) {
                return null;
            }
        } else if (notification.kind(States.notificationType.friendSubmit)) {
            // The message is the title as is; only a null message ends in no card, at the final
            // check.
            titleText = notification.message;
        } else if (notification.kind(States.notificationType.google_photo_sync)) {
            titleText = Util.getString(R.string.notification_title_import_photos);
            context.put("name", Util.getString(R.string.google_drive));
            // A photo target with a non-empty id must exist in the local Photo table; otherwise
            // the import card is dropped.
            if (notification.targetType(States.targetType.photo) &&
                    !TextUtils.isEmpty(notification.targetId) &&
                    !new Select().from(Photo.class).where("PhotoId = ?", notification.targetId).exists()) {
                return null;
            }
        } else if (notification.kind(States.notificationType.dropbox_sync)) {
            titleText = Util.getString(R.string.notification_title_import_photos);
            context.put("name", Util.getString(R.string.dropbox));
            // Same local-photo check as the Google Drive import.
            if (notification.targetType(States.targetType.photo) &&
                    !TextUtils.isEmpty(notification.targetId) &&
                    !new Select().from(Photo.class).where("PhotoId = ?", notification.targetId).exists()) {
                return null;
            }
        } else if (notification.kind(States.notificationType.genericMessage)) {
            titleText = notification.message;
            // The message is the title, and an empty or null message gives no card.
            if (TextUtils.isEmpty(notification.message)) return null;
        } else if (notification.kind(States.notificationType.enable_backup)) {
            // The backup card is only shown while auto upload is off.
            if (!PreferencesUtil.getAutoUpload()) {
                titleText = Util.getString(R.string.notification_title_enable_backup);
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.inviteToApp)) {
            this.hasInvited = true;
            nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.lastUpdated);
            // Seen invites are not shown. An unseen one needs the contact, whose name is the
            // "user" value, highlight and avatar.
            if (notification.viewStatus(States.notificationViewStatus.seen))
                return null;
            actionComplete = false;
            titleText = Util.getString(R.string.outbox_title_invite_to_app);
            this.contact = Contact.searchById(notification.targetId);
            if(contact == null)
                return null;
            context.put("user", contact.getName());
            highlights.add(contact.getName());
            userAvatars.add(contact);
            // Without a default case, a reminder state outside the three constants keeps the plain
            // invite title set above.
            switch (notification.reminderState) {
                case Notification.UNABLE_TO_REMIND:
                    titleText = Util.getString(R.string.outbox_title_invite_to_app);
                    break;
                case Notification.ABLE_TO_REMIND:
                    titleText = Util.getString(R.string.outbox_title_invite_to_app_user_has_not_joined_shoto);
                    this.button2Text = Util.getString(R.string.remind);
                    break;
                case Notification.ALREADY_REMINDED:
                    titleText = Util.getString(R.string.outbox_title_invite_to_app_reminded);
                    this.button2Text = Util.getString(R.string.reminded);
                    break;
            }
        } else if (notification.kind(States.notificationType.invite_to_app_local)) {
            this.hasInvited = true;
            titleText = Util.getString(R.string.outbox_message_done_invite_friend);
            this.contact = Contact.searchById(notification.targetId);
            // The local invite card is kept even when the contact is not found; only the "user"
            // slot is then left out.
            if(contact != null)
                context.put("user", contact.getName());
        } else if (notification.kind(States.notificationType.banner)) {
            titleText = notification.message;
            // Banners need at least 4 items.
            if (notification.getItems().length() < 4) {
                return null;
            }
        } else if (notification.kind(States.notificationType.journal)) {
            titleText = Util.getString(R.string.notification_title_journal);
            // Journals need an album target and items, and at least one of those albums must be
            // active locally.
            if (!notification.targetType(States.targetType.album) || notification.getItems() == null)
                return null;
            JSONArray itemsArray = notification.getItems();
            List<Album> list = ModelUtil.searchIn(Album.class,
                    "AlbumId",
                    "Status = 'active'",
                    new ModelUtil.ParamsList(JsonUtil.toSet(itemsArray)));
            if (list.isEmpty()) return null;
            // The user id is bound first, then the album ids, matching "UserId = ? AND AlbumId IN
            // (...)": 2 albums give "IN (?,?)" and 3 arguments, shared by all four queries.
            List<Object> journalArgs = new ArrayList<Object>();
            journalArgs.add(Constants.user_id());
            journalArgs.addAll(JsonUtil.toList(itemsArray));
            String journalAlbumIn = placeholders(journalArgs.size() - 1);
            photoCount = new Select().from(Photo.class)
                    .where("Status = 'active' AND UserId = ? AND AlbumId IN (" +
                            journalAlbumIn + ")",
                            journalArgs.toArray())
                    .count();
            videoCount = new Select().from(Video.class)
                    .where("Status = 'active' AND UserId = ? AND AlbumId IN (" +
                            journalAlbumIn + ")",
                            journalArgs.toArray())
                    .count();
            // Only the current user's active assets in the journal albums are counted; none ends
            // the card.
            if (photoCount <= 0 && videoCount <= 0) {
                return null;
            }
            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
            context.put("location", list.get(0).getName());
            String journalTitle;
            // The cover title comes from custom_title in the message JSON; when the message does
            // not parse, the journal heading string is used instead.
            try {
                JSONObject messageJson = new JSONObject(notification.message);
                journalTitle = JsonUtil.safeJsonString(messageJson, "custom_title");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                journalTitle = new DynamicLabel("", Util.getString(R.string.feed_journal_card_heading)).getBody();
            }
            // Only the text before the first comma is kept: "Paris, France" becomes "Paris".
            this.nCoverTitle = journalTitle.split(",")[0];
            this.coverAssets.clear();
            List<Photo> photos = new Select().from(Photo.class)
                    .where("Status = 'active' AND UserId = ? AND AlbumId IN (" +
                            journalAlbumIn + ")",
                            journalArgs.toArray())
                    .limit(3)
                    .execute();
            this.coverAssets.addAll(photos);
            if (photos.size() < 3) {
                List<Video> videos = new Select().from(Video.class)
                        .where("Status = 'active' AND UserId = ? AND AlbumId IN (" +
                                journalAlbumIn + ")",
                                journalArgs.toArray())
                        .limit(3 - photos.size())
                        .execute();
                this.coverAssets.addAll(videos);
            }
            // Albums are sorted by startedAt ascending so the first one gives the start date and
            // the last one the end.
            Collections.sort(list, new Comparator<Album>() {
                @Override
                public int compare(Album o1, Album o2) {
                    return o1.startedAt.compareTo(o2.startedAt);
                }
            });

            String start = list.get(0).getFormattedDate();
            String end = "";
            if (list.size() > 1)
                end = list.get(list.size() - 1).getFormattedDate();
            // One album gives just its date; several give "start - end".
            if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                this.nCoverSubtitle = start + " - " + end;
            } else {
                this.nCoverSubtitle = start;
            }
        } else if (notification.kind(States.notificationType.swappable_journal)) {
            this.album = notification.getAlbum();
            if (this.album == null)
                return null;
            // The current user must have own assets in the album, counted by getNormalAssetCount.
            if (this.album.getNormalAssetCount(Constants.user_id(), false) <= 0)
                return null;
            Set<String> chosenFriendIds = new HashSet<>();
            int recommendedPhotos = 0;
            int recommendedVideos = 0;
            // Shares that are recommended and still in recommended status add their counts, and
            // their friends count when they hold at least one item. A recommended, active,
            // requested share whose TimeUtil.timeDiff from lastUpdated to requestedAt in minutes
            // is zero or less cancels the card.
            for (Share share : this.album.getAllShares()) {
                if (share.wasRecommended() && share.status(States.status.recommended)) {
                    recommendedPhotos += share.getRecommendedPhotosCount();
                    recommendedVideos += share.getRecommendedVideosCount();
                    if (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0)
                        chosenFriendIds.add(share.otherId);
                    continue;
                }
                if (share.wasRecommended() && share.status(States.status.active) && share.requested()
                        && TimeUtil.timeDiff(notification.lastUpdated, share.requestedAt, TimeUnit.MINUTES) <= 0.0F)
                    return null;
            }
            photoCount = recommendedPhotos;
            videoCount = recommendedVideos;
            // No recommended items anywhere, or none of the chosen friends found locally, means no
            // card.
            if (recommendedPhotos + recommendedVideos == 0)
                return null;
            List<Friend> list = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(chosenFriendIds));
            if (list.isEmpty())
                return null;
            this.totalFriends = list.size();
            this.friendsList.addAll(list);
            titleText = Util.getString(R.string.album_activity_first_time_share_and_get_title);
            this.myAssets.clear();
            String chosenUserId = Constants.user_id();
            List<Photo> chosenPhotos = new Select()
                    .from(Photo.class)
                    .where("Status = 'active' AND AlbumId = ? AND UserId = ?", this.album.albumId, chosenUserId)
                    .execute();
            myAssets.addAll(chosenPhotos);
            this.myPhotoCount = chosenPhotos.size();
            List<Video> chosenVideos = new Select()
                    .from(Video.class)
                    .where("Status = 'active' AND AlbumId = ? AND UserId = ?", this.album.albumId, chosenUserId)
                    .execute();
            myAssets.addAll(chosenVideos);
            this.myVideoCount = chosenVideos.size();
            // The user's own assets go through the inherited sortAssets before the empty check.
            sortAssets(this.myAssets);
            if (this.myAssets.isEmpty())
                return null;
            // The first friend names the card, with others appended: 3 friends give the first name
            // plus getPluralOthers(2), and an empty name becomes "your friend".
            friend = list.get(0);
            String name = friend.getFirstName();
            int size = friendsList.size();
            if (size > 1 && !TextUtils.isEmpty(name))
                name = name + Util.getPluralOthers(size - 1);
            DynamicLabel.Context dateContext = new DynamicLabel.Context();
            dateContext.put("date", this.album.getFormattedDateRange());
            this.nCoverSubtitle = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), dateContext).getBody();
            this.button2Text = Util.getString(R.string.title_request_photos);
            if (TextUtils.isEmpty(name))
                name = Util.getString(R.string.your_friend);
            DynamicLabel.Context subContext = new DynamicLabel.Context();
            subContext.put("user", name);
            List<String> subHighlights = new ArrayList<>();
            subHighlights.add(name);
            subHighlights.add(Util.getString(R.string.start));
            subHighlights.add(Util.getString(R.string.get_back));
            this.nCardSubtitleSpan = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_message), subContext).getHighlights(1, subHighlights);
            // "give" is the user's own item total and "get" the friends' recommended total, e.g. 4
            // photos and 1 video give "5".
            context.put("give", Integer.toString(myPhotoCount + myVideoCount));
            context.put("get", Integer.toString(photoCount + videoCount));
            highlights.add(name);
        } else if (notification.kind(States.notificationType.friendTravelling)) {

            titleText = Util.getString(R.string.outbox_title_friend_travelling);

            this.button2Text = Util.getString(R.string.request);
            // Only trip targets are handled. A notification already marked failed, or a trip
            // already stored locally, gives no card.
            if(notification.targetType(States.targetType.trip)) {
                try {
                    if(notification.updatedRecently.equals(States.notificationState.failed.value()))
                        return null;
                    if (Trip.searchById(notification.targetId) != null)
                        return null;
                    // The request counts as done when a friendTravellingRequested notification
                    // exists for the same target, or when lastUpdated sorts after createdAt as a
                    // string.
                    this.actionComplete = new Select().from(Notification.class)
                            .where("Kind = ? AND targetId = ?", States.notificationType.friendTravellingRequested.value(), notification.targetId)
                            .exists();
                    if (!actionComplete && !TextUtils.isEmpty(notification.lastUpdated)) {
                        actionComplete = notification.lastUpdated.compareTo(notification.createdAt) > 0;
                    }
                    // Counts and location come from the pc, vc and loc keys of the message JSON;
                    // zero counts, a missing friend or bad JSON give no card.
                    JSONObject messageObject = new JSONObject(notification.message);
                    photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                    videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                    String location = JsonUtil.safeJsonString(messageObject, "loc");
                    if (photoCount > 0 || videoCount > 0) {
                        context.put("assets", Util.getAssetsName(photoCount, videoCount));
                        if (friend != null) {
                            String name = friend.getFirstName() + "'s";
                            userAvatars.add(friend);
                            this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.createdAt);
                            context.put("user", name);
                            context.put("location", location);
                            highlights.add(name);
                            if(actionComplete) {
                                button2Text = Util.getString(R.string.requested);
                            }
                        } else
                            return null;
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
            titleText = Util.getString(R.string.shoto_feed_message_import_photo_drive);
        } else if (notification.kind(States.notificationType.askDropboxPermission)) {
            titleText = Util.getString(R.string.shoto_feed_message_import_photo_dropbox);
        } else if (notification.kind(States.notificationType.albumChange)) {
            // Album changes need the album and the friend; the cover title is the friend's name
            // with "and N others" when several items changed.
            Album album = notification.getAlbum();
            if (album == null || friend == null) return null;
            this.nCoverSubtitle = album.getFormattedDate();
            titleText = Util.getString(R.string.outbox_title_album_change);
            context.put("message", album.getTruncatedTitle());
            int number = notification.getItems().length();
            String name = friend.getFirstName();
            if (!TextUtils.isEmpty(name)) user = name;
            nCoverTitle = number > 1 && !TextUtils.isEmpty(user) ? user + Util.getPluralOthers(number - 1) : user;
            context.put("user", name);
            highlights.add(name);
            Set<String> items = JsonUtil.toSet(notification.getItems());
            // Cover is one active photo among the items, else one active video, else the album's
            // first photo or video; with none of these there is no card.
            List<Photo> cover = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(items), false, 1);
            coverAssets.clear();
            coverAssets.addAll(cover);
            if (coverAssets.size() < 1) {
                List<Video> video = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(items), false, 1);
                coverAssets.addAll(video);
            }
            if (coverAssets.size() == 0) {
                if (album.getPhotos() != null && album.getPhotos().size() > 0 && album.getPhotos().get(0) != null) {
                    coverAssets.add(album.getPhotos().get(0));
                } else if (album.getVideos() != null && album.getVideos().size() > 0 && album.getVideos().get(0) != null) {
                    coverAssets.add(album.getVideos().get(0));
                }
            }
            if (coverAssets.size() == 0) return null;
        } else if (notification.kind(States.notificationType.openEnvelope)) {
            titleText = Util.getString(R.string.outbox_title_open_envelope);
            JSONObject messageObject = JsonUtil.safeJsonObject(notification.message);
            eventCode = JsonUtil.safeJsonString(messageObject, "code");
            // The event code must be present, and a code already stored locally marks the
            // notification failed and drops the card.
            if (TextUtils.isEmpty(eventCode)) return null;
            boolean isPlaced = new Select().from(Envelope.class).where("UPPER(Code) = ?", eventCode.toUpperCase()).exists();
            if (!TextUtils.isEmpty(eventCode) && isPlaced) {
                notification.updatedRecently = States.notificationState.failed.value();
                return null;
            }
            String startedAt = JsonUtil.safeJsonString(messageObject, "started_at");
            String endedAt = JsonUtil.safeJsonString(messageObject, "ended_at");
            String title = JsonUtil.safeJsonString(messageObject, "title");
            String dateRange = TimeUtil.getDateRange(startedAt, endedAt);
            photoCount = JsonUtil.safeJsonInt(messageObject, "total_photos");
            videoCount = JsonUtil.safeJsonInt(messageObject, "total_videos");
            String name = JsonUtil.safeJsonString(messageObject, "name");
            // The subtitle joins the date range and name with the dot string, or is just the name
            // when there is no range.
            this.nCoverSubtitle = !TextUtils.isEmpty(dateRange)
                    ? dateRange + " " + Util.getString(R.string.dot) + " " + name
                    : name;
            this.nCoverTitle = JsonUtil.safeJsonString(messageObject, "title");
            // placeholder cover for an event not stored locally yet
            Photo photo = new Photo();
            photo.photoId = TimeUtil.getISODate();
            photo.userId = "";
            this.coverAssets.clear();
            this.coverAssets.add(photo);
            this.button2Text = Util.getString(R.string.join);
            context.put("title", title);
            highlights.add(title);
            userAvatars.add(friend);
        } else if (notification.kind(States.notificationType.peekCardRequest)) {
            this.button2Text = Util.getString(R.string.share);
            // Peek requests need a trip target stored locally; an already reminded notification
            // switches to the reminded title.
            if (!notification.targetType(States.targetType.trip))
                return null;
            this.trip = notification.getTrip();
            if (this.trip == null)
                return null;
            titleText = Util.getString(R.string.outbox_title_peek_card_request);
            if (notification.reminderState == Notification.ALREADY_REMINDED)
                titleText = Util.getString(R.string.outbox_title_peek_card_request_reminded);
            // Counts are the current user's assets across the trip's albums, through
            // TripGroupDecorator; none ends the card.
            TripGroupDecorator decorator = new TripGroupDecorator(this.trip);
            photoCount = decorator.getPhotoCount(Constants.user_id(), false);
            videoCount = decorator.getVideoCount(Constants.user_id(), false);
            if (photoCount <= 0 && videoCount <= 0)
                return null;
            context.put("assets", Util.getAssetsText(photoCount, videoCount));
            context.put("name", this.trip.getFormattedTitle());
            if (friend == null)
                return null;
            // Any share the friend already holds for one of the trip's albums cancels the card.
            List<Share> shares = new Select().from(Share.class)
                    .where("OtherId = ?", friend.otherId)
                    .execute();
            if (shares != null && shares.size() > 0) {
                for (Share share : shares) {
                    if (decorator.getAlbumIds().contains(share.albumId))
                        return null;
                }
            }
            // Every decorator photo and video is both a cover and one of the user's own assets.
            this.coverAssets.clear();
            this.coverAssets.addAll(decorator.allPhotos());
            this.coverAssets.addAll(decorator.allVideos());
            this.myAssets.clear();
            this.myAssets.addAll(this.coverAssets);
            List<String> friendIds = JsonUtil.toList(notification.getItems());
            // Up to 5 active friends from the item ids are listed, sorted by avatar index. When
            // none are found the notification's friend is used and its id is added, so
            // totalFriends is 1.
            this.friendsList = ModelUtil.searchIn(Friend.class,
                    "OtherId",
                    "Status = 'active'",
                    new ModelUtil.ParamsList(friendIds),
                    false,
                    5);
            Friend.sortByAvatarIndex(this.friendsList);
            if (this.friendsList.isEmpty() && friend != null) {
                this.friendsList.add(friend);
                friendIds.add(friend.otherId);
            }
            this.userAvatars.add(friend);
            this.totalFriends = friendIds.size();
            if (friend == null)
                return null;
            String name = friend.getFirstName();
            if (!TextUtils.isEmpty(name))
                user = name;
            // With 3 friend ids the cover title is the first name plus getPluralOthers(2); one id
            // shows the name alone.
            String coverTitle = this.totalFriends > 1 && !TextUtils.isEmpty(user)
                    ? user + Util.getPluralOthers(this.totalFriends - 1)
                    : user;
            context.put("user", name);
            highlights.add(name);
            this.nCoverTitle = coverTitle;
        } else if (notification.kind(States.notificationType.userBday)) {
            // Birthday cards need the friend; the possessive name fills "user".
            if (friend == null) return null;
            userAvatars.add(friend);
            this.button2Text = Util.getString(R.string.create);
            titleText = Util.getString(R.string.outbox_title_user_bday);
            user = friend.getFirstName() + "'s";
            context.put("user", user);
            highlights.add(user);
        } else if (notification.kind(States.notificationType.sharedPhoto) ||
                notification.kind(States.notificationType.sharedTaggedPhotos)) {
            // Items are the shared asset ids and objects the recipient ids; the newest active,
            // non-disappearing share to one of those recipients for this album is kept.
            Set<String> items = JsonUtil.toSet(notification.getItems());
            Set<String> otherIds = JsonUtil.toSet(notification.getObjects());
            this.share = (Share) new Select()
                    .from(Share.class)
                    .where("Status = 'active' AND AlbumId = ? AND Type IS NOT ? AND OtherId IN ( "
                                    + ModelUtil.makeSafeQuery(otherIds.toArray(new String[otherIds.size()])) + " )",
                            notification.targetId, States.shareType.disappearing.value())
                    .orderBy("UpdatedAt DESC")
                    .executeSingle();
            List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(items), false, 6);
            this.coverAssets.clear();
            this.coverAssets.addAll(photos);
            // Up to 6 covers, photos first and then videos for the remaining slots.
            if (coverAssets.size() < 6 && items.size() >= coverAssets.size()) {
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(items), false, 6 - coverAssets.size());
                coverAssets.addAll(videos);
            }
            // newest first
            Collections.sort(coverAssets, new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface o1, AssetInterface o2) {
                    return o2.getStartedAt().compareTo(o1.getStartedAt());
                }
            });
            // photoCount is the item count, and nothing to show deletes the notification with
            // cleanDelete before returning null.
            photoCount = items.size();
            videoCount = 0;
            if (coverAssets.isEmpty() || photoCount + videoCount == 0) {
                notification.cleanDelete();
                return null;
            }
            this.album = coverAssets.get(0).getAlbum();
            String sharedTitle = Util.getString(R.string.activity_title_shared_photos);
            // Trip targets switch to the trip title and need the trip stored locally; its title,
            // or names when the title is empty, fills "location".
            if (notification.targetType(States.targetType.trip)) {
                sharedTitle = Util.getString(R.string.outbox_title_shared_trip_photos);
                Trip trip = Trip.searchById(notification.targetId);
                if (trip == null) return null;
                String title = trip.title;
                if (title == null || title.isEmpty())
                    title = trip.names;
                context.put("location", title);
                highlights.add(title);
            }
            titleText = notification.kind(States.notificationType.sharedTaggedPhotos)
                    ? Util.getString(R.string.activity_title_tagged_and_shared_photos)
                    : sharedTitle;
            // Recipients are gathered as friends first and then contacts matching the object ids;
            // all become avatars and a joined name list fills "user".
            sharedWithFriends.clear();
            List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(otherIds));
            sharedWithFriends.addAll(friends);
            List<Contact> contacts = ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(otherIds));
            sharedWithFriends.addAll(contacts);
            userAvatars.addAll(sharedWithFriends);
            String names = Util.getModelSingleNameList(sharedWithFriends, false);
            String assets = Util.getAssetsText(photoCount, videoCount);
            context.put("user", names);
            context.put("assets", assets);
            highlights.add(names);
            highlights.add(assets);
        } else if (notification.kind(States.notificationType.sharedPhotoLocal)) {
            if (friend == null) return null;
            String name = friend.getFirstName();
            // An id starting with generated_swap_ marks the card as swapped, any other as shared;
            // a friend without a first name sets neither flag, which picks the shared title.
            if (name != null && !name.isEmpty()) {
                context.put("user", name);
                if (notification.notificationId != null && notification.notificationId.startsWith("generated_swap_")) {
                    this.hasSwapped = true;
                } else {
                    this.userHasShared = true;
                }
            }
            titleText = this.hasSwapped
                    ? Util.getString(R.string.outbox_message_done_swapped)
                    : Util.getString(R.string.outbox_message_done_shared);
            List<String> items = JsonUtil.toList(notification.getItems());
            // Counts are the number of item ids found active in the Photo and Video tables.
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();
            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
        } else if (notification.kind(States.notificationType.friendTravellingRequested)) {
            if(notification.targetType(States.targetType.trip)) {
                hasRequested = true;
                trip = notification.getTrip();

                if(friend == null)
                    return null;

                friendsList.clear();
                friendsList.add(friend);
                this.totalFriends = friendsList.size();

                // Like friendTravelling, a trip that is already stored locally needs no card.
                if (trip != null)
                    return null;

                actionComplete = false;
                shouldRemind = false;

                // reminderState is recomputed through updateReminderStateAfterRemind before the
                // switch, so the computation at the start is not what decides this card.
                notification.updateReminderStateAfterRemind();
                switch (notification.reminderState) {
                    case Notification.ABLE_TO_REMIND:
                        shouldRemind = true;
                        titleText = Util.getString(R.string.outbox_title_friend_travelling_remind);
                        this.button2Text = Util.getString(R.string.remind);
                        break;
                    case Notification.ALREADY_REMINDED:
                        titleText = Util.getString(R.string.outbox_title_friend_travelling_reminded);
                        this.button2Text = Util.getString(R.string.reminded);
                        break;
                    default:
                        button2Text = Util.getString(R.string.requested);
                        titleText = Util.getString(R.string.outbox_title_friend_travelling_requested);
                        break;
                }

                this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.createdAt);
                userAvatars.add(friend);
                String location;
                try {
                    JSONObject messageObject = new JSONObject(notification.message);
                    photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                    videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                    location = JsonUtil.safeJsonString(messageObject, "loc");
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                    return null;
                }
                // The friend's full name is the cover title, and zero counts from the message give
                // no card.
                String name = friend.name;
                nCoverTitle = name;
                if (photoCount > 0 || videoCount > 0) {
                    context.put("user", name);
                    context.put("location", location);
                    context.put("assets", Util.getAssetsText(photoCount, videoCount));
                    highlights.add(name);
                    highlights.add(location);
                }
                else return null;
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.friendTravellingRequestedLocal)) {
            if(notification.targetType(States.targetType.trip)) {
                hasRequested = true;
                titleText = Util.getString(R.string.outbox_message_done_requested);

                // A JSON error is reported but the card stays, with zero counts and no "user" or
                // "assets" values.
                try {
                    JSONObject messageObject = new JSONObject(notification.message);
                    photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                    videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                    context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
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
        } else if (notification.isDiscoverRealtime()) {
            // Realtime discovery cards need the friend; the cover title adds "and N others" for
            // several items.
            int number = notification.getItems().length();
            if (friend == null) return null;
            String name = friend.getFirstName();
            if (TextUtils.isEmpty(name)) name = "";
            nCoverTitle = number > 1 && !TextUtils.isEmpty(name) ? name + Util.getPluralOthers(number - 1) : name;
            titleText = Util.getString(R.string.shoto_notification_message_discover_realtime);
        } else if (notification.kind(States.notificationType.friendJournalCard)) {
            titleText = Util.getString(R.string.notification_title_friend_journal);
            if (!notification.targetType(States.targetType.album) || notification.getItems() == null)
                return null;
            JSONArray itemsArray = notification.getItems();
            List<String> items = JsonUtil.toList(itemsArray);
            if (itemsArray.length() == 0) return null;
            String currentUserId = Constants.user_id();
            // Only assets owned by someone other than the current user are counted, and none ends
            // the card.
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(items),
                    "Status = 'active' AND UserId !=" + quoted(currentUserId)).size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(items),
                    "Status = 'active' AND UserId !=" + quoted(currentUserId)).size();
            if (photoCount <= 0 && videoCount <= 0) return null;
            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
            // Up to 3 covers come from the item ids, and the first cover's album gives the cover
            // title and date range.
            String itemIds = placeholders(items.size());
            Object[] itemArgs = items.toArray();
            this.coverAssets.clear();
            List<Photo> photos = new Select().from(Photo.class)
                    .where("Status = 'active' AND PhotoId IN(" + itemIds + ")", itemArgs)
                    .limit(3)
                    .execute();
            this.coverAssets.addAll(photos);
            if (photos.size() < 3) {
                List<Video> videos = new Select().from(Video.class)
                        .where("Status = 'active' AND VideoId IN(" + itemIds + ")", itemArgs)
                        .limit(3 - photos.size())
                        .execute();
                this.coverAssets.addAll(videos);
            }
            if (!this.coverAssets.isEmpty()) {
                this.album = this.coverAssets.get(0).getAlbum();
                if (this.album != null) {
                    this.nCoverTitle = this.album.getTruncatedTitle();
                    this.nCoverSubtitle = this.album.getFormattedDateRange();
                }
            }
        } else if (notification.kind(States.notificationType.journalCard)) {
            this.userHasShared = true;
            // Seen journals count as done and take the seen title; unseen ones take the reminder
            // title.
            if (notification.viewStatus(States.notificationViewStatus.seen)) {
                actionComplete = true;
                titleText = Util.getString(R.string.outbox_message_reminder_seen_share);
            } else {
                actionComplete = false;
                titleText = Util.getString(R.string.outbox_message_reminder_unseen_share);
            }
            List<String> items = JsonUtil.toList(notification.getItems());
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();

            // Zero active items among the notification ids gives no card.
            if (photoCount <= 0 && videoCount <= 0) return null;

            context.put("assets", Util.getAssetsName(photoCount, videoCount));
            context.put("user", friend != null ? friend.name : Util.getString(R.string.your_friend));
        } else if (notification.kind(States.notificationType.journalCardLocal)) {
            this.userHasShared = true;
            titleText = Util.getString(R.string.shoto_feed_message_journal_shared);
            JSONArray itemsArray = notification.getItems();
            List<String> items = JsonUtil.toList(itemsArray);
            photoCount = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();
            videoCount = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", new ModelUtil.ParamsList(items), "Status = 'active'").size();

            if (photoCount <= 0 && videoCount <= 0) return null;

            context.put("assets", Util.getAssetsText_C(photoCount, videoCount));

            if (friend != null)
                context.put("user", friend.getFirstName());
            else
                context.put("user", Util.getString(R.string.your_friend));
        } else if(notification.kind(States.notificationType.swapCompleteLocal)) {
            // A swap-complete card only needs the album to exist locally.
            if(notification.getAlbum() == null)
                return null;
            titleText = Util.getString(R.string.feed_swap_complete_magic_card_subtitle);
        } else if (notification.kind(States.notificationType.genericCard)) {
            try {
                // The card is described by the generic_card_data object inside the message JSON;
                // an empty message or bad JSON gives no card.
                if (TextUtils.isEmpty(notification.message)) return null;
                JSONObject rootObj = new JSONObject(notification.message);
                JSONObject jsonObj = JsonUtil.safeJsonObject(rootObj, "generic_card_data");
                String title = JsonUtil.safeJsonString(jsonObj, "title");
                this.nCardSubtitle = JsonUtil.safeJsonString(jsonObj, "subtitle");
                String imageUrl = JsonUtil.safeJsonString(jsonObj, "image_url");
                JSONObject extrasObj = JsonUtil.safeJsonObject(jsonObj, "extras");
                JSONArray actionsArr = JsonUtil.safeJsonArray(jsonObj, "actions");
                boolean hasRewardsAction = false;
                // A rewards action hides the whole card when Util.showRewards() is false.
                for (int a = 0; a < actionsArr.length();  a++) {
                    JSONObject actionJSON = actionsArr.getJSONObject(a);
                    String actionType = JsonUtil.safeJsonString(actionJSON, "type");
                    if (!TextUtils.isEmpty(actionType) && (actionType.equals(States.genericActionTypes.rewards.value()))) {
                        hasRewardsAction = true;
                        break;
                    }
                }
                if (hasRewardsAction && !Util.showRewards())
                    return null;
                this.friendsList.clear();
                List<Photo> photos = new ArrayList<>();
                List<Video> videos = new ArrayList<>();
                List<Album> albums = new ArrayList<>();
                // Each extras array is saved into its table through updateOrCreate, so this parse
                // writes to the database; photos and videos become covers, friends fill
                // friendsList and faces add their ids to faceIds.
                if (extrasObj != null && extrasObj.length() > 0) {
                    JSONArray photosArr = JsonUtil.safeJsonArray(extrasObj, "photos");
                    JSONArray videosArr = JsonUtil.safeJsonArray(extrasObj, "videos");
                    JSONArray albumsArr = JsonUtil.safeJsonArray(extrasObj, "albums");
                    JSONArray friendsArr = JsonUtil.safeJsonArray(extrasObj, "friends");
                    JSONArray facesArr = JsonUtil.safeJsonArray(extrasObj, "faces");

                    for (int p = 0, j = photosArr.length(); p < j; p++) {
                        JSONObject itemJson = photosArr.getJSONObject(p);
                        Photo photo = Photo.updateOrCreate(JsonUtil.convertJson(itemJson));
                        photos.add(photo);
                    }
                    for (int p = 0, j = albumsArr.length(); p < j; p++) {
                        JSONObject itemJson = albumsArr.getJSONObject(p);
                        Album album = Album.updateOrCreate(JsonUtil.convertJson(itemJson));
                        albums.add(album);
                    }
                    for (int p = 0, j = videosArr.length(); p < j; p++) {
                        JSONObject itemJson = videosArr.getJSONObject(p);
                        Video video = Video.updateOrCreate(JsonUtil.convertJson(itemJson));
                        videos.add(video);
                    }
                    for (int p = 0, j = friendsArr.length(); p < j; p++) {
                        JSONObject itemJson = friendsArr.getJSONObject(p);
                        Friend myFriend = Friend.updateOrCreate(JsonUtil.convertJson(itemJson));
                        friendsList.add(myFriend);
                    }
                    for (int p = 0, j = facesArr.length(); p < j; p++) {
                        JSONObject itemJson = facesArr.getJSONObject(p);
                        Face face = Face.updateOrCreate(JsonUtil.convertJson(itemJson));
                        this.faceIds.add(face.faceId);
                    }
                }

                this.coverAssets.clear();
                this.coverAssets.addAll(photos);
                this.coverAssets.addAll(videos);
                // The card has an image when it has any cover asset or a non-empty image_url.
                this.hasGenericImage = !coverAssets.isEmpty() || !TextUtils.isEmpty(imageUrl);
                titleText = title;
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (notification.kind(States.notificationType.FBLocal)) {
            // The Facebook card's cover title and text depend on whether a Facebook profile is
            // connected.
            if(SocialProfile.isConnectedToFacebook()) {
                nCoverTitle = Util.getString(R.string.shoto_feed_dyk_fb_connected_title);
                titleText = Util.getString(R.string.shoto_feed_message_fb_connected);
            } else {
                nCoverTitle = Util.getString(R.string.shoto_feed_dyk_fb_title);
                titleText = Util.getString(R.string.shoto_feed_message_fb_not_connected);
            }
        } else if (notification.kind(States.notificationType.appRatingLocal)) {
            titleText = Util.getString(R.string.shoto_feed_message_rate_us);
            nCoverTitle = Util.getString(R.string.shoto_feed_dyk_rate_us_title);
        } else if (notification.kind(States.notificationType.requestPhotos)) {
            titleText = Util.getString(R.string.album_match_card_request_photos_title);
            // Photo requests need the friend and non-zero pc/vc counts; the album is looked up
            // only when album_id is present, and any exception ends the card.
            if (friend == null) return null;
            this.nCoverTitle = "";
            this.nCoverSubtitle = "";
            try {
                JSONObject messageObject = new JSONObject(notification.message);
                photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                String name = JsonUtil.safeJsonString(messageObject, "album_title");
                String id = JsonUtil.safeJsonString(messageObject, "album_id");

                this.nCoverSubtitle = name;
                if (!TextUtils.isEmpty(id)) {

                    this.album  = (Album)new Select()
                            .from(Album.class)
                            .where("Status = ? AND AlbumId = ?", States.status.active.value(), id)
                            .executeSingle();
                }
                if (photoCount <= 0 && videoCount <= 0) return null;
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }
            context.put("user", friend.getFirstName());
        } else if (notification.kind(States.notificationType.activityLog)) {
            // The friend comes from targetId, not from the notification's friend.
            friend = Friend.searchByOtherId(notification.targetId);
            if (friend == null) return null;
            this.nCoverTitle = "";
            this.nCoverSubtitle = "";
            try {
                JSONObject messageObject = new JSONObject(notification.message);
                photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                if (photoCount <= 0 && videoCount <= 0) return null;
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }

            // The action counts as done when a valid album-invite, photos-added, trip-invite or
            // trip-photos-added notification from this friend was created after this one.
            String queryInteractions = ModelUtil.makeQuery(new String[]{
                    States.notificationType.albumInvite.value(),
                    States.notificationType.photosAdded.value(),
                    States.notificationType.tripInvite.value(),
                    States.notificationType.tripPhotosAdded.value(),
            });
            queryInteractions = "UpdatedRecently = ? AND (Kind IN (" +
                    queryInteractions + ")) AND SubjectId = ? AND CreatedAt > ?";
            actionComplete = new Select().from(Notification.class)
                    .where(queryInteractions, States.notificationState.valid.value(), friend.otherId, notification.createdAt)
                    .exists();
            titleText = actionComplete
                    ? Util.getString(R.string.outbox_message_reminder_action_complete_peek)
                    : Util.getString(R.string.outbox_message_reminder_unseen_peek);
            if (friend != null) {
                context.put("user", friend.getFirstName());
                context.put("assets", Util.getAssetsText(photoCount, videoCount));
            } else {
                return null;
            }
        } else if (notification.kind(States.notificationType.inAppAction)) {
            try {
                // Delta targets give no card; user targets need the friend, and the version check
                // below can hide the card.
                if(notification.targetType(States.targetType.delta))
                    return null;
                else if (notification.targetType(States.targetType.user)) {
                    if (friend == null) return null;
                    titleText = Util.getString(R.string.outbox_title_friend_is_back_on_shoto);
                    String versionName = JsonUtil.safeJsonString(new JSONObject(notification.message), "version_name");
                    if (!TextUtils.isEmpty(versionName)) {
                        String currentVersionName = Util.getAppVersionName(Util.getAnyContext());
                        // Versions are compared part by part, numerically where the parts are
                        // numbers. An installed version equal to or above versionName hides the
                        // card, and "1.10" compares above "1.9".
                        if (compareVersionNames(currentVersionName, versionName) >= 0) {
                            return null;
                        }
                    }
                    userAvatars.add(friend);
                    context.put("user", friend.getFirstName());
                    highlights.add(friend.getFirstName());
                } else {
                    return null;
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (notification.kind(States.notificationType.autoHiddenPhotosLocal)) {
            // The message is prefixed to the fixed auto-hide text, and both cover texts are
            // blanked.
            titleText = notification.message + " " + Util.getString(R.string.shoto_feed_auto_hide_card_message);
            nCoverTitle = "";
            nCoverSubtitle = "";
        } else if (notification.kind(States.notificationType.facePhotosRequested)) {
            userAvatars.add(friend);
            try {
                JSONObject messageObject = new JSONObject(notification.message);
                photoCount = JsonUtil.safeJsonInt(messageObject, "pc");
                videoCount = JsonUtil.safeJsonInt(messageObject, "vc");
                String albumName = JsonUtil.safeJsonString(messageObject, "album_title");
                String id = JsonUtil.safeJsonString(messageObject, "album_id");
                this.nCoverSubtitle = TimeUtil.formatDateFromISOString(notification.lastUpdated);

                if (!TextUtils.isEmpty(id)) {
                    this.album = (Album) new Select()
                            .from(Album.class)
                            .where("Status = ? AND AlbumId = ?", States.status.active.value(), id)
                            .executeSingle();
                }
                List<String> items = JsonUtil.toList(notification.getItems());
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(items));
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(items));
                // Any item already stored locally, in any status, means there is nothing left to
                // request, so no card.
                if (photos.size() + videos.size() > 0) return null;
                if (photoCount <= 0 && videoCount <= 0) return null;

                actionComplete = false;
                // The reminder state is refreshed, then picks between Remind, Reminded and
                // Requested together with shouldRemind and actionComplete.
                notification.updateReminderStateAfterRemind();
                switch (notification.reminderState) {
                    case Notification.ABLE_TO_REMIND:
                        shouldRemind = true;
                        titleText = Util.getString(R.string.activity_title_swap_not_shared_back);
                        this.button2Text = Util.getString(R.string.remind);
                        break;
                    case Notification.ALREADY_REMINDED:
                        actionComplete = true;
                        shouldRemind = false;
                        titleText = Util.getString(R.string.you_reminded_user_to_share_photos);
                        this.button2Text = Util.getString(R.string.reminded);
                        break;
                    default:
                        shouldRemind = false;
                        actionComplete = false;
                        titleText = Util.getString(R.string.you_requested_user_to_share_photos);
                        button2Text = Util.getString(R.string.requested);
                        break;
                }
                String name;
                if (friend ==  null) {
                    name = Util.getString(R.string.your_friend);
                } else {
                    name = friend.getFirstName();
                }
                String assets = Util.getAssetsText(photoCount, videoCount);
                context.put("user", name);
                context.put("assets", assets);
                context.put("album_name", albumName);
                highlights.add(name);
                highlights.add(assets);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                return null;
            }
        } else if (notification.kind(States.notificationType.facePhotosReminder)) {
            String requestedTitle = Util.getString(R.string.outbox_title_requested_photos);
            titleText = requestedTitle;
            this.userAvatars.add(friend);
            try {
                // Counts are the active items found locally; the album comes from targetId, and a
                // missing album or zero counts end the card.
                List<String> items = JsonUtil.toList(notification.getItems());
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(items));
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(items));
                this.photoCount = photos.size();
                this.videoCount = videos.size();
                if (photoCount <= 0 && videoCount <= 0) return null;
                myAssets.addAll(photos);
                myAssets.addAll(videos);

                this.album = Album.searchByAlbumId(notification.targetId);
                if (this.album == null) return null;
                String albumName = this.album.title;
                if (albumName == null || albumName.isEmpty())
                    albumName = this.album.getName();

                this.button2Text = Util.getString(R.string.share);
                // Share is always the button; a reminded notification gets the reminded title.
                if (notification.reminderState == Notification.ALREADY_REMINDED) {
                    titleText = Util.getString(R.string.outbox_title_friend_reminded_to_share_photos_from_album);
                }
                String name = friend != null ? friend.getFirstName() : Util.getString(R.string.your_friend);
                String assets = Util.getAssetsText(photoCount, videoCount);
                context.put("user", name);
                context.put("assets", assets);
                context.put("album_name", albumName);
                this.friendsList.add(friend);
                highlights.add(name);
                highlights.add(assets);
            } catch (Exception e) {
                // the card is still shown with the title chosen so far
                ExceptionHandler.sendException(e);
            }
        } else if (notification.kind(States.notificationType.sharedPhotosAction)) {
            if (friend == null) return null;
            this.album = notification.getAlbum();
            if (this.album == null) return null;
            this.share = null;

            // The share is the friend's active share for the album, or for any trip album, and
            // swapped means it was recommended with at least one recommended item.
            if (notification.targetType(States.targetType.album)) {
                this.share = (Share) new Select().from(Share.class)
                        .where("Status = 'active' AND AlbumId = ? AND OtherId = ?", notification.targetId, friend.otherId)
                        .orderBy("UpdatedAt DESC")
                        .executeSingle();
                this.hasSwapped = share != null && share.wasRecommended() && (this.share.getRecommendedPhotosCount() + this.share.getRecommendedVideosCount()) > 0;
            } else if (notification.targetType(States.targetType.trip)) {
                Trip trip = notification.getTrip();
                List<Object> shareArgs = new ArrayList<Object>(trip.getAlbumIds());
                shareArgs.add(friend.otherId);
                this.share = (Share) new Select().from(Share.class)
                        .where("Status = 'active' AND AlbumId IN(" + placeholders(shareArgs.size() - 1) + ") AND OtherId = ?",
                                shareArgs.toArray())
                        .executeSingle();
                this.hasSwapped = share != null && share.wasRecommended() && (this.share.getRecommendedPhotosCount() + this.share.getRecommendedVideosCount()) > 0;
            }
            if(!hasSwapped)
                userHasShared = true;

            boolean hasRemindedOnce;
            try {
                // hasRemindedOnce is read from the message JSON and defaults to false when it
                // cannot be read.
                hasRemindedOnce = JsonUtil.safeJsonBool(JsonUtil.safeJsonObject(notification.message), "hasRemindedOnce", false);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                hasRemindedOnce = false;
            }
            // The friend has shared back when the share was recommended and requested and the
            // friend has an active photo, or else video, in the album updated after requestedAt.
            if(this.share != null) {
                if (this.share.wasRecommended() && this.share.requested()) {
                    friendShared = new Select().from(Photo.class).where("Status = ? AND AlbumId = ? AND UserId = ? AND UpdatedAt > ?",
                            States.status.active.value(),
                            this.share.albumId,
                            this.share.otherId,
                            this.share.requestedAt)
                            .exists();
                    if (!friendShared)
                        friendShared = new Select().from(Video.class).where("Status = ? AND AlbumId = ? AND UserId = ? AND UpdatedAt > ?",
                                States.status.active.value(),
                                this.share.albumId,
                                this.share.otherId,
                                this.share.requestedAt)
                                .exists();
                }

                // Counts come from the share and fall back to the active items when both are zero;
                // still zero deletes the notification with cleanDelete.
                this.photoCount = this.share.getRecommendedPhotosCount();
                this.videoCount = this.share.getRecommendedVideosCount();
            }
            List<String> items = JsonUtil.toList(notification.getItems());
            List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(items));
            List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(items));

            this.myAssets.clear();
            this.myAssets.addAll(photos);
            this.myAssets.addAll(videos);
            sortAssets(this.myAssets);
            if(this.photoCount == 0 && this.videoCount == 0) {
                this.photoCount = photos.size();
                this.videoCount = videos.size();
            }

            if(this.photoCount + this.videoCount == 0) {
                notification.cleanDelete();
                return null;
            }

            if (friendsList.size() == 0)
                this.friendsList.add(friend);

            shouldRemind = false;
            boolean haveSeen = notification.viewStatus(States.notificationViewStatus.seen);

            // When swapped and the friend has already shared back, the notification is marked seen
            // and no card is shown. Otherwise the title is swap, with Remind offered once the wait
            // has passed and no reminder was sent.
            if (hasSwapped) {
                titleText = Util.getString(R.string.activity_title_swap);
                if(friendShared) {
                    actionComplete = true;
                    button2Text = "";
                    notification.markAsSeen();
                    return null;
                }
                // allow a reminder two minutes after the share was updated
                if (!hasRemindedOnce && share != null && TimeUtil.timeDiff(TimeUtil.getISODate(), (share.updatedAt), TimeUnit.MILLISECONDS) > NotificationPresenter.TIME_TO_SHOW_REMIND) {
                    shouldRequest = true;
                    shouldRemind = true;
                    button2Text = Util.getString(R.string.remind);
                    titleText = Util.getString(R.string.activity_title_swap_not_shared_back);
                }
                actionComplete = false;
            } else {
                // Unswapped shares are hidden until TIME_TO_SHOW_REMIND has passed since creation,
                // then show viewed or not-viewed titles.
                if(TimeUtil.timeDiff(TimeUtil.getISODate(), notification.createdAt, TimeUnit.MILLISECONDS) < NotificationPresenter.TIME_TO_SHOW_REMIND) {
                    return null;
                }
                if (haveSeen) {
                    titleText = Util.getString(R.string.activity_title_viewed_photos);
                    actionComplete = true;
                    button2Text = "";
                } else {
                    String notViewedTitle = Util.getString(R.string.outbox_title_not_viewed_photos);
                    if(!TextUtils.isEmpty(notification.remindedAt)) {
                        notViewedTitle = Util.getString(R.string.outbox_title_reminded_view);
                        button2Text = Util.getString(R.string.reminded);
                        shouldRemind = false;
                    } else if (!hasRemindedOnce && share != null) {
                        shouldRemind = true;
                        button2Text = Util.getString(R.string.remind);
                    }
                    titleText = notViewedTitle;
                    actionComplete = false;
                }
            }
            String name;
            if (friend != null) {
                name = friend.name;
                userAvatars.add(friend);
            } else {
                name = Util.getString(R.string.your_friend);
            }
            String assets = Util.getAssetsText(photoCount, videoCount);
            context.put("user", name);
            context.put("assets", assets);
            String album_title = this.album.title;
            context.put("album_name", TextUtils.isEmpty(album_title) ? this.album.name : album_title);
            highlights.add(name);
            highlights.add(assets);

            // The reminder state is applied last and overrides earlier button and title choices:
            // waiting shows Requested and done, able shows Remind, already reminded shows
            // Reminded.
            if(notification.reminderState == Notification.UNABLE_TO_REMIND) {
                button2Text = Util.getString(R.string.requested);
                actionComplete = true;
            } else  if(notification.reminderState == Notification.ABLE_TO_REMIND) {
                button2Text = Util.getString(R.string.remind);
                titleText = hasSwapped ? Util.getString(R.string.outbox_title_not_shared_back) : haveSeen ? Util.getString(R.string.activity_title_viewed_photos) : Util.getString(R.string.outbox_title_not_viewed_photos);
                actionComplete = false;
            } else if(notification.reminderState == Notification.ALREADY_REMINDED) {
                button2Text = Util.getString(R.string.reminded);
                actionComplete = true;
                if (haveSeen) {
                    titleText = Util.getString(R.string.outbox_title_not_viewed_photos_reminded);
                } else if (hasSwapped) {
                    titleText = Util.getString(R.string.you_reminded_user_to_share_photos);
                }
            }
        } else if (notification.kind(States.notificationType.sharedPhotoReminder)) {
            titleText = Util.getString(R.string.outbox_title_reminded_to_view);

            // Reminders need the friend and the album; the newest recommended share for that
            // friend in the album is taken.
            friend = notification.getFriend();
            if (friend == null) return null;
            this.album = notification.getAlbum();
            if (this.album == null) return null;
            friendsList.add(friend);
            share = (Share) new Select()
                    .from(Share.class)
                    .where("CreatedStatus = 'recommended' AND AlbumId = ? AND OtherId = ?",
                            notification.targetId,
                            friend.otherId)
                    .orderBy("UpdatedAt DESC")
                    .executeSingle();
            this.hasSwapped = this.share != null && this.share.requested() && (this.share.getRecommendedPhotosCount() + this.share.getRecommendedVideosCount()) > 0;

            // A share that is not swapped shows the locked request titles with a Share button,
            // while a swapped one gives no card.
            if(share != null && !hasSwapped) {
                hiddenPhotos = true;
                titleText = Util.getString(R.string.outbox_title_requested_photos);
                if (notification.reminderState == Notification.ALREADY_REMINDED) {
                    titleText = Util.getString(R.string.outbox_title_reminded_to_share_photos);
                }
                button2Text = Util.getString(R.string.share);
            } else if (hasSwapped) {
                return null;
            }

            // A recommended share records its id on the notification and fills myAssets with the
            // user's own active album assets; with no share at all, myAssets holds the active
            // notification items and those counts are copied into photoCount and videoCount.
            if (share != null) {
                if(share.wasRecommended()) {
                    notification.setLockedPhotosShareId(this.share.shareId);
                    context.put("user", friend.getFancyName());
                    List<Photo> myPhotos = new Select()
                            .from(Photo.class)
                            .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                    this.album.albumId, Constants.user_id())
                            .execute();
                    this.myAssets.addAll(myPhotos);
                    this.myPhotoCount = myPhotos.size();
                    List<Video> myVideos = new Select()
                            .from(Video.class)
                            .where("Status = 'active' AND AlbumId = ? AND UserId = ?", this.album.albumId, Constants.user_id())
                            .execute();
                    this.myAssets.addAll(myVideos);
                    this.myVideoCount = myVideos.size();
                }
            } else {
                button2Text = Util.getString(R.string.view);
                titleText = Util.getString(R.string.outbox_title_reminded_to_view);
                Set<String> items = JsonUtil.toSet(notification.getItems());
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(items));
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(items));
                this.myAssets.addAll(photos);
                this.myPhotoCount = photos.size();
                this.myAssets.addAll(videos);
                this.myVideoCount = videos.size();
                this.photoCount = myPhotoCount;
                this.videoCount = myVideoCount;
            }
            if (this.album == null) return null;
            // The assets text always uses the user's own counts, and the fancy name is both the
            // "user" value and a highlight.
            String assets = Util.getAssetsText(myPhotoCount, myVideoCount);
            context.put("user", friend.getFancyName());
            context.put("assets", assets);
            String album_title = this.album.title;
            context.put("album_name", TextUtils.isEmpty(album_title) ? this.album.name : album_title);
            highlights.add(friend.getFancyName());
            highlights.add(assets);
            userAvatars.addAll(friendsList);
        } else if (notification.kind(States.notificationType.new_photos_added)) {

            Album album = notification.getAlbum();
            if (album == null) return null;
            Set<String> chosenFriendIds = new HashSet<>();
            List<Share> allShares = album.getAllShares();

            int recommendedPhotos = 0;
            int recommendedVideos = 0;
            // Recommended counts are summed over all album shares, and friends with at least one
            // item are chosen. A chosen, active, requested share whose timeDiff from lastUpdated
            // to requestedAt in minutes is zero or less cancels the card.
            for(Share share : allShares) {
                if(share.wasRecommended()) {
                    recommendedPhotos += share.getRecommendedPhotosCount();
                    recommendedVideos += share.getRecommendedVideosCount();

                    boolean includeNewPhotos = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0;
                    if(includeNewPhotos)
                        chosenFriendIds.add(share.otherId);
                    if(includeNewPhotos && share.status(States.status.active) && share.requested() && TimeUtil.timeDiff(notification.lastUpdated, share.requestedAt, TimeUnit.MINUTES) <= 0.0F)
                        return null;
                }
            }
            photoCount = recommendedPhotos;
            videoCount = recommendedVideos;
            int total = recommendedPhotos + recommendedVideos;
            // Shares without any recommended item set isFaceCard and return null, so the flag is
            // visible on this object even without a card.
            if (total == 0 && allShares.size() > 0) {
                this.isFaceCard = true;
                return null;
            }
            if (total <= 0 || allShares.size() <= 0)
                return null;
            this.hasSwapped = true;

            List<Friend> list = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(chosenFriendIds));
            this.totalFriends = list.size();
            this.friendsList.addAll(list);
            if(this.friendsList.isEmpty())
                return null;
            titleText = Util.getString(R.string.activity_title_new_photos);
            this.myAssets.clear();

            String chosenUserId = Constants.user_id();
            Set<String> items = JsonUtil.toSet(notification.getItems());
            String where = "Status = 'active' AND AlbumId = " + quoted(album.albumId) + " AND UserId = " + quoted(chosenUserId);
            // The user's own assets are those among the notification items, in this album and
            // owned by the current user; their counts replace the recommended totals.
            List<Photo> chosenPhotos = ModelUtil.searchIn(Photo.class, "PhotoId", where, new ModelUtil.ParamsList(items));
            myAssets.addAll(chosenPhotos);
            List<Video> chosenVideos = ModelUtil.searchIn(Video.class, "VideoId", where, new ModelUtil.ParamsList(items));
            myAssets.addAll(chosenVideos);
            this.myPhotoCount = chosenPhotos.size();
            this.myVideoCount = chosenVideos.size();
            photoCount = myPhotoCount;
            videoCount = myVideoCount;
            sortAssets(this.myAssets);

            if (this.myAssets.isEmpty())
                return null;

            String friendName = Util.getString(R.string.you);
            String name;
            // One friend gives "You and Ann"; three give "You, Ann" plus getPluralOthers(2), while
            // name becomes "Ann" plus getPluralOthers(2).
            if (totalFriends == 1) {
                friend = list.get(0);
                name = friend.getFirstName();
                friendName = friendName + " " + Util.getString(R.string.and_sp_char) + " " + name;
            } else if (totalFriends > 1) {
                friend = list.get(0);
                String firstName = friend.getFirstName();
                friendName = friendName + ", " + firstName;
                friendName += Util.getPluralOthers(totalFriends - 1);
                name = firstName + Util.getPluralOthers(totalFriends - 1);
            } else {
                name = "";
            }
            DynamicLabel.Context dateContext = new DynamicLabel.Context();
            dateContext.put("date", notification.getFormattedDate());

            this.nCoverSubtitle = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), dateContext).getBody();

            DynamicLabel.Context subContext = new DynamicLabel.Context();
            subContext.put("users", friendName);
            List<String> subHighlights = new ArrayList<>();
            subHighlights.add(friendName);
            subHighlights.add(Util.getString(R.string.share).toLowerCase());
            nCardSubtitleSpan = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_message), subContext).getHighlights(1, subHighlights);

            // The preposition slot takes "of" or "with" from isFaceCard.
            context.put("preposition", Util.getString(isFaceCard ? R.string.of : R.string.with));
            context.put("user", name);
            context.put("count", Integer.toString(photoCount + videoCount));
            highlights.add(name);
        } else if (notification.kind(States.notificationType.request_new_photos)) {
            // request_new_photos never produces a card.
            return null;
        } else if (notification.kind(States.notificationType.face_tagged_photos)) {
            // Tagged-photo cards need a friend and a subject other than the current user, plus an
            // album in which the current user has own assets.
            if (friend == null || Constants.user_id().equals(notification.subjectId)) return null;
            this.album = notification.getAlbum();
            if (this.album == null || this.album.getNormalAssetCount(Constants.user_id(), false) <= 0) return null;

            // A recommended share for that friend with at least one item already covers these
            // photos, so the card is skipped.
            Share recommendedShare = (Share) new Select()
                    .from(Share.class)
                    .where("CreatedStatus = ? AND AlbumId = ? AND OtherId = ?",
                            States.status.recommended.value(), notification.targetId, friend.otherId)
                    .orderBy("UpdatedAt DESC")
                    .executeSingle();
            if (recommendedShare != null
                    && (recommendedShare.getRecommendedPhotosCount() + recommendedShare.getRecommendedVideosCount()) > 0) {
                return null;
            }

            this.share = (Share) new Select()
                    .from(Share.class)
                    .where("OtherId = ? AND AlbumId = ?",
                            notification.subjectId, notification.targetId)
                    .executeSingle();

            Set<String> allPhotos = JsonUtil.toSet(notification.getItems());

            // The card is also skipped when the subject's share for the album is active and holds
            // any of the tagged photo ids.
            if (this.share != null) {
                boolean containsTaggedPhoto = false;
                for (String photoId : this.share.getPhotoIdSet()) {
                    if (allPhotos.contains(photoId)) {
                        containsTaggedPhoto = true;
                        break;
                    }
                }
                if (containsTaggedPhoto && this.share.active()) return null;
            }

            this.isFaceCard = true;

            // myPhotoCount is the raw tagged item count, while myAssets holds only the items found
            // active locally.
            myPhotoCount = notification.getItems().length();
            myVideoCount = 0;

            if (myPhotoCount + myVideoCount == 0) return null;

            this.totalFriends = 1;
            this.friendsList.add(friend);
            titleText = Util.getString(R.string.activity_title_share_tagged_photos);
            this.myAssets.clear();

            List<Photo> allMyPhotos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(allPhotos));
            myAssets.addAll(allMyPhotos);
            sortAssets(myAssets);
            if (myAssets.isEmpty())
                return null;

            DynamicLabel.Context dateContext = new DynamicLabel.Context();
            dateContext.put("date", this.album.getFormattedDateRange());

            this.nCoverSubtitle = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), dateContext).getBody();

            String name = friend.getFirstName();
            if (TextUtils.isEmpty(name))
                name = Util.getString(R.string.your_friend);

            // The subtitle names the pair, e.g. "You and Ann", with "your friend" standing in for
            // an empty name.
            String friendName = Util.getString(R.string.you) + " " + Util.getString(R.string.and_sp_char) + " " + name;

            DynamicLabel.Context subContext = new DynamicLabel.Context();
            subContext.put("users", friendName);
            List<String> subHighlights = new ArrayList<>();
            subHighlights.add(friendName);
            subHighlights.add(Util.getString(R.string.share).toLowerCase());
            nCardSubtitleSpan = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_message), subContext).getHighlights(1, subHighlights);

            context.put("user", name);
            context.put("count", Integer.toString(myPhotoCount));
            highlights.add(name);
        } else if (notification.kind(States.notificationType.faces_found)) {
            // faces_found and mediaCreated use the parent class's activity label as is.
            return super.getLabelForActivity(notification);
        } else if (notification.kind(States.notificationType.mediaCreated)) {
            return super.getLabelForActivity(notification);
        } else {
            return null;
        }

        // Every branch that falls through gets here; a null title means no label.
        if (titleText == null) return null;
        // The pair carries the friend as it stands after the branch, which some branches replaced;
        // highlights are drawn in R.color.text_color_def.
        return new Pair<>(friend, new DynamicLabel(dynamicId, titleText, context).getHighlights(R.color.text_color_def, 1, highlights));
    }

    /**
     * Returns count "?" marks joined by commas for an IN list: 3 gives "?,?,?", 0 or a negative
     * count gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) builder.append(',');
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Wraps a value as a SQL string literal and doubles any single quote inside it: it's becomes
     * 'it''s', and a null value becomes 'null'.
     */
    private static String quoted(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * The envelope found by the isEnvelope branch, or whatever setEnvelope stored last; may be
     * null.
     */
    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    /**
     * Returns the list field itself, so changes made by a caller show up in this presenter.
     */
    public List<Model> getUserAvatars() {
        return userAvatars;
    }

    /**
     * The share-and-get flag from parsing, unless setShareAndGet replaced it.
     */
    public boolean isShareAndGet() {
        return isShareAndGet;
    }

    public void setShareAndGet(boolean shareAndGet) {
        isShareAndGet = shareAndGet;
    }

    /**
     * The contact found by the invite-to-app branches; null for other kinds or when none was
     * found.
     */
    public Contact getContact() {
        return contact;
    }
}

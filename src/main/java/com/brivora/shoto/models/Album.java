/*
 * Stores a photo album as an ActiveAndroid row and answers questions about it. It looks albums up
 * by server id or row id, counts and lists their photos and videos, picks a cover, finds
 * contributors, and reads and writes JSON side data. Several columns hold JSON text: UserIds is an
 * array, Info an object, Location an array, and SmartShareSettings an object of serialized maps.
 * Getters parse that text on each call, and setters rebuild it and save. Most setters save the row
 * before posting a change event on the EventBus. Title, description and cover edits also start a
 * ModelUpdaterTask carrying only the changed field. Photo, Video and Share queries all key on the
 * AlbumId string, not the row Id.
 */
package com.brivora.shoto.models;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.share.UniqueFriendHelper;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetCollectionType;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumReadEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.Base62Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.ReadModelTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the album and asset-collection interfaces. getTargetId and getFirstAlbumId both
 * resolve to albumId, so either interface leads back to the same key.
 */
@Table(name = "Album")
public class Album extends Model implements AlbumInterface, AssetCollectionType {

    /**
     * Server-side id used as the AlbumId key in every Photo, Video and Share query. The column is
     * unique with REPLACE on conflict, so saving a second object with the same id overwrites the
     * earlier row instead of failing.
     */
    @Column(name = "AlbumId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String albumId;
    @Column(name = "Title")
    public String title;
    @Column(name = "OtherId")
    public String otherId;
    /**
     * Compared against States.status values. It defaults to empty for new objects, but
     * loadFromCursor stores whatever the column holds, which can be null for a NULL column.
     */
    @Column(name = "Status")
    public String status_2 = "";
    @Column(name = "UserId")
    public String userId;
    @Column(name = "Name")
    public String name = "";
    @Column(name = "Description")
    public String description;
    @Column(name = "Views")
    public int views;
    @Column(name = "StartedAt")
    public String startedAt;
    @Column(name = "EndedAt")
    public String endedAt;
    @Column(name = "CreatedAt")
    public String createdAt;
    /**
     * Boxed, so it can be null after loading; invited() maps null to false.
     */
    @Column(name = "Invited")
    public Boolean invited = false;
    @Column(name = "Info")
    public String info;
    @Column(name = "InternalDate")
    public String internalDate;
    @Column(name = "CoverId")
    public String coverId;
    @Column(name = "Location")
    public String location;
    /**
     * ISO time text. read() treats the album as read only when this is non-empty and
     * TimeUtil.timeDiff of it is zero or less.
     */
    @Column(name = "ReadAt")
    public String readAt;
    /**
     * JSON object text with the keys appShare, shotoShare and saveShotoSettings. The first two
     * hold Gson output stored as string values, not nested objects.
     */
    @Column(name = "SmartShareSettings")
    public String smartShareSettings;
    @Column(name = "Privacy")
    public String privacy_2 = "";
    /**
     * Boxed; shared() maps null to false.
     */
    @Column(name = "Shared")
    public Boolean shared = false;
    @Column(name = "PublicEndedAt")
    public String publicEndedAt;
    /**
     * JSON array text of user ids. It starts as an empty array, so userIds() parses it without
     * error and hasUserIds() reports no ids.
     */
    @Column(name = "UserIds")
    public String userIds = "[]";
    @Column(name = "Dismissed", notNull = true)
    public Boolean dismissed = false;
    @Expose
    public String query;
    @Expose
    public int videosCount;
    @Expose
    public int photosCount;
    /**
     * Defaults to the text value of albumTypeEnum.normal, not the enum constant itself.
     */
    protected String albumType = Album.albumTypeEnum.normal.value();

    @Column(name = "CreatedBy")
    public String createdBy = "";

    public Album() {
        super();
    }

    /**
     * Returns null for a null id without querying. Otherwise it returns the row with that AlbumId,
     * or null when there is none.
     */
    public static Album searchByAlbumId(String album_id) {
        if (album_id != null) {
            return new Select().from(Album.class).where("AlbumId = ?", album_id).executeSingle();
        } else {
            return null;
        }
    }

    /**
     * Looks up by ActiveAndroid's primary key Id, not by the server AlbumId.
     */
    public static Album searchByRawId(int id) {
        return new Select().from(Album.class).where("Id = ?", id).executeSingle();
    }

    /**
     * SQL orders the rows by StartedAt, but sortedAlbums then re-sorts them in memory by
     * getUnformattedDate. That method prefers InternalDate, so the final order can differ from the
     * SQL order.
     */
    public static List<Album> getAll(String status) {
        List<Album> albums = new ArrayList<>();
        albums = new Select().from(Album.class).orderBy("StartedAt DESC").where("Status = ?", status).execute();
        if (albums == null) {
            albums = new ArrayList<>();
        }
        return sortedAlbums(albums);
    }

    /**
     * Sorts the given list in place, newest first, and returns that same list. It compares date
     * strings as plain text, which orders correctly only when all dates share one fixed-width
     * format such as ISO. Each album needs a non-null InternalDate or StartedAt for the
     * comparison.
     */
    public static List<Album> sortedAlbums(List<Album> albums) {


        java.util.Collections.sort(albums, new java.util.Comparator<Album>() {
            public int compare(Album a1, Album a2) {
                String date1 = a1.getUnformattedDate();
                String date2 = a2.getUnformattedDate();
                return date2.compareTo(date1);
            }
        });

        return albums;
    }

    /**
     * Hidden-status albums, newest StartedAt first, passed through ModelUtil.checkNull before
     * being returned.
     */
    public static List<Album> getUsersHidden() {
        List<Album> albums = new ArrayList<>();

        albums = ModelUtil.checkNull(new Select()
                .from(Album.class)
                .where("Status = ?", States.status.hidden.value())
                .orderBy("StartedAt DESC")
                .execute());

        return albums;
    }

    /**
     * Unlike getAll, this applies no status filter and no in-memory re-sort.
     */
    public static List<Album> getAllAlbums() {
        List<Album> albums = new Select()
                .from(Album.class)
                .orderBy("StartedAt DESC")
                .execute();

        return albums;
    }

    /**
     * Reads the server id from the "id" key and reuses the stored row when one exists, so its row
     * Id is kept. albumId is assigned before update(hash), and update saves the row with the
     * merged values.
     */
    public static Album updateOrCreate(Map<String, Object> hash) {
        // Search
        String album_id = (String) hash.get("id");
        Album obj = searchByAlbumId(album_id);
        if (obj == null) {
            obj = new Album();
        }
        obj.albumId = album_id;
        obj.update(hash);
        return obj;
    }

    /**
     * Lazily creates the single placeholder album whose AlbumId and Status both hold the justTaken
     * value. The created, started and ended times all get the same creation moment. It is saved at
     * once, so later calls find this row instead of making another.
     */
    public static Album getJustTaken() {
        Album album = new Select()
                .from(Album.class)
                .where("AlbumId = ?", States.status.justTaken.value())
                .executeSingle();
        if (album == null) {
            album = new Album();
            album.name = "Just taken";
            album.status_2 = States.status.justTaken.value();
            String date = TimeUtil.getISODate();
            album.createdAt = date;
            album.startedAt = date;
            album.albumId = States.status.justTaken.value();
            album.userId = Constants.user_id();
            album.endedAt = date;
            album.save();
        }
        return album;
    }

    //gets contributors from album - defined by list of ids
    public static Set<String> getCommonFriends(Set<String> albumIds, List<AssetInterface> photos) {
        List<UniqueFriendHelper> uniqueFriendHelpers = new ArrayList<>();

        // A SetNotifier is returned only on the single-photo path; the multi-photo path returns a
        // plain HashSet.
        Set<String> commonElements = new SetNotifier<>();
        //Get active shares of the given albums
        String activeStatus = States.status.active.value();
        // The status condition is built by concatenating a States value, while the album ids go
        // through ModelUtil.ParamsList.
        List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "Status = '" +
                        activeStatus + "'",
                new ModelUtil.ParamsList(albumIds));

        int i = 0;
        for (AssetInterface photo : photos) {
            List<String> friendIds = new ArrayList<>();
            for (Share share : shares) {
                if (share.getPhotoIdSet().contains(photo.getAssetId())) {
                    commonElements.add(share.otherId);
                    friendIds.add(share.otherId);
                }
            }
            // The index i records each photo's position so the helpers line up one-to-one with the
            // photos list.
            uniqueFriendHelpers.add(new UniqueFriendHelper(i, friendIds));
            i++;
        }
        List<String> holder = new ArrayList<>();

        // The list needs at least one photo, because get(0) below reads the first helper.
        if (photos.size() == 1) {
            return commonElements;
        } else {
            holder.addAll(uniqueFriendHelpers.get(0).getFriendList());
            // Starting at index 0 intersects the first list with itself, which leaves it
            // unchanged; each later list then narrows holder.
            for (int x = 0; x < uniqueFriendHelpers.size(); x++) {
                holder.retainAll(uniqueFriendHelpers.get(x).getFriendList());
            }

            // Copying into a set removes duplicates, since a friend with two matching shares for
            // the same photo appears twice in that photo's list.
            Set<String> commonIds = new HashSet<>();
            commonIds.addAll(holder);
            return commonIds;
        }
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getVideosCount() {
        return videosCount;
    }

    public void setVideosCount(int videosCount) {
        this.videosCount = videosCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public String getAlbumType() {
        return albumType;
    }

    public void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

    /**
     * Saves before posting AlbumPrivacyChangedEvent, so listeners that reload the row see the new
     * value. Nothing is sent to the server here.
     */
    public void setPrivacy(String privacy) {
        this.privacy_2 = privacy;
        save();
        EventBus.getDefault().post(new AlbumPrivacyChangedEvent(albumId));
    }

    @Override
    public Boolean isJustTaken() {
        // Needs status_2 to be non-null; status(States.status) is the null-tolerant form of this
        // check.
        return this.status_2.equals(States.status.justTaken.value());
    }

    public Boolean hasFaces() {
        // True when at least one active photo of this album has a FaceCount above zero; exists()
        // stops at the first match.
        return new Select().from(Photo.class).where("AlbumId = ? AND Status = ? AND FaceCount > 0", albumId, States.status.active.value()).exists();
    }

    @Override
    public SpannableString getSubtitle(int photoCount) {
        // Joins the name, a dot separator and the count with singular or plural wording. A count
        // of 1 uses the photo string and 3 uses the photos string.
        String photoText = this.getName()+" "+ Util.getString(R.string.dot)+" "+photoCount+" "+(photoCount==1 ? Util.getString(R.string.photo):Util.getString(R.string.photos));
        return new SpannableString(photoText);
    }

    /**
     * Empty for invited, just-taken or viewer-less albums. Otherwise it prefers the names of other
     * users who have active assets here (contributors). It falls back to everyone in userIds when
     * nobody else has uploaded.
     */
    public String getAlbumUserNames() {
        List<String> albumUserIds = this.userIds();
        String allNames = "";

        if (this.invited() || this.isJustTaken() || albumUserIds.isEmpty()) {
            allNames = "";
        } else {
            Set<String> set = this.contributors();

            List<Friend> friends;
            if (!set.isEmpty()) {
                friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(set));
            } else {
                friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(albumUserIds));
            }

            allNames = Friend.getNames(friends);
        }
        return allNames;
    }

    /**
     * A non-empty InternalDate wins; otherwise StartedAt is used. Sorting, feed dates and the time
     * getters below all go through this choice.
     */
    public String getUnformattedDate() {
        if (internalDate != null && !internalDate.isEmpty()) {
            return this.internalDate;
        } else {
            return this.startedAt;
        }
    }

    public String getFormattedDate() {
        return TimeUtil.formatDateFromISOString(getUnformattedDate());
    }

    public String getDateForFeed() {
        return TimeUtil.getFeedDateRange(getUnformattedDate(), null);
    }

    public String getFormattedHeaderDate() {
        return TimeUtil.formatDate(getAlbumDay());
    }

    /**
     * Invited albums are dated by CreatedAt and others by StartedAt. Unlike getUnformattedDate,
     * InternalDate is ignored here.
     */
    public String getAlbumDay() {
        String date;
        if (invited()) {
            date = this.createdAt;
        } else {
            date = this.startedAt;
        }

        return date;
    }

    @Override
    public String getFormattedDateRange() {
        // Both ends go through the same formatter, so equal strings mean the album starts and ends
        // on the same shown date and only one is printed.
        String startDateString = TimeUtil.formatDateFromISOString(this.startedAt, false);
        String endDateString = TimeUtil.formatDateFromISOString(this.endedAt, false);

        if (!startDateString.equals(endDateString))
            return startDateString + " - " + endDateString;
        else
            return startDateString;
    }

    public String getTime() {
        // The pattern gives hour, a literal colon, minutes and the AM/PM marker; getHours below
        // drops the minutes and colon.
        return TimeUtil.formatDate(TimeUtil.stringToDate(getUnformattedDate()), true, "h':'mma");
    }

    public String getHours() {
        return TimeUtil.formatDate(TimeUtil.stringToDate(getUnformattedDate()), true, "ha");
    }

    /**
     * Sums RecommendedPhotosCount over this album's shares, with GROUP BY OtherId making SQLite
     * keep one share row per friend. It then subtracts the number of photos here, of any status,
     * not owned by the current user. Example: friends recommending 5 and 3 with 6 of their photos
     * stored gives 2. The id is escaped because it is spliced into raw SQL.
     */
    public int getUnseenPhotoCount() {
        String qString = "SELECT SUM(RecommendedPhotosCount) FROM (SELECT RecommendedPhotosCount FROM Share WHERE AlbumId = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(this.albumId)) + " GROUP BY OtherId)";
        return ModelUtil.getIntQuery(qString) - new Select()
                .from(Photo.class)
                .where("AlbumId = ? AND UserId != ?", this.albumId, Constants.user_id())
                .count();
    }

    @Override
    public int getPhotoCount() {
        return getPhotoCount(null, false);
    }

    /**
     * A null userId counts every active photo. Otherwise negation true counts photos not owned by
     * that user, and false counts only that user's photos. The clause comes from two fixed
     * strings, so the user id still goes in as a bound parameter.
     */
    @Override
    public int getPhotoCount(String userId, Boolean negation) {
        From query;
        if (userId == null) {
            query = new Select().from(Photo.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
        } else {
            String eQuery = "";
            if (negation) {
                eQuery = "UserId != ?";
            } else {
                eQuery = "UserId = ?";
            }

            query = new Select().from(Photo.class).where("AlbumId = ? AND Status = ? AND " + eQuery, this.albumId, States.status.active.value(), userId);
        }

        return query.count();
    }

    /**
     * Raw query giving each uploader's count of active photos, leaving out rows whose Network is
     * 6. Users with no such photos are absent from the map rather than mapped to zero.
     */
    @Override
    public HashMap<String, Integer> getPhotoCountByUser() {
        HashMap<String, Integer> countByUsers = new HashMap<>();

        String countQuery = "SELECT UserId, COUNT(*) FROM Photo WHERE Status = 'active' AND " +
                "Network != 6 AND " +
                "AlbumId = ? GROUP BY UserId" ;

        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(countQuery, new String[]{String.valueOf(this.albumId)});

        if (cursor != null && cursor.getCount() > 0) {
            // moveToFirst runs only after getCount has confirmed rows, so the do-while reads at
            // least one valid row before moveToNext ends the loop.
            cursor.moveToFirst();
            do {
                countByUsers.put(
                        cursor.getString(0),
                        cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        // The cursor is closed on both the empty and non-empty paths before returning.
        if (cursor != null) {
            cursor.close();
        }

        return countByUsers;
    }

    /**
     * Same structure as getPhotoCountByUser, run against the Video table.
     */
    @Override
    public HashMap<String, Integer> getVideoCountByUser() {
        HashMap<String, Integer> countByUsers = new HashMap<>();

        String countQuery = "SELECT UserId, COUNT(*) FROM Video WHERE Status = 'active' AND " +
                "Network != 6 AND " +
                "AlbumId = ? GROUP BY UserId" ;

        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(countQuery, new String[]{String.valueOf(this.albumId)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                countByUsers.put(
                        cursor.getString(0),
                        cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return countByUsers;
    }

    @Override
    public int getVideoCount() {
        return getVideoCount(null, false);
    }

    /**
     * Same userId and negation rules as getPhotoCount, applied to the Video table.
     */
    @Override
    public int getVideoCount(String userId, Boolean negation) {
        From query;
        if (userId == null) {
            query = new Select().from(Video.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
        } else {
            String eQuery = "";
            if (negation) {
                eQuery = "UserId != ?";
            } else {
                eQuery = "UserId = ?";
            }

            query = new Select().from(Video.class).where("AlbumId = ? AND Status = ? AND " + eQuery, this.albumId, States.status.active.value(), userId);
        }

        return query.count();
    }

    @Override
    public int getAssetCount() {
        return getAssetCount(null, false);
    }

    /**
     * Adds a separate photo count and video count. The userId and negation rules match
     * getPhotoCount; for example, 4 photos and 2 videos give 6.
     */
    @Override
    public int getAssetCount(String userId, Boolean negation) {
        From pQuery;
        From vQuery;
        if (userId == null) {
            pQuery = new Select().from(Photo.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
            vQuery = new Select().from(Video.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
        } else {
            String pQueryString = "";
            String vQueryString = "";
            if (negation) {
                pQueryString = "UserId != ?";
                vQueryString = "UserId != ?";
            } else {
                pQueryString = "UserId = ?";
                vQueryString = "UserId = ?";
            }

            pQuery = new Select().from(Photo.class)
                    .where("AlbumId = ? AND Status = ? AND " + pQueryString, this.albumId, States.status.active.value(), userId);
            vQuery = new Select().from(Video.class)
                    .where("AlbumId = ? AND Status = ? AND " + vQueryString, this.albumId, States.status.active.value(), userId);
        }

        return pQuery.count() + vQuery.count();
    }

    public int getNormalAssetCount() {
        return getNormalAssetCount(null, false);
    }

    /**
     * Like getAssetCount, but every query also leaves out rows whose Network is 6, including the
     * unfiltered case.
     */
    public int getNormalAssetCount(String userId, Boolean negation) {
        From pQuery;
        From vQuery;
        if (userId == null) {
            pQuery = new Select().from(Photo.class).where("Network != '6' AND AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
            vQuery = new Select().from(Video.class).where("Network != '6' AND AlbumId = ? AND Status = ?", this.albumId, States.status.active.value());
        } else {
            String pQueryString = "";
            String vQueryString = "";
            if (negation) {
                pQueryString = "UserId != ?";
                vQueryString = "UserId != ?";
            } else {
                pQueryString = "UserId = ?";
                vQueryString = "UserId = ?";
            }

            pQuery = new Select().from(Photo.class)
                    .where("Network != '6' AND AlbumId = ? AND Status = ? AND " + pQueryString, this.albumId, States.status.active.value(), userId);
            vQuery = new Select().from(Video.class)
                    .where("Network != '6' AND AlbumId = ? AND Status = ? AND " + vQueryString, this.albumId, States.status.active.value(), userId);
        }

        return pQuery.count() + vQuery.count();
    }

    /**
     * Counts photos and videos of this album whose status is hidden, with no network filter.
     */
    public int getHiddenAssetCount() {
        From pQuery;
        From vQuery;

        pQuery = new Select().from(Photo.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.hidden.value());
        vQuery = new Select().from(Video.class).where("AlbumId = ? AND Status = ?", this.albumId, States.status.hidden.value());

        return pQuery.count() + vQuery.count();

    }

    /**
     * All photos with this AlbumId regardless of status. photos() and allPhotos() add filtering
     * and sorting on top of this.
     */
    public List<Photo> getPhotos() {
        return new Select().from(Photo.class).where("AlbumId = ?", this.albumId).execute();
    }

    /**
     * Ignores this album's fields and queries the passed id.
     */
    public List<Photo> getPhotosFromAlbumId(String albumId) {
        return new Select().from(Photo.class).where("AlbumId = ?", albumId).execute();
    }

    /**
     * Returns at most one photo. With a cover id set, it looks for that active photo in this
     * album. If it is missing or no longer active, coverId is cleared in memory only (not saved)
     * and the method recurses into the newest active photo. The recursion stops because covered is
     * false on the second call.
     */
    public List<Photo> getCoverPhoto() {
        From query = new Select().from(Photo.class);
        Boolean covered = this.coverId != null && !this.coverId.isEmpty();

        List<Photo> photos;
        if (covered) {
            photos = query.where("PhotoId = ? AND " + "AlbumId = ? AND Status = ?", this.coverId, albumId, States.status.active.value()).
                    orderBy("StartedAt DESC").limit(1).execute();
        } else {
            photos = query.where("AlbumId = ? AND Status = ?", albumId, States.status.active.value()).
                    orderBy("StartedAt DESC").limit(1).execute();
        }
        if (photos.isEmpty() && covered) {
            this.coverId = null;
            photos = getCoverPhoto();
        }
        return photos;
    }

    /**
     * Newest active video by StartedAt, or null; coverId is not consulted.
     */
    public Video getCoverVideo2() {
        Video video = new Select().from(Video.class).
                where("AlbumId = ? AND Status = ?", this.albumId, States.status.active.value()).
                orderBy("StartedAt DESC").executeSingle();
        
        return video;
    }

    /**
     * Single-object form of getCoverPhoto with the same fallback. Returns null when the album has
     * no active photo at all.
     */
    public Photo getCoverPhoto2() {
        Photo photo;
        From query = new Select().from(Photo.class);
        Boolean covered = this.coverId != null && !this.coverId.isEmpty();


        if (covered) {
            photo = (Photo) query.where("PhotoId = ? AND " + "AlbumId = ? AND Status = ?", this.coverId, albumId, States.status.active.value()).
                    orderBy("StartedAt DESC").executeSingle();
        } else {
            photo = (Photo) query.where("AlbumId = ? AND Status = ?", albumId, States.status.active.value()).
                    orderBy("StartedAt DESC").executeSingle();
        }
        if (photo == null && covered) {
            this.coverId = null;
            photo = getCoverPhoto2();
        }
        return photo;
    }

    /**
     * Null photos are ignored. The cover id is saved locally first, then only cover_id is sent to
     * the server in the background.
     */
    public void setCoverPhoto2(Photo photo){
        if(photo != null){
            this.coverId = photo.photoId;
            this.save();
            RequestParams params = new RequestParams();
            params.put("cover_id",this.coverId);
            new ModelUpdaterTask(this,params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * The set cover is accepted with any status except system. The fallback instead takes the
     * newest photo whose status is not hidden. Clearing coverId and recursing work as in
     * getCoverPhoto2.
     */
    public Photo getHiddenCoverPhoto2() {
        Photo photo;
        From query = new Select().from(Photo.class);
        Boolean covered = this.coverId != null && !this.coverId.isEmpty();
        if (covered) {
            photo = (Photo) query.where("PhotoId = ? AND " + "AlbumId = ? AND Status != ?", this.coverId, albumId, States.status.system.value()).
                    orderBy("StartedAt DESC").executeSingle();
        } else {
            photo =  (Photo)query.where("AlbumId = ? AND Status != ?", albumId, States.status.hidden.value()).
                    orderBy("StartedAt DESC").executeSingle();
        }
        if (photo == null && covered) {
            this.coverId = null;
            photo = getHiddenCoverPhoto2();
        }
        return photo;
    }

    /**
     * List form of getHiddenCoverPhoto2 with the same status conditions, returning at most one
     * photo.
     */
    public List<Photo> getHiddenCoverPhoto() {
        From query = new Select().from(Photo.class);
        Boolean covered = this.coverId != null && !this.coverId.isEmpty();

        List<Photo> photos;
        if (covered) {
            photos = query.where("PhotoId = ? AND " + "AlbumId = ? AND Status != ?", this.coverId, albumId, States.status.system.value()).
                    orderBy("StartedAt DESC").limit(1).execute();
        } else {
            photos = query.where("AlbumId = ? AND Status != ?", albumId, States.status.hidden.value()).
                    orderBy("StartedAt DESC").limit(1).execute();
        }
        if (photos.isEmpty() && covered) {
            this.coverId = null;
            photos = getHiddenCoverPhoto();
        }
        return photos;
    }

    /**
     * isActive picks active or hidden photos. For shared albums it keeps only photos whose
     * External is null or 0, or whose privacy is me. For unshared albums every photo with that
     * status is returned. Results are newest first, and a null result becomes an empty list.
     */
    public List<Photo> getUnsharedPhotos(Boolean isActive) {
        From query = new Select().from(Photo.class);
        String status;
        List<Photo> photos;
        if (isActive) {
            status = States.status.active.value();
        } else {
            status = States.status.hidden.value();
        }
        if (shared()) {
            photos = query.where("AlbumId = ? AND Status = ? AND ((External IS NULL OR External = 0) OR Privacy = ?)",
                    this.albumId, status, States.privacy.me.value()).orderBy("StartedAt DESC").execute();
        } else {
            photos = query.where("AlbumId = ? AND Status = ?",
                    this.albumId, status).orderBy("StartedAt DESC").execute();
        }
        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        return photos;
    }

    /**
     * Filters hidden photos in memory through Photo.hidden(), so every photo row of the album is
     * loaded first. Sorting compares startedAt strings in descending order and needs each one to
     * be non-null.
     */
    public List<Photo> photos(Boolean sort) {
        List<Photo> array = this.getPhotos();
        List<Photo> newPhotos = new ArrayList<Photo>();

        // Removing hidden photos
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).hidden()) {
                newPhotos.add(array.get(i));
            }
        }
        if (sort) {
            Collections.sort(newPhotos, new Comparator<Photo>() {
                public int compare(Photo o1, Photo o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }
            });
        }
        return newPhotos;
    }

    /**
     * Same as photos(sort), except the query leaves out rows whose Network is 6 before the hidden
     * filter runs.
     */
    public List<Photo> photosNoOtherPhotos(Boolean sort) {
        List<Photo> array = new Select().from(Photo.class).where("AlbumId = ? AND Network != '6'", this.albumId).execute();
        List<Photo> newPhotos = new ArrayList<Photo>();

        // Removing hidden photos
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).hidden()) {
                newPhotos.add(array.get(i));
            }
        }
        if (sort) {
            Collections.sort(newPhotos, new Comparator<Photo>() {
                public int compare(Photo o1, Photo o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }
            });
        }
        return newPhotos;
    }

    /**
     * Video counterpart of photosNoOtherPhotos, with the same Network filter, hidden filter and
     * optional newest-first sort.
     */
    public List<Video> videosNoOtherVideos(Boolean sort) {
        List<Video> array = new Select().from(Video.class).where("AlbumId = ? AND Network != '6'", this.albumId).execute();
        List<Video> newVideos = new ArrayList<Video>();

        // Removing hidden videos
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).hidden()) {
                newVideos.add(array.get(i));
            }
        }
        if (sort) {
            Collections.sort(newVideos, new Comparator<Video>() {
                public int compare(Video o1, Video o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }

            });
        }
        return newVideos;
    }

    /**
     * Keeps photos for which isUsers() is true and that are not hidden. The result is always
     * sorted newest first, with no option to skip it.
     */
    public List<Photo> usersPhotos() {
        List<Photo> array = this.getPhotos();
        List<Photo> newPhotos = new ArrayList<Photo>();

        for (Photo photo : array) {
            if (photo.isUsers() && !photo.hidden()) {
                newPhotos.add(photo);
            }
        }

        Collections.sort(newPhotos, new Comparator<Photo>() {
            public int compare(Photo o1, Photo o2) {
                return o2.startedAt.compareTo(o1.startedAt);
            }
        });
        return newPhotos;
    }

    /**
     * Loads all photos unsorted and sorts only the hidden subset, which avoids sorting rows that
     * are then dropped.
     */
    public List<Photo> hiddenPhotos() {
        List<Photo> array = this.allPhotos(false);
        List<Photo> newPhotos = new ArrayList<Photo>();
        for (Photo photo : array) {
            if (photo.hidden()) {
                newPhotos.add(photo);
            }
        }
        Collections.sort(newPhotos, new Comparator<Photo>() {
            public int compare(Photo o1, Photo o2) {
                return o2.startedAt.compareTo(o1.startedAt);
            }
        });
        return newPhotos;
    }

    public List<Video> hiddenVideos() {
        List<Video> array = this.allVideos(false);
        List<Video> newVideos = new ArrayList<Video>();
        for (Video video : array) {
            if (video.hidden()) {
                newVideos.add(video);
            }
        }
        Collections.sort(newVideos, new Comparator<Video>() {
            public int compare(Video o1, Video o2) {
                return o2.startedAt.compareTo(o1.startedAt);
            }
        });
        return newVideos;
    }

    /**
     * Photos come first, then videos; the combined list is not re-sorted by date.
     */
    public List<AssetInterface> hiddenAssets() {
        List<AssetInterface> assets = new ArrayList<>();
        assets.addAll(hiddenPhotos());
        assets.addAll(hiddenVideos());
        return assets;
    }

    public List<Photo> photos() {
        return this.photos(true);
    }

    public List<Photo> allPhotos() {
        return allPhotos(true);
    }

    /**
     * Includes hidden photos. With sort true, the list returned by the query is sorted in place.
     */
    public List<Photo> allPhotos(Boolean sort) {
        List<Photo> array = this.getPhotos();
        if (array == null) {
            array = new ArrayList<Photo>();
        }
        if (sort) {
            Collections.sort(array, new java.util.Comparator<Photo>() {
                public int compare(Photo o1, Photo o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }

            });
        }
        return array;
    }

    public List<Video> videos() {
        return this.videos(true);
    }

    /**
     * Video counterpart of photos(sort): drops hidden videos in memory and optionally sorts by
     * startedAt descending.
     */
    public List<Video> videos(Boolean sort) {
        List<Video> array = this.getVideos();
        List<Video> newVideos = new ArrayList<Video>();

        // Removing hidden videos
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).hidden()) {
                newVideos.add(array.get(i));
            }
        }
        if (sort) {
            Collections.sort(newVideos, new Comparator<Video>() {
                public int compare(Video o1, Video o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }

            });
        }
        return newVideos;
    }

    public List<Video> allVideos() {
        return allVideos(true);
    }

    /**
     * Includes hidden videos; a null query result becomes an empty list before the optional
     * in-place sort.
     */
    public List<Video> allVideos(Boolean sort) {
        List<Video> array = this.getVideos();
        if (array == null) {
            array = new ArrayList<>();
        }
        if (sort) {
            Collections.sort(array, new java.util.Comparator<Video>() {
                public int compare(Video o1, Video o2) {
                    return o2.startedAt.compareTo(o1.startedAt);
                }

            });
        }
        return array;
    }

    public List<Video> getVideos() {
        return new Select().from(Video.class).where("AlbumId = ?", this.albumId).execute();
    }

    public List<Video> getVideosFromAlbumId(String albumId) {
        return new Select().from(Video.class).where("AlbumId = ?", albumId).execute();
    }

    // Returns the ids of the list that were not yet in the set, adding them to it
    public List<String> getViewingContributors(Set<String> s, List<String> photos) {
        List<String> result = new ArrayList<>();
        for (String id : photos) {
            if (s.add(id)) {
                result.add(id);
            }
        }
        return result;
    }

    // Same as above, using the album's user ids
    public List<String> getViewingContributors(Set<String> s) {
        List<String> photos = this.userIds();

        return this.getViewingContributors(s, photos);
    }

    @Override
    public Set<String> getInvitedList() {
        // One OtherId per active share of this album. The HashSet collapses several shares to the
        // same user into one entry.
        List<String> otherList = ModelUtil.search(Share.class, "OtherId",
                "AlbumId = ? AND Status = ?",
                new String[]{this.albumId, States.status.active.value()});

        return new HashSet<String>(otherList);
    }

    @Override
    public List<Share> getAllShares() {
        // All shares of this album as returned by Share.searchByAlbum, with no status filter
        // applied here.
        return Share.searchByAlbum(this.albumId);
    }

	public List<Share> getAllSharesFromAlbumId(String albumId) {
		return Share.searchByAlbum(albumId);
	}

    // Collects the ids of other users with active photos or videos in this album (network 6 is ignored)
    @Override
    public Set<String> contributors() {
        // Merges two DISTINCT queries, so a user with both photos and videos appears once. The
        // current user is always excluded.
        Set<String> set = new HashSet<String>();
        set.addAll(ModelUtil.search(Photo.class,
                "DISTINCT UserId",
                "Status = 'active' AND Network != '6' AND AlbumId = ? AND UserId != ?",
                new String[]{this.albumId, Constants.user_id()}));
        set.addAll(ModelUtil.search(Video.class,
                "DISTINCT UserId",
                "Status = 'active' AND Network != '6' AND AlbumId = ? AND UserId != ?",
                new String[]{this.albumId, Constants.user_id()}));
        return set;
    }

    /**
     * Works on the given list instead of the database and applies no status or network filter;
     * only the current user's id is skipped.
     */
    public Set<String> contributorsWithSet(List<Photo> photos) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < photos.size(); i++) {
            String photoUserId = photos.get(i).userId;
            if (!Constants.user_id().equals(photoUserId)) {
                set.add(photoUserId);
            }

        }
        return set;
    }

    public List<Friend> getRecommendedFriends() {
        // Resolves the ids stored in UserIds to Friend objects through Friend.getFriends.
        return Friend.getFriends(this.userIds());
    }

    /**
     * Parses the UserIds text on every call and returns a new list, so changing it has no effect
     * until it is passed to setUserIds. Null or malformed text is reported and gives an empty
     * list.
     */
    @Override
    public List<String> userIds() {
        ArrayList<String> memo = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(this.userIds);
            for (int i = 0; i < array.length(); i++) {
                memo.add(array.getString(i));
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return memo;
    }

    public void addUserId(String oId) {
        Set<String> news = new HashSet<>();
        news.add(oId);
        addUserId(news);
    }

    /**
     * Appends only ids not already present, keeping the existing order; new ids follow the set's
     * iteration order. Saving and the change event happen in setUserIds.
     */
    public void addUserId(Set<String> news) {
        List<String> oIds = this.userIds();
        for (String oId : news) {
            if (!oIds.contains(oId)) {
                oIds.add(oId);
            }
        }
        setUserIds(oIds);
    }

    /**
     * Removes only the first occurrence. setUserIds still saves when the id was absent but posts
     * no event, because the JSON text is unchanged.
     */
    public void removeUserId(String oId) {
        List<String> oIds = this.userIds();
        oIds.remove(oId);
        setUserIds(oIds);
    }

    /**
     * Always saves, but AlbumViewersChangedEvent fires only when the serialized text differs.
     * Adding an id that is already present gives identical text and no event. The same ids in a
     * different order produce different text and do fire the event.
     */
    public void setUserIds(List<String> oIds) {
        JSONArray oArray = new JSONArray();
        for (String key : oIds) {
            oArray.put(key);
        }
        String oldUserIds = this.userIds;
        this.userIds = oArray.toString();
        save();

        if (!this.userIds.equals(oldUserIds)) {
            EventBus.getDefault().post(new AlbumViewersChangedEvent(this));
        }
    }

    @Override
    public Boolean invited() {
        return ((this.invited == null) ? false : this.invited);
    }

    /**
     * True when name, title or description differs between the two hashes; other fields are
     * ignored. Util.safeEquals is used so that null entries can be compared.
     */
    public Boolean metaDataChanged(Map<String, Object> previous, Map<String, Object> values) {
        return !(Util.safeEquals(previous.get("name"), values.get("name")) &&
                Util.safeEquals(previous.get("title"), values.get("title")) &&
                Util.safeEquals(previous.get("description"), values.get("description")));
    }

    /**
     * Snapshots the fields before applying the hash so the before/after comparison can decide
     * whether to post AlbumNameChangedEvent. The row is saved whether or not anything changed.
     */
    public void update(Map<String, Object> hash) {
        Map<String, Object> previous = ModelUtil.toHash(this);
        JsonUtil.createFromHash(hash, this);
        save();

        if (metaDataChanged(previous, ModelUtil.toHash(this))) {
            EventBus.getDefault().post(new AlbumNameChangedEvent(this));
        }
    }

    // Deletes the album together with its photos and shares
    public void cleanDelete() {

        // Read once and reused for the share lookup and the deletion event.
        String albumId = getAlbumId();

        // allPhotos includes hidden photos, so each photo row of the album is passed to
        // Photo.cleanDelete. This method runs no video query.
        List<Photo> photos = this.allPhotos();

        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                photo.cleanDelete();
            }
        }

        List<Share> shares = Share.searchByAlbum(albumId);
        for (Share share : shares) {
            // Shares are matched by AlbumId alone, so inactive shares are removed too.
            share.forceDelete();
        }

        this.delete();
        // The event is posted only after the row has been deleted, carrying the id read at the
        // start.
        EventBus.getDefault().post(new AlbumDeletedEvent(albumId));

    }

    @Override
    public Boolean shared() {
        return this.shared != null && this.shared;
    }

    /**
     * Does not call save itself; readAt saves the row, which also writes the new shared value.
     * AlbumReadEvent is therefore posted before the shared or unshared event. The argument must be
     * non-null because it is unboxed in the if.
     */
    public void shared(Boolean shared) {
        this.shared = shared;
        this.readAt(TimeUtil.getISODate());
        if (shared) {
            EventBus.getDefault().post(new AlbumSharedEvent(this.albumId));

        } else {
            EventBus.getDefault().post(new AlbumUnsharedEvent(this.albumId));

        }
    }

    public Boolean hasUserIds() {
        // A null column or the exact text of an empty array both count as having no ids.
        return (this.userIds != null) && !("[]".equals(this.userIds));
    }

    /**
     * Null-tolerant comparison against the text value of the given privacy state.
     */
    public Boolean privacy(States.privacy s) {
        return (this.privacy_2 != null) && this.privacy_2.equals(s.value());
    }

    public Boolean status(States.status s) {
        return (this.status_2 != null) && this.status_2.equals(s.value());
    }

    /**
     * Saves immediately but posts no event and sends nothing to the server.
     */
    public void setStatus(States.status s) {
        this.status_2 = s.value();
        this.save();
    }

    public String getStatus() {
        return status_2;
    }

    public Boolean hidden() {
        return (this.status_2 != null) && this.status_2.equals(States.status.hidden.value());
    }

    public Boolean read() {
        return (this.readAt != null && !this.readAt.isEmpty())
                && (TimeUtil.timeDiff(this.readAt) <= 0);
    }

    /**
     * Info's read_userIds entry is a JSON array stored as a string. An unreadable element is
     * reported and skipped rather than stopping the rest of the read.
     */
    public Set<String> readUserIds() {
        Set<String> rIds = new HashSet();
        String inner = (String) this.getInfo(albumInfo.read_userIds, null);
        if (inner != null) {
            JSONArray array = JsonUtil.safeJsonArray(inner);

            for (int i = 0; i < array.length(); i++) {
                try {
                    rIds.add(array.getString(i));
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }

        return rIds;
    }

    /**
     * Empty input does nothing. Otherwise ReadModelTask starts with the caller's set. The same set
     * is then merged in place with the stored ids and written back into Info, so the caller's set
     * is changed.
     */
    public void setReadUserIds(Set<String> oIds) {
        if (!oIds.isEmpty()) {
            new ReadModelTask(this.albumId, oIds).executeOnExecutor(AsyncTaskExecutor.getExecutor());
            oIds.addAll(this.readUserIds());
            JSONArray array = new JSONArray(oIds);
            this.setInfo(albumInfo.read_userIds, array.toString());
        }
    }

    public void readAt(String date) {
        this.readAt = date;
        this.save();
        // Saves before posting AlbumReadEvent so listeners reading the row see the new time.
        EventBus.getDefault().post(new AlbumReadEvent(this.albumId));
    }

    // Stores who added the last photos and how many
    public void setLastPhotosAdded(String otherId, int count) {
        // Stored as a nested JSON object in Info; getLastPhotosAdded reads it back as a
        // JSONObject.
        try {
            JSONObject obj = new JSONObject();
            obj.put("other_id", otherId);
            obj.put("count", count);
            setInfo(albumInfo.last_photos_added, obj);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Returns null when nothing is stored or the count is zero. Otherwise the Pair holds the count
     * first and the uploader's id second.
     */
    public Pair<Integer, String> getLastPhotosAdded() {
        try {
            JSONObject obj = (JSONObject) getInfo(albumInfo.last_photos_added, null);
            if (obj != null) {
                int count = JsonUtil.safeJsonInt(obj, "count");
                if (count != 0) {
                    return new Pair<Integer, String>(obj.getInt("count"), obj.getString("other_id"));
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    /**
     * Always returns an object: a null or malformed Info column is reported and yields an empty
     * JSONObject, so callers can use has and get without null checks.
     */
    public JSONObject getInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(this.info);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return obj;
    }

    /**
     * Returns default_value when the key is absent. Otherwise the value comes back as its parsed
     * JSON type, for example a nested object as a JSONObject.
     */
    public Object getInfo(albumInfo key, Object default_value) {
        JSONObject obj = getInfo();
        if (obj.has(key.value())) {
            try {
                return obj.get(key.value());
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return default_value;
    }

    /**
     * Reads, changes and rewrites the whole Info text, then saves. If Info was malformed, its
     * earlier content is replaced by an object holding only the new key.
     */
    public void setInfo(albumInfo key, Object value) {
        JSONObject jsonObject = getInfo();
        try {
            jsonObject.put(key.value(), value);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        this.info = jsonObject.toString();
        this.save();
    }

    /**
     * Checks the in-memory GlobalCache set first, then the saved dismissed_request flag in Info,
     * which defaults to false.
     */
    public Boolean isRequestDismissed() {
        return (GlobalCache.getInstance()
                .getDismissedRequestElements().contains(this.albumId)) ||
                ((Boolean) this.getInfo(albumInfo.dismissed_request, false));
    }

    /**
     * Saves the flag in Info and also records the album in the cache, so later checks pass without
     * reading Info.
     */
    public void dismissRequestOverlay() {
        setInfo(albumInfo.dismissed_request, true);
        GlobalCache.getInstance().getDismissedRequestElements().add(this.albumId);
    }

    @Override
    public String generateCode() {
        String id = this.albumId;
        return Base62Util.fromString(id);
    }

    /**
     * True when the Location array has a first element that is not an empty string.
     */
    public Boolean hasLocation() {
        JSONArray location = this.getLocation();
        return ((location.length() > 0) && !("".equals(location.optString(0))));
    }

    /**
     * Never null: null or malformed Location text is reported and gives an empty array.
     */
    public JSONArray getLocation() {
        JSONArray obj;
        try {
            obj = new JSONArray(location);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            obj = new JSONArray();
        }
        return obj;
    }

    /**
     * Element 0 is longitude and element 1 is latitude. Any read failure, such as a one-element
     * array, discards the partly filled Location and returns null.
     */
    public Location getLocationPoint() {
        JSONArray location = this.getLocation();
        Location point = null;
        if (location.length() > 0) {
            try {
                point = new Location("");
                point.setLongitude(location.getDouble(0));
                point.setLatitude(location.getDouble(1));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
                point = null;
            }
        }
        return point;
    }

    /**
     * Uses the same [longitude, latitude] order, swapped into LatLng's (latitude, longitude)
     * constructor. A leading empty string means no location and returns null without reporting an
     * error.
     */
    public LatLng getLocationPair() {
        JSONArray location = this.getLocation();
        LatLng point = null;
        if (location.length() > 0) {
            try {
                if (!(location.get(0) instanceof String && TextUtils.isEmpty(location.getString(0))))
                    point = new LatLng(location.getDouble(1), location.getDouble(0));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return point;
    }

    public Boolean hasName() {
        return (this.name != null && !this.name.isEmpty());
    }

    public Boolean hasTitle() {
        return (this.title != null && !this.title.isEmpty());
    }

    @Override
    public String getName() {
        return (!this.hasName()) ? "" : this.name;
    }

    /**
     * Text before the first comma. An empty name gives an empty string because split returns one
     * empty element.
     */
    public String getPartialName(){
        return (this.getName().split(","))[0];
    }

    @Override
    public String getTitle() {
        // Falls back to getName, so this is never null.
        return (this.hasTitle()) ? this.title : this.getName();
    }

    /**
     * Does nothing when the title is unchanged. Otherwise it logs the old and new values, saves,
     * and posts AlbumNameChangedEvent. It then sends only the title field to the server.
     */
    public void setTitle(String title) {
        if (this.title == null || !this.title.equals(title)) {
            AnalyticsLib.changeAlbumTitle(this.title, title, this.getAlbumId());
            this.title = title;
            this.save();
            EventBus.getDefault().post(new AlbumNameChangedEvent(this));
            RequestParams params = new RequestParams();
            params.put("title", title);
            new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    public String getAlbumId() {
        return this.albumId;
    }

    /**
     * Text before the first comma of getTitle, so a name is used when no title is set.
     */
    public String getTruncatedTitle(){
        return (this.getTitle().split(","))[0];
    }

    public String getOtherId() {
        return this.otherId;
    }

    /**
     * Stored title without the fallback to name; may be null.
     */
    @Override
    public String getRawTitle() {
        return title;
    }

    public String getPublicEndedAt() {
        return publicEndedAt;
    }

    public void setDescription(String description) {
        // Same sequence as setTitle: skip if unchanged, log, save, post the name event, then send
        // only description to the server.
        if (this.description == null || !this.description.equals(description)) {
            AnalyticsLib.changeAlbumDescription(this.description, description, this.getAlbumId());
            this.description = description;
            this.save();
            EventBus.getDefault().post(new AlbumNameChangedEvent(this));
            RequestParams params = new RequestParams();
            params.put("description", description);
            new ModelUpdaterTask(this, params).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    @Override
    public SparseArray<String> getColumnHash(Cursor cursor) {
        return super.getColumnHash(cursor);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Maps cursor columns to fields by column name. Afterwards the object is registered in
        // ActiveAndroid's Cache. Columns not listed in the switch leave their fields unchanged.
        SparseArray<String> columns = super.getColumnHash(cursor);
        for (int i = 0; i < columns.size(); i++) {
            Integer prop = columns.keyAt(i);
            prop = (prop == null) ? 0 : prop;
            String value = columns.valueAt(i);
            // A null column name becomes empty, which matches no case and is skipped.
            value = (value == null) ? "" : value;

            switch (value) {
                case "Id":
                    setInternalId(cursor.getLong(prop));
                    break;
                case "Title":
                    this.title = cursor.getString(prop);
                    break;
                case "Name":
                    this.name = cursor.getString(prop);
                    break;
                case "Description":
                    this.description = cursor.getString(prop);
                    break;
                case "UserId":
                    this.userId = cursor.getString(prop);
                    break;
                case "Views":
                    // Integer and boolean columns go through Model's getInteger and getBoolean
                    // helpers instead of reading them as strings.
                    this.views = getInteger(cursor, prop);
                    break;
                case "Privacy":
                    this.privacy_2 = cursor.getString(prop);
                    break;
                case "Status":
                    this.status_2 = cursor.getString(prop);
                    break;
                case "EndedAt":
                    this.endedAt = cursor.getString(prop);
                    break;
                case "Invited":
                    this.invited = getBoolean(cursor, prop);
                    break;
                case "AlbumId":
                    this.albumId = cursor.getString(prop);
                    break;
                case "StartedAt":
                    this.startedAt = cursor.getString(prop);
                    break;
                case "CreatedAt":
                    this.createdAt = cursor.getString(prop);
                    break;
                case "InternalDate":
                    this.internalDate = cursor.getString(prop);
                    break;
                case "UserIds":
                    this.userIds = cursor.getString(prop);
                    break;
                case "Shared":
                    this.shared = getBoolean(cursor, prop);
                    break;
                case "Info":
                    this.info = cursor.getString(prop);
                    break;
                case "Dismissed":
                    this.dismissed = getBoolean(cursor, prop);
                    break;
                case "CoverId":
                    this.coverId = cursor.getString(prop);
                    break;
                case "Location":
                    this.location = cursor.getString(prop);
                    break;
                case "ReadAt":
                    this.readAt = cursor.getString(prop);
                    break;
                case "PublicEndedAt":
                    this.publicEndedAt = cursor.getString(prop);
                    break;
                case "SmartShareSettings":
                    this.smartShareSettings = cursor.getString(prop);
                    break;
                case "OtherId":
                    this.otherId = cursor.getString(prop);
                    break;
                case "CreatedBy":
                    this.createdBy = cursor.getString(prop);
                    break;
            }
        }
        Cache.addEntity(this);
    }

    public void setSmartShareSettings(String smartShareSettings) {
        this.smartShareSettings = smartShareSettings;
    }

    /**
     * Returns AppShareSettings defaults without saving when the column is empty. When the appShare
     * key is missing, it first saves the defaults under that key. The stored value is a JSON
     * string decoded by Gson with the custom map deserializer registered for this map type.
     */
    public HashMap<AppShareSettings, Boolean> getAppShareSettings() {
        HashMap<AppShareSettings, Boolean> defaultValue = AppShareSettings.getDefault();

        if (TextUtils.isEmpty(this.smartShareSettings)) {
            return defaultValue;
        }

        Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
        }.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new AppShareSettings.MapDeserializer())
                .create();

        JSONObject settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        String settings = JsonUtil.safeJsonString(settingsObject, "appShare");
        if (TextUtils.isEmpty(settings)) {
            saveAppShareSettings(defaultValue);
            return defaultValue;
        }
        return gson.fromJson(settings, type);
    }

    /**
     * Same flow as getAppShareSettings, using the shotoShare key and the SmartShareSettings
     * defaults and deserializer.
     */
    public HashMap<SmartShareSettings, Boolean> getSmartShareSettings() {
        HashMap<SmartShareSettings, Boolean> defaultValue = SmartShareSettings.getDefault();

        if (TextUtils.isEmpty(this.smartShareSettings)) {
            return defaultValue;
        }

        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new SmartShareSettings.MapDeserializer())
                .create();

        JSONObject settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        String settings = JsonUtil.safeJsonString(settingsObject, "shotoShare");
        if (TextUtils.isEmpty(settings)) {
            saveShotoShareSettings(defaultValue);
            return defaultValue;
        }
        return gson.fromJson(settings, type);
    }

    /**
     * False when the flag is absent or the whole settings text is missing.
     */
    public boolean getSaveShotoSettings() {
        JSONObject settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        return JsonUtil.safeJsonBool(settingsObject, "saveShotoSettings", false);
    }

    /**
     * Writes the column with an Update statement keyed by AlbumId instead of save(). Only
     * SmartShareSettings changes in the row; other unsaved fields on this object are not written.
     */
    public void toggleSaveShotoSettings(boolean newValue) {
        JSONObject settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        try {
            settingsObject.put("saveShotoSettings", newValue);
            setSmartShareSettings(settingsObject.toString());
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        new Update(Album.class)
                .set("SmartShareSettings = ?", this.smartShareSettings)
                .where("AlbumId = ?", this.albumId)
                .execute();
    }

    /**
     * Serializes both maps with the custom serializers and stores each as a string value. Other
     * keys in the settings object, such as saveShotoSettings, are kept.
     */
    public void saveSmartSettings(
            HashMap<SmartShareSettings, Boolean> shotoSettings,
            HashMap<AppShareSettings, Boolean> appShareSettings
    ) {
        Type appType = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
        }.getType();
        Type shotoType = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        Gson shotoGson = new GsonBuilder()
                .registerTypeAdapter(shotoType, new SmartShareSettings.MapSerializer())
                .create();
        Gson appGson = new GsonBuilder()
                .registerTypeAdapter(appType, new AppShareSettings.MapSerializer())
                .create();

        String shotoSettingsJson = shotoGson.toJson(shotoSettings, shotoType);
        String appSettingsJson = appGson.toJson(appShareSettings, appType);

        JSONObject settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        try {
            settingsObject.put("shotoShare", shotoSettingsJson);
            settingsObject.put("appShare", appSettingsJson);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsObject.toString());

        new Update(Album.class)
                .set("SmartShareSettings = ?", this.smartShareSettings)
                .where("AlbumId = ?", this.albumId)
                .execute();
    }

    /**
     * Replaces only the shotoShare entry; an empty column starts a new object. The column is
     * written with a targeted Update rather than save().
     */
    public void saveShotoShareSettings(HashMap<SmartShareSettings, Boolean> defaultValue) {
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        JSONObject settingsObject;
        if (TextUtils.isEmpty(this.smartShareSettings)) {
            settingsObject = new JSONObject();
        } else {
            settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new SmartShareSettings.MapSerializer())
                .create();
        String json = gson.toJson(defaultValue, type);
        try {
            settingsObject.put("shotoShare", json);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsObject.toString());

        new Update(Album.class)
                .set("SmartShareSettings = ?", this.smartShareSettings)
                .where("AlbumId = ?", this.albumId)
                .execute();
    }

    /**
     * Takes the value of the first PUBLIC_OPTIONS entry found in the argument, or false if none,
     * and applies it to the stored settings. Every PUBLIC_OPTIONS entry gets that value. When it
     * is true, all QUALITY_OPTIONS and STORY_OPTIONS entries are switched off; when false, they
     * keep their stored values. Example: public true with quality on saves public true and quality
     * off.
     */
    public void setPulicShareSettings(HashMap<SmartShareSettings, Boolean> defaultValue) {
        HashMap<SmartShareSettings, Boolean> settings = getSmartShareSettings();
        boolean isPublic = false;
        for (Map.Entry<SmartShareSettings, Boolean> entry : defaultValue.entrySet()) {
            if (entry.getKey().getType() == SmartShareType.PUBLIC_OPTIONS) {
                isPublic = entry.getValue();
                break;
            }
        }
        for (Map.Entry<SmartShareSettings, Boolean> setting : settings.entrySet()) {
            switch (setting.getKey().getType()) {
                case PUBLIC_OPTIONS:
                    // Entry.setValue writes through to the HashMap, so the loop edits settings
                    // directly without building a new map.
                    setting.setValue(isPublic);
                    break;
                case QUALITY_OPTIONS:
                    if (isPublic) {
                        setting.setValue(false);
                    }
                    break;
                case STORY_OPTIONS:
                    if (isPublic) {
                        setting.setValue(false);
                    }
                    break;
            }
        }
        // getSmartShareSettings may have returned defaults without saving them, so this call also
        // stores those defaults with the changes applied.
        saveShotoShareSettings(settings);
    }

    /**
     * Replaces only the appShare entry; an empty column starts a new object. The column is written
     * with a targeted Update rather than save().
     */
    public void saveAppShareSettings(HashMap<AppShareSettings, Boolean> defaultValue) {
        Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {
        }.getType();
        JSONObject settingsObject;
        if (TextUtils.isEmpty(this.smartShareSettings)) {
            settingsObject = new JSONObject();
        } else {
            settingsObject = JsonUtil.safeJsonObject(this.smartShareSettings);
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new AppShareSettings.MapSerializer())
                .create();

        String json = gson.toJson(defaultValue, type);
        try {
            settingsObject.put("appShare", json);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        setSmartShareSettings(settingsObject.toString());

        new Update(Album.class)
                .set("SmartShareSettings = ?", this.smartShareSettings)
                .where("AlbumId = ?", this.albumId)
                .execute();
    }

    @Override
    public String getTargetId() {
        return this.getAlbumId();
    }

    @Override
    public String getFirstAlbumId() {
        return this.getTargetId();
    }

    /**
     * Each text value equals its constant name. setAlbumType and getAlbumType work with the text,
     * not the enum.
     */
    public enum albumTypeEnum {
        normal("normal"), facebook("facebook"), faces("faces"), taggedFaces("taggedFaces"), reqFaceMatched("reqFaceMatched"), newAlbum("newAlbum"), none("none");

        private String value;

        albumTypeEnum(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }

    /**
     * Keys of the Info JSON object; value() gives the key text used by getInfo and setInfo.
     */
    public enum albumInfo {
        facebook_shared("facebook_shared"),
        read_userIds("read_userIds"),
        last_photos_added("last_photos_added"),
        dismissed_request("dismissed_request");

        private String value;

        albumInfo(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }

}

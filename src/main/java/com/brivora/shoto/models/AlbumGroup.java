/*
 * Represents a set of albums by their ids and answers queries about them: which albums hold
 * photos, who else contributed, how many photos, videos and unseen items there are, which photos
 * were shared and which friends are recommended. Most answers come from the database through
 * ActiveAndroid Select or ModelUtil helpers that take the ids in a ParamsList. The album list is
 * optional state, either given to one constructor or loaded and cached by getAlbums, and when
 * present some methods filter it in memory instead of querying. Photo and video lists come back
 * newest startedAt first.
 */
package com.brivora.shoto.models;

import android.database.DatabaseUtils;
import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class AlbumGroup {
    /**
     * Ids of the albums in the group and the key for the queries below; the set collapses
     * duplicates.
     */
    Set<String> albumIds;
    String title;
    /**
     * Null until it is given to the list constructor or loaded by getAlbums, after which it is
     * reused as is.
     */
    List<Album> albums;

    /**
     * Empty group with no album list, for subclasses or same-package code.
     */
    protected AlbumGroup() {
        this.albumIds = new HashSet<>();
    }

    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set change the group.
     */
    public AlbumGroup(Set<String> albumIds) {
        this.albumIds = albumIds;
    }

    /**
     * Ids are derived from the given albums. The albums become the cached list without the
     * active-status filter that getAlbums applies.
     */
    public AlbumGroup(List<Album> albums) {
        this.albums = albums;
        this.albumIds = new HashSet<>();

        for (Album album: albums){
            this.albumIds.add(album.albumId);
        }
    }

    /**
     * On the first call, loads the active albums whose ids are in the group, newest StartedAt
     * first, and caches them. Later calls return that list without reading the database again.
     */
    public List<Album> getAlbums() {
        if (albums == null) {
            this.albums = new Select()
                    .from(Album.class)
                    .where(String.format("%s = '%s' AND %s IN (%s)",
                            "Status", "active",
                            "AlbumId", ModelUtil.makeQuery(albumIds.toArray(new String[albumIds.size()]))))
                    .orderBy("StartedAt DESC")
                    .execute();
        }

        return albums;
    }

    /**
     * Both branches keep albums that hold photos. With a cached list, those are the albums whose
     * getPhotoCount is above zero. Without one, they are the albums with at least one active Photo
     * row, found by an EXISTS subquery. The local set shadows the field and is returned, leaving
     * the field unchanged.
     */
    public Set<String> getVisibleAlbumIds() {
        Set<String> albumIds;

        if (albums != null) {
            List<Album> visibleAlbums = new ArrayList<>();

            for (Album album : albums) {
                if (album.getPhotoCount() > 0) {
                    visibleAlbums.add(album);
                }
            }

            albumIds = getAlbumIds(visibleAlbums);
        } else {
            String where = "EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active')";
            albumIds = new HashSet<>(ModelUtil.getColumnIn(Album.class, "AlbumId", "AlbumId",
                    new ModelUtil.ParamsList(this.albumIds.toArray(new String[this.albumIds.size()])),
                    where));
        }

        return albumIds;
    }

    public Set<String> getAlbumIds() {
        return this.albumIds;
    }

    /**
     * Applies the same two-way test as getVisibleAlbumIds, but returns Album rows in the order
     * given by Album.sortedAlbums.
     */
    public List<Album> getVisibleAlbums() {
        List<Album> albums = new ArrayList<>();

        if (this.albums == null) {
            String where = "EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active')";
            albums = ModelUtil.searchIn(Album.class, "AlbumId", where, new ModelUtil.ParamsList(this.albumIds));
        } else {
            for (Album album : this.albums) {
                if (album.getPhotoCount() > 0) {
                    albums.add(album);
                }
            }
        }

        return Album.sortedAlbums(albums);
    }

    /**
     * Collects the distinct owner ids of the given photos, skipping the current user.
     */
    public Set<String> contributors(List<Photo> photos) {
        Set<String> contributors = new HashSet<>();
        String myUserId = Constants.user_id();

        for(int i=0; i<photos.size(); i++){
            String userId = photos.get(i).userId;
            if (!myUserId.equals(userId)) {
                contributors.add(userId);
            }
        }

        return contributors;
    }

    /**
     * Unions the distinct UserIds of active Photo and Video rows in the group's albums, excluding
     * Network '6' rows and the current user, whose id is escaped as a SQL literal.
     */
    public Set<String> contributors() {
        Set<String> contributors = new HashSet<>();
        String myUserId = Constants.user_id();

        // Get all album Ids
        Set<String> albumIds = getAlbumIds();

        // Other users with active photos in the albums
        ModelUtil.ParamsList photoParams = new ModelUtil.ParamsList(albumIds);
        String photoWhere = "Status = 'active' AND Network != '6' AND UserId != "
                + DatabaseUtils.sqlEscapeString(String.valueOf(myUserId));
        List<String> photoUserIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId",
                "AlbumId", photoParams, photoWhere);
        contributors.addAll(photoUserIds);

        // Other users with active videos in the albums
        ModelUtil.ParamsList videoParams = new ModelUtil.ParamsList(albumIds);
        String videoWhere = "Status = 'active' AND Network != '6' AND UserId != "
                + DatabaseUtils.sqlEscapeString(String.valueOf(myUserId));
        List<String> videoUserIds = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId",
                "AlbumId", videoParams, videoWhere);
        contributors.addAll(videoUserIds);

        return contributors;
    }

    /**
     * Set.add returns true only for an id not yet present. The result therefore lists, in input
     * order and once each, the ids missing from contributors, and those ids are added to the
     * passed set itself. For contributors {a} with [a, b, b, c], the result is [b, c] and the set
     * becomes {a, b, c}.
     */
    public List<String> getViewingContributors(Set<String> contributors, List<String> userIds) {
        List<String> viewingContributors = new ArrayList<>();

        for(String userId : userIds) {
            if (contributors.add(userId)) {
                viewingContributors.add(userId);
            }
        }

        return viewingContributors;
    }

    /**
     * Compares against freshly computed contributors. The current user is never a contributor, so
     * that user is returned too when listed in an album.
     */
    public List<String> getViewingContributors() {
        return getViewingContributors(contributors());
    }

    public List<String> getViewingContributors(Set<String> contributors) {
        return getViewingContributors(contributors, userIds());
    }

    /**
     * Concatenates each loaded album's user ids, so an id found in several albums appears several
     * times.
     */
    public List<String> userIds() {
        List<String> userIds = new ArrayList<>();

        for(Album album : getAlbums()) {
            userIds.addAll(album.userIds());
        }

        return userIds;
    }

    /**
     * Drops hidden photos, then sorts by startedAt descending by comparing p2 to p1.
     */
    public List<Photo> photos() {
        List<Photo> photos = allPhotos();

        ArrayList<Photo> usablePhotos = new ArrayList<>();

        for (int i = 0; i < photos.size(); i++) {
            if (!photos.get(i).hidden()) {
                usablePhotos.add(photos.get(i));
            }
        }

        Collections.sort(usablePhotos, new Comparator<Photo>() {
            @Override
            public int compare(Photo p1, Photo p2) {
                return p2.startedAt.compareTo(p1.startedAt);
            }
        });

        return usablePhotos;
    }

    /**
     * Every photo row matched by AlbumId, hidden ones included.
     */
    public List<Photo> allPhotos() {
        return ModelUtil.searchIn(Photo.class, "AlbumId", new ModelUtil.ParamsList(this.albumIds));
    }

    /**
     * The field string passed to searchIn also carries a Network != '6' condition; filtering and
     * sorting match photos().
     */
    public List<Photo> photosNoOtherPhotos() {
        List<Photo> photos = ModelUtil.searchIn(Photo.class,
                "AlbumId AND Network != '6'",
                new ModelUtil.ParamsList(this.albumIds));

        ArrayList<Photo> usablePhotos = new ArrayList<>();
        for (int i=0; i<photos.size(); i++){
           Photo photo = photos.get(i);
            if (!photo.hidden()) {
                usablePhotos.add(photos.get(i));
            }
        }

        Collections.sort(usablePhotos, new Comparator<Photo>() {
            @Override
            public int compare(Photo p1, Photo p2) {
                return p2.startedAt.compareTo(p1.startedAt);
            }
        });

        return usablePhotos;
    }

    /**
     * Applies the same hidden filter and newest-first sort as photos() to videos.
     */
    public List<Video> videos() {
        List<Video> unsortedVideos = allVideos();
        ArrayList<Video> videos = new ArrayList<>();

        for (int i=0; i<unsortedVideos.size(); i++) {
            Video video = unsortedVideos.get(i);
            if (!video.hidden()) {
                videos.add(unsortedVideos.get(i));
            }
        }

        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video v1, Video v2) {
                return v2.startedAt.compareTo(v1.startedAt);
            }
        });

        return videos;
    }

    public List<Video> allVideos() {
        return ModelUtil.searchIn(Video.class, "AlbumId", new ModelUtil.ParamsList(this.albumIds));
    }


    /**
     * Video counterpart of photosNoOtherPhotos.
     */
    public List<Video> videosNoOtherVideos() {
        List<Video> videos = ModelUtil.searchIn(Video.class,
                "AlbumId AND Network != '6'",
                new ModelUtil.ParamsList(this.albumIds));

        ArrayList<Video> usableVideos = new ArrayList<>();
        for (int i=0; i<videos.size(); i++){
            Video video = videos.get(i);
            if (!video.hidden()) {
                usableVideos.add(videos.get(i));
            }
        }

        Collections.sort(usableVideos, new Comparator<Video>() {
            @Override
            public int compare(Video v1, Video v2) {
                return v2.startedAt.compareTo(v1.startedAt);
            }
        });

        return usableVideos;
    }

    /**
     * Keeps photos that are neither hidden nor shared, newest first.
     */
    public List<Photo> unsharedPhotos() {
        List<Photo> photos = ModelUtil.searchIn(Photo.class, "AlbumId",
                new ModelUtil.ParamsList(this.albumIds));

        List<Photo> unsharedPhotos = new ArrayList<>();

        for (Photo photo : photos) {
            if (!photo.hidden() && !photo.shared())
                unsharedPhotos.add(photo);
        }

        Collections.sort(unsharedPhotos, new Comparator<Photo>() {
            @Override
            public int compare(Photo p1, Photo p2) {
                return p2.startedAt.compareTo(p1.startedAt);
            }
        });

        return unsharedPhotos;
    }

    /**
     * Counts the albums that have at least one active photo, adding up one count query per
     * ParamsList batch of ids.
     */
    public int getAlbumCount() {
        int count = 0;

        for (String[] albumIdParams : new ModelUtil.ParamsList(
                albumIds.toArray(new String[albumIds.size()]))) {
            // There is a limit in SQL of the # of things inside the ()
            // so we are doing 'IN' in batches of the ParamsList
            String whereStatement = "AlbumId IN ("
                    + ModelUtil.makeQuery(albumIdParams)
                    + ") AND EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active')";

            count += ModelUtil.getCount(Album.class, whereStatement, null);
        }

        return count;

    }

    /**
     * Retrieves a count of how many photos the user hasn't seen
     * @return an integer count of unseen (by the user) photos
     */
    public int getUnseenPhotoCount() {
        int photoCount = 0;

        String albumIdQuery = ModelUtil.makeQuery(albumIds.toArray(new String[albumIds.size()]));
        String whereStatement = String.format("AlbumId IN (%s)", albumIdQuery);
        String userIdWhere = "UserId != ?";
        String groupBy = "AlbumId, OtherId";
        // The inner query keeps one RecommendedPhotosCount per AlbumId and OtherId group, so
        // repeated Share rows for the same pair add only once; the outer SUM totals those values.
        String rawQuery = "SELECT SUM(RecommendedPhotosCount"
                + ") FROM (SELECT RecommendedPhotosCount"
                + " FROM Share"
                + " WHERE " + whereStatement
                + " GROUP BY " + groupBy
                + ")";

        int totalRecommended = ModelUtil.getIntQuery(rawQuery);

        int viewedPhotoCount = new Select()
                .from(Photo.class)
                .where(whereStatement + " AND " + userIdWhere, Constants.user_id())
                .count();

        // Subtracts, from the recommended total, the photos in the albums owned by other users,
        // counted in any status. Groups of 5 and 3 recommended with 6 such photos give 2, and the
        // result is negative when those photos outnumber the recommendations.
        photoCount = totalRecommended - viewedPhotoCount;
        return photoCount;
    }

    public int getPhotoCount() {
        return getPhotoCount(null, false);
    }

    /**
     * Counts active photos in the group. A non-null userId narrows the count to that user, or,
     * with negation true, to everyone else, and both values are bound as ? arguments. A null
     * userId ignores negation, which getPhotoCount() relies on.
     */
    public int getPhotoCount(String userId, Boolean negation) {
        String baseQuery = String.format("AlbumId IN (%s) AND Status = ?",
                ModelUtil.makeQuery(this.albumIds.toArray(new String[this.albumIds.size()])));
        String whereQuery = baseQuery;

        if (userId != null) {
            String userNegationQuery = negation ? "UserId != ?" : "UserId = ?";
            whereQuery = baseQuery + " AND " + userNegationQuery;
            return new Select().from(Photo.class)
                    .where(whereQuery, States.status.active.value(), userId)
                    .count();
        } else {
            return new Select().from(Photo.class)
                    .where(whereQuery, States.status.active.value())
                    .count();
        }
    }

    public int getVideoCount() {
        return getVideoCount(null, false);
    }

    /**
     * Follows the counting rules of getPhotoCount(String, Boolean), applied to Video rows.
     */
    public int getVideoCount(String userId, Boolean negation) {
        String baseQuery = String.format("AlbumId IN (%s) AND Status = ?",
                ModelUtil.makeQuery(this.albumIds.toArray(new String[this.albumIds.size()])));
        String whereQuery = baseQuery;

        if (userId != null) {
            String userNegationQuery = negation ? "UserId != ?" : "UserId = ?";
            whereQuery = baseQuery + " AND " + userNegationQuery;
            return new Select()
                    .from(Video.class)
                    .where(whereQuery, States.status.active.value(), userId)
                    .count();
        } else {
            return new Select()
                    .from(Video.class)
                    .where(whereQuery, States.status.active.value())
                    .count();
        }
    }

    public int getAssetCount() {
        return getAssetCount(null, false);
    }

    /**
     * Counts assets inside an AlbumGroup
     * @param userId Filter results by user. null = No user filtering
     * @param negation Whether the userId filter is a negation. True = don't count these users.
     * @return the number of active photos and videos
     */
    public int getAssetCount(String userId, Boolean negation) {
        String baseQuery = String.format("AlbumId IN (%s) AND Status = ?",
                ModelUtil.makeQuery(this.albumIds.toArray(new String[this.albumIds.size()])));
        String whereQuery = baseQuery;
        // One where clause and one argument array serve both tables, so photos and videos are
        // filtered alike before their counts are added.
        Object[] whereArgs = new Object[]{States.status.active.value()};
        int assetCount = 0;

        if (userId != null) {
            String userNegationQuery = negation ? "UserId != ?" : "UserId = ?";
            whereQuery = baseQuery + " AND " + userNegationQuery;
            whereArgs = new Object[]{States.status.active.value(), userId};
        }

        assetCount += new Select()
                .from(Photo.class)
                .where(whereQuery, whereArgs)
                .count();

        assetCount += new Select()
                .from(Video.class)
                .where(whereQuery, whereArgs)
                .count();


        return assetCount;
    }

    /**
     * Takes the first visible album in sorted order and returns the first photo of its cover list;
     * returns null when no album is visible.
     */
    public Photo getCoverPhoto() {
        List<Album> visibleAlbums = getVisibleAlbums();

        if (!visibleAlbums.isEmpty()) {
            Album album = visibleAlbums.get(0);
            List<Photo> photos = album.getCoverPhoto();

            return photos.get(0);
        }

        return null;
    }

    /**
     * Chooses the album as getCoverPhoto does, but returns that album's getCoverVideo2 result.
     */
    public Video getCoverVideo2() {
        List<Album> visibleAlbums = getVisibleAlbums();

        if (!visibleAlbums.isEmpty()) {
            Album album = visibleAlbums.get(0);
            return album.getCoverVideo2();

        }

        return null;
    }

    /**
     * Averages, through Util.getAverageLocation, the location points of the loaded albums that
     * have one.
     */
    public Location getLocation() {
        Location location;
        List<Album> albums = getAlbums();
        List<Location> locations = new ArrayList<>();

        for (Album album : albums) {
            Location albumLocation = album.getLocationPoint();
            if (albumLocation != null) locations.add(albumLocation);
        }

        location = Util.getAverageLocation(locations);

        return location;
    }

    /**
     * Counts distinct location pairs. LatLng compares by value, so albums that share a point count
     * once.
     */
    public Integer getLocationSize() {
        List<Album> albums = getAlbums();

        Set<LatLng> locations = new HashSet<>();

        for (Album album : albums) {
            LatLng location = album.getLocationPair();

            if (location != null) locations.add(location);
        }

        return locations.size();
    }

    protected Set<String> getAlbumIds(List<Album> albums) {
        Set<String> albumIds = new HashSet<>();
        for (Album album : albums) {
            albumIds.add(album.albumId);
        }

        return albumIds;
    }

    /**
     * Works from the active albums loaded by getAlbums, not the raw id set, and returns the
     * distinct OtherIds of their active Share rows.
     */
    public Set<String> getInvitedList() {
        Set<String> inviteList;

        List<Album> albums = getAlbums();
        Set<String> albumIds = getAlbumIds(albums);

        List<String> albumInvitedList = ModelUtil.getColumnIn(Share.class, "OtherId",
                "AlbumId", new ModelUtil.ParamsList(albumIds.toArray(new String[albumIds.size()])),
                "Status = 'active'");

        inviteList = new HashSet<>(albumInvitedList);
        return inviteList;
    }

    /**
     * Share rows matched by AlbumId for the loaded albums, with no status condition added here.
     */
    public List<Share> getAllShares() {
        List<Album> albums = getAlbums();
        Set<String> albumIds = getAlbumIds(albums);

        return ModelUtil.searchIn(Share.class, "AlbumId", new ModelUtil.ParamsList(albumIds));
    }

    /**
     * A null argument means the visible albums. Each active Share row's PhotoIds column holds a
     * JSON array, parsed by JsonUtil.safeJsonArray. Non-empty arrays are merged, so a photo shared
     * several times appears once.
     */
    public Set<String> getSharedPhotos(List<Album> albums) {
        if (albums == null) {
            albums = getVisibleAlbums();
        }

        Set<String> sharedPhotos = new HashSet<>();
        Set<String> albumIds = getAlbumIds(albums);

        List<String> photoIdsRaw = ModelUtil.getColumnIn(Share.class, "PhotoIds",
                "AlbumId", new ModelUtil.ParamsList(albumIds.toArray(new String[albumIds.size()])),
                "Status = 'active'");

        for (String photoIdsJson : photoIdsRaw) {
            JSONArray photoIds = JsonUtil.safeJsonArray(photoIdsJson);

            if (photoIds.length() > 0) {
                Set<String> currentSharedPhotos = JsonUtil.toSet(photoIds);
                sharedPhotos.addAll(currentSharedPhotos);
            }
        }

        return sharedPhotos;
    }

    /**
     * Defaults to the visible album ids, so albums without photos add no recommendations.
     */
    public List<Model> getRecommendedFriends() {
        return getRecommendedFriends(getVisibleAlbumIds());
    }

    /**
     * Empty ids give an empty list with no query. Otherwise, the OtherIds of recommended Share
     * rows are deduplicated and then matched against Friend rows by OtherId; with no such rows,
     * the list stays empty.
     */
    public List<Model> getRecommendedFriends(Set<String> albumIds) {
        List<Model> recommendedFriends = new ArrayList<>();

        if (!albumIds.isEmpty()) {
            Set<String> recommendedOtherIds = new HashSet<>();
            List<String> otherIdColumns = ModelUtil.getColumnIn(Share.class, "OtherId",
                    "AlbumId", new ModelUtil.ParamsList(albumIds.toArray(new String[albumIds.size()])),
                    "Status = 'recommended'");

            for (String otherId: otherIdColumns) {
                recommendedOtherIds.add(otherId);
            }

            if (!recommendedOtherIds.isEmpty()) {
                recommendedFriends = (List) ModelUtil.searchIn(Friend.class, "OtherId",
                        new ModelUtil.ParamsList(recommendedOtherIds));
            }
        }

        return recommendedFriends;
    }

    public List<Model> getRecommendedFriends(List<Album> albums) {
        Set<String> albumIds = getAlbumIds(albums);

        return getRecommendedFriends(albumIds);
    }

}

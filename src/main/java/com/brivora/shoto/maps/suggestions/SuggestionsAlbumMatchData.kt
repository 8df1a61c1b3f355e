/*
 * Gathers the candidate sets for album-match suggestions from the local database and hands them to
 * callback. getData works in stages. First, face-tagged notifications from other users are
 * filtered against recommendations and active photos. Next, the user's active, non-invited albums
 * that hold their own photos or videos become normal albums when a recommendation has photos and a
 * swappable-journal notification exists for the album or its trip. Then albums matched by
 * faces-found notifications become face albums. Finally, photo-request notifications are fetched.
 * setDateRange and callback should be set before getData runs.
 */
package com.brivora.shoto.maps.suggestions

import android.database.DatabaseUtils
import android.text.TextUtils
import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.brivora.shoto.interfaces.AlbumMatchDataCallback
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Face
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Share
import com.brivora.shoto.models.Trip

class SuggestionsAlbumMatchData {
    /**
     * An empty value on either end turns the date filter off.
     */
    var startedAt: String = ""
    var endedAt: String = ""

    fun setDateRange(startedAt: String, endedAt: String) {
        this.startedAt = startedAt
        this.endedAt = endedAt
    }

    /*
     * Get all data required for album match
     */
    fun getData() {

        // Restrict to the date range only when both ends are set
        var dateRangeQuery = ""
        // Both bounds are exclusive. The fragment ends with " AND " so it can be prefixed to each
        // clause that uses it; when empty, the clause stands alone.
        if (!TextUtils.isEmpty(startedAt) && !TextUtils.isEmpty(endedAt)) {
            dateRangeQuery = " CreatedAt > " + DatabaseUtils.sqlEscapeString(startedAt)
            dateRangeQuery += " AND CreatedAt < " + DatabaseUtils.sqlEscapeString(endedAt) + " AND "
        }

        // Used only to keep recommended shares whose otherId belongs to an active friend.
        val friendIds = Friend.getAllActiveFriendIds()

        // Calculate all the albums that have swappable journals in them
        val swappableKind = States.notificationType.swappable_journal.value()

        // Yields the target ids of swappable-journal activity notifications. Later steps test
        // album ids and trip album ids against this set.
        val columns = "DISTINCT TargetId"
        val where = "$dateRangeQuery  Type = 'activity' AND Kind = '$swappableKind'"
        val swappableAlbums = ModelUtil.search(Notification::class.java, columns, where, arrayOf())

        // Calculate all active photo ids
        val pColumns = "DISTINCT PhotoId"
        val pWhere = dateRangeQuery + "Status = 'active'"
        val activePhotoIds = ModelUtil.search(Photo::class.java, pColumns, pWhere, arrayOf())

        // Calculate all normal albums of the current user that have photos or videos uploaded by him
        val albums = Select()
                .from(Album::class.java)
                .where(dateRangeQuery + "Status = 'active'"
                        + " AND (Invited IS NULL OR Invited = 0)"
                        + " AND ((EXISTS (SELECT Id FROM Photo"
                        + " WHERE Photo.AlbumId = Album.AlbumId"
                        + " AND Photo.Status = 'active'"
                        + " AND Photo.UserId = '" + Constants.user_id() + "'))"
                        + " OR (EXISTS (SELECT Id FROM Video"
                        + " WHERE Video.AlbumId = Album.AlbumId"
                        + " AND Video.Status = 'active'"
                        + " AND Video.UserId = '" + Constants.user_id() + "'))"
                        + ")")
                .execute<Album>()

        // Keyed by albumId, so its keys supply the IN list for the share and face-tag lookups
        // below.
        val albumsHashMap = HashMap<String, Album>()
        for (album in albums) {
            albumsHashMap[album.albumId] = album
        }

        // Calculate all recommendations from active friends for all albums of the current user
        val allRecommendedShares = ModelUtil.searchIn(Share::class.java, "AlbumId", "CreatedStatus = 'recommended'", ModelUtil.ParamsList(albumsHashMap.keys))
        // Groups friends' recommendations by album id. A lookup for an album with none returns
        // null, and later steps check for that.
        val recommendedShares = HashArrayList<String, Share>()
        for (share in allRecommendedShares) {
            if (friendIds.contains(share.otherId)) {
                recommendedShares.put(share.albumId, share)
            }
        }

        // Calculate all faces tagged notifications for all albums of the current user
        val faceTaggedNotifications = ModelUtil.searchIn(Notification::class.java, "TargetId",
                dateRangeQuery + " Kind = '"
                        + States.notificationType.face_tagged_photos.value() + "'"
                        + " AND SubjectId != '"
                        + Constants.user_id() + "'"
                , ModelUtil.ParamsList(albumsHashMap.keys))

        val addedTargetSubjectMap = HashSet<String>()
        val albumIds = HashSet<String>()
        val albumToNotificationsMap = HashArrayList<String, Notification>()
        val tobeRemovedNotifications = ArrayList<Notification>()
        for (notification in faceTaggedNotifications) {
            val lRecommendations = recommendedShares[notification.targetId]
            // items is parsed as a set of photo ids and narrowed to active photos only.
            val photoIds = JsonUtil.toSet<String>(notification.items)
            photoIds.retainAll(activePhotoIds)
            // add returns false when an album and subject pair repeats, so at most the first
            // notification for each pair can be included.
            var includeAlbum = addedTargetSubjectMap.add(notification.targetId + "_" + notification.subjectId)

            // If the album has recommendations that have photos remove it.
            // If the other user's active recommendation already contains any of the tagged photos, the album is swapped out.
            var swapAlbum = false
            if (lRecommendations != null) {
                for (lRecommendation in lRecommendations) {
                    // Any recommendation on the album that has photos or videos excludes the
                    // notification, whichever friend made it.
                    if (lRecommendation.recommendedPhotosCount + lRecommendation.recommendedVideosCount > 0) {
                        includeAlbum = false
                        break
                    }
                    val isRecommendationActive = lRecommendation.active()
                    // If active() yields null, getData throws NullPointerException.
                    if (isRecommendationActive == null) {
                        throw NullPointerException()
                    } else if (isRecommendationActive && lRecommendation.otherId == notification.subjectId) {
                        val recommendedPhotos = lRecommendation.photoIdSet
                        recommendedPhotos.retainAll(photoIds)
                        if (recommendedPhotos.size > 0) {
                            swapAlbum = true
                            break
                        }
                    }
                }
            }
            // Example: the tagged photos are {p1, p2} and only p2 is active, so photoIds is {p2}.
            // With no recommendations, the notification is kept if it is the first for its album
            // and subject pair.
            if (includeAlbum && !swapAlbum && photoIds.size > 0) {
                albumIds.add(notification.targetId)
                albumToNotificationsMap.put(notification.targetId, notification)
            } else {
                tobeRemovedNotifications.add(notification)
            }
        }
        // After this removal, faceTaggedNotifications holds only accepted notifications, and that
        // list is what onDataSet receives.
        faceTaggedNotifications.removeAll(tobeRemovedNotifications)

        // Calculate normal albums
        val normalAlbums = ArrayList<Album>()
        val includedAlbumIds = ArrayList<String>()
        // includedAlbumIds makes each trip count once, so the first of its albums in the loop
        // stands for the whole trip.
        for (album in albums) {
            if (includedAlbumIds.contains(album.albumId)) {
                // Ignore this album as this has already been included in the merged trip
                continue
            } else if (album.invited()) {
                // this is a recommended album
                continue
            }

            val trip = getTrip(album)
            val recommendations: List<Share>?
            if (trip == null) {
                // Get all recommendations of this album
                recommendations = recommendedShares[album.albumId]
            } else {
                // Get all the recommendations for the entire trip and album
                recommendations = ArrayList<Share>()
                for (albumId in trip.getAlbumIds()!!) {
                    val tripRecommendations = recommendedShares[albumId]
                    if (tripRecommendations != null) {
                        recommendations.addAll(tripRecommendations)
                    }
                }
            }
            val recommendationPhotosExist = recommendations ?: ArrayList()
            var photoExists = false
            for (recommendation in recommendationPhotosExist) {
                if (recommendation.recommendedPhotosCount + recommendation.recommendedVideosCount > 0) {
                    photoExists = true
                }
            }
            // Albums with no recommendations are skipped before they reach includedAlbumIds, so
            // they remain candidates for face albums below.
            if (recommendationPhotosExist.isEmpty()) continue
            var swapAlbum = swappableAlbums.contains(album.albumId)
            if (!swapAlbum && trip != null) {
                for (tripId in trip.getAlbumIds()!!) {
                    // A trip counts as swappable if any of its albums has a swappable-journal
                    // notification.
                    swapAlbum = swapAlbum or swappableAlbums.contains(tripId)
                }
            }
            // Example: a trip has albums A and B, a friend's recommendation on B has 3 photos, and
            // A has a swappable journal. The first of A or B in the loop becomes a normal album,
            // and the other is skipped as already included.
            if (photoExists && swapAlbum) {
                album.albumType = Album.albumTypeEnum.normal.value()
                normalAlbums.add(album)
            }
            // Add all participating albumIds to included list
            if (trip != null) {
                includedAlbumIds.addAll(trip.getAlbumIds()!!)
            } else {
                includedAlbumIds.add(album.albumId)
            }
        }

        // Calculate if there are faces
        val faceAlbums = ArrayList<String>()
        val facesMap = HashArrayList<String, String>()
        // facesMap collects photo ids under each face group id, taken from active faces whose
        // photo row exists.
        val cursor = ActiveAndroid.getDatabase().rawQuery("SELECT GroupId, PhotoId FROM Face WHERE Status = 'active'" +
                " AND EXISTS (SELECT Id FROM Photo" +
                " Where Photo.PhotoId = Face.PhotoId)", arrayOf<String>())

        if (cursor.moveToFirst()) {
            do {
                facesMap.put(cursor.getString(0), cursor.getString(1))
            } while (cursor.moveToNext())
        }
        cursor.close()
        val faceGroups = facesMap.keys
        val faceNotifications = Select()
                .from(Notification::class.java)
                .where(dateRangeQuery + " Kind = ?"
                        + " AND Type = ?"
                        + " AND Visibility = ?", States.notificationType.faces_found.value(), "activity", States.notificationVisibility.normal.value())
                .execute<Notification>()

        for (lNotification in faceNotifications) {
            // In faces-found notifications, items holds face group ids.
            val lGroups = JsonUtil.toSet<String>(lNotification.items)
            val lGroupsArr = lGroups.toTypedArray<String>()
            val lWhere = "Status = 'active'"
            val lInWhere = " AND Face.GroupId IN " + "(" + ModelUtil.makeQuery(lGroupsArr) + ")"
            val lExistWhere = " AND EXISTS (SELECT Id FROM Photo" +
                    " Where Photo.PhotoId = Face.PhotoId" +
                    " AND status = 'active'" +
                    " AND Photo.AlbumId = ? )"
            // Counts the active faces in these groups that sit on active photos of the
            // notification's target album.
            val lCount = Select()
                    .from(Face::class.java)
                    .where(lWhere + lInWhere + lExistWhere, lNotification.targetId)
                    .count()

            // Find if there are common faces
            if (lCount != 0) {
                // Narrows the notification's groups to those that have an active face loaded into
                // facesMap.
                lGroups.retainAll(faceGroups)
                val commonPhotos = HashSet<String>()
                for (lKey in lGroups) {
                    val groupPhotos = facesMap[lKey]
                    if (groupPhotos != null) {
                        groupPhotos.retainAll(activePhotoIds)
                        commonPhotos.addAll(groupPhotos)
                    }
                }

                // If even one or more photos exist we add it as a viable album
                if (lGroups.size > 0 && commonPhotos.size > 0) {
                    faceAlbums.add(lNotification.targetId)
                }
            }
        }
        val facesAlbums = ArrayList<Album>()
        // Face albums use the same skip rules as normal albums, so nothing counted there or under
        // a trip appears twice.
        for (lAlbum in albums) {
            if (includedAlbumIds.contains(lAlbum.albumId)) {
                // Ignore this album as this has already been included in the merged trip
                continue
            } else if (lAlbum.invited()) {
                // this is a recommended album
                continue
            }
            if (faceAlbums.contains(lAlbum.albumId)) {
                facesAlbums.add(lAlbum)
            }
        }

        // Get photo request notifications
        val notificationsL = Select()
                .from(Notification::class.java)
                .where(dateRangeQuery + " Kind = ?"
                        + " AND Visibility = ?", States.notificationType.requestPhotos.value(), States.notificationVisibility.normal.value())
                .orderBy("LastUpdated DESC")
                .execute<Notification>()

        // onEmptyDataSet fires only when all four lists are empty. Otherwise onDataSet receives
        // them alongside null in the other slots.
        if (faceTaggedNotifications.isEmpty() && normalAlbums.isEmpty() && facesAlbums.isEmpty() && notificationsL.isEmpty()) {
            if (callback != null) {
                callback?.onEmptyDataSet()
            }
        } else {
            if (callback != null) {
                callback?.onDataSet(null, null, faceTaggedNotifications, normalAlbums, facesAlbums, notificationsL, null)
            }
        }
    }

    /**
     * Returns null for a null album; otherwise the trip comes from the GlobalCache lookup by
     * albumId.
     */
    fun getTrip(album: Album?): Trip? {
        return if (album == null) {
            null
        } else GlobalCache.getInstance().getTripForAlbum(album.albumId)
    }

    /**
     * If this is still null when getData runs, the results are computed and then dropped without
     * notice.
     */
    var callback: AlbumMatchDataCallback? = null
}

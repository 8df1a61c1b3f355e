/*
 * Counts recommended photos and videos for one album or for every album of a trip. Matching Share
 * rows come from an ActiveAndroid Select for a lone album, or from ModelUtil.searchIn over the
 * trip's album ids, both limited to the recommended CreatedStatus. Each share then adds to one of
 * two totals, chosen by its requested flag and its timestamps.
 */
package com.brivora.shoto.lib.controllers

import com.activeandroid.query.Select
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Share
import com.brivora.shoto.models.Trip

class RecommendedCountController {

    /**
     * The first value sums full current counts of requested shares that show no growth since their
     * request; the second sums only the growth. Both stay zero when the gate below fails.
     */
    fun getRequestedCount(album: Album?, trip: Trip?): Pair<Int, Int> {
        var photos = 0
        var videos = 0
        var invitedPhotos = 0
        var invitedVideos = 0
        var lastRequestedMoment = ""
        // Proceeds only for a trip that is not invited, or for an album given without a trip that
        // is not invited.
        if (trip != null && !trip.invited() || album != null && trip == null && !album.invited()) {

            val whereStatement = "AlbumId = ? AND CreatedStatus = ?"

            val list: MutableList<Any?> = ArrayList()

            val shares: List<Share>?
            if (trip == null) {
                shares = Select()
                        .from(Share::class.java)
                        .where(whereStatement,
                                album!!.albumId,
                                States.status.recommended.value())
                        .execute()
            } else {
                var contentRestriction = "CreatedStatus = '${States.status.recommended.value()}'"
                shares = ModelUtil.searchIn(Share::class.java, "AlbumId", contentRestriction, ModelUtil.ParamsList(trip.getAlbumIds()))
                lastRequestedMoment = trip.requestedAt ?: ""
            }

            if (!shares.isNullOrEmpty()) {
                for (share in shares) {
                    val shareOtherId = share.otherId
                    val id2: String? = if (trip != null ) {
                        shareOtherId+share.albumId
                    } else null
                    val shareRecommendedPhotosCount = share.getRecommendedPhotosCount()
                    val shareRecommendedVideosCount = share.getRecommendedVideosCount()
                    val shareRecommendedCount = shareRecommendedPhotosCount+shareRecommendedVideosCount
                    val shareRecommendedPreviousCount = share.getOldRecommendedPhotosCount()+share.getOldRecommendedVideosCount()
                    // Example: a requested share updated after its request, with old counts of 3
                    // photos and 0 videos and current counts of 5 and 1, adds 2 photos and 1
                    // video, so the second total grows by 3.
                    if (share.requested()!! && share.requestedAt.compareTo(share.updatedAt)<0 && shareRecommendedPreviousCount<shareRecommendedCount) {
                        // Only the newly recommended assets since the last request are counted
                        photos += shareRecommendedPhotosCount - share.getOldRecommendedPhotosCount()
                        videos += shareRecommendedVideosCount - share.getOldRecommendedVideosCount()
                    } else if (!share.requested()!! && !(trip != null && share.requested()!! && share.wasRecommended()!! && share.createdAt.compareTo(lastRequestedMoment)<0)) {
                        if (!(share.wasRecommended()!! || share.requested()!!)) {
                            if (share.wasRecommended()!!) {
                                invitedPhotos += shareRecommendedPhotosCount
                                invitedVideos += shareRecommendedVideosCount
                            }
                        }
                    } else {
                        // Requested shares that were not updated after their request, or whose
                        // counts did not grow, add their full current counts to the first total.
                        invitedPhotos += shareRecommendedPhotosCount
                        invitedVideos += shareRecommendedVideosCount
                        if (trip == null && share.requestedAt.compareTo(lastRequestedMoment)>0) // latest requestedAt
                            lastRequestedMoment = share.requestedAt
                    }
                }
            }
        }

        return Pair(invitedPhotos + invitedVideos, photos + videos)
    }
}

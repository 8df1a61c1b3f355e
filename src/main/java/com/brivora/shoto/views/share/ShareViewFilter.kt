/*
 * Decides whether a share in progress belongs to the current share view scope. For album scope,
 * prepareData first collects the ids of active photos and videos from one album, or from every
 * album of a trip, into assetIds. verifyShareTargetId then checks a share's selected assets
 * against that set. build sets the scope, which starts as APP_LEVEL.
 */
package com.brivora.shoto.views.share

import com.brivora.shoto.feature.share.UnShareHelper
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Trip
import com.brivora.shoto.models.Video
import com.brivora.shoto.threads.queues.schedulers.ShareViewFilterScheduler

import io.reactivex.Scheduler
import io.reactivex.Single

import java.util.Collections
import java.util.HashSet

class ShareViewFilter {

    @ShareViewFilterType
    private var currentFilterType = ShareViewFilterType.APP_LEVEL

    var albumInterfaceId: String? = null

    /**
     * Only prepareData fills this set and nothing here clears it, so ids from earlier calls stay
     * in it.
     */
    private val assetIds = HashSet<String>()

    fun build(@ShareViewFilterType currentFilterType: Int, albumInterfaceId: String?) {
        this.currentFilterType = currentFilterType
        this.albumInterfaceId = albumInterfaceId
    }


    fun prepareData(
        albumInterfaceId: String,
        scheduler: Scheduler = ShareViewFilterScheduler.scheduler
    ): Single<Unit> {
        return Single.fromCallable {

            val albumIds = HashSet<String>()

            // The id is tried as an album first and is treated as a trip id only when no album
            // matches.
            val album = Album.searchByAlbumId(albumInterfaceId)
            if (album == null) {
                val trip = Trip.searchById(albumInterfaceId)
                albumIds.addAll(trip.getAlbumIds())
            } else {
                albumIds.add(album.albumId)
            }

            if (albumIds.isNotEmpty()) {
                val photoIds = ModelUtil.getColumnIn(
                    Photo::class.java,
                    "PhotoId",
                    "AlbumId",
                    ModelUtil.ParamsList(albumIds),
                    "Status = 'active'"
                )

                val videoIds = ModelUtil.getColumnIn(
                    Video::class.java,
                    "VideoId",
                    "AlbumId",
                    ModelUtil.ParamsList(albumIds),
                    "Status = 'active'"
                )

                assetIds.addAll(photoIds)
                assetIds.addAll(videoIds)
            }
        }.subscribeOn(scheduler)
    }

    fun verifyShareTargetId(shareTargetId: String): Single<Boolean> {
        return Single.create {
            // This is evaluated on subscribe, using the scope set at that time. Album scope needs
            // prepareData to have finished; with an empty assetIds it yields false.
            val valid = when (currentFilterType) {
                ShareViewFilterType.PROFILE_LEVEL,
                ShareViewFilterType.GALLERY_LEVEL,
                ShareViewFilterType.APP_LEVEL -> {
                    true
                }
                ShareViewFilterType.ALBUM_LEVEL -> {
                    val model = UnShareHelper.getInstance().getUnShareModal(shareTargetId)
                    val selectedIds = model?.shareController?.selectedAssets?.map { m -> m.assetId }
                    // True when any selected id is in assetIds, for example assetIds {a, b} and
                    // selected {b, c}. A missing modal or controller gives false.
                    selectedIds?.run {
                         !Collections.disjoint(assetIds, this)
                    } ?: false
                }
                else -> {
                    false
                }
            }
            it.onSuccess(valid)
        }
    }
}

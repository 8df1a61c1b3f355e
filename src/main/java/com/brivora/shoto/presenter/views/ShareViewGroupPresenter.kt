/*
 * Picks the title shown for a share in progress, keyed by its share target id. Marker substrings
 * in the id are checked first. Otherwise the id's unshare model is looked up, and a multi-album
 * controller's trip or album titles are tried. The controller's single album title, then its trip
 * title, follow, with "Sharing" as the last fallback.
 */
package com.brivora.shoto.presenter.views

import android.text.TextUtils
import com.brivora.shoto.feature.share.UnShareHelper
import com.brivora.shoto.lib.controllers.MultiAlbumShareController
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.models.TripGroupDecorator

class ShareViewGroupPresenter {
    companion object {
        private const val DEFAULT_TITLE = "Sharing"
        private const val FEED_TITLE = "Adding feed post"
        private const val PROFILE_TITLE = "Updating Profile picture"
    }

    /**
     * Order matters: an id holding both markers gets the feed title, because the feed check runs
     * first.
     */
    fun getTitle(shareTargetId: String) : String {
        if(shareTargetId.contains(ShotoSnackBarUtil.FEED_POST))
            return FEED_TITLE

        if(shareTargetId.contains(ShotoSnackBarUtil.PROFILE_UPLOAD))
            return PROFILE_TITLE

        val unShareModel = UnShareHelper.getInstance().getUnShareModal(shareTargetId)

        // A null model, or a controller of another type, skips straight to the album and trip
        // fallbacks below.
        if(unShareModel != null && unShareModel.shareController is MultiAlbumShareController) {
            val shareController = unShareModel.shareController as MultiAlbumShareController
            if(shareController.isTrip) {
                val trip : TripGroupDecorator = (shareController ).trip
                // The trip title is returned here without the emptiness check that the later
                // fallbacks apply.
                return trip.tripTitle
            } else if(shareController.getAlbums() != null){
                val albums = shareController.getAlbums()
                if (!albums.isEmpty()) {
                    val album = albums.get(0)
                    val title = album.getTitle()
                    if(!TextUtils.isEmpty(title)) {
                        // Extra albums are counted onto the first title, so three albums whose
                        // first is titled "Paris" give "Paris+2". An empty first title falls
                        // through to the fallbacks.
                        return if(albums.size > 1) {
                             "$title+${albums.size - 1}"
                        } else {
                            title
                        }
                    }
                }
            }
        }
        // These checks also run when a multi-album controller produced no title.
        if (unShareModel != null && unShareModel.shareController.album != null) {
            if (!TextUtils.isEmpty(unShareModel.shareController.album.title))
                return unShareModel.shareController.album.title
        }
        if (unShareModel != null && unShareModel.shareController.trip != null) {
            if (!TextUtils.isEmpty(unShareModel.shareController.trip.tripTitle))
                return unShareModel.shareController.trip.tripTitle
        }
        return DEFAULT_TITLE
    }

}

/*
 * Builds map-marker thumbnail bitmaps for a MapViewDataModel. provideThumbnail picks one of two
 * sources: the model's own album faces (topped up from its first child model), or up to
 * MAX_FRIENDS friend avatars. Each source becomes a mixed list of URL strings and Int values,
 * which GlideBitmapProvider turns into bordered bitmaps. Friend entries go through
 * getFriendThumbnails, setFriend, setAvatar and setDefaultAvatar. Those steps choose between a
 * local file URI, a server URL, a placeholder drawable id or a colour. isSelf compares against
 * Constants.user_id() to route the signed-in user to their stored avatar photo.
 */
package com.brivora.shoto.maps.suggestions

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import com.facebook.drawee.backends.pipeline.Fresco
import com.brivora.shoto.R
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.FileUtil
import com.brivora.shoto.lib.util.PermissionUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.lib.util.StringUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Photo
import com.brivora.shoto.views.images.BaseImageView

import java.io.File

class ThumbnailProvider {

    /**
     * Every bitmap this class returns is drawn by this one instance, including the selected-marker
     * and count bitmaps.
     */
    val glideBitmapProvider: GlideBitmapProvider = GlideBitmapProvider()

    /**
     * Gets Model Thumbnails that should include profile pic for model or display friends thumbnails
     *
     * @param mapViewDataModel
     */
    fun provideThumbnail(
            mapViewDataModel: MapViewDataModel,
            thumbnailSizeWithoutBorder: Int = SMALL_THUMBNAIL_SIZE_DP,
            thumbnailSizeWithBorder: Int = SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP,
            isSelected: Boolean = false): List<Bitmap> {
        val friendList = mapViewDataModel.friendList

        // With no friends the thumbnails come from faces. With friends, the faces are ignored
        // entirely.
        return if (friendList == null || friendList.isEmpty()) {
            val listDrawable = ArrayList<Any>()

            listDrawable.addAll(getFaceUrl(mapViewDataModel))

            val modelList = mapViewDataModel.mapViewDataModelList

            // A non-album model yields only the placeholder, which is size 1. So it always tries
            // the first child, and an album with a single face gets a second face from that child.
            // An album with three faces keeps all three, uncapped, and no child is read.
            if (listDrawable.size < 2 && modelList != null && modelList.isNotEmpty()) {
                val model = modelList[0]

                listDrawable.addAll(getFaceUrl(model))
            }
            glideBitmapProvider.createBorderedBitmap(listDrawable, thumbnailSizeWithoutBorder, thumbnailSizeWithBorder, isSelected)
        } else {
            val finalThumbnailList = ArrayList<Any>()

            // Only the first MAX_FRIENDS friends are used. A null entry still produces an
            // anonymous thumbnail.
            friendList.take(MAX_FRIENDS).forEach {
                finalThumbnailList.add(getFriendThumbnails(it))
            }
            glideBitmapProvider.createBorderedBitmap(finalThumbnailList, thumbnailSizeWithoutBorder, thumbnailSizeWithBorder, isSelected)
        }
    }

    private fun getFaceUrl(mapViewDataModel: MapViewDataModel): List<Any> {
        val listDrawable = ArrayList<Any>()

        // An album with a null or empty faceList falls to the placeholder, just as a non-album
        // does.
        if (mapViewDataModel.`object` is Album && mapViewDataModel.faceList != null && mapViewDataModel.faceList!!.isNotEmpty()) {
            val faceList = mapViewDataModel.faceList

            val list = faceList!!.map {
                it.displayUrl
            }

            listDrawable.addAll(list)
        } else {
            listDrawable.add(R.drawable.ic_user)
        }
        return listDrawable
    }

    private fun getFriendThumbnails(friend: Friend?): Any {
        return if (friend != null) {
            // hasAvatar() is force-unwrapped, so a null there throws. A non-empty faceId alone is
            // enough to take the avatar branch.
            val showAvatar = friend.hasAvatar()!! || !TextUtils.isEmpty(friend.faceId)
            setFriend(friend.otherId, friend.initials, showAvatar, friend.avatarIndex, friend.avatarColor, friend.faceId)
        } else {
            // A null friend becomes an anonymous entry with an empty id and no avatar. setFriend
            // therefore takes its last branch.
            setFriend("", StringUtil.getInitials(Util.getString(R.string.anonymous)), false, 0, States.avatarColors.avatar_E.color(), "")
        }
    }

    /**
     * Priority: the avatar path via setAvatar, then the server avatar URL when userId is
     * non-empty, then a drawable or colour fallback. The return is a String or an Int.
     */
    private fun setFriend(userId: String, initials: String, hasAvatar: Boolean?, avatarIndex: Int, color: Int, faceId: String?): Any {
        return if (hasAvatar!!) {
            setAvatar(userId, avatarIndex, faceId, false)
        } else if (!TextUtils.isEmpty(userId)) {
            SyncAPI.getAvatarUrl(userId)
        } else {
            if (Constants.user_id() == (userId)) R.drawable.ic_user
            else setDefaultAvatar(userId, color, initials)
        }
    }

    /**
     * Returns the colour Int when there are initials to show, else the placeholder drawable id.
     * For the signed-in user, the initials come from the stored name instead of the argument.
     */
    private fun setDefaultAvatar(userId: String, color: Int, initials: String): Any {
        var initialsUpdated = initials
        if (isSelf(userId)!!) {
            initialsUpdated = StringUtil.getInitials(PreferencesUtil.getName())
        }
        return if (!TextUtils.isEmpty(initialsUpdated)) {
            color
        } else {
            R.drawable.ic_user
        }
    }

    /**
     * Never actually null: a null user_id yields false.
     */
    fun isSelf(userId: String): Boolean? = Constants.user_id() != null && Constants.user_id() == userId

    /**
     * hasChanged only matters on the server-URL path, where it evicts that URL from Fresco's cache
     * first. The sole caller here passes false.
     */
    private fun setAvatar(userId: String, avatarIndex: Int, faceId: String?, hasChanged: Boolean): String {
        // A non-self user with no avatar index gets a face image URL, or an empty string when
        // there is no faceId.
        if (avatarIndex <= 0 && !isSelf(userId)!!) {
            return if (!TextUtils.isEmpty(faceId)) {
                SyncAPI.getUserUrlV2("/faces/$faceId.jpg", "")
            } else {
                ""
            }
        } else {
            var path: String
            // For the signed-in user, the avatar is the Photo whose id is stored in preferences.
            // Its stored name is used as a local file path.
            if (isSelf(userId)!!) {  // Self
                val photoId = PreferencesUtil.getAvatarId()
                val photo = Photo.searchById(photoId)
                if (photo != null) {
                    var useUrl = false
                    // A failed permission check is reported and treated as denied, so the server
                    // thumbnail is used.
                    val hasPermission: Boolean = try {
                        PermissionUtil.isPermissionsGranted(Util.getAnyContext(), PermissionUtil.getPermissionsStorage())
                    } catch (e: Exception) {
                        ExceptionHandler.sendException(e)
                        false
                    }

                    if (hasPermission) {  // Have Permissions, try getting local
                        if (!TextUtils.isEmpty(photo.getName())) {
                            path = photo.getName()
                        } else {
                            // A photo with no name that was never uploaded leaves useUrl false and
                            // path empty. It then falls through to the file check and the avatar
                            // URL.
                            if (photo.uploaded()!! && TextUtils.isEmpty(photo.getName())) {
                                useUrl = true
                            }
                            path = ""
                        }
                    } else {  // No permission to local storage for bitmap
                        useUrl = true
                        path = ""
                    }
                    if (useUrl) {  // If no permission or no file and was uploaded, get thumbnail from server
                        return photo.getUrl(BaseImageView.size.thumbnail)
                    }
                } else {
                    path = ""
                }
            } else {
                path = FileUtil.getAvatarPath(userId)
            }
            // A missing or empty path fails this check. The result is then the avatar URL when
            // userId is known, else the empty path itself.
            if (File(path).exists()) {
                return "file://$path"
            } else if (!TextUtils.isEmpty(userId)) {
                val avatarUrl = SyncAPI.getAvatarUrl(userId)
                if (hasChanged) {
                    val imagePipeline = Fresco.getImagePipeline()
                    imagePipeline?.evictFromCache(Uri.parse(avatarUrl))  // Remove from cache
                }
                return avatarUrl
            } else {
                return path
            }
        }
    }

    /**
     * Draws at 63/65 px-converted sizes, a 2-unit border like the defaults, with isSelected true.
     * The delegate returns the bitmap paired with an Int.
     */
    fun providerSelectedModelBitmap(mapViewDataModel: MapViewDataModel): Pair<Bitmap, Int> {
        val smallThumbWithBorder = Util.dpToPx(65f).toInt()
        val smallThumbWithoutBorder = Util.dpToPx(63f).toInt()
        val thumbnails = provideThumbnail(mapViewDataModel, smallThumbWithoutBorder, smallThumbWithBorder, true)

        return glideBitmapProvider.providerSelectedModelBitmap(thumbnails, mapViewDataModel)
    }

    fun provideBitmapWithCount(modelSize: Int): Bitmap {
        return glideBitmapProvider.provideBitmapWithCount(modelSize)
    }

    companion object {
        /**
         * Setters are private and nothing shown changes them, so these act as constants.
         */
        var MAX_FRIENDS = 2
            private set
        var SMALL_THUMBNAIL_SIZE_PX = 38
            private set
        /**
         * Derived values are fixed at companion initialisation. The with-border size converts 38 +
         * 2 = 40 before rounding, rather than adding converted parts. BORDER_SIZE_DP stays a
         * Float.
         */
        val SMALL_THUMBNAIL_SIZE_DP = Util.dpToPx(SMALL_THUMBNAIL_SIZE_PX.toFloat()).toInt()
        var BORDER_SIZE_PX = 2
            private set
        val BORDER_SIZE_DP = Util.dpToPx(BORDER_SIZE_PX.toFloat())
        val SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP = Util.dpToPx((SMALL_THUMBNAIL_SIZE_PX + BORDER_SIZE_PX).toFloat()).toInt()
    }
}

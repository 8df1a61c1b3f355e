/*
 * Runs the profile avatar upload and afterwards sets the uploaded photo as the user's avatar.
 * upload posts start events, then hands the photo to ShareDataHolder. A failed callback posts the
 * finish events, and a "medium_key" success runs a background task that marks the asset external,
 * sets it as avatar and makes it world-visible before posting the finish events.
 * ProfilePickerView.IS_UPLOADING is set by onPreUploading and cleared by onPostUploading, so the
 * finish events go out once per started upload. Separate helpers delete the file behind a content
 * Uri and ask the media scanner to index a path.
 */
package com.brivora.shoto.presenter

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.brivora.shoto.feature.upload.controllers.UploadCallback
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangeInitiateEvent
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent
import com.brivora.shoto.lib.eventbus.events.profile.ProfileUploadEvent
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.LogUtil
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor
import com.brivora.shoto.threads.tasks.SetAvatarTask
import com.brivora.shoto.threads.tasks.UpdatePrivacyTask
import com.brivora.shoto.threads.tasks.VoidTask
import com.brivora.shoto.views.ProfilePickerView

import java.io.File
import java.lang.ref.WeakReference
import java.util.Random

open class ProfilePhotoDialogPresenter {
    /**
     * Guards against starting a second upload while one is in flight. It is cleared on failure or
     * once the "medium_key" upload succeeds, which is before the avatar task finishes.
     */
    var isUploadingAsset = false

    fun upload(asset: AssetInterface) {
        // A call made while an upload is running is dropped, not queued.
        if (isUploadingAsset) {
            return
        }

        // Start events are posted only for a Photo, the only asset that starts an upload.
        if (asset is Photo) {
            onPreUploading()
            val photo_list = ArrayList<AssetInterface>()
            photo_list.add(asset)
            isUploadingAsset = true
            ShareDataHolder.startUploading(
                    ShotoSnackBarUtil.PROFILE_UPLOAD,
                    photo_list, object : UploadCallback {
                override fun onUploadStatus(key: String, shareTargetId: String, success: Boolean, assetInterface: AssetInterface) {
                    if(!success) {
                        onPostUploading(asset)
                        isUploadingAsset = false
                    } else if (key == "medium_key") {
                        runSetAvatarTask(assetInterface)
                        isUploadingAsset = false
                    }
                }

                override fun onUploadProgressChanged(progress: Int) {

                }

            }, true)
        }
    }

    /**
     * The asset is marked external first, then set as avatar, then made world-visible if it is not
     * already. The finish events are posted only after all three background steps return.
     */
    protected fun runSetAvatarTask(assetInterface: AssetInterface) {
        object : VoidTask() {
            override fun doInBackground( vararg voids: Void?): Void? {
                setExternal(assetInterface)
                SetAvatarTask(WeakReference(CustomApplication.getContext()),assetInterface.assetId).executeBackground()
                if (!assetInterface.privacy(States.privacy.world)) {
                    UpdatePrivacyTask(assetInterface, States.privacy.world).executeBackground()
                }
                return null
            }

            override fun onPostExecute(tV: Void?) {
                super.onPostExecute(tV)
                onPostUploading(assetInterface)
            }
        }.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor())
    }

    /**
     * Skips the network call when the asset is already external (external == 1). Otherwise it
     * sends a PUT with external=true to the user URL for "/videos/" or "/photos/" plus the asset
     * id, for example "/photos/abc". Only on success is external set to 1 locally and the model
     * saved. Returns whether the request succeeded.
     */
    fun setExternal(asset: AssetInterface): Boolean {
        val isExternal = asset.external
        if (isExternal != null && isExternal == 1) {
            return true
        }

        val sync = SyncAPI.getInstance()
        val isVideo = asset is Video
        val type = if (isVideo) "/videos/" else "/photos/"

        val request1 = Request(SyncAPI.getUserUrlV2(type + asset.assetId), "users/photos")
        val requestParams1 = RequestParams()
        requestParams1.put("external", true)

        sync.put(request1, requestParams1)
        if (sync.success) {
            asset.external = 1
            if (asset is Photo) {
                asset.save()
            } else if (isVideo) {
                (asset as Video).save()
            }
        }

        return sync.success
    }


    /**
     * Posts the avatar-changed event, then ProfileUploadEvent(1), only while IS_UPLOADING is set.
     * It clears the flag afterwards, so a repeated call posts nothing. uploadStatus defaults to
     * whether the asset reports itself uploaded.
     */
    fun onPostUploading(asset: AssetInterface, uploadStatus: Boolean = asset.uploaded()) {
        if (ProfilePickerView.IS_UPLOADING.get()) {
            EventBus.getDefault().post(UserAvatarChangedEvent(
                            Constants.user_id(),
                            Random().nextInt(),
                            uploadStatus
                    ))
            EventBus.getDefault().post(ProfileUploadEvent(1))
            ProfilePickerView.IS_UPLOADING.set(false)
        }
    }

    /**
     * Must run before the upload starts, because it sets the IS_UPLOADING flag that
     * onPostUploading checks. It also enqueues a progress entry for one item and posts
     * ProfileUploadEvent(0) followed by the initiate event.
     */
    fun onPreUploading() {
        ProfilePickerView.IS_UPLOADING.set(true)
        ShotoSnackBarUtil.enqueueShareProgress(ShotoSnackBarUtil.PROFILE_UPLOAD, 1)
        EventBus.getDefault().post(ProfileUploadEvent(0))
        EventBus.getDefault().post(UserAvatarChangeInitiateEvent())
    }

    /**
     * Reads the file path from the first row's _data column and deletes that file. Returns the
     * path, or "" when the query returns no cursor or no row.
     */
    fun deleteAdobePhoto(context: Context, imageUri: Uri): String {
        var destination = ""
        val projection = arrayOf("_data")
        val cursor = context.contentResolver.query(imageUri, projection, null, null, null)
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    destination = cursor.getString(0)
                }
            } finally {
                cursor.close()
            }

            // When the cursor is non-null the file at destination is deleted if it exists, and
            // only the delete result is logged.
            val fileToDelete = File(destination)
            if (fileToDelete.exists()) {
                val deleted = fileToDelete.delete()
                LogUtil.controlledLog("delete status = $deleted")
            }
        }
        return destination
    }

    /**
     * Broadcasts a media-scan request for the file at pathName through the application context.
     */
    fun refreshGallery(pathName: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(pathName))
        mediaScanIntent.data = contentUri
        CustomApplication.getContext().sendBroadcast(mediaScanIntent)
    }
}

/*
 * Drives creation of rich media (collage, video, gif, boomerang) for a friend, album or trip. The
 * requestRichMedia overloads post a compose request to the server and, on a 200 code, create a
 * local notification whose id joins a shared set of active notification ids. The create methods
 * turn asset ids into local files through provideFiles and either pass them to BoomerangCreator,
 * GifCreator or VideoCreator, or build a collage in place. A finished collage goes through the
 * media scanner and a delayed fallback into doAfterCollageCreated and handleAfterOnFinish, which
 * upload it, mark the notification completed and show a dialog. Background work runs in
 * VoidTaskKotlin tasks, and results reach the UI in onPostExecute, posted runnables or EventBus
 * events.
 */
package com.brivora.shoto.presenter.dialog

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import com.activeandroid.query.Select
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.RichMediaManager
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.collage.CollageCreator
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaCreationErrorEvent
import com.brivora.shoto.lib.ffmpeg.BoomerangCreator
import com.brivora.shoto.lib.ffmpeg.GifCreator
import com.brivora.shoto.lib.ffmpeg.VideoCreator
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.lib.util.TimeUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.RichMediaModel
import com.brivora.shoto.presenter.workers.ImageResizeWorkerPresenter
import com.brivora.shoto.presenter.workers.PhotoCreatorPresenter
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor
import com.brivora.shoto.threads.tasks.ModelUpdaterTask
import com.brivora.shoto.threads.workers.FaceDetectorWorker
import com.brivora.shoto.views.dialogs.bottomsheet.CreateRichMediaDialog
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaCreatedDialog
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaMessageDialog
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The optional callback is told the outcome of each requestRichMedia call through
 * onCreateRichMedia, and it is called whether or not the request succeeded.
 */
class RichMediaDialogPresenter(var callback: CreateRichMediaDialog.RichMediaCallback? = null) {

    /**
     * Gates only the album or trip overload of requestRichMedia; the friend overload ignores it.
     */
    var allowApiCall: Boolean = true

    companion object {

        /**
         * Shared by every presenter instance. It holds local notification ids added by
         * createRichMediaNotification, and removeActiveNotificationId also drops the
         * notification_key read from a notification. Writers lock on the set itself.
         */
        val ACTIVE_NOTIFICATION_IDS: HashSet<String> = HashSet()

        /**
         * Returns the live set itself, not a copy, so callers see later additions and removals and
         * are not covered by the locks used here.
         */
        fun getActiveNotificationIds(): HashSet<String> {
            return ACTIVE_NOTIFICATION_IDS
        }

        /**
         * Removal happens in two steps. The id is dropped at once under the lock. Then a
         * background lookup reads the notification's notification_key, and that key is dropped on
         * the main thread. If the notification or key is missing, only the first step takes
         * effect.
         */
        fun removeActiveNotificationId(notificationId: String) {

            synchronized(ACTIVE_NOTIFICATION_IDS) {
                ACTIVE_NOTIFICATION_IDS.remove(notificationId)
            }

            object : VoidTaskKotlin() {

                /**
                 * Filled in doInBackground and read in onPostExecute; it stays empty when the
                 * notification is not found or has no key.
                 */
                var notificationKey: String = ""

                override fun doInBackground(vararg params: Any?): Any? {
                    val notification: Notification? = Notification.searchById(notificationId)

                    if (notification != null) {
                        val message: JSONObject? = JsonUtil.safeJsonObject(notification.message)

                        notificationKey = JsonUtil.safeJsonString(message, "notification_key")
                    }

                    return null
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)

                    if (!TextUtils.isEmpty(notificationKey)) {
                        synchronized(ACTIVE_NOTIFICATION_IDS) {
                            ACTIVE_NOTIFICATION_IDS.remove(notificationKey)
                        }
                    }
                }
            }.executeOnExecutor(RichMediaExecutor.getExecutor())

        }

        fun addActiveNotificationIds(notificationId: String) {
            synchronized(ACTIVE_NOTIFICATION_IDS) {
                ACTIVE_NOTIFICATION_IDS.add(notificationId)
            }
        }
    }

    /**
     * Sends a compose request targeting a user. A null friend returns before any request is made,
     * and in that case the callback is not invoked.
     */
    fun requestRichMedia(richMediaType: Int, friend: Friend?) {

        if (friend == null) {
            return
        }

        val syncAPI: SyncAPI = SyncAPI.getInstance()

        val params: RequestParams = RequestParams()

        params.put("target_type", "User")
        params.put("target_id", friend.otherId)

        // Any type other than 1, 2 or 3 falls through to collage. For example, 2 gives "gif" and 7
        // gives "collage".
        var kind: String = "collage"
        when(richMediaType) {
            0 -> {

            }
            1 -> {
                kind = "video"
            }
            2 -> {
                kind = "gif"
            }
            3 -> {
                kind = "boomerang"
            }
        }

        params.put("kind", kind)

        // A fresh random key per request, sent to the server and passed to the local notification.
        // For example: generated_rm_ followed by a UUID.
        val notificationKey: String = "generated_rm_" + UUID.randomUUID()

        params.put("notification_key", notificationKey)

        object : VoidTaskKotlin() {

            // These fields carry results from the background thread to onPostExecute. success
            // stays false and response stays null if posting throws.
            var response: String? = null
            var code: Int = 0
            var success: Boolean = false
            var message: String = ""

            override fun doInBackground(vararg p0: Any?): Any? {

                try {
                    val request: Request = Request(SyncAPI.getUserUrlV2("/media_composes"))

                    response = syncAPI.post(request, params)

                    if (response != null) {
                        val jsonObject: JSONObject = JsonUtil.safeJsonObject(response)
                        val message: String = JsonUtil.safeJsonString(jsonObject, "message")
                        this.message = message
                        success = syncAPI.success

                        if (success) {
                            code = JsonUtil.safeJsonInt(jsonObject, "code")
                            if (code == 200) {
                                // Runs on the background thread, so the local notification exists
                                // before onPostExecute shows the dialog.
                                createRichMediaNotification(friend, richMediaType, notificationKey)
                            }
                        }
                    }

                } catch (e: Exception) {
                    ExceptionHandler.sendException(e)
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                // The message dialog appears for any non-null response. setData is only called on
                // API success: 1 for code 200, 0 for any other code. A failed call shows the
                // dialog with no data set.
                if (response != null) {
                    val dialog: RichMediaMessageDialog = RichMediaMessageDialog(Util.getAnyContext(), message)

                    dialog.show()


                    if (success) {
                        if (code == 200) {
                            dialog.setData(1)
                        } else {
                            dialog.setData(0)
                        }
                    }

                }

                if (callback != null) {
                    callback!!.onCreateRichMedia(success)
                }

            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor())

    }

    /**
     * Same flow as the friend overload, but for an Album or a TripGroupDecorator target. The flag
     * is cleared before the argument checks, so after the first call on this presenter, every
     * later call returns at once. Early returns here skip the callback.
     */
    fun requestRichMedia(richMediaType: Int, albumInterface: AlbumInterface?) {

        if (!allowApiCall) {
            return
        }

        allowApiCall = false

        if (albumInterface == null) {
            return
        }

        val syncAPI: SyncAPI = SyncAPI.getInstance()

        val params: RequestParams = RequestParams()

        // Only these two subclasses map to a target type. Any other AlbumInterface returns without
        // a request.
        if (albumInterface is Album) {
            params.put("target_type", "Album")
            params.put("target_id", albumInterface.albumId)
        } else if (albumInterface is TripGroupDecorator) {
            params.put("target_type", "Trip")
            params.put("target_id", albumInterface.tripId)
        } else {
            return
        }

        var kind:String = "collage"

        when(richMediaType) {
            0 -> {

            }
            1 -> {
                kind = "video"
            }
            2 -> {
                kind = "gif"
            }
            3 -> {
                kind = "boomerang"
            }
        }
        params.put("kind", kind)

        val notificationKey = "generated_rm_" + UUID.randomUUID()

        params.put("notification_key", notificationKey)

        object : VoidTaskKotlin() {

            var response: String? = null
            var code: Int = 0
            var success: Boolean = false
            var message: String = ""

            override fun doInBackground(vararg p0: Any?): Any? {

                try {
                    val request: Request = Request(SyncAPI.getUserUrlV2("/media_composes"))

                    response = syncAPI.post(request, params)

                    if (response != null) {
                        val jsonObject: JSONObject = JsonUtil.safeJsonObject(response)
                        val message: String = JsonUtil.safeJsonString(jsonObject, "message")
                        this.message = message

                        success = syncAPI.success

                        if (success) {
                            code = JsonUtil.safeJsonInt(jsonObject, "code")
                            if (code == 200) {
                                createRichMediaNotification(albumInterface, richMediaType, notificationKey)
                            }
                        }
                    }

                } catch (e: Exception) {
                    ExceptionHandler.sendException(e)
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                if (response != null) {
                    val dialog: RichMediaMessageDialog = RichMediaMessageDialog(Util.getAnyContext(), message)

                    dialog.show()

                    if (success) {
                        if (code == 200) {
                            dialog.setData(1)
                        } else {
                            dialog.setData(0)
                        }
                    }

                }

                if (callback != null) {
                    callback!!.onCreateRichMedia(success)
                }

            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor())

    }

    /**
     * Builds a boomerang from a single video asset. provideFiles is told the type is video, so a
     * missing asset is fetched as a Video. The lookup and the deletion of a notification run in
     * the background, and enqueueing runs on the main thread.
     */
    fun createBoomerang(tripId: String, targetId: String, notificationId: String,
                        assetId: String, mediaComposeId: String) {

        object : VoidTaskKotlin() {

            var files: MutableList<File>? = null

            override fun doInBackground(vararg params: Any?): Any? {

                val assetsId: MutableSet<String> = HashSet()
                assetsId.add(assetId)

                files = provideFiles(assetsId, States.targetType.video.value())

                // When no usable file exists, the server notification is marked deleted here, and
                // onPostExecute then reports the error.
                if (files == null) {
                    deleteNotification(notificationId);
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                if (files != null && !files!!.isEmpty()) {

                    // The video row exists here, because provideFiles only returns files after
                    // finding every id locally.
                    val model: Video = Video.searchById(assetId)

                    BoomerangCreator.enqueueBoomerang(model, tripId, targetId, mediaComposeId, notificationId)
                } else {
                    showErrorToast(notificationId)
                }

            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())

    }

    /**
     * Marks the notification deleted through ModelUpdaterTask, which runs in the background. The
     * lookup itself happens on the calling thread.
     */
    fun deleteNotification(notificationId: String) {
        val params: RequestParams = RequestParams()

        params.put("status", States.status.deleted.value())

        ModelUpdaterTask(Notification.searchById(notificationId), params).executeBackground()
    }

    /**
     * Posts the error event before showing the toast, so listeners can react to the notification
     * id even when no UI is visible.
     */
    fun showErrorToast(notificationId: String) {
        EventBus.getDefault().post(RichMediaCreationErrorEvent(notificationId))
        Toast.makeText(Util.getAnyContext(), "Unable to create rich media", Toast.LENGTH_SHORT).show()

    }

    /**
     * Builds a gif from several assets. Missing ones are fetched as photos, since provideFiles
     * keeps its default type here.
     */
    fun createAnimation(tripId: String, targetId: String, notificationId: String,
                        assetIds: MutableSet<String>, mediaComposeId: String) {

        object : VoidTaskKotlin() {

            var files: MutableList<File>? = null

            override fun doInBackground(vararg params: Any?): Any? {

                files = provideFiles(assetIds)
                if (files == null) {
                    deleteNotification(notificationId)
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                if (files != null && !files!!.isEmpty()) {

                    GifCreator.enqueueItem(files!!, assetIds, tripId, targetId, mediaComposeId, notificationId)
                } else {
                    showErrorToast(notificationId)
                }
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor());
    }

    /**
     * Unlike the other creators, the collage is built inside doInBackground itself. onPostExecute
     * only reports the case where no files were found.
     */
    fun createCollage(tripId: String, targetId: String, notificationId: String,
                      assetIds: MutableSet<String>, mediaComposeId: String) {
        object : VoidTaskKotlin() {

            var files: MutableList<File>? = null

            override fun doInBackground(vararg params: Any?): Any? {

                files = provideFiles(assetIds)

                if (files != null) {

                    val collageCreator = CollageCreator()
                    // Passes the file list and its size minus one, so for 4 files the second
                    // argument is 3.
                    val filePath: String? = collageCreator.createCollage(files!!, files!!.size - 1, CustomApplication.getContext())

                    // The id leaves the active set as soon as the collage attempt ends, whether or
                    // not a file was produced.
                    removeActiveNotificationId(notificationId)

                    if (filePath != null) {
                        val context: Context = CustomApplication.getContext()

                        // Two paths lead to doAfterCollageCreated: the scanner callback, which
                        // passes a content uri, and a UI post one second later, which passes none.
                        // Whichever runs second finds the Photo row if the first already created
                        // it, and stops.
                        runMediaScanner(context, filePath, tripId, targetId, notificationId, mediaComposeId)

                        ThreadUtil.postToUiThreadDelayed(object : Runnable {
                            override fun run() {
                                doAfterCollageCreated(filePath, tripId, targetId,
                                        notificationId, mediaComposeId)
                            }
                        }, 1000)
                    } else {
                        // Runs on this background thread, which the network call in
                        // handleCollageFailedCase needs.
                        handleCollageFailedCase(notificationId)
                    }
                } else {
                    deleteNotification(notificationId)
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                if (files == null || files!!.isEmpty()) {
                    showErrorToast(notificationId)
                }
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Builds a video from several assets. Preparing the files runs in the background, and
     * enqueueing runs on the main thread.
     */
    fun createVideo(tripId: String, targetId: String, notificationId: String,
                    assetIds: MutableSet<String>, mediaComposeId: String) {

        object : VoidTaskKotlin() {

            var files: MutableList<File>? = null

            override fun doInBackground(vararg params: Any?): Any? {
                files = provideFiles(assetIds)

                if (files == null || files!!.isEmpty()) {
                    deleteNotification(notificationId)
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                if (files != null && !files!!.isEmpty()) {

                    VideoCreator.enqueueItem(files!!, tripId, targetId, mediaComposeId, notificationId)

                } else {
                    showErrorToast(notificationId)
                }
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Maps the model to a target type and id, then creates a local notification with an empty item
     * array. Its id is recorded as active. Unsupported model types create nothing.
     */
    private fun createRichMediaNotification(modelObject: Any, type: Int, notificationKey: String) {
        val localNotificationId: String

        val jsonArray: JSONArray = JSONArray()

        val targetType: String
        val targetId: String

        if (modelObject is Album) {
            targetType = States.targetType.album.value()
            targetId = modelObject.albumId

        } else if (modelObject is TripGroupDecorator) {
            targetType = States.targetType.trip.value()
            targetId = modelObject.tripId

        } else if (modelObject is Friend) {
            targetType = States.targetType.user.value()
            targetId = modelObject.otherId

        } else {
            return
        }

        localNotificationId = RichMediaManager.createLocalNotification(targetId, targetType, jsonArray, "", type, notificationKey)

        addActiveNotificationIds(localNotificationId)
    }

    /**
     * Scans the file with no MIME types given. On completion, the scanned uri is forwarded to
     * doAfterCollageCreated on the scanner's callback thread.
     */
    fun runMediaScanner(context: Context, filePath: String, tripId: String,
                        targetId: String, notificationId: String,
                        mediaComposeId: String) {
        /* Media Scanner Connection */

        MediaScannerConnection.scanFile(context, arrayOf<String>(filePath), null, object : MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted(p0: String?, p1: Uri?) {

                doAfterCollageCreated(filePath, tripId, targetId, notificationId, mediaComposeId, p1)

            }
        })

    }

    /**
     * Synchronized only covers starting the task. The existence check inside runs on the executor,
     * where a Photo named with this file path means the collage was already handled.
     */
    @Synchronized fun doAfterCollageCreated(filePath: String, tripId: String, targetId: String,
                                            notificationId: String, mediaComposeId: String,
                                            uri: Uri? = null) {

        object : VoidTaskKotlin() {
            override fun doInBackground(vararg params: Any?): Any? {

                if (Select().from(Photo::class.java).where("Name = ?", filePath).exists()) {
                    return null
                }

                // The delayed fallback passes no uri, which leaves the stored content uri empty.
                val contentUri = if (uri != null) {
                    uri.toString()
                } else{
                    ""
                }

                val richMediaModel: RichMediaModel = RichMediaModel(filePath, tripId, targetId,
                        mediaComposeId, "MediaCompose", "collage", contentUri)

                PreferencesUtil.addRichMediaAsset(richMediaModel)

                handleAfterOnFinish(richMediaModel, notificationId, uri)

                return null
            }

        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Precondition: the notification exists locally and its message parses as a JSON object,
     * because of the non-null assertion below. It makes a blocking network call, so it must run
     * off the main thread.
     */
    fun handleCollageFailedCase(notificationId: String) {

        val notification: Notification = Notification.searchById(notificationId)
        val jsonObject:JSONObject? = JsonUtil.safeJsonObject(notification.message)
        // 13: rich media creation failed
        jsonObject!!.put("state", 13)

        notification.message = jsonObject.toString()
        notification.save()

        val syncAPI: SyncAPI = SyncAPI.getInstance()
        val request: Request = Request(SyncAPI.getUserUrl("/notifications/" + notificationId))
        val params: RequestParams = RequestParams()
        params.put("status", States.status.deleted.value())

        // The local row is first saved with state 13. It is replaced with the server's copy only
        // when the PUT succeeds.
        val response: String? = syncAPI.put(request, params)

        if (syncAPI.success) {
            val responseObject: JSONObject = JsonUtil.safeJsonObject(response)

            Notification.updateOrCreate(JsonUtil.convertJson(responseObject))
        }

    }

    /**
     * Shows the created dialog on the UI thread. It does nothing if there is no live activity or
     * if a RichMediaCreatedDialog is already visible.
     */
    fun showRichMediaCreated(assetInterface: AssetInterface, richMediaTypeText: String) {

        ThreadUtil.postToUiThread(object : Runnable {
            override fun run() {

                val activity = Util.getActivityRef()
                if (activity != null && activity!!.get() != null) {
                    if (!RichMediaCreatedDialog.isVisible) {
                        RichMediaCreatedDialog(Util.getActivityRef().get()!!, assetInterface, richMediaTypeText).show()
                    }
                }

            }
        })

    }

    /**
     * Returns resized files for all ids, or null. Example: ids {a,b,c} with only a and b stored
     * locally gives missing {c}. That id is fetched as a Photo, or as a Video when type is video,
     * and then both tables are searched again. If three assets now match, resizing goes ahead;
     * otherwise the result is null. An empty id set also ends in null.
     */
    private fun provideFiles(assetIds: MutableSet<String>,
                             type: String = States.targetType.photo.value()): MutableList<File>? {

        val photos = ModelUtil.searchIn(Photo::class.java, "PhotoId",
                ModelUtil.ParamsList(assetIds))
        val videos = ModelUtil.searchIn(Video::class.java, "VideoId",
                ModelUtil.ParamsList(assetIds))

        val assets = mutableListOf<AssetInterface>()
        assets.addAll(photos)
        assets.addAll(videos)

        // Some assets are missing locally: fetch them, then search again
        if (assetIds.size != assets.size) {

            val assetInterfaces = assets.map(AssetInterface::getAssetId)

            val missingIds = assetIds.subtract(assetInterfaces)

            if (type == States.targetType.video.value()) {
                ModelUtil.fetchIndex(missingIds, Video::class.java)
            } else {
                ModelUtil.fetchIndex(missingIds, Photo::class.java)
            }

            val cPhotos = ModelUtil.searchIn(Photo::class.java, "PhotoId", ModelUtil.ParamsList(assetIds))
            val cVideos = ModelUtil.searchIn(Video::class.java, "VideoId", ModelUtil.ParamsList(assetIds))

            assets.clear()
            assets.addAll(cPhotos)
            assets.addAll(cVideos)

            if (assetIds.size != assets.size) {
                return null
            }

        }

        val files:MutableList<File> = mutableListOf<File>()

        for (asset in assets) {
            // Each asset gets a resized file. One file that does not exist on disk makes the whole
            // result null.
            val file = ImageResizeWorkerPresenter().handleRichMediaResize(asset)
            files.add(file)
        }

        var allFilesExist:Boolean = true

        for (file in files) {
            if(!file.exists()) {
                allFilesExist = false
                break
            }
        }

        return if (allFilesExist && files.size != 0) {
            files
        } else {
            null
        }

    }

    /**
     * Runs only when neither a Photo nor a Video with this name exists. It uploads the file and
     * then looks the row up again by name. If no row appears, it returns before touching the
     * notification.
     */
    @Synchronized fun handleAfterOnFinish(richMediaModel: RichMediaModel, notificationId: String,
                                          uri: Uri? = null) {

        val photoExists: Boolean = Select().from(Photo::class.java).where("Name = ?", richMediaModel.name).exists()
        val videoExists: Boolean = Select().from(Video::class.java).where("Name = ?", richMediaModel.name).exists()

        if (!photoExists && !videoExists) {
            val photoCreatorPresenter = PhotoCreatorPresenter()

            PreferencesUtil.addRichMediaAsset(richMediaModel)

            photoCreatorPresenter.uploadFile(richMediaModel.name, uri)

            val pPhoto: Photo? = Select().from(Photo::class.java).where("Name = ?", richMediaModel.name).executeSingle()
            val pVideo: Video? = Select().from(Video::class.java).where("Name = ?", richMediaModel.name).executeSingle()

            val assetId: String

            if (pPhoto != null) {
                assetId = pPhoto.photoId
            } else if(pVideo != null) {
                assetId = pVideo.videoId
            } else {
                return
            }

            // The notification update comes first, so the posted event and the dialog reflect the
            // completed state and the new asset id.
            val updatedNotification: Notification = updateLocalNotification(notificationId, assetId)

            EventBus.getDefault().post(NotificationUpdatedEvent(updatedNotification))

            if (pPhoto != null) {
                showRichMediaCreated(pPhoto, richMediaModel.richMediaType)
            } else if (pVideo != null){
                showRichMediaCreated(pVideo, richMediaModel.richMediaType)
            }

            // Only photos get a face count, and it is always sent as 0.
            if (pPhoto != null) {
                FaceDetectorWorker().sendFaceCount(0, assetId)

            }
        }

    }

    /**
     * Precondition: the notification exists and its message parses as an object. Its items become
     * a one-element JSON array, for example ["p42"], and the time is stamped in ISO form before
     * saving.
     */
    fun updateLocalNotification(notificationId: String, assetId: String): Notification {
        val notification: Notification = Notification.searchById(notificationId)

        val jsonMessage: JSONObject? = JsonUtil.safeJsonObject(notification.message)
        // 12: rich media creation completed
        jsonMessage!!.put("state", 12)

        notification.message = jsonMessage.toString()
        notification.notificationId = notificationId
        val items: JSONArray = JSONArray()
        items.put(assetId)

        notification.itemsId = items.toString()
        notification.lastUpdated = TimeUtil.getISODate()

        notification.save()

        return notification
    }

}

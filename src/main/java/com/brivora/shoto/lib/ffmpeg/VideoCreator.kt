/*
 * Runs a one-at-a-time queue that turns lists of files into a video with ffmpeg and then hands the
 * result on as rich media. enqueueItem appends a job, and enqueueNextItem starts the head job only
 * when currentData is null. createVideo loads the ffmpeg binary on RichMediaExecutor, then starts
 * the ffmpeg command from the task's post-execute step. The failure, finish, busy and load-failure
 * paths all call dequeueAssets, which clears currentData, drops the queue head and starts the next
 * job. A good output is media-scanned and passed to doAfterVideoIsCreated, while failures go to
 * handleFailedCase, which marks the notification locally and on the server.
 */
package com.brivora.shoto.lib.ffmpeg

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.text.TextUtils
import com.activeandroid.query.Select
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaCreationErrorEvent
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.RichMediaModel
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object VideoCreator {
    val TAG = "VideoCreator"
    /**
     * Assigned by the load step of createVideo and stays null until a job has tried to load the
     * binary.
     */
    internal var ffmpeg: FFmpeg? = null
    /**
     * The job in progress; while it is non-null, enqueueNextItem starts nothing else.
     */
    var currentData: VideoCreatorData? = null
    /**
     * Pending jobs in arrival order; while a job runs, it is also the head entry here, and only
     * dequeueAssets removes entries.
     */
    var enqueuedAssets = arrayListOf<VideoCreatorData>()

    /**
     * A job added while another runs waits until dequeueAssets finishes the current one and starts
     * the next.
     */
    fun enqueueItem(files: List<File>, tripId: String, targetId: String, mediaComposeId: String, notificationId: String) {
        val data = VideoCreatorData(files, tripId, targetId, mediaComposeId, notificationId)
        enqueuedAssets.add(data)
        enqueueNextItem()
    }

    private fun createVideo(context: Context, data: VideoCreatorData) {
        var outputFile: String? = null
        val isBinaryLoaded = false
        // Computed once per job and passed to both ffmpeg.createVideo and runMediaScanner, so both
        // receive the same value.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        @Suppress("DEPRECATION")
        object : VoidTaskKotlin() {
            var success = isBinaryLoaded

            override fun doInBackground(vararg args: Any?): Void? {
                // Runs on the executor thread; onPostExecute reads the result afterwards.
                success = loadFFMpegBinary()
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (success) {
                    val assets = data.files
                    try {
                        // outputFile holds the path that createVideo returns; onFinish reads it
                        // later, so a null or empty path only dequeues the job, with no further
                        // success or failure handling.
                        outputFile = ffmpeg?.createVideo(assets, object : ExecuteBinaryResponseHandler() {
                            override fun onFailure(s: String) {
                                dequeueAssets(data.notificationId)
                                handleFailedCase(data.notificationId)
                            }

                            override fun onSuccess(s: String) {}
                            override fun onProgress(s: String) {
                            }

                            override fun onStart() {}
                            override fun onFinish() {
                                dequeueAssets(data.notificationId)
                                if (!TextUtils.isEmpty(outputFile)) {
                                    val file = File(outputFile)
                                    if (file.exists() && file.length() > 0) {
                                        // The scanner callback passes its uri to
                                        // doAfterVideoIsCreated, and the delayed call one second
                                        // later also calls it, but without a uri.
                                        runMediaScanner(CustomApplication.getContext(), outputFile!!, data, timeStamp)
                                        ThreadUtil.postToUiThreadDelayed(Runnable {
                                            doAfterVideoIsCreated(outputFile!!, data)
                                        }, 1000)
                                    } else {

                                        //The output file is missing or empty,
                                        //so mark the rich media creation as failed
                                        handleFailedCase(data.notificationId)
                                    }
                                }
                            }
                        }, timeStamp)
                    } catch (e: FFmpegCommandAlreadyRunningException) {
                        // A busy ffmpeg drops this job and marks its notification failed.
                        dequeueAssets(data.notificationId)
                        handleFailedCase(data.notificationId)
                    }

                } else {
                    // If the binary could not be loaded, the job is dropped and marked failed.
                    dequeueAssets(data.notificationId)
                    handleFailedCase(data.notificationId)
                }
            }

            // Returns true only when getInstance gives an instance and loadFFmpeg reports success;
            // an unsupported device is reported to ExceptionHandler and yields false.
            private fun loadFFMpegBinary(): Boolean {
                try {
                    ffmpeg = FFmpeg.getInstance(context)
                    if (ffmpeg == null) {
                        return false
                    }
                    return ffmpeg!!.loadFFmpeg()
                } catch (e: FFmpegNotSupportedException) {
                    ExceptionHandler.sendException(e)

                }

                return false
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Scans the newly created media file and then continues
     * with the created video using the uri the scanner reports
     */
    internal fun runMediaScanner(context: Context, outputFile: String, data: VideoCreatorData, timeStamp: String) {
        // Null mime types let the scanner work out the type from the file; timeStamp is not used
        // here.
        MediaScannerConnection.scanFile(context, arrayOf(outputFile), null) { _, uri ->
            doAfterVideoIsCreated(outputFile, data, uri)
        }
    }

    /**
     * Synchronized covers only scheduling the task; the database check and the hand-off run later
     * on the executor.
     */
    @Synchronized
    internal fun doAfterVideoIsCreated(filePath: String, data: VideoCreatorData, uri: Uri? = null) {
        @Suppress("DEPRECATION")
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg args: Any?): Void? {
                // A Video row whose Name equals filePath counts as already recorded, and then
                // nothing more is done.
                val preExistingMedia = Select().from(Video::class.java)
                        .where("Name = ?", filePath)
                        .exists()
                if (!preExistingMedia) {
                    // Without a uri, the model is given an empty uri string.
                    var uriPath = if (uri != null) uri.toString() else ""
                    val richMediaModel = RichMediaModel(filePath, data.tripId, data.targetId,
                            data.mediaComposeId, "MediaCompose", "video", uriPath)
                    RichMediaDialogPresenter().handleAfterOnFinish(richMediaModel, data.notificationId, uri)
                }
                return null
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Starts creating a video for the first queued item
     * if no item is being processed and the queue isn't empty
     */
    private fun enqueueNextItem() {
        // For example, with currentData null and two queued jobs, the first is started and stays
        // at index 0 until dequeueAssets removes it.
        val isCurrentItemNull = this.currentData == null
        val hasItems = enqueuedAssets.size > 0
        if (isCurrentItemNull && hasItems) {
            // get the very first item in the queue
            currentData = enqueuedAssets[0]
            createVideo(CustomApplication.getContext(), this.currentData!!)
        }
    }

    /**
     * Finishes the current item: clears it, removes the first entry
     * of the queue if there is one and starts the next item
     * @param notificationId
     */
    internal fun dequeueAssets(notificationId: String) {
        // The id is unregistered from RichMediaDialogPresenter only when it is non-empty.
        if (!TextUtils.isEmpty(notificationId)) {
            RichMediaDialogPresenter.removeActiveNotificationId(notificationId)
        }
        this.currentData = null
        if (enqueuedAssets.size > 0) {
            // Index 0 is removed because only the head job is ever started.
            enqueuedAssets.removeAt(0)
        }
        enqueueNextItem()
    }

    /**
     * Marks the notification's message as failed locally, sets the notification's
     * status to deleted on the server and, if that succeeds, stores the server's
     * response and posts a RichMediaCreationErrorEvent
     */
    fun handleFailedCase(notificationId: String) {
        @Suppress("DEPRECATION")
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg args: Any?): Void? {
                val notification = Notification.searchById(notificationId)
                val messageData = JsonUtil.safeJsonObject(notification.message)
                // The state 13 is written and saved before the server call, so the local change
                // remains even if the request fails.
                messageData.put("state", 13)
                notification.message = messageData.toString()
                notification.save()

                val api = SyncAPI.getInstance()
                val request = Request(SyncAPI.getUserUrl("/notifications/$notificationId"))
                val params = RequestParams()
                params.put("status", States.status.deleted.value())
                val json = api.put(request, params)
                // Read right after put; when it is false, no server response is stored and no
                // event is posted.
                val success = api.success

                if (success) {
                    Notification.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(json)))
                    EventBus.getDefault().post(RichMediaCreationErrorEvent(notification.notificationId))
                }
                return null
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    private fun deleteFiles(path: String, timeStamp: String) {
    }

    /**
     * One queued job, made of the source files and the ids that go into the rich media model and
     * notification handling.
     */
    data class VideoCreatorData(val files: List<File>, val tripId: String
                                , val targetId: String, val mediaComposeId: String
                                , val notificationId: String)
}

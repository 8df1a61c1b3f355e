/*
 * Runs boomerang video creations one at a time from a first-in, first-out queue. enqueueBoomerang
 * appends a request, and the request starts only when no other is in progress. The head of the
 * queue stays in place as currentData until dequeueAssets removes it after a failure, an exception
 * or a finish, and dequeueAssets then starts the next item. Each item loads the FFmpeg binary on
 * RichMediaExecutor and has FFmpeg build a boomerang from the asset's rich media path. A non-empty
 * output goes to the media scanner and, after a delay, to doAfterBoomerangIsCreated, which deletes
 * intermediate files and passes a RichMediaModel to RichMediaDialogPresenter.
 */
package com.brivora.shoto.lib.ffmpeg

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.text.TextUtils
import com.activeandroid.query.Select
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.lib.util.TimeUtil
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.RichMediaModel
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object BoomerangCreator {

    /**
     * Pending requests in arrival order. While an item is running, it is element 0 of this list,
     * and only dequeueAssets removes items.
     */
    @Volatile private var enqueuedAssets = arrayListOf<BoomerangCreatorData>()
    /**
     * Reassigned on every load in loadFFMpegBinary and used by the post-execute step of the same
     * task.
     */
    internal var ffmpeg: FFmpeg? = null

    val TAG = "BoomerangCreator"

    /**
     * Non-null while an item is being processed. enqueueNextBoomerang uses it as the gate, so a
     * second enqueue during work only appends to the list.
     */
    @Volatile private var currentData: BoomerangCreatorData? = null

    fun enqueueBoomerang(assetInterface: AssetInterface, tripId: String, targetId: String, mediaComposeId: String, notificationId: String) {
        val data = BoomerangCreatorData(assetInterface, tripId, targetId, mediaComposeId, notificationId)
        enqueuedAssets.add(data)
        enqueueNextBoomerang()
    }

    private fun createBoomerang(context: Context, data: BoomerangCreatorData) {

        object : VoidTaskKotlin() {
            internal var success = false
            internal var outputPath = ""
            /**
             * Captured once when the task object is built. The same value names the intermediate
             * files that deleteFiles removes later.
             */
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

            override fun doInBackground(vararg p0: Any): Any? {
                success = loadFFMpegBinary()
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (success) {
                    val filename = data.assetInterface.richMediaPath
                    try {
                        val timestamp = TimeUtil.getISODate()
                        // A null path from createBoomerang is turned into an exception, so it
                        // takes the same dequeue-and-fail path as any other exception thrown here.
                        outputPath = ffmpeg?.createBoomerang(timestamp, File(filename), object : ExecuteBinaryResponseHandler() {
                            override fun onFailure(s: String) {
                                dequeueAssets(data.notificationId)
                                handleFailedCase(data.notificationId)
                            }

                            override fun onProgress(s: String) {}

                            override fun onStart() {}

                            // Dequeues before the output is checked, so the next queued item can
                            // start while this result is still being finished.
                            override fun onFinish() {
                                dequeueAssets(data.notificationId)
                                val videoFile = File(outputPath)
                                // A missing or zero-length output file counts as a failure, even
                                // though FFmpeg finished.
                                if (videoFile.exists() && videoFile.length() > 0) {
                                    runMediaScanner(CustomApplication.getContext(), outputPath, data, timeStamp)
                                    // This delayed call runs with a null uri whether or not the
                                    // scanner has answered. The scanner's own callback can
                                    // therefore reach doAfterBoomerangIsCreated as well.
                                    ThreadUtil.postToUiThreadDelayed(object : Runnable {
                                        override fun run() {
                                            doAfterBoomerangIsCreated(outputPath, data, timeStamp)
                                        }
                                    }, 1000)
                                } else {
                                    handleFailedCase(data.notificationId)
                                }
                            }

                            override fun onSuccess(s: String) {
                            }
                        }, false) ?: throw NullPointerException()
                    } catch (e: Exception) {
                        ExceptionHandler.sendException(e)
                        dequeueAssets(data.notificationId)
                        handleFailedCase(data.notificationId)
                    }
                } else {
                    dequeueAssets(data.notificationId)
                    handleFailedCase(data.notificationId)
                }
            }

            fun loadFFMpegBinary(): Boolean {
                try {
                    ffmpeg = FFmpeg.getInstance(context)
                    // Success depends on the binary loading. An unsupported device is reported and
                    // gives false, which dequeues the item and marks it failed.
                    return (ffmpeg != null && ffmpeg!!.loadFFmpeg())
                } catch (e: FFmpegNotSupportedException) {
                    ExceptionHandler.sendException(e)
                    return false
                }

            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    fun runMediaScanner(context: Context, fileName: String, data: BoomerangCreatorData, timeStamp: String) {
        MediaScannerConnection.scanFile(context, arrayOf(fileName), null, object : MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted(p0: String?, uri: Uri?) {
                doAfterBoomerangIsCreated(fileName, data, timeStamp, uri)
            }
        })
    }

    @Synchronized
    fun doAfterBoomerangIsCreated(outputPath: String, data: BoomerangCreatorData, timeStamp: String, uri: Uri? = null) {
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg p0: Any): Any? {
                // Whichever call finds a Video row whose Name equals the output path returns
                // early, before any deletion or model creation.
                if (Select().from(Video::class.java).where("Name = ?", outputPath).exists()) {
                    return null
                }

                deleteFiles(outputPath, timeStamp)

                // Stays empty when the call came from the delayed path or the scanner gave no uri.
                var uriString = ""
                if (uri != null)
                    uriString = uri.toString()

                val richMediaModel = RichMediaModel(outputPath,
                        data.tripId,
                        data.targetId,
                        data.mediaComposeId,
                        "MediaCompose",
                        "boomerang",
                        uriString)
                RichMediaDialogPresenter().handleAfterOnFinish(richMediaModel, data.notificationId, uri)
                return null
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * Removes three intermediate files next to the output. For example, output "/a/b.mp4" with
     * timeStamp T gives "/a/fast_T_b.mp4", "/a/reverse_T_b.mp4" and "/a/boomerang_T_b.mp4.txt".
     * The results of delete are ignored, so missing files are skipped silently.
     */
    fun deleteFiles(path: String, timeStamp: String) {
        val file = File(path)
        val dir = file.parentFile.absolutePath

        val fastPath = dir + "/" + "fast_" + timeStamp + "_" + file.name
        val fastFile = File(fastPath)
        fastFile.delete()

        val reversePath = dir + "/" + "reverse_" + timeStamp + "_" + file.name
        val reverseFile = File(reversePath)
        reverseFile.delete()

        val boomerangPath = dir + "/" + "boomerang_" + timeStamp + "_" + file.name + ".txt"
        val boomerangFile = File(boomerangPath)
        boomerangFile.delete()
    }

    // Starts the next queued boomerang when none is being processed
    private fun enqueueNextBoomerang() {
        // Does nothing if an item is already running or the queue is empty, which keeps processing
        // to one item at a time.
        if(currentData == null && enqueuedAssets.size > 0) {
            // Reads the head without removing it, so it stays at index 0 until dequeueAssets.
            currentData = enqueuedAssets.get(0)
            val context = CustomApplication.getContext()
            createBoomerang(context, currentData!!)
        }
    }

    /**
     * Finishes the current item: it clears the active notification id when one is given, releases
     * currentData, drops the queue head and starts the next item. The size check keeps an empty
     * queue from throwing.
     */
    fun dequeueAssets(notificationId: String) {
        if(!TextUtils.isEmpty(notificationId)) {
            RichMediaDialogPresenter.removeActiveNotificationId(notificationId)
        }

        currentData = null

        if(enqueuedAssets.size > 0) {
            enqueuedAssets.removeAt(0)
        }
        enqueueNextBoomerang()
    }

    fun handleFailedCase(notificationId: String) {
        // Failure reporting is delegated to VideoCreator, using the same notification id.
        VideoCreator.handleFailedCase(notificationId)
    }

    /**
     * One queued request. notificationId is used for both clearing the active notification and
     * failure handling, and assetInterface supplies the source path.
     */
    data class BoomerangCreatorData(val assetInterface: AssetInterface, val tripId: String, val targetId: String, val mediaComposeId: String, val notificationId: String)
}

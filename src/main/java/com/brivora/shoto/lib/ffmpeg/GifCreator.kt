/*
 * Runs GIF creation jobs one at a time. enqueueItem appends a job, and enqueueNextItem starts the
 * head of the list only when currentData is empty. createGif loads the FFmpeg binary on
 * RichMediaExecutor, then passes the input paths to ffmpeg.createGif. The failure, finish and
 * exception paths call dequeueAssets, which clears the slot, drops the head and starts the next
 * job. A nonempty output GIF is handed to doAfterOnFinish twice: once from the media scanner and
 * once after a one-second delay on the UI thread.
 */
package com.brivora.shoto.lib.ffmpeg

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.activeandroid.query.Select
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.models.Photo
import com.brivora.shoto.pojo.RichMediaModel
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object GifCreator {

    private val TAG = "GifCreator"

    /**
     * The job in progress. While it is non-null, enqueueNextItem starts nothing, and only
     * dequeueAssets resets it.
     */
    @Volatile private var currentData: GifCreatorData? = null
    internal var ffmpeg: FFmpeg? = null

    /**
     * Pending jobs in arrival order. The running job stays at index 0 until dequeueAssets removes
     * it.
     */
    @Volatile private var enqueuedAssets = ArrayList<GifCreatorData>()

    data class GifCreatorData(
            val files: List<File>, val assetIds: Set<String>,
            val tripId: String, val targetId: String,
            val mediaComposeId: String, val notificationId: String
    )

    /**
     * Wraps the arguments and starts the job at once if the queue is idle; otherwise it waits
     * until dequeueAssets advances the queue.
     */
    fun enqueueItem(files: List<File>, assetIds: Set<String>, tripId: String,
                    targetId: String, mediaComposeId: String, notificationId: String) {
        val data = GifCreatorData(files, assetIds, tripId, targetId, mediaComposeId, notificationId)
        enqueuedAssets.add(data)
        enqueueNextItem()
    }

    private fun createGif(context: Context, data: GifCreatorData) {
        object : VoidTaskKotlin() {
            var success = false
            /**
             * Fixed once per task, this value names both the output GIF_<timeStamp>.gif and the
             * gif_<timeStamp>.txt file that deleteFiles removes, so every callback must reuse it.
             */
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

            override fun doInBackground(vararg params: Any?): Void? {
                // The binary is loaded off the UI thread, and the result is read later in
                // onPostExecute.
                success = loadFFMpegBinary()
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (success) {
                    try {
                        val commands = ArrayList<String>()
                        // Only the inputs' absolute paths go in this list; the timestamp, executor
                        // and notification id are passed separately.
                        commands.addAll(data.files.map { it.absolutePath })
                        ffmpeg?.createGif(commands, object : ExecuteBinaryResponseHandler() {
                            override fun onFailure(s: String?) {
                                dequeueAssets(data.notificationId)
                                deleteFiles(timeStamp)
                                handleFailedCase(data.notificationId)
                            }

                            override fun onSuccess(s: String?) {}

                            override fun onStart() {}

                            override fun onFinish() {
                                dequeueAssets(data.notificationId)
                                val fileName = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                        Constants.ALBUM_NAME).absolutePath + "/GIF_" + timeStamp + ".gif"

                                val gifFile = File(fileName)
                                // Success is checked on disk: a missing or zero-length GIF is
                                // treated as a failure even though ffmpeg finished.
                                if (gifFile.exists() && gifFile.length() > 0) {
                                    runMediaScanner(CustomApplication.getContext(), fileName,
                                            data, timeStamp)
                                    // This delayed call passes no uri, so if it passes the Photo
                                    // check first, the model carries an empty photo URI.
                                    ThreadUtil.postToUiThreadDelayed(Runnable {
                                        doAfterOnFinish(fileName, data, timeStamp)
                                    }, 1000)
                                } else {
                                    handleFailedCase(data.notificationId)
                                }
                            }

                            override fun onProgress(progress: String?) {}
                        }, timeStamp, RichMediaExecutor.getExecutor(), data.notificationId)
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

            /**
             * Returns false when no instance is obtained, when loadFFmpeg returns false, or when
             * the device is unsupported.
             */
            fun loadFFMpegBinary(): Boolean {
                try {
                    ffmpeg = FFmpeg.getInstance(context)
                    if (ffmpeg == null) {
                        return false
                    }
                    return ffmpeg!!.loadFFmpeg()
                } catch (e: FFmpegNotSupportedException) {
                    ExceptionHandler.sendException(e)
                    return false
                }
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }

    /**
     * The scanner callback forwards the Uri it produced for the GIF to doAfterOnFinish.
     */
    internal fun runMediaScanner(context: Context, path: String, data: GifCreatorData,
                                 timeStamp: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null) { scannedPath, uri ->
            doAfterOnFinish(path, data, timeStamp, uri)
        }
    }

    @Synchronized internal fun doAfterOnFinish(filePath: String, data: GifCreatorData, timeStamp: String,
                                               uri: Uri? = null) {
        object: VoidTaskKotlin() {
            override fun doInBackground(vararg params: Any?): Void? {
                // A Photo row whose Name equals the full path means this output was already
                // recorded, so the task stops without deleting the text file or reporting again.
                if(Select().from(Photo::class.java).where("Name = ?", filePath).exists())
                    return null

                // on complete delete the txt files
                deleteFiles(timeStamp)
                // process completed handle data
                val photoUri = uri?.toString() ?: ""
                val assetModel = RichMediaModel(filePath, data.tripId, data.targetId,
                        data.mediaComposeId, "MediaCompose", "gif", photoUri)
                RichMediaDialogPresenter().handleAfterOnFinish(assetModel, data.notificationId, uri)
                return null
            }

        }.executeOnExecutor(RichMediaExecutor.getExecutor())
    }


    /**
     * currentData is set before createGif, so a call arriving while a job is running finds the
     * slot taken and starts nothing.
     */
    private fun enqueueNextItem() {
        if (currentData == null && enqueuedAssets.size > 0) {
            currentData = enqueuedAssets[0]
            createGif(CustomApplication.getContext(), currentData!!)
        }
    }

    /**
     * Frees the notification id if there is one, clears the slot, drops the head and tries the
     * next job. With a single job queued, the list ends empty and nothing starts.
     */
    internal fun dequeueAssets(notificationId: String) {
        if (!TextUtils.isEmpty(notificationId)) {
            RichMediaDialogPresenter.removeActiveNotificationId(notificationId)
        }
        currentData = null
        if (enqueuedAssets.size > 0) {
            enqueuedAssets.removeAt(0)
        }
        enqueueNextItem()
    }

    /**
     * Builds the same album path as the GIF, but with a gif_ prefix and a .txt extension; a file
     * that does not exist is ignored.
     */
    internal fun deleteFiles(timeStamp: String) {
        val fileName = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Constants.ALBUM_NAME).absolutePath + "/gif_" + timeStamp + ".txt"
        val tempFile = File(fileName)
        if (tempFile.exists()) {
            tempFile.delete()
        }
    }

    internal fun handleFailedCase(notificationId: String) {
        // Failure reporting is delegated to VideoCreator.
        VideoCreator.handleFailedCase(notificationId)
    }
}

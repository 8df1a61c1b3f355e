/*
 * Saves each in-progress share as a job so it can be resumed later, and reloads and restarts those
 * jobs. saveJob writes one JSON file per share target into the app's "jobs" folder. The file holds
 * the controller JSON, the notification model and the share pojos, and a Job row records that
 * file's name. loadAllJobs reads the rows back and rebuilds ShareJob objects through
 * ClassProvidersForJob. restartUploading then registers each job's notification and unshare models
 * before starting its upload again. removeJob deletes both the file and the row, and all file and
 * database work runs on the executor scheduler.
 */
package com.brivora.shoto.lib.util

import android.content.Context
import android.util.Log
import com.activeandroid.query.Select
import com.google.gson.reflect.TypeToken
import com.brivora.shoto.feature.share.SendNotificationHelper
import com.brivora.shoto.feature.share.SendNotificationModel
import com.brivora.shoto.feature.share.SharePojo
import com.brivora.shoto.feature.share.UnShareHelper
import com.brivora.shoto.feature.share.UnShareModal
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.lib.controllers.ShareController
import com.brivora.shoto.lib.controllers.gson.MultiAlbumShareControllerGson
import com.brivora.shoto.lib.controllers.gson.ShareControllerGson
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Job
import com.brivora.shoto.models.Trip
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.threads.queues.SnackbarQueue
import com.google.gson.Gson
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

object JobUtil {
    const val TAG = "JOB_UTIL"
    const val JOB_FOLDER_NAME: String = "jobs"
    /**
     * Schedulers.newThread starts a fresh thread for each subscription, so a save and a removal
     * for the same id each run on their own thread and are not queued behind one another.
     */
    val executor: Scheduler = Schedulers.newThread()

    @Synchronized
    fun saveJob(context: Context, shareTargetId: String, controller: ShareController) {

        Single.fromCallable {

            // The file layout is an object with "controller" and "shareTargetId", plus
            // "sendNotificationModel" and "sharePojoArray" only when those models exist;
            // ClassProvidersForJob reads the same keys back.
            val jobJson = JSONObject()
            jobJson.put("controller", controller.json)
            jobJson.put("shareTargetId", shareTargetId)


            //NOTIFICATION MODEL
            val notificationModal = SendNotificationHelper.getInstance().getNotificationModal(
                    shareTargetId)
            notificationModal?.also {
                // Gson output is wrapped in a JSONObject so the model nests as an object rather
                // than as an escaped string, which lets safeJsonObject read it on load.
                jobJson.put("sendNotificationModel", JSONObject(Gson().toJson(it)))
            }
            //SHARE POJO
            val unShareModal = UnShareHelper.getInstance().getUnShareModal(shareTargetId)
            unShareModal?.also {

                // The array stays null when the pojo list is null, so the key is left out; an
                // empty list still writes an empty array.
                var array: JSONArray? = null
                val sharePojoList = it.sharePojoList
                if (sharePojoList != null) {
                    array = JSONArray()
                    for (sharePojo in sharePojoList) {
                        val jsonObjectForJob = sharePojo.jsonObjectForJob
                        array.put(jsonObjectForJob)
                    }
                }
                if (array != null) {
                    jobJson.put("sharePojoArray", array)
                }
            }

            // The file name is the id plus ".txt", for example "abc" gives "abc.txt". loadAllJobs
            // splits it on "." and expects exactly two parts, so an id containing a dot skips the
            // upload-in-progress check there.
            val fileName = "$shareTargetId.txt"
            val file = File(getJobFolder(context), fileName)

            // writeText replaces any earlier file for the same id, so saving again keeps only the
            // latest state on disk.
            file.writeText(jobJson.toString())

            val jobData = JSONObject()
            jobData.put("fileName", fileName)

            // The row's parameters hold only the file name. "JOB_SHARE_CONTROLLER" is the value
            // that loadAllJobs and removeJob filter on.
            Job("JOB_SHARE_CONTROLLER", jobData).save()
        }.subscribeOn(executor).subscribe({
            Log.wtf(TAG, "saveJob, shareTargetId:$shareTargetId")

            // the job is only kept while the snackbar still tracks this share target
            if (!SnackbarQueue.getInstance().hasShareTargetIdInProgress(shareTargetId)) {
                // This runs after the write has finished, so a share that stopped tracking while
                // the file was being written does not leave a job behind to be resumed.
                removeJob(context, shareTargetId)
            }

        }, {
            ExceptionHandler.sendException(it)
        })
    }

    fun loadAllJobs(context: Context) {
        Log.wtf(TAG, "loadAllJobs")
        Single.fromCallable {

            // The map is keyed by share target id, so if two rows lead to files with the same id,
            // the later one replaces the earlier.
            val jobsByShareTargetId = HashMap<String, ShareJob>()

            val jobs = Select().from(Job::class.java)
                    .where("className = ?", "JOB_SHARE_CONTROLLER")
                    .execute<Job>()

            jobs?.forEach {

                val jsonObject = JSONObject(it.parameters)
                val fileName = JsonUtil.safeJsonString(jsonObject, "fileName")

                val split = fileName.split(".")//.txt

                // skip share targets whose upload is already running
                var shareTargetInUpload = false
                if (split.size == 2) {
                    val shareTargetId = split[0]
                    // The semaphore is held only around the containsKey lookup, so the check does
                    // not block while files are being read.
                    ShareDataHolder.semaphore.acquireUninterruptibly()
                    shareTargetInUpload = ShareDataHolder.map.containsKey(shareTargetId)
                    ShareDataHolder.semaphore.release()
                }

                val file = File(getJobFolder(context), fileName)

                // Missing files, empty or one-character files, and targets already uploading are
                // skipped, so an upload is never started twice.
                if (file.exists() && file.length() > 1 && !shareTargetInUpload) {

                    val jobShareController = file.readText()

                    // A file that fails to parse is reported and dropped, and the remaining jobs
                    // still load.
                    try {
                        val targetIdAndJob = ClassProvidersForJob
                                .getShareController(JSONObject(jobShareController))

                        jobsByShareTargetId[targetIdAndJob.first] = targetIdAndJob.second
                    } catch (e: Exception) {
                        ExceptionHandler.sendException(e)
                    }
                }
            }

            // Restarting waits until every row has been read, and it runs on the same executor
            // thread.
            restartUploading(jobsByShareTargetId)
        }.subscribeOn(executor).subscribe({

        }, {
            ExceptionHandler.sendException(it)
        })
    }

    internal fun restartUploading(shareTargetIdMap: HashMap<String, ShareJob>) {

        shareTargetIdMap.forEach {

            with(it) {

                // getShareController sets the controller only when "multiAlbumShareController" is
                // non-empty, so jobs saved without it are read but never restarted here.
                if (value.shareController != null) {

                    // Notification and unshare models are registered before the upload starts, so
                    // both are in place by the time the upload is running.
                    SendNotificationHelper.getInstance()
                            .addNotificationModal(value.sendNotificationModel)

                    val unshareModel = ClassProvidersForJob.getUnshareModel(key, value)
                    UnShareHelper.getInstance().unShareModalSet.add(unshareModel)

                    ShareDataHolder.startUploading(key, value.shareController!!, true)

                    Log.wtf(TAG, "restartJob, shareTargetId:$key")
                }
            }
        }
    }

    internal fun getJobFolder(context: Context): File {

        // mkdir creates only the last folder, which is enough because filesDir already exists; the
        // File is returned even if mkdir failed.
        val file = File(context.filesDir, JOB_FOLDER_NAME)

        if (!file.exists()) {
            file.mkdir()
        }

        return file
    }

    @Synchronized
    fun removeJob(context: Context, shareTargetId: String) {
        Single.fromCallable<Unit> {
            // Only the first job whose stored file name equals this id's file name is taken. The
            // file deleted is derived from the id, not from that row's stored file name.
            Select().from(Job::class.java)
                    .where("className = ?", "JOB_SHARE_CONTROLLER")
                    .execute<Job>()
                    ?.firstOrNull {
                        JsonUtil.safeJsonString(JSONObject(it.parameters), "fileName") == "$shareTargetId.txt"
                    }?.also {
                        val file = File(getJobFolder(context), "$shareTargetId.txt")
                        file.delete()
                        it.delete()
                    }
        }.subscribeOn(executor).subscribe({
            Log.wtf(TAG, "delete Job, shareTargetId:$shareTargetId")

            // This runs whether or not a matching row was found, so the snackbar's tracking of the
            // id is always cleared once the callable finishes.
            SnackbarQueue.getInstance().removeShareTargetIdInProgress(shareTargetId)

        }, {
            ExceptionHandler.sendException(it)
        })
    }

    fun getShareTargetJob(shareTargetId: String): Job? {

        // LIKE matches any row whose parameters contain the id as a substring, of any className;
        // for example "ab" also matches "abc.txt". Only a single row is returned.
        return Select().from(Job::class.java)
                .where("Parameters LIKE ?", "%$shareTargetId%")
                .executeSingle<Job>()
    }

    object ClassProvidersForJob {

        /**
         * This parses a job file written by saveJob and returns the id together with the job, so
         * callers can key a map by id.
         */
        fun getShareController(parentJson: JSONObject): Pair<String, ShareJob> {

            val shareTargetId = JsonUtil.safeJsonString(parentJson, "shareTargetId")

            val controllerJson = JsonUtil.safeJsonObject(parentJson, "controller")
            val shareControllerJson = JsonUtil.safeJsonObject(controllerJson, "shareController")
            // The plain controller is always parsed, but it is used only as input when a
            // multi-album controller is built.
            val shareControllerGson = Gson().fromJson(shareControllerJson.toString(),
                    ShareControllerGson::class.java)
            val multiAlbumJson = JsonUtil.safeJsonObject(controllerJson, "multiAlbumShareController")

            var shareController: ShareController? = null
            // An empty or missing multi-album object has length 0, so the controller stays null.
            if (multiAlbumJson.length() != 0) {
                val multiAlbumControllerGson = Gson().fromJson(multiAlbumJson.toString(),
                        MultiAlbumShareControllerGson::class.java)
                shareController = multiAlbumControllerGson.getMultiAlbumController(shareControllerGson) as ShareController
            }

            // The TypeToken carries the generic List<SharePojo> type, which a plain class literal
            // cannot express to Gson.
            val sharePojoListType = object : TypeToken<List<SharePojo>>() {}.type

            val array = JsonUtil.safeJsonArray(parentJson, "sharePojoArray")

            val sharePoJoList: List<SharePojo> =
                    Gson().fromJson(array.toString(), sharePojoListType)

            val sendNotificationJson = JsonUtil.safeJsonObject(parentJson, "sendNotificationModel")
            val sendNotificationModel = Gson().fromJson(sendNotificationJson.toString(),
                    SendNotificationModel::class.java)

            val shareJob = ShareJob(shareTargetId, shareController, sendNotificationModel, sharePoJoList)

            return Pair(shareTargetId, shareJob)
        }

        /**
         * This does the same parsing as getShareController but returns only the ShareJob.
         */
        fun getShareControllerJob(parentJson: JSONObject): ShareJob {

            val shareTargetId = JsonUtil.safeJsonString(parentJson, "shareTargetId")

            val controllerJson = JsonUtil.safeJsonObject(parentJson, "controller")
            val shareControllerJson = JsonUtil.safeJsonObject(controllerJson, "shareController")
            val shareControllerGson = Gson().fromJson(shareControllerJson.toString(),
                    ShareControllerGson::class.java)
            val multiAlbumJson = JsonUtil.safeJsonObject(controllerJson, "multiAlbumShareController")

            var shareController: ShareController? = null
            if (multiAlbumJson.length() != 0) {
                val multiAlbumControllerGson = Gson().fromJson(multiAlbumJson.toString(),
                        MultiAlbumShareControllerGson::class.java)
                shareController = multiAlbumControllerGson.getMultiAlbumController(shareControllerGson) as ShareController
            }

            val sharePojoListType = object : TypeToken<List<SharePojo>>() {}.type

            val array = JsonUtil.safeJsonArray(parentJson, "sharePojoArray")

            val sharePoJoList: List<SharePojo> =
                    Gson().fromJson(array.toString(), sharePojoListType)

            val sendNotificationJson = JsonUtil.safeJsonObject(parentJson, "sendNotificationModel")
            val sendNotificationModel = Gson().fromJson(sendNotificationJson.toString(),
                    SendNotificationModel::class.java)

            return ShareJob(shareTargetId, shareController, sendNotificationModel, sharePoJoList)
        }

        /**
         * The whole "controller" object is parsed as ShareControllerGson here, unlike the parsers
         * above, which read the nested "shareController". The album is looked up first, then a
         * trip; the method returns null when neither is found.
         */
        fun getSendNotificationModel(parentJson: JSONObject): SendNotificationModel? {

            val controllerJson = JsonUtil.safeJsonObject(parentJson, "controller")

            val shareControllerGson: ShareControllerGson = Gson().fromJson(controllerJson.toString(),
                    ShareControllerGson::class.java)

            val shareTargetId = JsonUtil.safeJsonString(parentJson, "shareTargetId")

            var isTrip = false
            var albumInterface: AlbumInterface? = Album
                    .searchByAlbumId(shareControllerGson.albumInterfaceId)

            if (albumInterface == null) {

                val trip = Trip.searchById(shareControllerGson.albumInterfaceId) ?: return null

                albumInterface = TripGroupDecorator(trip)

                isTrip = true
            }

            // A timestamp is attached only for shares made from a request; every other share gets
            // an empty string.
            val isoDate = if (shareControllerGson.fromRequest) TimeUtil.getISODate() else ""

            return SendNotificationModel(
                    shareTargetId,
                    albumInterface!!.targetId,
                    shareControllerGson.isTagAndShare,
                    shareControllerGson.selectedAssetIds,
                    shareControllerGson.selectedPeopleId,
                    isTrip,
                    isoDate,
                    shareControllerGson.isViewAndShare,
                    SmartShareSettings.getMap(shareControllerGson.settings))
        }

        @Throws(JSONException::class)
        fun getUnshareModel(parentJson: JSONObject): UnShareModal {

            val shareTargetId = JsonUtil.safeJsonString(parentJson, "shareTargetId")

            // A null array yields an empty set, and duplicate ids collapse because the result is a
            // HashSet.
            val getShareIdList: (array: JSONArray?) -> HashSet<String> = {

                val shareIdList = HashSet<String>()

                it?.also { array ->
                    for (i in 0 until array.length()) {
                        shareIdList.add(array.getString(i))
                    }
                }

                shareIdList
            }

            val getSharePojoList: (json: JSONObject) -> MutableList<SharePojo> = {

                val sharePojoList = mutableListOf<SharePojo>()

                val array = JsonUtil.safeJsonArray(it, "sharePojo")

                array.also {
                    for (i in 0 until array.length()) {

                        val sharePojoJson = array.getJSONObject(i)

                        val shareId = JsonUtil.safeJsonString(sharePojoJson, "shareId")
                        val photoIds = JsonUtil.toSet<String>(JsonUtil.safeJsonArray(sharePojoJson, "photoIds"))
                        val videoIds = JsonUtil.toSet<String>(JsonUtil.safeJsonArray(sharePojoJson, "videoIds"))
                        val notificationCodes = JsonUtil.toSet<String>(JsonUtil.safeJsonArray(sharePojoJson, "notificationCodes"))

                        sharePojoList.add(SharePojo(shareId).apply {
                            this.photoIds = photoIds
                            this.videoIds = videoIds
                            this.notificationCodes = notificationCodes
                        })
                    }
                }

                sharePojoList
            }

            val array = JsonUtil.safeJsonArray(parentJson, "shareIds")

            val unShareModal = UnShareModal(shareTargetId)

            val shareIdList: HashSet<String> = getShareIdList(array)


            // The parsed set replaces the modal's own shareIds, while the pojos are appended to
            // its existing list.
            unShareModal.shareIds = shareIdList

            val sharePojoList = getSharePojoList(parentJson)

            unShareModal.sharePojoList.addAll(sharePojoList)

            return unShareModal
        }

        /**
         * Every pojo's shareId is added to the modal's id set, for example pojos "s1" and "s2"
         * give {s1, s2}. The controller is copied only when it is non-null.
         */
        fun getUnshareModel(shareTargetId: String, shareJob: ShareJob): UnShareModal {

            val unShareModal = UnShareModal(shareTargetId)
            val shareIds = unShareModal.shareIds

            val sharePojoIds = shareJob.sharePojoList.map {
                it.shareId
            }

            shareIds.addAll(sharePojoIds)

            unShareModal.sharePojoList.addAll(shareJob.sharePojoList)
            shareJob.shareController?.also {
                unShareModal.shareController = it
            }

            return unShareModal
        }
    }
}

/*
 * Turns a finished rich media file into a local asset on a background executor and reports the
 * outcome through a relay. doAfterOnFinishAsync runs doAfterOnFinish in a Flowable on
 * RichMediaExecutor's executor. doAfterOnFinish asks RichMediaRepository's compose call for a
 * notification id and an image id, and records the model in preferences. If no Photo or Video row
 * has the file's name, it uploads the file and links the new asset id to the matching stored
 * notification. Subscribers of callback receive a ResultData holding the asset, or holding null on
 * any failure. onDestroy drops pending work.
 */
package com.brivora.shoto.presenter.fragments

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.activeandroid.query.Select
import com.jakewharton.rxrelay2.PublishRelay
import com.brivora.shoto.apiRepositories.RichMediaRepository
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.pojo.RichMediaModel
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import com.brivora.shoto.presenter.workers.PhotoCreatorPresenter
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor
import com.brivora.shoto.threads.workers.FaceDetectorWorker
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ManualRichMediaPresenter {

    val disposables = ArrayList<Disposables>()

    /**
     * Holds the subscription from each doAfterOnFinishAsync call so onDestroy can dispose them
     * together.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Emits one ResultData per async call. A PublishRelay does not replay, so a result emitted
     * before anyone subscribes is lost.
     */
    val callback: PublishRelay<ResultData<AssetInterface>> = PublishRelay.create()

    fun doAfterOnFinishAsync(filePath: String, uri: Uri?, albumInterface: AlbumInterface?, selectedAssets: ArrayList<AssetInterface>, friend: Friend?, richMediaTypeText: String, weakContext: WeakReference<Context>) {
        compositeDisposable.add(Flowable
                .fromCallable {
                    this.doAfterOnFinish(filePath, uri, albumInterface, selectedAssets, friend, richMediaTypeText, weakContext)
                }
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.from(RichMediaExecutor.getExecutor()))
                .subscribe({ result ->
                    when {
                        // A null-data result is replaced by a fresh ResultData(null), and any
                        // error thrown in the callable becomes the same value, so subscribers
                        // never receive an error signal.
                        result.data == null -> callback.accept(ResultData(null))
                        else -> callback.accept(result)
                    }
                }, {
                    callback.accept(ResultData(null))
                }))
    }

    private fun doAfterOnFinish(filePath: String, uri: Uri?, albumInterface: AlbumInterface?, selectedAssets: ArrayList<AssetInterface>, friend: Friend?, richMediaTypeText: String, weakContext: WeakReference<Context>): ResultData<AssetInterface> {
        // An absent uri is stored as an empty string in the saved model.
        val videoUriString: String = when {
            uri != null -> uri.toString()
            else -> ""
        }

        var tripIdFormatted = ""
        var firstAlbumId = ""

        // The trip id is filled only for TripGroupDecorator albums; other albums contribute just
        // their first album id. A null album leaves both values empty.
        if (albumInterface != null) {
            firstAlbumId = albumInterface.firstAlbumId
            if (albumInterface is TripGroupDecorator) {
                tripIdFormatted = albumInterface.tripId
            }
        }

        // The pair is read as notification id first and image id second. An empty image id ends
        // the method with a null result before anything is stored.
        val richMediaNotificationIdAndImageUrl = callMediaComposeAPI(selectedAssets, albumInterface, friend, richMediaTypeText, weakContext)

        val imageId = richMediaNotificationIdAndImageUrl.second
        if (TextUtils.isEmpty(imageId)) {
            return ResultData(null)
        }

        // The model is saved before the upload, so it stays recorded even when the lookup below
        // finds no asset.
        PreferencesUtil.addRichMediaAsset(RichMediaModel(filePath, tripIdFormatted, firstAlbumId, imageId, "MediaCompose", richMediaTypeText, videoUriString))

        val photo = Select().from(Photo::class.java).where("Name = ?", filePath).exists()
        val video = Select().from(Video::class.java).where("Name = ?", filePath).exists()

        // The upload runs only when neither table has a row with this file name. If a row already
        // exists, the method skips to the final null result.
        if (!photo && !video) {
            val photoCreator = PhotoCreatorPresenter()
            photoCreator.uploadFile(filePath, uri)

            // The rows are read back right after uploadFile returns. If neither table has one, the
            // method returns a null result.
            val photoImg = Select().from(Photo::class.java).where("Name = ?", filePath).executeSingle<Photo>()
            val videoImg = Select().from(Video::class.java).where("Name = ?", filePath).executeSingle<Video>()
            val id = when {
                photoImg != null -> photoImg.photoId
                videoImg != null -> videoImg.videoId
                else -> return ResultData(null)
            }

            // Only photos get a face count, sent as zero for the new id.
            if (photoImg != null)
                FaceDetectorWorker().sendFaceCount(0, id)

            val notificationId = richMediaNotificationIdAndImageUrl.first
            val notification = Select().from(Notification::class.java).where("NotificationId = ?", notificationId).exists()
            // The local notification is updated only when a Notification row with the compose
            // call's id exists. A null asset id throws here, and the subscriber turns that into a
            // null result.
            if (notification) {
                RichMediaDialogPresenter().updateLocalNotification(notificationId, id ?: throw NullPointerException())
            }

            return when {
                photoImg != null -> ResultData(photoImg)
                videoImg != null -> ResultData(videoImg)
                else -> ResultData(null)
            }
        }
        return ResultData(null)
    }

    /**
     * Collects each selected asset's id into a JSON array. The array is passed, together with the
     * album, friend, type text and context, to the repository's compose call, whose pair is
     * returned directly.
     */
    private fun callMediaComposeAPI(selectedAssets: ArrayList<AssetInterface>, albumInterface: AlbumInterface?,
                                    friend: Friend?, richMediaTypeText: String, weakContext: WeakReference<Context>): Pair<String, String> {
        val richMediaRepository = RichMediaRepository()
        val assetsIds = JSONArray()
        for (asset in selectedAssets)
            assetsIds.put(asset.assetId)
        return richMediaRepository.mediaComposeApi(assetsIds, albumInterface, friend, richMediaTypeText, weakContext)
    }


    /**
     * Disposes every pending subscription. Because clear leaves the container usable, later
     * doAfterOnFinishAsync calls still run, and callback keeps working.
     */
    fun onDestroy() {
        compositeDisposable.clear()
    }
}

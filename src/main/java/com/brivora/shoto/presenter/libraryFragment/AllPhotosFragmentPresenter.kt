/*
 * Builds the sectioned photo and video list for an all-photos library tab from the local database,
 * and merges later batches into existing adapter data. getDataAsync runs getData on an io thread
 * and publishes the result through callbackSubject, or an empty ResultData on any failure. The
 * lifecycle callbacks pause new loads on pause, resume them on resume, and dispose pending work on
 * destroy. getData and mergeAndSetData both sort assets newest first and split them into dated
 * sections with SortUtil; assets that isNewAsset accepts go into a leading new_assets section.
 * sharePhotos checks a selection on DialogLoaderExecutor and opens the share dialog only when
 * every selected asset may be shared.
 */
package com.brivora.shoto.presenter.libraryFragment

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jakewharton.rxrelay2.PublishRelay
import com.brivora.shoto.R
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData
import com.brivora.shoto.callback.AllPhotosFragmentPresenterCallback
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.lib.SetNotifier
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.split.Split
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.lib.util.SortUtil
import com.brivora.shoto.lib.util.ToastUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Envelope
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Share
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.AllPhotosFragmentData
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * tabName keys the last-opened time that isNewAsset compares against. callback is used only to
 * force a back press once sharing starts.
 */
open class AllPhotosFragmentPresenter(val tabName: String, val callback: AllPhotosFragmentPresenterCallback) : LifecycleObserver {
    private val disposables = ArrayList<Disposable>()
    /**
     * Starts true, so a load can run before any resume event arrives.
     */
    private var shouldLoadData = AtomicBoolean(true)

    /**
     * Set before a load starts and cleared in both the success and the error handler, so loads
     * never overlap.
     */
    var currentlyFetching = AtomicBoolean(false)
    /**
     * A PublishRelay keeps no value, so a subscriber attached after a load finishes misses that
     * result. It never terminates, so failures arrive as an empty ResultData instead.
     */
    val callbackSubject = PublishRelay.create<ResultData<AllPhotosFragmentData>>()

    fun getDataAsync () {
        // A call made while a load is running, or while paused, is dropped rather than queued.
        if (!currentlyFetching.get()) {
            if (shouldLoadData.get()) {
                currentlyFetching.set(true)
                // fromCallable emits the single value returned by getData, computed on an io
                // thread. No observeOn is applied, so subscribers must move to the main thread
                // themselves before touching views.
                val disposable = Flowable.fromCallable {
                    getData()
                }.debounce(700, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io()).subscribe({
                            currentlyFetching.set(false)
                            callbackSubject.accept(ResultData(it))
                        }, {
                            currentlyFetching.set(false)
                            // getData also throws when it has no sections, so an empty library
                            // reaches this handler and looks the same as a database error.
                            callbackSubject.accept(ResultData())
                        })
                // Kept so that onLifeDestroy can dispose it.
                disposables.add(disposable)
            }
        }
    }

    /**
     * Runs synchronously and makes several database queries, so getDataAsync calls it off the main
     * thread. It keeps the user's own assets. When the received lookup is on, it also keeps assets
     * in invited albums that hold others' content, and assets whose uploader the album's
     * recommended shares name. It throws when no section results.
     */
    private fun getData(): AllPhotosFragmentData {
        var myAssets: MutableList<AssetInterface> = ArrayList()

        val orderedCategories = ArrayList<Any>()
        var removedAlbumIds: MutableList<String> = ArrayList()
        // Maps each album id to the otherId of its recommended shares. It stays empty when the
        // lookup is off and is returned unchanged to the caller.
        val assetHash = HashArrayList<String, String>()

        val showRecBeforeShareGroup: Int? = Split.getInstance().getVariable("number:show_received_photos_before_share", 0)
        // Any value other than 1, including the default 0 when the variable is unset, turns on the
        // received-album lookup. The same flag is returned as shouldHideReceived.
        val showRecBeforeShareGroupBool: Boolean = showRecBeforeShareGroup != 1
        if (showRecBeforeShareGroupBool) {
            // True when the album holds an active photo or video uploaded by someone other than
            // the current user.
            val albumNotFriend = "EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' AND Photo.UserId != '${Constants.user_id()}')OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.UserId != '${Constants.user_id()}')"
            val columns = "AlbumId"
            val criteria = "(Album.Invited IS NOT NULL AND Album.Invited = 1) AND Status = '" + States.status.active.value() + "' AND ($albumNotFriend)"
            // Active albums the user was not invited to that hold at least one active own photo or
            // video whose Network is not 6.
            val myAlbumsNotFriends: MutableList<String> = ModelUtil.search(Album::class.java, columns, "(Invited IS NULL OR Invited = 0) AND Album.Status = 'active' AND (EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Network != 6 AND Photo.Status = 'active' AND Photo.UserId = '${Constants.user_id()}') OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = 'active' AND Video.UserId = '${Constants.user_id()}'))", emptyArray())
            // Active invited albums holding others' content. Assets in these albums are exempt
            // from the ownership filter below, so they are kept.
            removedAlbumIds = ModelUtil.search(Album::class.java, columns, criteria, emptyArray())
            // Leaves each album in at most one of the two lists.
            myAlbumsNotFriends.removeAll(removedAlbumIds)
            // Only active shares with CreatedStatus recommended on the user's own non-invited
            // albums feed assetHash.
            val receivedFromAlbumShares = ModelUtil.searchIn(Share::class.java, "AlbumId", "Status = '${States.status.active.value()}' AND CreatedStatus = 'recommended'", ModelUtil.ParamsList(myAlbumsNotFriends))
            for (share in receivedFromAlbumShares) {
                assetHash[share.albumId] = share.otherId
            }
        }

        // Assets still marked justTaken count alongside active ones.
        val photoIds: MutableList<String> = ModelUtil.search(Photo::class.java, "PhotoId", "Status = 'active' OR Status = 'justTaken'", emptyArray())
        val videoIds: MutableList<String> = ModelUtil.search(Video::class.java, "VideoId", "Status = 'active' OR Status = 'justTaken'", emptyArray())

        val envelopeIds: List<String> = ModelUtil.search(Envelope::class.java, "EnvelopeId", "Status = ?", arrayOf(States.status.active.value()))

        // Each row follows the column order given: result[0] is the PhotoIds JSON array and
        // result[1] is the VideoIds array.
        val results: List<List<String>> = ModelUtil.getColumnsIn(Envelope::class.java, arrayOf("PhotoIds", "VideoIds"), "EnvelopeId", ModelUtil.ParamsList(envelopeIds), null)

        // Sets, so an id listed by several envelopes is counted once.
        val envelopePhotoIds = SetNotifier<String>()
        val envelopeVideoIds = SetNotifier<String>()
        for (result in results) {
            val photos = JsonUtil.safeJsonArray(result[0])
            val vids = JsonUtil.safeJsonArray(result[1])
            envelopePhotoIds.addAll(JsonUtil.toList(photos))
            envelopeVideoIds.addAll(JsonUtil.toList(vids))
        }
        // The guard skips an IN query over an empty list.
        if (!envelopePhotoIds.isEmpty()) {
            // Takes the user's own ids out of the set, so their own assets stay in the tab even
            // when an envelope lists them.
            val myEnvelopePhotoIds = ModelUtil.getColumnIn(Photo::class.java, "PhotoId", "PhotoId", ModelUtil.ParamsList(envelopePhotoIds), "UserId = '${Constants.user_id()}'")
            envelopePhotoIds.removeAll(myEnvelopePhotoIds)
        }

        if (!envelopeVideoIds.isEmpty()) {
            val myEnvelopeVideoIds = ModelUtil.getColumnIn(Video::class.java, "VideoId", "VideoId", ModelUtil.ParamsList(envelopeVideoIds), "UserId = '${Constants.user_id()}'")
            envelopeVideoIds.removeAll(myEnvelopeVideoIds)
        }
        // Net effect: envelope assets owned by others are dropped. If an envelope lists p1 (the
        // user's) and p2 (a friend's), only p2 leaves photoIds.
        photoIds.removeAll(envelopePhotoIds)
        videoIds.removeAll(envelopeVideoIds)

        val photos = ModelUtil.searchIn(Photo::class.java, "PhotoId", ModelUtil.ParamsList(photoIds))
        val videos = ModelUtil.searchIn(Video::class.java, "VideoId", ModelUtil.ParamsList(videoIds))
        myAssets.addAll(photos)
        myAssets.addAll(videos)

        val toBeRemovedSet: MutableSet<AssetInterface> = HashSet()
        val newAssetsSet: MutableSet<AssetInterface> = HashSet()
        val assetAlbumIds: MutableSet<String> = HashSet()
        for (photo in myAssets) {
            val albumId = photo.albumId
            // An asset with no album is always dropped, even one of the user's own, and is never
            // checked as new.
            if (albumId == null) {
                toBeRemovedSet.add(photo)
                continue
            }
            assetAlbumIds.add(albumId)

            // Checked before the ownership filter; an asset removed by that filter is taken out of
            // newAssetsSet again.
            if (isNewAsset(photo)) {
                newAssetsSet.add(photo)
            }
            // The as? cast treats an entry that is not a List as having no friends.
            val friends = assetHash[photo.albumId] as? List<String>
            //filter photos not mine or received
            if (!photo.isUsers() && !removedAlbumIds.contains(photo.albumId) && (friends == null || !friends.contains(photo.userId))) {
                // With the lookup off, removedAlbumIds and assetHash are empty, so every asset for
                // which isUsers is false ends up here.
                toBeRemovedSet.add(photo)
                newAssetsSet.remove(photo)
            }
        }
        myAssets.removeAll(toBeRemovedSet)
        // New assets are kept out of the dated sections so that each appears only under
        // new_assets.
        myAssets.removeAll(newAssetsSet)

        //sort
        myAssets.sortWith(Comparator { photoInterface, other -> other.startedAt.compareTo(photoInterface.startedAt) })
        // Receives the list already sorted newest first by the string comparison above, together
        // with the empty orderedCategories, whose order is used for the sections afterwards.
        val filteredAssets = SortUtil.sortDataByDate(myAssets, orderedCategories)

        //check if there are new_assets
        if (!newAssetsSet.isEmpty()) {
            // Index 0 puts the new section ahead of every dated one.
            orderedCategories.add(0, "new_assets")
            filteredAssets["new_assets"] = ArrayList(newAssetsSet)
            signalNewAnalytics()
        }
        // The flat list ends with the new assets after the dated ones, so it is not in date order
        // throughout.
        myAssets.addAll(newAssetsSet)
        // A tab whose only assets are new still returns, because new_assets was added to
        // filteredAssets above.
        if (filteredAssets.isNotEmpty()) {
            return AllPhotosFragmentData(myAssets, filteredAssets, orderedCategories, removedAlbumIds, assetHash, shouldHideReceived = showRecBeforeShareGroupBool)
        }
        // Caught by the error handler in getDataAsync.
        throw Exception()
    }


    /**
     * Shares a selection only if every asset is either the user's own or sits in an album with
     * friendsOf privacy; otherwise it shows a toast instead of the dialog.
     */
    fun sharePhotos(list: Set<out AssetInterface>?, weakContext: WeakReference<Context>){
        object : VoidTaskKotlin() {
            var hadReceived = false
            /**
             * Filled in order as assets pass the checks. A skipped asset sets hadReceived, which
             * stops the dialog, so the dialog only ever gets a fully filled array.
             */
            var assetIds: Array<String?> = arrayOfNulls(list!!.size)

            /**
             * Runs on the executor passed to executeOnExecutor; onPostExecute reads the
             * hadReceived and assetIds values it leaves behind.
             */
            override fun doInBackground(vararg params: Any?): Any? {
                var index = 0
                if (list != null && !list.isEmpty()) {
                    for (photo in list) {
                        // The user's own assets are always shareable.
                        val mine = photo.isUsers()!!
                        if (mine) {
                            assetIds[index++] = photo.assetId
                        } else {
                            val album = photo.album
                            // Another user's asset with no loaded album counts as received.
                            if (album == null) {
                                hadReceived = true
                            } else if (album.privacy(States.privacy.friendsOf)!!) {
                                assetIds[index++] = photo.assetId
                            } else {
                                hadReceived = true
                            }
                        }

                    }
                }
                return null
            }

            /**
             * The checks run in order: empty selection, then any received asset, then a lost
             * context. Each one ends the call before the dialog is built.
             */
            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if ((list == null || list.isEmpty())) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action))
                    return
                }
                if (hadReceived) {
                    ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_photo_video))
                    return
                } else if (weakContext.get() == null){
                    return
                }

                PhotosShareDialog(weakContext.get() as Context, null, assetIds, 2,
                        true, object : PhotosShareDialog.PhotoShareDialogListener {
                    // Leaves the screen through the callback, then tracks the share with Tab set
                    // to Other.
                    override fun shareStarted(selectedFriends: List<Any>) {
                        callback.onForceBackPressed()
                        AnalyticsLib.track("photosshared", EventProperties("Tab", "Other"))
                    }

                    override fun onMembersAddedInEvent(photosShareDialog: PhotosShareDialog, success: Boolean) {

                    }

                    override fun onAdvanceSettingsScreenOpened(isAppShareSettings: Boolean, isShotoShareSettings: Boolean) {

                    }

                })?.slideUp()
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor())
    }

    /**
     * Merges a new batch into existing data and returns a fresh PhotoAdapterData. The caller's
     * assets list is modified: filtered, sorted, or stored as allAssets.
     */
    fun mergeAndSetData(oldData: PhotoAdapterData?, assets: MutableList<AssetInterface>): PhotoAdapterData {

        val orderedCategories = ArrayList<Any>()

        val newData = PhotoAdapterData()

        if (oldData != null){

            val oldAssets = ArrayList<AssetInterface>()

            // The flat allAssets list is preferred. The sectioned assetHash is walked only when
            // the flat list is absent.
            if (oldData.allAssets != null) {
                oldAssets.addAll(oldData.allAssets)
                // Removes incoming assets that are already present, using AssetInterface equality,
                // so merging the same batch twice adds nothing.
                assets.removeAll(oldAssets)
            } else if (oldData.assetHash != null){
                for (key in oldData.assetHash.keys) {
                    val assetListForKey = oldData.assetHash[key]
                    if (assetListForKey != null) {
                        oldAssets.addAll(assetListForKey)
                        assets.removeAll(assetListForKey)
                    }
                }
            }

            // Existing assets come first, followed by the incoming ones not already present.
            oldAssets.addAll(assets)

            val newAssets: MutableList<AssetInterface> = ArrayList()
            // Only incoming assets are checked. Assets already in oldData stay in their dated
            // sections even if they would count as new.
            if (PreferencesUtil.sentOBComplete()) {
                assets.forEach {
                    if (isNewAsset(it)){
                        newAssets.add(it)
                    }
                }
                oldAssets.removeAll(newAssets)
            }
            // Sorts newest first by comparing startedAt strings. An asset with a missing or empty
            // startedAt on the left returns -1, unless both are missing or empty, which compare equal.
            oldAssets.sortWith(Comparator { photo1, photo2 ->
                if (photo1 != null && !TextUtils.isEmpty(photo1.startedAt)) {
                    if (photo2 != null && !TextUtils.isEmpty(photo2.startedAt)) {
                        return@Comparator photo2.startedAt.compareTo(photo1.startedAt)
                    } else return@Comparator 1
                } else if (photo2 != null && !TextUtils.isEmpty(photo2.startedAt)) return@Comparator -1
                else return@Comparator 0
            })

            // Sections are built without the new assets, which are added back as their own section
            // below.
            val assetHash = SortUtil.sortDataByDate(oldAssets, orderedCategories)

            if (PreferencesUtil.sentOBComplete() && newAssets.isNotEmpty()){
                orderedCategories.add(0, "new_assets")
                assetHash["new_assets"] = newAssets
                signalNewAnalytics()
            }
            // As in getData, new assets are appended after the dated ones in the flat list.
            oldAssets.addAll(newAssets)

            newData.allAssets = oldAssets
            newData.assetHash = assetHash
            newData.orderedCategories = orderedCategories
            // Album, type and myPhotos carry over from the old data unchanged.
            newData.album = oldData.album
            newData.type = oldData.type
            newData.myPhotos = oldData.myPhotos
        } else {
            // Same ordering as the merge branch, so assets without a startedAt sort ahead of dated
            // ones.
            assets.sortWith(Comparator { photo1, photo2 ->
                if (photo1 != null && !TextUtils.isEmpty(photo1.startedAt)) {
                    if (photo2 != null && !TextUtils.isEmpty(photo2.startedAt)) {
                        return@Comparator photo2.startedAt.compareTo(photo1.startedAt)
                    } else return@Comparator 1
                } else if (photo2 != null && !TextUtils.isEmpty(photo2.startedAt)) return@Comparator -1
                else return@Comparator 0
            })

            val assetHash = SortUtil.sortDataByDate(assets, orderedCategories)

            newData.allAssets = assets
            newData.assetHash = assetHash
            newData.orderedCategories = orderedCategories
            newData.album = null
            // A first load with no prior data always uses time headers, with no album and no
            // new_assets section.
            newData.type = AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value()
            newData.myPhotos = 0
        }
        return newData
    }

    /**
     * Always false until PreferencesUtil.sentOBComplete returns true.
     */
    open fun isNewAsset (asset: AssetInterface) = if (PreferencesUtil.sentOBComplete()) {
        val external = asset.external
        // An asset with external equal to 1 is never new.
        if (external == null || external != 1) {
            // Plain string comparison, strictly greater: a startedAt equal to the last-opened
            // value is not new. This only orders correctly when both strings share the same
            // sortable format.
            asset.startedAt.compareTo(PreferencesUtil.getGalleryTabLastOpened(tabName)) > 0
        } else false
    } else false

    private fun signalNewAnalytics() {
        AnalyticsLib.track("New_section_All_tab")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifePause(){
        // Only blocks new loads; a load already running still publishes its result.
        shouldLoadData.set(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifeResume(){
        // Lets getDataAsync load again; it does not start a load itself.
        shouldLoadData.set(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifeDestroy(){
        // Disposes every subscription made by getDataAsync so that no result is published after
        // destroy.
        disposables.forEach {
            it.dispose()
        }
    }
}

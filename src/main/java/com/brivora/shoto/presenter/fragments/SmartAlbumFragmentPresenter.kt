/*
 * Builds the data for a smart album screen from the local database and pushes each result to
 * subscribers of callbackSubject. loadData starts a background fetch only when new data is
 * flagged, the screen is resumed, trip data is cached and no fetch is running. When a fetch ends
 * it calls loadData again, so changes flagged during the fetch are picked up. loadDataAsync merges
 * two album queries, regular and trip, and uses getAssetCount, getAssets and getMatchedText to
 * fill preview, count and label maps keyed by album ID. Pause and resume events switch loading off
 * and on, and onDestroy disposes every fetch started so far.
 */
package com.brivora.shoto.presenter.fragments

import android.text.Spannable
import android.util.Pair

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.jakewharton.rxrelay2.PublishRelay
import com.brivora.shoto.R
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.split.DynamicLabel
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Envelope
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Share
import com.brivora.shoto.models.Trip
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.models.Video
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.pojo.SmartAlbumData
import com.brivora.shoto.pojo.SmartAlbumFragmentData

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Must be added as an observer to a lifecycle for the pause and resume handlers to run; onDestroy
 * has no lifecycle annotation and must be called by the owner.
 */
class SmartAlbumFragmentPresenter : LifecycleObserver {

    /**
     * A PublishRelay keeps no last value, so a subscriber only receives results emitted after it
     * subscribes; failed fetches emit nothing here.
     */
    val callbackSubject = PublishRelay.create<ResultData<SmartAlbumFragmentData>>()
    private val disposables = ArrayList<Disposable>()
    /**
     * Starts true so the first loadData call fetches; callers set it through updateHasNewData.
     */
    var hasNewData = AtomicBoolean(true)
    /**
     * Keeps at most one fetch in flight; it is set by compareAndSet in loadData and cleared when
     * the fetch succeeds or fails.
     */
    private var currentlyFetching = AtomicBoolean(false)
    /**
     * False between ON_PAUSE and ON_RESUME, so no new fetch starts while the screen is paused.
     */
    private var shouldLoadData = AtomicBoolean(true)

    fun loadData() {
        if (hasNewData.get() && shouldLoadData.get()) {
            // The !! throws if the cache returns null instead of a Boolean.
            if (GlobalCache.getInstance().hasFetchedTripData()!!) {
                // Only the caller that flips false to true starts a fetch; concurrent callers fall
                // through and rely on hasNewData for a later run.
                if (currentlyFetching.compareAndSet(false, true)) {
                    // The flag is cleared before the fetch starts, so an updateHasNewData(true)
                    // made during the fetch makes it fetch again once it ends.
                    updateHasNewData(false)
                    val disposable = Single.fromCallable {
                        loadDataAsync()
                    }.toFlowable().debounce(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                            .subscribe({
                                callbackSubject.accept(ResultData<SmartAlbumFragmentData>(it))
                                currentlyFetching.set(false)
                                // Re-entry fetches again only if updateHasNewData(true) was called
                                // meanwhile and the screen is not paused; otherwise the gate in
                                // the first condition stops it.
                                loadData()
                            }, {
                                // On error the flag is cleared without emitting or retrying;
                                // hasNewData is already false, so nothing reloads until someone
                                // sets it true again.
                                currentlyFetching.set(false)
                            })
                    // Guarded because onDestroy copies this list under the same lock, possibly
                    // from another thread.
                    synchronized(disposables) { disposables.add(disposable) }
                }
            } else {
                // No fetch happens yet; hasNewData stays true, so the next loadData after the
                // trips are cached can proceed.
                GlobalCache.getInstance().refreshTrips()
            }
        }
    }

    /**
     * This runs two queries: one for active albums that are neither invited nor user-created and
     * have at least one active photo or video not on the "others" network, and the same filter
     * limited to trip album IDs. The first pass leaves out those trip album IDs, so each album is
     * listed once.
     */
    private fun loadDataAsync(): SmartAlbumFragmentData {
        var smartAlbumList = ArrayList<SmartAlbumData<Album>>()
        val albumAssetsMap = HashArrayList<String, AssetInterface>()
        val albumTotalAssetMap = HashMap<String, Int>()
        val albumIdMatchedTextMap = HashMap<String, Pair<Spannable, Boolean>>()
        val db = ActiveAndroid.getDatabase()
        val globalCache = GlobalCache.getInstance()
        // The !! throws if the cache has no trip ID list.
        val tripIds = globalCache.tripHeaderData.second!!
        val safeQueryInTrips = ModelUtil.makeSafeQuery(tripIds.toTypedArray())

        // One "?" is generated per trip ID and the IDs are bound as arguments; for three IDs
        // joinToString gives "?, ?, ?".
        val rawQueryCursor = db.rawQuery(
                "SELECT *, Id AS _id, Album.StartedAt AS SortColumn FROM Album " +
                        "WHERE (Album.Invited IS NULL OR Album.Invited = 0) AND Status = 'active' " +
                        "AND AlbumId NOT IN (${tripIds.joinToString { "?" }}) " +
                        "AND (" +
                        "EXISTS (SELECT Id FROM Photo " +
                        "WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' " +
                        "AND Photo.Network != ${States.networkType.others.value()}) " +
                        "OR " +
                        "EXISTS (SELECT Id FROM Video " +
                        "WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' " +
                        "AND Video.Network != ${States.networkType.others.value()})" +
                        ") AND CreatedBy != 'user'" +
                        "ORDER BY SortColumn DESC ", tripIds.toTypedArray()
        )
        if (rawQueryCursor != null) {
            rawQueryCursor.count
            if (rawQueryCursor.moveToFirst()) {
                do {
                    val album = Album()
                    album.loadFromCursor(rawQueryCursor)
                    // Passing true makes the count and previews come from this album alone, even
                    // if it belongs to a trip.
                    val assetCount = getAssetCount(album, true)
                    val assets = getAssets(album, true)
                    albumAssetsMap[album.albumId] = assets
                    albumTotalAssetMap[album.albumId] = assetCount
                    if (assetCount > 0) {
                        // Albums with no assets get no matched-text entry, so lookups for them
                        // return null.
                        albumIdMatchedTextMap[album.albumId] = getMatchedText(album, null)
                    }
                    // The two-argument constructor is used for regular albums; trip albums below
                    // use the one that takes the trip flag and the trip.
                    smartAlbumList.add(SmartAlbumData(album, assetCount))
                } while (rawQueryCursor.moveToNext())
            }
            rawQueryCursor.close()
        }

        // Unlike the first query, the trip IDs are inlined through makeSafeQuery and no bind
        // arguments are passed.
        val rawQueryCursorTrip = db.rawQuery(
                "SELECT *, Id AS _id, Album.StartedAt AS SortColumn FROM Album " +
                        "WHERE (Album.Invited IS NULL OR Album.Invited = 0) AND Status = 'active' " +
                        "AND AlbumId IN ($safeQueryInTrips) " +
                        "AND (" +
                        "EXISTS (SELECT Id FROM Photo " +
                        "WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' " +
                        "AND Photo.Network != ${States.networkType.others.value()}) " +
                        "OR " +
                        "EXISTS (SELECT Id FROM Video " +
                        "WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' " +
                        "AND Video.Network != ${States.networkType.others.value()})" +
                        ") " +
                        " AND CreatedBy != 'user'" +
                        "ORDER BY SortColumn DESC", null
        )
        if (rawQueryCursorTrip != null) {
            rawQueryCursorTrip.count
            if (rawQueryCursorTrip.moveToFirst()) {
                do {
                    val album = Album()
                    album.loadFromCursor(rawQueryCursorTrip)
                    val trip = Util.getTrip(album)
                    // Passing false means an album whose trip is found reports the decorator's
                    // count and previews across all of the trip's albums.
                    val assetCount = getAssetCount(album, false)
                    val assets = getAssets(album, false)
                    albumAssetsMap[album.albumId] = assets
                    albumTotalAssetMap[album.albumId] = assetCount
                    if (assetCount > 0) {
                        // Passing the trip makes the recommended-friend search cover every album
                        // ID of the trip.
                        albumIdMatchedTextMap[album.albumId] = getMatchedText(album, trip)
                    }
                    smartAlbumList.add(SmartAlbumData(album, true, assetCount, trip))
                } while (rawQueryCursorTrip.moveToNext())
            }
            rawQueryCursorTrip.close()
        }

        // newest albums first
        smartAlbumList.sortWith(Comparator { o1, o2 ->
            o2.model.startedAt.compareTo(o1.model.startedAt)
        })

        return SmartAlbumFragmentData(smartAlbumList, albumAssetsMap, albumTotalAssetMap, albumIdMatchedTextMap)
    }

    /**
     * Returns a null label and false when album is null or there are no recommended shares; when
     * shares exist but no active friend matches, the label is still built with an empty name and
     * the flag stays false.
     */
    fun getMatchedText(album: Album?, trip: Trip?): Pair<Spannable, Boolean> {
        var mySpannable: Spannable? = null
        var haveValue = false //a matching friend was found
        album?.let {
            // A single album matches its own recommended shares, while a trip matches recommended
            // shares on any of its album IDs.
            var recommendedFriendIds: List<String>? = if (trip == null)
                ModelUtil.search(Share::class.java, "OtherId",
                        "AlbumId = ? AND CreatedStatus = ?", arrayOf(it.albumId, States.status.recommended.value())) else
                ModelUtil.getColumnIn(Share::class.java, "OtherId",
                        "AlbumId", ModelUtil.ParamsList(trip.getAlbumIds()), "CreatedStatus = 'recommended'")

            // The !! throws if either search returns null instead of a list.
            recommendedFriendIds!!.let {
                val recommendedFriendCount = it.size

                if (recommendedFriendCount > 0) {
                    val safeQueryIn1 = ModelUtil.makeSafeQuery(it.toTypedArray())
                    // Picks the active friend whose Name sorts first; executeSingle yields null
                    // when none of the IDs are active friends.
                    val firstFriend = Select().from(Friend::class.java).where("Status ='active' " +
                            "AND OtherId IN ($safeQueryIn1)").orderBy("Name ASC").executeSingle<Friend>()

                    var firstFriendName = ""
                    if (firstFriend != null) {
                        firstFriendName = firstFriend.firstName
                        if (recommendedFriendCount > 1)
                            // With three recommended IDs and a first friend named X, the text
                            // becomes "X +2"; the count includes IDs that are not active friends.
                            firstFriendName = firstFriendName + " +" + (recommendedFriendCount - 1)
                        haveValue = true
                    }
                    val context = DynamicLabel.Context()
                    context.put("users", firstFriendName)

                    val dynamicReplacingWords = ArrayList<String>()
                    dynamicReplacingWords.add(firstFriendName)

                    val dynamicLabel = DynamicLabel("", Util.getString(R.string.gallery_album_matched_with), context)
                    mySpannable = dynamicLabel.getHighlights(1, dynamicReplacingWords)
                }
            }
        }

        return Pair(mySpannable, haveValue)
    }

    /**
     * The album's own assetCount is used when skipTripCheck is true or no trip is found; otherwise
     * the trip-wide count from TripGroupDecorator.
     */
    fun getAssetCount(album: Album, skipTripCheck: Boolean): Int {
        val trip = Util.getTrip(album)
        val tripGroupDecorator = if (trip != null && !skipTripCheck) TripGroupDecorator(trip) else null
        return tripGroupDecorator?.assetCount ?: album.assetCount
    }

    /**
     * Collects at most five previews, photos first and videos filling the rest; three photos leave
     * room for two videos.
     */
    fun getAssets(album: Album, skipTripCheck: Boolean): List<AssetInterface> {
        val trip = Util.getTrip(album)
        val tripGroupDecorator = if (trip != null && !skipTripCheck) TripGroupDecorator(trip) else null
        val assets = ArrayList<AssetInterface>()
        val photos = (if (tripGroupDecorator != null) {
            val queryHelper = "Status = '${States.status.active.value()}' AND UserId = '${Constants.user_id()}'"
            // Invited albums show active photos from anyone, others only the current user's;
            // videos below are always limited to the current user.
            val photoQuery = if (tripGroupDecorator.invited()!!) "Status = '${States.status.active.value()}'" else queryHelper
            ModelUtil.searchIn(Photo::class.java, "AlbumId", photoQuery, ModelUtil.ParamsList(tripGroupDecorator.albumIds), false, 5)
        } else {
            val queryHelper = "AlbumId = '${album.albumId}' AND Status = '${States.status.active.value()}' " +
                    "AND UserId = '${Constants.user_id()}'"
            val photoQuery = if (album.invited()!!)
                "AlbumId = '${album.albumId}' AND Status = '${States.status.active.value()}'" else queryHelper
            // Newest photos first, capped at five.
            Select()
                    .from(Photo::class.java).where(photoQuery).orderBy("StartedAt DESC").limit(5).execute<Photo>()
        }) ?: ArrayList()
        assets.addAll(photos)

        val photosCount = photos.size
        // Videos are only queried when photos did not already fill all five slots.
        if (photosCount < 5) {
            val videos = (if (tripGroupDecorator != null) {
                val status = States.status.active.value()
                val userId = Constants.user_id()
                ModelUtil.searchIn(Video::class.java, "AlbumId", "Status = '$status' AND UserId = '$userId'",
                        ModelUtil.ParamsList(tripGroupDecorator.albumIds), false, 5 - photosCount)
            } else {
                Select().from(Video::class.java).where("AlbumId = ? AND Status = ? AND " +
                        "UserId = ?", album.albumId, States.status.active.value(),
                        Constants.user_id()).orderBy("StartedAt DESC").limit(5 - photosCount)
                        .execute<Video>()
            })
            if (videos != null)
                assets.addAll(videos)
        }
        return assets
    }

    /**
     * Looks up previews by the envelope's active photo and video IDs, using the same five-item
     * cap; a null envelope yields an empty list.
     */
    fun getAssets(envelope: Envelope?): List<AssetInterface> {
        val assets = ArrayList<AssetInterface>()
        val photos = if (envelope != null) ModelUtil.searchIn(Photo::class.java, "PhotoId",
                "Status = 'active'", ModelUtil.ParamsList(envelope.activePhotoIds), false, 5) else null
        assets.addAll(photos ?: ArrayList<AssetInterface>())

        val photoCount = photos?.size ?: 0
        if (photoCount < 5) {
            val videos = if (envelope != null) ModelUtil.searchIn(Video::class.java, "VideoId",
                    "Status = 'active'", ModelUtil.ParamsList(envelope.activeVideoIds), false, 5 - photoCount) else null
            if (videos != null)
                assets.addAll(videos)
        }
        return assets
    }

    /**
     * Sums the envelope's active photo and video counts, or 0 for a null envelope.
     */
    fun getAssetCount(envelope: Envelope?) = if (envelope != null) envelope.activePhotoCount + envelope.activeVideoCount else 0

    /**
     * Setting true makes the next loadData, or the end of a running fetch, fetch again.
     */
    fun updateHasNewData(hasNewData: Boolean) {
        this.hasNewData.set(hasNewData)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifePause() {
        // A fetch already running is not cancelled; it still emits, but its follow-up loadData
        // stops at the gate.
        shouldLoadData.set(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifeResume() {
        shouldLoadData.set(true)
        // Tries to load right away, which fetches only if new data was flagged while paused or
        // never fetched.
        loadData()
    }

    fun onDestroy() {
        // The list is copied under the lock so disposing runs without holding it; disposed entries
        // stay in the list.
        for (disposable in synchronized(disposables) { ArrayList(disposables) }) {
            disposable.dispose()
        }
    }
}

/*
 * Gathers suggestion cards from four source lists into one list and finds the map position of the
 * newest card that has a location. provideAllDataList resets shared state, then starts four
 * VoidTaskKotlin tasks on MapThumbnailParallelExecutor, one per source. Each task's process
 * function skips cards for which checkActionTakenOrNot returns true, appends the rest to
 * allDataList, passes each to FillMapDataList with mapViewDataModelArrayList, and returns its
 * newest located card with its createdAt string. Each onPostExecute hands that pair to
 * afterProcessing, which keeps the latest pair and counts finished tasks. The last completion
 * fires the callback once.
 */
package com.brivora.shoto.maps.suggestions

import com.google.android.gms.maps.model.LatLng
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import com.brivora.shoto.threads.queues.executors.MapThumbnailParallelExecutor

class SuggestionsAllDataListProvider(val callback: AllDataListProviderCallback) {

    interface AllDataListProviderCallback {
        /**
         * Receives the provider's own allDataList and mapViewDataModelArrayList, so a later
         * provideAllDataList call clears what the receiver holds. latestLatLng is null when no
         * task located any card.
         */
        fun onCompleted(allDataList: ArrayList<Any>, latestLatLng: LatLng?, mapViewDataModelArrayList: ArrayList<MapViewDataModel>?)
    }

    val actionTakenOnCard = ActionTakenOnCard()
    val allDataList = ArrayList<Any>()
    val fillMapDataList = FillMapDataList()

    /**
     * Must match the number of tasks started in provideAllDataList. With four tasks, a larger
     * value means onCompleted never fires, and a smaller one fires it before every result is
     * merged.
     */
    var PARALLEL_WORKERS = 4
    val mapViewDataModelArrayList = ArrayList<MapViewDataModel>()
    /**
     * Newest located pair merged so far across tasks; null until the first task reports.
     */
    @Volatile var dataModelPair: Pair<MapViewDataModel?, String>? = null
    var called = 0

    fun provideAllDataList(taggedFacesNotifications: List<Notification>, filteredAlbums: List<Album>, facesAlbums: List<Album>, faceMatchShares: List<Notification>) {

        // Reset so a repeated call carries no cards, map models, count or newest pair over from an
        // earlier run.
        mapViewDataModelArrayList.clear()
        allDataList.clear()
        called = 0
        dataModelPair = null

        // Each task stores its pair in a field during doInBackground and hands it to
        // afterProcessing in onPostExecute. The four tasks differ only in process function and
        // source list.
        val tagAndShareTask = object : VoidTaskKotlin() {
            var pair: Pair<MapViewDataModel?, String>? = null

            override fun doInBackground(vararg params: Any?): Any? {
                pair = processTagAndShare(facesAlbums)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                afterProcessing(pair)
            }
        }

        val shareAndGetTask = object : VoidTaskKotlin() {
            var pair: Pair<MapViewDataModel?, String>? = null

            override fun doInBackground(vararg params: Any?): Any? {
                pair = processShareAndGet(filteredAlbums)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                afterProcessing(pair)
            }
        }

        val viewAndShareTask = object : VoidTaskKotlin() {
            var pair: Pair<MapViewDataModel?, String>? = null

            override fun doInBackground(vararg params: Any?): Any? {
                pair = processViewAndShare(taggedFacesNotifications)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                afterProcessing(pair)
            }
        }

        val requestPhotosTask = object : VoidTaskKotlin() {
            var pair: Pair<MapViewDataModel?, String>? = null

            override fun doInBackground(vararg params: Any?): Any? {
                pair = processRequestPhotos(faceMatchShares)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                afterProcessing(pair)
            }
        }

        // Start order does not fix finish order; afterProcessing handles results in whatever order
        // they arrive.
        tagAndShareTask.executeOnExecutor(MapThumbnailParallelExecutor.getExecutor())
        requestPhotosTask.executeOnExecutor(MapThumbnailParallelExecutor.getExecutor())
        viewAndShareTask.executeOnExecutor(MapThumbnailParallelExecutor.getExecutor())
        shareAndGetTask.executeOnExecutor(MapThumbnailParallelExecutor.getExecutor())
    }

    // Each process function returns the most recently created item that has a location
    fun processTagAndShare(facesAlbums: List<Album>) : Pair<MapViewDataModel?, String>{

        // A blank time marks that no located card has been seen yet. If none is found, the task
        // returns a null model with that blank time.
        var pair : Pair<MapViewDataModel?, String> = Pair(null, "")

        for (album in facesAlbums) {
            // Albums with a null or blank createdAt are neither listed nor located, and neither
            // are albums that checkActionTakenOrNot flags under code 2.
            if (album.createdAt.isNullOrBlank() || actionTakenOnCard.checkActionTakenOrNot(2, album)) continue
            // Locked because the other tasks append to the same list while this one runs.
            synchronized(allDataList) { allDataList.add(album) }
            val mapViewDataModel = fillMapDataList.getLocationFromAlbumId(2, album, mapViewDataModelArrayList)
            if (mapViewDataModel != null) {
                // Times compare as strings. With located cards at "b" then "a", the pair stays on
                // "b", and an equal time keeps the earlier card.
                if (pair.second.isEmpty()) {
                    pair = Pair(mapViewDataModel, album.createdAt)
                }else if (pair.second < album.createdAt) {
                    pair = Pair(mapViewDataModel, album.createdAt)
                }
            }
        }

        return pair
    }

    fun processRequestPhotos(faceMatchShares: List<Notification>): Pair<MapViewDataModel?, String> {

        var pair: Pair<MapViewDataModel?, String> = Pair(null, "")

        for (notification in faceMatchShares) {
            // Unlike the album paths, notifications are not screened for a blank createdAt.
            if (actionTakenOnCard.checkActionTakenOrNot(1, notification)) continue
            synchronized(allDataList) { allDataList.add(notification) }
            val mapViewDataModel = fillMapDataList.getLocationFromAlbumId(1, notification, mapViewDataModelArrayList)
            if (mapViewDataModel != null) {
                if (pair.second.isEmpty()) {
                    pair = Pair(mapViewDataModel, notification.createdAt)
                }else if (pair.second < notification.createdAt) {
                    pair = Pair(mapViewDataModel, notification.createdAt)
                }
            }
        }

        return pair
    }

    fun processViewAndShare(taggedFacesNotifications: List<Notification>) : Pair<MapViewDataModel?, String>{

        var pair : Pair<MapViewDataModel?, String> = Pair(null, "")

        for (notification in taggedFacesNotifications) {
            if (actionTakenOnCard.checkActionTakenOrNot(0, notification)) continue
            synchronized(allDataList) { allDataList.add(notification) }
            val mapViewDataModel = fillMapDataList.getLocationFromAlbumId(0, notification, mapViewDataModelArrayList)
            if (mapViewDataModel != null) {
                if (pair.second.isEmpty()) {
                    pair = Pair(mapViewDataModel, notification.createdAt)
                }else if (pair.second < notification.createdAt) {
                    pair = Pair(mapViewDataModel, notification.createdAt)
                }
            }
        }

        return pair
    }

    fun processShareAndGet(filteredAlbums: List<Album>) : Pair<MapViewDataModel?, String>{

        var pair : Pair<MapViewDataModel?, String> = Pair(null, "")

        for (album in filteredAlbums) {
            if (album.createdAt.isNullOrBlank() || actionTakenOnCard.checkActionTakenOrNot(3, album)) continue
            synchronized(allDataList) { allDataList.add(album) }
            val mapViewDataModel = fillMapDataList.getLocationFromAlbumId(3, album, mapViewDataModelArrayList)
            if (mapViewDataModel != null) {
                if (pair.second.isEmpty()) {
                    pair = Pair(mapViewDataModel, album.createdAt)
                }else if (pair.second < album.createdAt) {
                    pair = Pair(mapViewDataModel, album.createdAt)
                }
            }
        }

        return pair
    }

    // Merges one task's result and reports once all parallel tasks have finished
    fun afterProcessing(modelPair: Pair<MapViewDataModel?, String>? = null) {
        // The first report is taken as is. Later ones replace it only when their time sorts
        // strictly after it.
        if (modelPair != null && dataModelPair == null){
            dataModelPair = modelPair
        }else if (modelPair != null && dataModelPair != null){
            // A blank seed from a task with no located card sorts before any non-empty time, so it
            // is replaced by a found pair and never displaces one: "" against "b" keeps "b".
            if (dataModelPair?.second!!.compareTo(modelPair.second) < 0){
                dataModelPair = modelPair
            }
        }
        // Only the report that brings the count to PARALLEL_WORKERS calls onCompleted, passing the
        // newest model's LatLng.
        called++
        if (called == PARALLEL_WORKERS)
            callback.onCompleted(allDataList, dataModelPair?.first?.getLatLng(), mapViewDataModelArrayList)
    }
}

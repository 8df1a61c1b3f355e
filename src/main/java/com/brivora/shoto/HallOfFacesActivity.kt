/*
 * Shows the face and tag cards passed to launchHallOfFaces. That call copies a list of
 * MapViewDataModel cards and a notification-id map into shared companion state, then starts the
 * activity. onCreate hides the map button and runs a background task that sorts copies of those
 * cards into four lists by object type and suggestionCardType, then hands them to the adapter and
 * stops the loading screen. sortFinished records whether that hand-off happened, so onRestart
 * sorts again only if onStop cancelled the task first. The data-fetch and refresh hooks are
 * overridden with empty bodies, so the companion lists are the only data source here.
 */
package com.brivora.shoto

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.activeandroid.Model
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.RemoveRequestPhotosEvent
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor

class HallOfFacesActivity : AlbumMatchActivity() {

    /**
     * Holds every task started by setDataForAdapter so that onStop can cancel them. Finished tasks
     * are not removed.
     */
    val taskList = ArrayList<VoidTaskKotlin>()

    /**
     * Set only in onPostExecute. If the task is cancelled before it finishes, this stays false and
     * the next onRestart sorts again.
     */
    private var sortFinished = false

    override fun onRestart() {
        super.onRestart()
        if (!sortFinished) {
            setDataForAdapter()
        }
    }

    override fun getData() {
    }

    override fun reloadData() {

    }

    override fun onRefreshAwaited() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initForThisUi()
        setDataForAdapter()
    }

    /**
     * Each call starts a new sort task and adds it to taskList. The adapter is filled only once
     * that task reaches onPostExecute.
     */
    fun setDataForAdapter() {
        val task = object : VoidTaskKotlin() {
            val filteredAlbums = ArrayList<Album>()
            val facesAlbums = ArrayList<Album>()
            val taggedFacesNotifications = ArrayList<Notification>()
            val faceMatches = ArrayList<Notification>()
            // Copied when the task is built, so a later clear or refill of the companion itemList
            // does not change what the background loop reads.
            val items = ArrayList(itemList)

            // Sorts the cards into albums (types 3 and 2) and notifications (types 0 and 1)
            override fun doInBackground(vararg voids: Any): Any? {
                // Example: an Album with type 2 goes to facesAlbums, and a Notification with type
                // 1 goes to faceMatches. An Album with type 0, a Notification with type 3, or any
                // other object matches no branch and is dropped.
                for (mapViewDataModel in items) {
                    if (mapViewDataModel.`object` is Album) {
                        val album = mapViewDataModel.`object` as Album
                        if (mapViewDataModel.suggestionCardType == 3) {
                            filteredAlbums.add(album)
                        } else if (mapViewDataModel.suggestionCardType == 2) {
                            facesAlbums.add(album)
                        }
                    } else if (mapViewDataModel.`object` is Notification) {
                        val notification = mapViewDataModel.`object` as Notification
                        if (mapViewDataModel.suggestionCardType == 0) {
                            taggedFacesNotifications.add(notification)
                        } else if (mapViewDataModel.suggestionCardType == 1) {
                            faceMatches.add(notification)
                        }
                    }
                }
                return null
            }

            override fun onPostExecute(aVoid: Any?) {
                super.onPostExecute(aVoid)
                // The first and last lists are empty. The middle four follow the order
                // taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatches, as in the
                // onDataSet parameters.
                adapter.setData(emptyList(), taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatches, emptyList())
                loadingScreen.stopLoading()
                sortFinished = true
            }
        }
        // doInBackground runs on the executor from FullViewLoaderExecutor, and onPostExecute then
        // updates the adapter and the loading screen.
        task.executeOnExecutor(FullViewLoaderExecutor.getExecutor())
        taskList.add(task)
    }

    override fun setupDataFetcher() {

    }

    override fun onDataSet(noActionAlbums: List<Model>, newAlbums: List<Model>,
                           taggedFacesNotifications: List<Notification>, filteredAlbums: List<Album>,
                           facesAlbums: List<Album>, faceMatchShares: List<Notification>,
                           shareableFaceAlbumIds: List<String>) {

    }

    override fun onEmptyDataSet() {

    }

    override fun onStop() {
        super.onStop()
        // Cancels every task in the list, including ones that have already finished, each time the
        // activity stops.
        for (task in taskList)
            task.cancel(true)
    }

    protected fun initForThisUi() {
        viewOnMap.visibility = View.GONE
    }

    /**
     * Returns early when permission was accepted afterwards or there is no notification. Otherwise
     * it drops that notification's entry from the shared map. If a card was mapped to it, it posts
     * a RemoveRequestPhotosEvent carrying that card.
     */
    fun onRequestPhotosAndFaceTagActionTaken(notification: Notification?, permissionAcceptedAfter: Boolean) {
        if (permissionAcceptedAfter || notification == null) {
            return
        }
        val mapViewDataModel = notificationIdMapViewModelList[notification.notificationId]
        notificationIdMapViewModelList.remove(notification.notificationId)
        if (mapViewDataModel != null) {
            EventBus.getDefault().post(RemoveRequestPhotosEvent(mapViewDataModel))
        }
    }

    companion object {

        /**
         * Shared by every instance of the activity. Filled only by launchHallOfFaces, and read by
         * setDataForAdapter and onRequestPhotosAndFaceTagActionTaken.
         */
        val itemList = ArrayList<MapViewDataModel>()
        var notificationIdMapViewModelList = HashMap<String, MapViewDataModel>()

        /**
         * Clears both collections before filling them, so the started activity sees only the cards
         * and map passed in this call.
         */
        fun launchHallOfFaces(context: Context, mItemList: List<MapViewDataModel>,
                              mNotificationIdMapViewModelList: HashMap<String, MapViewDataModel>) {
            itemList.clear()
            itemList.addAll(mItemList)
            notificationIdMapViewModelList.clear()
            notificationIdMapViewModelList.putAll(mNotificationIdMapViewModelList)
            context.startActivity(Intent(context, HallOfFacesActivity::class.java))
        }
    }
}

/*
 * Handles taps on map markers and clusters by moving the camera, and for a single item it also
 * swaps marker icons. onClusterItemClick restores the previously selected marker's icon with
 * setOldMarkerBitmap, cancels earlier thumbnail work through onBackPressed, then starts
 * setNewMarkerBitmap. That task builds a highlighted thumbnail with a count badge and is kept in
 * newBitmapLoadingTask until the next cancel. A finished thumbnail goes to the owner through
 * ClusterClickHandlerCallback and becomes the marker's icon.
 */
package com.brivora.shoto.maps.suggestions.clickHandler

import android.graphics.Bitmap
import android.graphics.Canvas

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.maps.suggestions.ThumbnailProvider
import com.brivora.shoto.threads.queues.executors.MapThumbnailExecutor

class ClusterClickHandler(val callback: ClusterClickHandlerCallback) {

    /**
     * Receives the composed thumbnail just before it is set as the selected marker's icon.
     */
    interface ClusterClickHandlerCallback {
        fun onBitmapSelected(bitmap: Bitmap)

    }

    private val provider = ThumbnailProvider()

    /**
     * Length of each animation started by moveCamera; the bounds animations in onClusterClick use
     * the map's default length.
     */
    private val durationMs = 1000

    /**
     * Thumbnail tasks started since the last onBackPressed, kept so they can be cancelled;
     * finished tasks stay in the list until then.
     */
    private val newBitmapLoadingTask = ArrayList<VoidTaskKotlin>()


    var MAX_ZOOM_LEVEl = 22f
    /**
     * Threshold for cluster zoom in onClusterClick: above 17 the camera goes back to 17, otherwise
     * it goes to MAX_ZOOM_LEVEl.
     */
    var ZOOM_LEVEL_FOR_CLUSTER = 17f


    fun onClusterItemClick(item: MapViewDataModel,
                           marker: Marker?,
                           oldMarker: Marker?,
                           oldMarkerBitmap: Bitmap?,
                           googleMap: GoogleMap,
                           maxZoom: Boolean = false,
                           forceLatLng: LatLng? = null
    ) {
        // Tapping the marker that is already selected only moves the camera. Otherwise the old
        // icon is restored and pending thumbnail tasks are cancelled before the new one starts, so
        // a late task cannot overwrite the new selection.
        if (oldMarker != marker) {
            setOldMarkerBitmap(oldMarker, oldMarkerBitmap)
            onBackPressed()
            newBitmapLoadingTask.add(setNewMarkerBitmap(marker, item))
        }
        moveCamera(googleMap, item, maxZoom, forceLatLng)
    }

    fun onClusterClick(items: List<MapViewDataModel>,
                       googleMap: GoogleMap,
                       googleMapCancellableCallback: GoogleMap.CancelableCallback? = null,
                       maxZoom: Boolean,
                       currentZoomLevel: Float) {
        try {
            if (!(items.isEmpty())) {
                if (maxZoom) {
                    // For example, at zoom 18 the camera goes back to 17, and at zoom 15 it goes
                    // to 22; only items[0]'s position is used as the target.
                    var zoom = if (currentZoomLevel > ZOOM_LEVEL_FOR_CLUSTER) ZOOM_LEVEL_FOR_CLUSTER else MAX_ZOOM_LEVEl
                    moveCamera(googleMap, items[0], maxZoom, googleMapCancellableCallback = googleMapCancellableCallback, zoomLevel = zoom)
                } else {
                    // The bounds include every item; the isEmpty check above keeps build() from
                    // running with no points.
                    val builder = LatLngBounds.builder()
                    items.forEach {
                        builder.include(it.position)
                    }
                    val bounds = builder.build()

                    if (googleMapCancellableCallback != null) {
                        // 150 is the padding in pixels kept around the bounds.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150), googleMapCancellableCallback)
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150))
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.sendException(e)
        }
    }

    private fun moveCamera(googleMap: GoogleMap,
                           it: MapViewDataModel,
                           maxZoom: Boolean = false,
                           forceLatLng: LatLng? = null,
                           googleMapCancellableCallback: GoogleMap.CancelableCallback? = null,
                           zoomLevel: Float = MAX_ZOOM_LEVEl

    ) {
        // forceLatLng takes precedence over the item's own position; if both are null the camera
        // does not move.
        val latLng = forceLatLng ?: it.latLng

        latLng?.run {
            val update = LatLng(latLng.latitude, latLng.longitude)
            if (maxZoom) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(update, zoomLevel),
                        durationMs, googleMapCancellableCallback)
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(update),
                        durationMs, googleMapCancellableCallback)
            }
        }
    }


    fun setOldMarkerBitmap(oldMarker: Marker?, oldMarkerBitmap: Bitmap?) {
        // A marker without a tag keeps its current icon.
        if (oldMarker != null && oldMarkerBitmap != null && oldMarker.tag != null) {
            oldMarker.setIcon(BitmapDescriptorFactory.fromBitmap(oldMarkerBitmap))
        }
    }

    private fun setNewMarkerBitmap(marker: Marker?, item: MapViewDataModel): VoidTaskKotlin {
        val async = object : VoidTaskKotlin() {
            var bitmap: Bitmap? = null
            override fun doInBackground(vararg params: Any?): Any? {
                if (marker != null) {
                    // first is the selected thumbnail, and second is an offset used to place the
                    // badge.
                    val bitmapAndOffset = provider.providerSelectedModelBitmap(item)
                    bitmap = bitmapAndOffset.first

                    // Draws the badge count onto the selected thumbnail
                    bitmap?.let {
                        val bitmapWidth = it.width
                        val offset = bitmapAndOffset.second.toInt()

                        // The selected thumbnail shows only the item's own count, not the counts
                        // of its children.
                        val tempSuggestCardBitmap = provider.provideBitmapWithCount(getBadgeCount(item, true))

                        // This uses integer math: a 200 px wide bitmap with offset 40 puts the
                        // badge at 100 + 20 minus 33 dp, and an odd offset such as 41 halves to
                        // 20.
                        val resultX = bitmapWidth / 2 + offset / 2 - Util.dpToPx(33)
                        val resultY = it.height - Util.dpToPx(63) - tempSuggestCardBitmap.height

                        Canvas(it).drawBitmap(tempSuggestCardBitmap, resultX.toFloat(), resultY.toFloat(), null)
                    }
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // The icon is applied only if the marker still has a tag when the task finishes.
                if (marker != null && marker.tag != null) {
                    callback.onBitmapSelected(bitmap!!)
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
            }
        }

        async.executeOnExecutor(MapThumbnailExecutor.getExecutor())

        return async
    }

    /**
     * Parses badgeCountText with toInt, which throws NumberFormatException on non-numeric text.
     * For the selected thumbnail only the item's own count is returned. Otherwise the counts of
     * the direct children in mapViewDataModelList are added, one level deep: an own count of "3"
     * plus children "2" and "5" gives 10.
     */
    fun getBadgeCount(mapViewDataModel: MapViewDataModel, isSelectedThumbnail: Boolean = false): Int {
        var count = mapViewDataModel.badgeCountText.toInt()
        if (isSelectedThumbnail) {
            return count
        } else {
            val dataModels = mapViewDataModel.mapViewDataModelList
            if (dataModels != null && !dataModels.isEmpty()) {
                for (model in mapViewDataModel.mapViewDataModelList) {
                    count += model.badgeCountText.toInt()
                }
            }
            return count
        }
    }

    /**
     * Cancels every tracked thumbnail task, allowing interruption, and empties the list;
     * onClusterItemClick calls this before starting a new task.
     */
    fun onBackPressed() {
        for (task in newBitmapLoadingTask) {
            task.cancel(true)
        }
        newBitmapLoadingTask.clear()
    }


}

/*
 * Draws the map markers for the map models grouped by the clustering library: a single item gets
 * its own thumbnail with a count badge, while a cluster gets a stack of up to two thumbnails with
 * a summed badge. Bitmaps come from the shared BitmapMapViewMapper, and while its mapOfBitmaps is
 * empty every marker shows tempBitmap instead. After a marker is rendered, it is recorded in one
 * of two ReverseMap tables: item to marker, or item list to marker. When the camera stops, the
 * count label is reset and the callback asks the host to fetch more photos and refresh its
 * location bar.
 */
package com.brivora.shoto.maps.suggestions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.brivora.shoto.R
import com.brivora.shoto.fragments.activities.mapview.BitmapMapViewMapper
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.ReverseMap
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Trip

class FriendRenderer(
        val context: Context,
        val mapView: GoogleMap,
        val mClusterManager: ClusterManager<MapViewDataModel>,
        val txtCountPhotos: TextView,
        val bitmapMapViewMapper: BitmapMapViewMapper,
        val tempBitmap: Bitmap,
        val friendRendererCallback: FriendRendererCallback,
        val mapViewDataModelMarkerMap: ReverseMap<MapViewDataModel, Marker>,
        val mapViewDataModelListMarkerMap: ReverseMap<List<MapViewDataModel>, Marker>)
    : DefaultClusterRenderer<MapViewDataModel>(context, mapView, mClusterManager), GoogleMap.OnCameraIdleListener {

    val displayMetrics: DisplayMetrics = DisplayMetrics()
    val MAX_FRIENDS = ThumbnailProvider.MAX_FRIENDS
    val thumbnailProvider: ThumbnailProvider = ThumbnailProvider()
    /**
     * Read once from the mapper when the renderer is built, so entries later added to that same
     * map are seen here. While the map is empty, every render path falls back to tempBitmap.
     */
    val mapOfBitmaps: HashMap<MapViewDataModel, List<Bitmap>> = bitmapMapViewMapper.mapOfBitmaps
    /**
     * Given as the tag to rendered markers that have none; a marker's existing tag is never
     * overwritten.
     */
    val ALIVE_TAG = "Alive"

    /**
     * onBeforeClusterRenderer runs after an item icon has been set from real bitmaps or skipped
     * for a null model. The other two hooks run on every camera idle.
     */
    interface FriendRendererCallback {
        fun onBeforeClusterRenderer()
        fun handleShareGetPhotosOfActivity()
        fun handleLocationBarOfActivity()
    }

    override fun onClusterItemRendered(clusterItem: MapViewDataModel?, marker: Marker?) {
        super.onClusterItemRendered(clusterItem, marker)

        if (clusterItem != null && marker != null) {
            if (marker.tag == null) {
                marker.tag = ALIVE_TAG
            }

            // Records the marker under its model so the marker for an item can be looked up later.
            mapViewDataModelMarkerMap[clusterItem] = marker
        }
    }

    override fun onClusterRendered(cluster: Cluster<MapViewDataModel>?, marker: Marker?) {
        super.onClusterRendered(cluster, marker)
        if (cluster != null && marker != null) {
            if (marker.tag == null) {
                marker.tag = ALIVE_TAG
            }

            // Keyed by the list of models in the cluster, so the marker of a whole group can be
            // found from its members.
            mapViewDataModelListMarkerMap[cluster.items as ArrayList<MapViewDataModel>] = marker
        }
    }

    override fun onCameraIdle() {
        // The label is reset before the callbacks run, so it shows the searching text while the
        // host loads more photos.
        txtCountPhotos.text = Util.getString(R.string.seraching_for_more_photos)
        friendRendererCallback.handleShareGetPhotosOfActivity()
        friendRendererCallback.handleLocationBarOfActivity()
    }

    override fun onBeforeClusterItemRendered(mapViewDataModel: MapViewDataModel?, markerOptions: MarkerOptions?) {
        try {
            // With no bitmaps loaded yet, the placeholder is shown and the callback below is
            // skipped.
            if (mapOfBitmaps.size == 0) {
                markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap))
                return
            }
            if (mapViewDataModel != null) {
                // A single thumbnail that groups further models is drawn as a stack
                if (mapOfBitmaps[mapViewDataModel]!!.size == 1 && mapViewDataModel.mapViewDataModelList != null && mapViewDataModel.mapViewDataModelList.isNotEmpty()) {
                    val clusterBitmap = getClusterBitmap(listOf(mapViewDataModel))
                    markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(clusterBitmap))
                } else {
                    // With exactly one stored bitmap, that one is drawn on. With more, the entry
                    // at index 2 is used, so the list must then hold at least three bitmaps or the
                    // catch below reports the error.
                    val bitmap = if (mapOfBitmaps[mapViewDataModel]!!.size == 1) mapOfBitmaps[mapViewDataModel]!![0] else mapOfBitmaps[mapViewDataModel]!![2]

                    // The badge is drawn straight onto the stored bitmap, so the instance kept in
                    // mapOfBitmaps is itself changed. Canvas needs a mutable bitmap.
                    val canvas = Canvas(bitmap)
                    val bitmapWithCount = thumbnailProvider.provideBitmapWithCount(getBadgeCount(mapViewDataModel))

                    // The badge sits at the right edge with a 2 dp inset. On the index-2 bitmap it
                    // is also lowered by 3 dp.
                    val posX = bitmap.width - bitmapWithCount.width - Util.dpToPx(2)
                    val posY = if (mapOfBitmaps[mapViewDataModel]!!.size == 1) 0f else Util.dpToPx(3).toFloat()
                    canvas.drawBitmap(bitmapWithCount, posX.toFloat(), posY, null)
                    markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
            }
            friendRendererCallback.onBeforeClusterRenderer()
        } catch (exception: Exception) {
            // Any failure, such as a missing map entry or a non-numeric badge text, is only
            // reported, and the marker keeps the options it already had.
            ExceptionHandler.sendException(exception)
        }
    }

    /**
     * Adds the model's own badge text to those of its nested models. For example, "3" with nested
     * "2" and "4" gives 9. A non-numeric text throws NumberFormatException.
     */
    fun getBadgeCount(mapViewDataModel: MapViewDataModel): Int {
        var badgeCount = mapViewDataModel.badgeCountText.toInt()
        if (mapViewDataModel.mapViewDataModelList != null && mapViewDataModel.mapViewDataModelList.isNotEmpty()) {
            for (model in mapViewDataModel.mapViewDataModelList) {
                badgeCount += model.badgeCountText.toInt()
            }
        }
        return badgeCount
    }

    fun print(msg: String) {
    }

    override fun onBeforeClusterRendered(cluster: Cluster<MapViewDataModel>, markerOptions: MarkerOptions) {
        val mapViewDataModelList: List<MapViewDataModel> = cluster.items as ArrayList<MapViewDataModel>
        try {
            if (mapOfBitmaps.size == 0) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap))
                return
            }

            // A cluster always gets the stacked icon built from its members.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(mapViewDataModelList)))
        } catch (exception: Exception) {
            ExceptionHandler.sendException(exception)
        }
    }

    /**
     * Restyles a marker that is already placed, without the library rendering it again. It uses
     * the same placeholder rule as the render hooks.
     */
    fun forceRenderClusterItems(items: List<MapViewDataModel>, marker: Marker) {
        try {
            if (mapOfBitmaps.size == 0) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(tempBitmap))
                return
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(items)))
        } catch (exception: Exception) {
            ExceptionHandler.sendException(exception)
        }
    }

    /**
     * The badge counts every model, nested ones included, but only the first two models get a
     * thumbnail, taken from mapOfSingleBitmap. A model missing from that map throws here.
     */
    fun getClusterBitmap(mapViewDataModelList: List<MapViewDataModel>): Bitmap {
        val listOfBitmap = ArrayList<Bitmap>()
        var badgeCount = 0
        for (mapViewDataModel in mapViewDataModelList)
            badgeCount += getBadgeCount(mapViewDataModel)
        val stackOfThumbnails = 2
        for (mapViewDataModel in mapViewDataModelList.take(stackOfThumbnails)) {
            listOfBitmap.add(bitmapMapViewMapper.mapOfSingleBitmap[mapViewDataModel]!!)
        }
        val borderRadiusDp = Util.dpToPx(5)
        // The square canvas is one thumbnail plus one offset. For example, with a 10 px offset and
        // 100 px thumbnails, the canvas is 110 px wide.
        val widthOfBitmap = borderRadiusDp + ThumbnailProvider.SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP
        val defaultSize = ThumbnailProvider.SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP
        val bitmap = Bitmap.createBitmap(widthOfBitmap, widthOfBitmap, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        // Thumbnail i is placed i offsets left and down from the top right. In the 110 px example,
        // the first lands at (10, 0) and the second at (0, 10), drawn over the first.
        listOfBitmap.forEachIndexed { index: Int, bitmap2: Bitmap ->
            canvas.drawBitmap(bitmap2, (widthOfBitmap - defaultSize - (index * borderRadiusDp)).toFloat(), (index * borderRadiusDp).toFloat(), null)
        }
        val bitmapWithCount = thumbnailProvider.provideBitmapWithCount(badgeCount)
        // The summed badge is drawn last, flush with the top right corner, so it sits above both
        // thumbnails.
        canvas.drawBitmap(bitmapWithCount, (widthOfBitmap - bitmapWithCount.width).toFloat(), 0f, null)
        return bitmap
    }

    protected fun getTrip(album: Album?): Trip? {
        // A null album gives null. Otherwise the trip is looked up in the global cache by album
        // id.
        return if (album == null) null else GlobalCache.getInstance().getTripForAlbum(album.albumId)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MapViewDataModel>?): Boolean {
        // A cluster of two or more members is drawn as a cluster, which overrides the library's
        // own minimum size. A single item is drawn on its own.
        return if (cluster != null) cluster.size > 1 else super.shouldRenderAsCluster(cluster)
    }
}

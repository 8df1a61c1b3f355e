/*
 * Holds the tooltip button-click callback contract. Its only behaviour is getTrip, which finds an
 * album's trip in GlobalCache.
 */
package com.brivora.shoto.maps.suggestions

import android.widget.TextView

import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Trip

class TooltipOnMarkerClip {
    interface TooltipOnMarkerCallback {
        fun callInfoWindowButtonClick(view: TextView, drawableId: Int)
    }

    /**
     * Null when the album is null or has no cached trip.
     */
    protected fun getTrip(album: Album?): Trip? {
        var trip: Trip? = null
        if (album != null) {
            trip = GlobalCache.getInstance().getTripForAlbum(album.albumId)
        }
        return trip
    }
}

/*
 * Supplies the custom tooltip view the map shows for a tapped marker. It finds the marker's model
 * through the reverse map, then asks InfoWindowPresenter whether the tooltip may appear and what
 * it says.
 */
package com.brivora.shoto.maps.suggestions.infoWindow

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.brivora.shoto.R
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.ReverseMap
import com.brivora.shoto.lib.Util

class MapInfoWindowAdapter(
        val mapViewDataModelMarkerMap: ReverseMap<MapViewDataModel, Marker>
) : GoogleMap.InfoWindowAdapter {

    val layout = R.layout.marker_single_tooltip_view
    /**
     * Inflated once and reused: each getInfoWindow call rebinds the title and click listener on
     * this same view.
     */
    val window: View = LayoutInflater.from(Util.getAnyContext()).inflate(layout, null)
    var title: TextView? = null

    var btnOk: TextView? = null


    /**
     * Returning null makes the map fall back to getInfoContents, which also returns null, so the
     * map's default info window is used. Because canShowInfoWindow records each tooltip as shown,
     * a given tooltip is returned at most once.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        if (marker != null) {
            val mapViewDataModel: MapViewDataModel = mapViewDataModelMarkerMap.getKey(marker)
            if (!infoWindowPresenter.canShowInfoWindow(mapViewDataModel)) {
                return null
            }


            title = window.findViewById<TextView>(R.id.title)
            btnOk = window.findViewById<TextView>(R.id.btnOk)

            btnOk?.run {
                btnOk?.setOnClickListener(object :View.OnClickListener {
                    override fun onClick(p0: View?) {
                        Toast.makeText(Util.getAnyContext(), mapViewDataModel.name, Toast.LENGTH_SHORT).show()
                    }
                })
            }

            title?.run {
                title?.text = mapViewDataModel.getTooltipWindowText()
            }

            return window
        }
        return null
    }

    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

     /**
      * Created during construction, so it exists before the map can call getInfoWindow.
      */
     val infoWindowPresenter = InfoWindowPresenter()
}

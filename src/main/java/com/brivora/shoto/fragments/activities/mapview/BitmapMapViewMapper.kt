/*
 * Keeps, for each map view model, its list of bitmaps and a separate mutable copy of the first
 * one; removeModel drops both entries together.
 */
package com.brivora.shoto.fragments.activities.mapview

import android.graphics.Bitmap

class BitmapMapViewMapper {

    val mapOfBitmaps: HashMap<MapViewDataModel, List<Bitmap>> = HashMap()
    val mapOfSingleBitmap: HashMap<MapViewDataModel, Bitmap> = HashMap()

    fun addBitmap(model: MapViewDataModel, bitmapList: List<Bitmap>) {
        mapOfBitmaps[model] = bitmapList
        // An empty list throws here. The true flag makes the copy mutable, so changes to it leave
        // the list's bitmap untouched.
        val bitmap = bitmapList[0].copy(bitmapList[0].config,true)
        mapOfSingleBitmap[model] = bitmap
    }

    fun removeModel(model : MapViewDataModel)
    {
        mapOfBitmaps.remove(model)
        mapOfSingleBitmap.remove(model)
    }

}

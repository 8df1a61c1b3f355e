package com.brivora.shoto.lib

import android.content.Context
import android.view.ScaleGestureDetector

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

// The passed listener is ignored; map zooming is handled by the internal listener.
class MapScaleGesture(mGoogleMap : GoogleMap, context: Context?, listener: ScaleGestureDetector.OnScaleGestureListener?) : ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener{
    private var scaleFactor = 1f
    /**
     * The zoom changes by exactly one level per gesture, however far the pinch goes.
     */
    private var zoomFactor = 1

    override fun onScale(p0: ScaleGestureDetector?): Boolean {
        if (p0 == null) return false

        // The detector's factor is relative to the previous event, so the steps are multiplied
        // into the factor for the whole gesture.
        scaleFactor *= p0.scaleFactor

        return true
    }

    override fun onScaleBegin(p0: ScaleGestureDetector?): Boolean {
        scaleFactor = 1f
        return true
    }

    override fun onScaleEnd(p0: ScaleGestureDetector?) {
        val f = mGoogleMap.cameraPosition.zoom

        // For example, zoom 12 with a final factor of 1.3 becomes 13. A factor of exactly 1 leaves
        // the camera as it is.
        if (scaleFactor > 1 )
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGoogleMap.cameraPosition.target,f + zoomFactor.toFloat()))
        else if (scaleFactor < 1)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGoogleMap.cameraPosition.target,f - zoomFactor.toFloat()))
    }
})

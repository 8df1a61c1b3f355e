/*
 * Orders map data models by their straight-line distance in metres from the first model in the
 * list, then compares them with their neighbours in that order. prepareDistanceMap builds a
 * TreeMap keyed by that distance and moves colliding keys up by ADD_METRES so that no model
 * overwrites another. process walks the sorted keys in pairs. When two consecutive keys differ by
 * less than THRESHOLD_METRES, it passes the pair to areNeighboursClose, which measures their
 * actual separation. distanceComparator gives the map its ascending key order.
 */
package com.brivora.shoto.maps.suggestions

import android.location.Location
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import java.util.Comparator
import java.util.TreeMap

class LatLongSeparator {

    /*
        Constants
     */
    val ADD_METRES = 10
    /**
     * This limit is used in three places: for the gap between consecutive keys in process, and for
     * the direct point-to-point distance in areNeighboursClose and changeLatLongOfModel.
     */
    val THRESHOLD_METRES = 100

    /*
        Public API
     */
    fun process(mapViewDataModelList: List<MapViewDataModel>) {

        // The first model is the origin, so the list must not be empty, because index 0 throws on
        // an empty list. The first model is inserted into an empty map, so it always gets key 0.0.
        val previousLocation = Location("Origin")
        previousLocation.longitude = mapViewDataModelList[0].latLng.longitude
        previousLocation.latitude = mapViewDataModelList[0].latLng.latitude

        val distanceMap : TreeMap<Double, MapViewDataModel> = prepareDistanceMap(mapViewDataModelList, previousLocation)

        val size = distanceMap.size

        // Copying the keys into a list gives index access in ascending order, so keys[i - 1] and
        // keys[i] are neighbours by distance from the origin.
        val keys : ArrayList<Double> = ArrayList(distanceMap.keys)

        for(iCounter in 0 until size) {

            if (iCounter > 0) {
                val currentDistance = keys[iCounter] as Double
                val previousDistance = keys[iCounter - 1] as Double

                // These lookups cannot yield null because both keys were read from this same map.
                val previousData = distanceMap[previousDistance]!!
                val currentData = distanceMap[currentDistance]!!

                // Example: keys 40.0 and 120.0 differ by 80, which is under 100, so the pair is
                // checked. A small gap in distance from the origin does not mean the points are
                // close, since two points can lie at the same distance in different directions.
                val areNeighboursClose = Math.abs(currentDistance - previousDistance) < THRESHOLD_METRES

                if (areNeighboursClose) {
                    areNeighboursClose(currentData, previousData)
                }
            }
        }
    }

    /**
     * Math.sin and Math.cos take radians, so bearing is 10 radians. Because distance is 0.0, both
     * offset terms vanish and the new coordinates equal the model's own. They are then measured
     * against the entry stored at key 0.0.
     */
    fun changeLatLongOfModel(mapViewDataModel: MapViewDataModel, distanceMap: TreeMap<Double, MapViewDataModel>) {
        val distance = 0.0
        val bearing = 10.0

        val newLatitude = Math.sin(bearing) * distance + mapViewDataModel.latLng.latitude
        val newLongitude = Math.cos(bearing) * distance + mapViewDataModel.latLng.longitude

        // Entry stored at distance zero from the origin
        val firstKey = distanceMap[0.toDouble()]

        if (firstKey != null) {
            val firstLocation = Location(firstKey.id.toString())
            firstLocation.latitude = firstKey.latLng.latitude
            firstLocation.longitude = firstKey.latLng.longitude

            val newLocation = Location("new")
            newLocation.latitude = newLatitude
            newLocation.longitude = newLongitude

            // distanceTo returns the separation in metres as a Float.
            val metreDiff = firstLocation.distanceTo(newLocation)

            if (metreDiff > THRESHOLD_METRES) {
            }
        }
    }

    /**
     * Returns true only when the measured distance is strictly below THRESHOLD_METRES, so points
     * exactly 100 m apart return false.
     */
    fun areNeighboursClose(firstMapViewModel: MapViewDataModel, secondMapViewModel: MapViewDataModel): Boolean {
        // metres diff
        val location1 = Location(firstMapViewModel.id.toString())
        location1.longitude = firstMapViewModel.latLng.longitude
        location1.latitude = firstMapViewModel.latLng.latitude

        val location2 = Location(secondMapViewModel.id.toString())
        location2.longitude = secondMapViewModel.latLng.longitude
        location2.latitude = secondMapViewModel.latLng.latitude

        val diff = location1.distanceTo(location2)

        if (diff < THRESHOLD_METRES) return true

        return false
    }

    /*
        Preps the tree map from minimum to maximum range.
        Also, adds the distance if key exists.
     */
    fun prepareDistanceMap(mapViewDataModelList: List<MapViewDataModel>, origin: Location): TreeMap<Double, MapViewDataModel> {
        // With the comparator, keys are kept in plain ascending numeric order.
        val progressDistanceMap = TreeMap<Double, MapViewDataModel>(distanceComparator())

        mapViewDataModelList.indices
                .asSequence()
                .map { mapViewDataModelList[it] }
                .forEach {

                    val location = Location(it.id.toString())
                    location.longitude = it.latLng.longitude
                    location.latitude = it.latLng.latitude
                    var metreDiff = location.distanceTo(origin).toDouble()

                    // Example: three models each 50 m from the origin get keys 50.0, 60.0 and
                    // 70.0, in list order. A bumped key can also take the slot of a later model's
                    // real distance, which then moves up in turn.
                    while(progressDistanceMap.containsKey(metreDiff)) {
                        metreDiff += ADD_METRES
                    }

                    progressDistanceMap[metreDiff] = it
                }

        return progressDistanceMap
    }

    fun distanceComparator(): Comparator<Double> {
        // Returns -1, 0 or 1 from a numeric comparison. A null on either side counts as equal.
        return Comparator { a, b ->
            var returnValue = 0  // a equals b

            if (a != null && b != null) {
                returnValue = if (a < b) {
                    -1 // a comes first
                } else if (a > b) {
                    1 // b comes first
                } else {
                    0
                }
            }

            returnValue
        }
    }
}

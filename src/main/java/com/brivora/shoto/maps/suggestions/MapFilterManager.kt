/*
 * Keeps only the map items whose date is not later than a given time, comparing ISO date strings
 * from TimeUtil. Albums use startedAt and fall back to createdAt. Any other object is treated as a
 * Notification and uses its createdAt. The returned list keeps the input order.
 */
package com.brivora.shoto.maps.suggestions

import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.util.TimeUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification

class MapFilterManager {

    /*
        Public API
     */
    fun filterDataModel(timeInMills: Long, mapViewDataList: List<MapViewDataModel>): List<MapViewDataModel> {
        // The date checks below use String.compareTo, so ordering is lexical. An item whose date
        // string equals this value is kept, because only a result greater than zero excludes it.
        val timeMillisISODate = TimeUtil.getISODate(timeInMills)

        val filteredDataModel = mutableListOf<MapViewDataModel>()

        mapViewDataList.forEach {
            var added = false

            when(it.`object`) {
                is Album -> {
                    val album = it.`object` as Album

                    // startedAt takes precedence: if it is present, createdAt is not looked at,
                    // even when it would give a different outcome.
                    if (!album.startedAt.isNullOrEmpty()) {
                        added = if (album.startedAt.compareTo(timeMillisISODate) > 0) {
                            false
                        } else {
                            true
                        }
                    } else if (!album.createdAt.isNullOrEmpty()) {
                        added = if (album.createdAt.compareTo(timeMillisISODate) > 0) {
                            false
                        } else {
                            true
                        }
                    } else {
                        added = if ("".compareTo(timeMillisISODate) > 0) {
                            false
                        } else {
                            true
                        }
                    }
                }

                else -> {
                    // Anything that is not an Album is cast to Notification, so an object of
                    // another type throws ClassCastException here.
                    val notification = it.`object` as Notification

                    added = if (notification.createdAt.compareTo(timeMillisISODate) > 0) {
                        false
                    } else {
                        true
                    }
                }
            }

            if (added) filteredDataModel.add(it)
        }

        return filteredDataModel
    }
}

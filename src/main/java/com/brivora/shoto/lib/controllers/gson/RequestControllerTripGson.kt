/*
 * Pairs a trip id with an optional share step and its settings.
 */
package com.brivora.shoto.lib.controllers.gson

data class RequestControllerTripGson(
    val tripId: String?,
    var shouldShare: Boolean = false,
    var shareControllerGson: ShareControllerGson?
)

/*
 * Holds one rich media item's identifiers and types; only fileUri can change after construction.
 */
package com.brivora.shoto.pojo

data class RichMediaModel(
        val name: String,
        val tripId: String?,
        val targetId: String,
        val mediaComposeId: String,
        val targetType: String,
        val richMediaType: String,
        var fileUri: String = ""
)

/*
 * Immutable request input: chosen assets and people, target album, download and close flags.
 */
package com.brivora.shoto.lib.controllers.gson

data class RequestControllerGson(
        val assetList: Set<String>,
        val selectedPeople: Set<String>,
        val albumId: String,
        val canDownload: Boolean,
        val closeOnSave: Boolean
)

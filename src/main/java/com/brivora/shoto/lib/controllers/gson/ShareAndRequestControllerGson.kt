/*
 * Holds a target album id and a close-after-save flag defaulting true.
 */
package com.brivora.shoto.lib.controllers.gson

data class ShareAndRequestControllerGson (
        var closeOnSave: Boolean? = true,
        var albumId: String?
)

/*
 * Holds the trip flag and album lists for a multi-album share; getMultiAlbumController passes them
 * with the given share settings to a fresh MultiAlbumShareController's build.
 */
package com.brivora.shoto.lib.controllers.gson

import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.lib.controllers.MultiAlbumShareController

class MultiAlbumShareControllerGson {
    var isTrip = false
    var albumInterfaceList: ArrayList<String>? = null
    var albumInterfaceAssetIdHashList: HashArrayList<String, String>? = null
    fun getMultiAlbumController(shareControllerGson: ShareControllerGson): MultiAlbumShareController {
        return MultiAlbumShareController().build(this, shareControllerGson)
    }
}

/*
 * Holds the id of the friend that photos are shared with.
 */
package com.brivora.shoto.lib.controllers.gson

data class SharePhotosToFriendControllerGson(
        var friendId: String?
)

/*
 * Carries a friend id, a notification id and an alert flag.
 */
package com.brivora.shoto.lib.controllers.gson

class RequestControllerFriendGson {
    var friendId: String? = null
    val showShareAlert: Boolean = true
    var notificationId: String? = null
}

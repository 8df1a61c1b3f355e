/*
 * Mutable share settings: selected asset and people ids, card name, album interface id, an
 * optional settings string and boolean modes. Every flag starts false and the card name starts
 * empty.
 */
package com.brivora.shoto.lib.controllers.gson

open class ShareControllerGson {
    var isViewAndShare = false
    var isTagAndShare = false
    var selectedAssetIds: Set<String>? = null
    var selectedPeopleId: Set<String>? = null
    var cardName: String = ""
    var albumInterfaceId: String? = null
    var fromRequest = false
    var notificationId: String? = null
    var photosOnly = false
    var canDownload = false
    var shouldUpload = false
    var singlePhotoSharing = false
    var selectAllAssets = false
    var sharingBack = false
    var settings: String? = null
}

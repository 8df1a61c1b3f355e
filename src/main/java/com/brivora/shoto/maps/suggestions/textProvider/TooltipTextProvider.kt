/*
 * Builds the tooltip name, location text and badge background for a map item, branching on whether
 * its `object` is an Album or a Notification and on its suggestion card type. Each method reads
 * the same MapViewDataModel independently and no state is shared between calls, except that the
 * friend suggestion count is handed to the ThumbnailProviderTagAndShare instance the provider
 * owns.
 */
package com.brivora.shoto.maps.suggestions.textProvider

import com.brivora.shoto.R
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.maps.suggestions.ThumbnailProviderTagAndShare
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import org.json.JSONException
import org.json.JSONObject

class TooltipTextProvider {
    /**
     * Created once per provider and used only by getTotalSuggestionCardsFriendHave.
     */
    val thumbnailProviderTagAndShare = ThumbnailProviderTagAndShare()

    /**
     * Starts from the who_is_this string and replaces it with the first friend's fancy name,
     * followed by " +N" for the N remaining friends; three friends give the first name followed by
     * " +2".
     */
    fun getThumbnailTooltipName(mapViewDataModel: MapViewDataModel): String {
        var retValue = Util.getString(R.string.who_is_this)

        if (mapViewDataModel.`object` is Album) {
            val _album = mapViewDataModel.`object` as Album

            // Album suggestions of card type 2 keep the who_is_this text whatever friends are
            // attached.
            if (mapViewDataModel.getSuggestionCardType() == 2) {
                return retValue
            }
        }

        if (mapViewDataModel.friendList != null && mapViewDataModel.friendList.size > 0) {
            val _mainFriend = mapViewDataModel.friendList[0]
            // A null first entry leaves the default text even when later friends exist.
            if (_mainFriend != null) {
                if (mapViewDataModel.`object` is Album) {
                    if (mapViewDataModel.friendList.size > 1) {
                        retValue = _mainFriend.getFancyName() + " +" + (mapViewDataModel.friendList.size - 1)
                    } else {
                        // With a single friend `!!` throws on a null fancy name, while the " +N"
                        // branch turns null into the text "null".
                        retValue = _mainFriend.getFancyName()!! + ""
                    }
                } else {
                    if (mapViewDataModel.friendList.size > 1) {
                        retValue = _mainFriend.getFancyName() + " +" + (mapViewDataModel.friendList.size - 1)
                    } else {
                        retValue = _mainFriend.getFancyName()!! + ""
                    }
                }
            }
        }

        return retValue
    }

    /**
     * Returns the album name for albums, the "location" field of the message JSON for
     * notifications of card type 1, and the attached album's name for other notifications; any
     * other object gives an empty string.
     */
    fun getThumbnailTooltipLocation(mapViewDataModel: MapViewDataModel): String {
        var retValue = ""
        if (mapViewDataModel.`object` is Album) {
            retValue = (mapViewDataModel.`object` as Album).getName().toString() + ""
        } else if (mapViewDataModel.`object` is Notification) {
            val _notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.getSuggestionCardType() == 1) {
                try {
                    val jsonObject = JSONObject(_notification.message)

                    retValue =
                        retValue + JsonUtil.safeJsonString(
                            jsonObject,
                            "location"
                        )
                } catch (e: JSONException) {
                    // Unparseable message JSON is reported and the location stays empty.
                    ExceptionHandler.sendException(e)
                }
            } else {
                val album = (mapViewDataModel.`object` as Notification).album
                if (album != null) {
                    retValue = retValue + album.getName()
                }
            }
        }

        return retValue
    }


    /**
     * Every case falls back to the blue badge except notifications of card type 1, which get red,
     * and albums of card type 3, which get orange.
     */
    fun getBadgeCountBg(mapViewDataModel: MapViewDataModel): Int {
        var retValue = R.drawable.text_badge_blue_bg

        if (mapViewDataModel.`object` is Notification) {
            val _notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.getSuggestionCardType() === -1) {
                // keeps the blue badge
            } else if (mapViewDataModel.getSuggestionCardType() === 0) {
                // keeps the blue badge
            } else if (mapViewDataModel.getSuggestionCardType() === 1) {
                retValue = R.drawable.text_badge_red_bg
            }
        } else if (mapViewDataModel.`object` is Album) {
            if (mapViewDataModel.getSuggestionCardType() === -1) {
                // keeps the blue badge
            } else if (mapViewDataModel.getSuggestionCardType() === 3) {
                retValue = R.drawable.text_badge_orange_bg
            } else if (mapViewDataModel.getSuggestionCardType() === 2) {
                // keeps the blue badge
            }

        }

        return retValue
    }

    fun getTotalSuggestionCardsFriendHave(mapViewDataModel: MapViewDataModel): String? {
        return thumbnailProviderTagAndShare.displayTotalSuggestionCardsFriendHave(mapViewDataModel)
    }

}

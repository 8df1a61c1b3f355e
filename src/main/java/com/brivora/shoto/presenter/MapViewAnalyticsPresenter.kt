package com.brivora.shoto.presenter

import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.AnalyticsStrings
import com.brivora.shoto.lib.analytics.EventProperties

class MapViewAnalyticsPresenter {
    /**
     * Maps the card type to the tracked "Type": 0, 1 and 2 are named, and any other value reports
     * "Share&Get".
     */
    fun tapOnThumbnail(item: MapViewDataModel, label: String = "MV_SingleThumbnail_Tapped") {
        val suggestionCardType: String = when(item.suggestionCardType) {
            0 -> "View&Share"
            1 -> "RequestPhotos"
            2 -> "Tag&Share"
            else -> "Share&Get"
        }

        AnalyticsLib.track(
                label,
                EventProperties(
                        "Type", suggestionCardType
                )
        )
    }

    /**
     * Reports the action taken on a card after a share or get from it, typed as in tapOnThumbnail.
     */
    fun shareCardWithIdFilled(item: MapViewDataModel) {
        tapOnThumbnail(item, AnalyticsStrings.mv_action_taken_on_suggestion_card)
    }

    /**
     * Reports the action taken on a request-photos card once the request went out.
     */
    fun requestCardWithIdFilled(item: MapViewDataModel, parentModel: MapViewDataModel?, requested: Boolean) {
        if (requested) tapOnThumbnail(item, AnalyticsStrings.mv_action_taken_on_suggestion_card)
    }
}

/*
 * Maps a rich-media type string to a pair of drawable resource ids, the main icon and an icon
 * drawn over it, with the outbox flag choosing between the outbox icon set and the black icon set.
 */
package com.brivora.shoto.presenter.viewHolers

import com.brivora.shoto.R

class RichMediaViewHolderPresenter {
    /**
     * Returns (icon, overlay), where 0 means no drawable; types are matched exactly and
     * case-sensitively, so any unknown string gives (0, 0), and "collage" never has an overlay.
     */
    fun getIconAndOverlappingIcon(richMediaType: String, outbox: Boolean = false): Pair<Int, Int> {
        when(outbox) {
            true -> {
                // Only the first icon differs between the two branches; each type's overlay is the
                // same in both.
                return when(richMediaType) {
                    "boomerang" ->
                        Pair(R.drawable.shoto_icon_outbox_rm_boomerang,
                                R.drawable.shoto_icon_rm_dialog_boomerang)
                    "video" ->
                        Pair(R.drawable.shoto_icon_outbox_rm_video,
                                R.drawable.shoto_icon_overlay_video)
                    "collage" -> Pair(R.drawable.shoto_icon_outbox_collage, 0)
                    "gif" ->
                        Pair(R.drawable.shoto_icon_outbox_rm_gif, R.drawable.shoto_icon_rm_gif)
                    else -> Pair(0, 0)
                }
            }
            false -> {
                return when(richMediaType) {
                    "boomerang" -> Pair(R.drawable.shoto_icon_rm_boomerang_black,
                            R.drawable.shoto_icon_rm_dialog_boomerang)
                    "video" ->
                        Pair(R.drawable.shoto_icon_rm_video_black,
                                R.drawable.shoto_icon_overlay_video)
                    "collage" -> Pair(R.drawable.shoto_icon_rm_collage_black, 0)
                    "gif" -> Pair(R.drawable.shoto_icon_rm_gif_black, R.drawable.shoto_icon_rm_gif)
                    else -> Pair(0, 0)
                }
            }
        }
    }
}

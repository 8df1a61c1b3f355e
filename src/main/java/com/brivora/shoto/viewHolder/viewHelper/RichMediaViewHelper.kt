/*
 * Sets up a rich-media icon pair. The presenter gives a pair of drawable resources for the media
 * type and outbox flag. The main icon gets a background chosen by the outbox flag. The overlapping
 * icon is filled only when the pair's first value is not 0.
 */
package com.brivora.shoto.viewHolder.viewHelper

import androidx.core.content.ContextCompat

import com.brivora.shoto.R
import com.brivora.shoto.presenter.viewHolers.RichMediaViewHolderPresenter
import com.brivora.shoto.views.images.BaseAppCompatImageView

class RichMediaViewHelper constructor(
    val richMediaPresenter: RichMediaViewHolderPresenter,
    val outbox: Boolean = false
) {
    fun setIcons(
        overlapingIcon: BaseAppCompatImageView? = null,
        icon: BaseAppCompatImageView? = null,
        richMediaType: String
    ) {
        val iconAndOverlappingIcon = richMediaPresenter.getIconAndOverlappingIcon(richMediaType, outbox)

        if (outbox) {
            if (icon != null) {
                icon.background = ContextCompat.getDrawable(icon.context, R.drawable.circle_blue_rich_media)
            }
        } else {
            if (icon != null) {
                icon.background = ContextCompat.getDrawable(icon.context, R.drawable.round_corner_black_border)
            }
        }

        // With a first value of 0, the overlapping icon keeps whatever image it already had.
        if (iconAndOverlappingIcon.first == 0) {
            icon?.setImageResource(iconAndOverlappingIcon.first)
        } else {
            icon?.setImageResource(iconAndOverlappingIcon.first)
            overlapingIcon?.setImageResource(iconAndOverlappingIcon.second)
        }
    }
}

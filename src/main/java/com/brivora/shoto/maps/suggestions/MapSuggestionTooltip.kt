/*
 * Builds a tooltip anchored either on the count bar or on a given view. Its content is a small
 * text card whose button dismisses the tooltip and hides a shadow view. The index picks both the
 * anchor and the message, so only 0 and 1 are valid. provideToolTip returns the configured Builder
 * without showing it.
 */
package com.brivora.shoto.maps.suggestions

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.fenchtose.tooltip.Tooltip
import com.fenchtose.tooltip.TooltipAnimation
import com.brivora.shoto.R
import com.brivora.shoto.lib.Util
import com.brivora.shoto.views.toolTips.ToolTipSmallView

class MapSuggestionTooltip {

    /*
            Public API
        */
    fun provideToolTip(
            index: Int,
            view: View,
            linCountBar: LinearLayout,
            context: Context,
            container: RelativeLayout,
            tooltip: Tooltip?,
            tipShadow: View): Tooltip.Builder {
        // Index 0 anchors on linCountBar and shows the first message. Index 1 anchors on view and
        // shows the second. Any other index throws ArrayIndexOutOfBoundsException.
        val frameToolTipViews = arrayOf<View>(linCountBar, view)

        val toolTipBuilder = Tooltip.Builder(context)
                .anchor(frameToolTipViews[index], 3).content(getTooltipView(index, context, tooltip, tipShadow))
                .into(container)
                .withTip(Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(R.color.tool_tip)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(TooltipAnimation(1, 500))
                .autoCancel(3000)
                .cancelable(true)

        return toolTipBuilder
    }

    /*
       Private API
   */
    private fun getTooltipView(type: Int, mContext: Context, toolTip: Tooltip?, tipShadow: View): View {
        // This array must stay in the same order as frameToolTipViews in provideToolTip, because
        // both are indexed by the same value.
        val texts = arrayOf(Util.getString(R.string.tap_here_to_view_photos), Util.getString(R.string.tap_on_user_thumbnail))

        val toolTipSmallView = ToolTipSmallView(mContext)
        toolTipSmallView.setTitle(texts[type])
        toolTipSmallView.setButtonClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // The listener captures the tooltip that was passed in when the view was built. If
                // that tooltip was null, tapping the button does nothing and the shadow stays
                // visible.
                if (toolTip !== null) {
                    toolTip.dismiss()
                    tipShadow.visibility = View.GONE
                }
            }
        })

        return toolTipSmallView
    }
}

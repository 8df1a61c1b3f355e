/*
 * Shows a bottom sheet with a title, an icon and a coloured background for either a success or a
 * failure message, then closes itself four seconds later. initViews binds the views from the
 * layout given by getLayout and builds one preset for each outcome. setData picks a preset, draws
 * it through showData, then spins the icon on success or records an analytics event on failure.
 * messageType keeps the last type passed to setData.
 */
package com.brivora.shoto.views.dialogs.bottomsheet

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import com.brivora.shoto.R
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.views.images.BaseAppCompatImageView
import com.brivora.shoto.views.textViews.BaseTextView
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class RichMediaMessageDialog(context: Context, val title: String) :
    BaseBottomSheetDialog(context) {
    /**
     * Starts as TYPE_SUCCESS and is overwritten by each setData call.
     */
    @RichMediaMessageType
    var messageType: Int = RichMediaMessageType.TYPE_SUCCESS

    /**
     * Source-only Int constants, so lint can flag a messageType argument that is neither 0 nor 1.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(RichMediaMessageType.TYPE_FAIL, RichMediaMessageType.TYPE_SUCCESS)
    annotation class RichMediaMessageType {
        companion object {
            const val TYPE_FAIL = 0
            const val TYPE_SUCCESS = 1
        }
    }

    data class RichMediaMessageData(
        val title: String,
        @DrawableRes val iconId: Int,
        @ColorInt val backgroundColor: Int
    )

    /**
     * These lateinit fields are set only in initViews, so any read before initViews runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var icon: BaseAppCompatImageView
    lateinit var tvTitle: BaseTextView
    lateinit var container: LinearLayout

    lateinit var successMessageData: RichMediaMessageData
    lateinit var errorMessageData: RichMediaMessageData

    override fun initViews() {
        icon = findViewById<View>(R.id.icon) as BaseAppCompatImageView
        tvTitle = findViewById<View>(R.id.tv_title) as BaseTextView
        container = findViewById<View>(R.id.ll_container) as LinearLayout

        // Both presets take the same dialog title and differ only in icon and background colour.
        successMessageData =
            RichMediaMessageData(
                title,
                R.drawable.rich_media_loader_icon,
                ContextCompat.getColor(context, R.color.splash_bg_color_dark)
            )
        errorMessageData =
            RichMediaMessageData(
                title,
                R.drawable.rich_media_error_icon,
                ContextCompat.getColor(context, R.color.richmedia_red)
            )
    }

    /**
     * Needs initViews to have run first. A value other than TYPE_FAIL or TYPE_SUCCESS matches no
     * branch, so the views are left unchanged, but the dismiss is still scheduled.
     */
    fun setData(@RichMediaMessageType messageType: Int) {
        this.messageType = messageType
        when (messageType) {
            RichMediaMessageType.TYPE_FAIL -> {
                showData(errorMessageData)
                // The failure event's "Message" property carries the dialog title.
                sendErrorAnalytics(errorMessageData.title)
            }
            RichMediaMessageType.TYPE_SUCCESS -> {
                showData(successMessageData)
                animateView()
            }
        }

        // Every call posts its own dismiss, so two calls inside four seconds queue two dismisses.
        ThreadUtil.postToUiThreadDelayed(Runnable { dismiss() }, 4_000L)
    }

    private fun sendErrorAnalytics(purpose: String) {
        AnalyticsLib.track(
            "RM_ErrorMessageDisplayed",
            EventProperties("Message", purpose)
        )
    }

    fun showData(data: RichMediaMessageData) {
        tvTitle.setText(title)
        icon.setImageResource(data.iconId)
        container.setBackgroundColor(data.backgroundColor)
    }

    /**
     * Pivots at half the icon's width and height, so it spins about its centre. With a 4000 ms
     * period and the 4000 ms auto-dismiss, the icon makes about one full turn before the dialog
     * closes.
     */
    fun animateView() {
        val rotate = RotateAnimation(
            0.0f,
            360.0f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f
        )

        rotate.duration = 4_000L
        rotate.repeatCount = Animation.INFINITE

        icon.animation = rotate
    }

    override fun getLayout(): Int {
        return R.layout.dialog_rich_media_message
    }
}

/*
 * A bottom sheet shown after a rich-media asset is created. It shows the asset thumbnail and a
 * title for its type, with a close icon and a button that opens the asset in SingleImageActivity.
 * initViews binds the views, then setData fills them and wires the clicks. A companion flag
 * records whether any instance is on screen, and two click flags ensure only one Dismissed event
 * is logged however the sheet closes.
 */
package com.brivora.shoto.views.dialogs.bottomsheet

import android.content.Context
import android.content.Intent
import android.view.View

import com.brivora.shoto.R
import com.brivora.shoto.SingleImageActivity
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.views.images.AssetImageView
import com.brivora.shoto.views.images.BaseAppCompatImageView
import com.brivora.shoto.views.images.BaseImageView
import com.brivora.shoto.views.textViews.BaseTextView

class RichMediaCreatedDialog(
    context: Context,
    val asset: AssetInterface,
    val richMediaTypeText: String
) : BaseBottomSheetDialog(context) {

    private lateinit var assetImageView: AssetImageView
    private lateinit var imageClose: BaseAppCompatImageView
    private var tvTitle: BaseTextView? = null
    private var btn: BaseTextView? = null
    var actionButtonClicked: Boolean = false
    private var closeIconClicked: Boolean = false

    companion object {
        /**
         * Shared by all instances. It is set in initViews and cleared in dismiss, and it is
         * volatile so other threads read the latest value.
         */
        @Volatile
        var isVisible: Boolean = false
    }

    override fun getLayout(): Int = R.layout.dialog_rich_media_created

    override fun initViews() {
        // Views are bound before setData, which needs the lateinit assetImageView and imageClose.
        assetImageView = findViewById<View>(R.id.image) as AssetImageView
        imageClose = findViewById<View>(R.id.image_close) as BaseAppCompatImageView
        tvTitle = findViewById<View>(R.id.tv_title) as BaseTextView
        btn = findViewById<View>(R.id.btn) as BaseTextView

        setData(asset, richMediaTypeText)

        isVisible = true
    }

    private fun setClicks(asset: AssetInterface) {
        imageClose.setOnClickListener {
            // capitalize turns a type such as gif into Gif for the Type property.
            AnalyticsLib.track(
                "RM_CreatedDialog_Dismissed",
                EventProperties("Type", richMediaTypeText.capitalize())
            )
            closeIconClicked = true
            dismiss()
        }
        btn?.setOnClickListener {

            // Set before dismiss so the overridden dismiss skips its own Dismissed event.
            actionButtonClicked = true

            val list = ArrayList<AssetInterface>()
            list.add(asset)
            //Store the list into global cache so that the activity can be populated from it
            GlobalCache.getInstance().singleImageViewAssets = list
            val i = Intent(context, SingleImageActivity::class.java)
            i.putExtra(States.extras.currentPhotoId.value(), asset.assetId)
            context.startActivity(i)
            dismiss()
            sendAnalytics()
        }
    }

    private fun sendAnalytics() {
        AnalyticsLib.track(
            "RM_CreatedDialog_ViewTapped", EventProperties(
                "Type", richMediaTypeText.capitalize()
            )
        )
    }

    fun setData(assetInterface: AssetInterface, richMediaTypeText: String) {
        assetImageView.loadAsset(assetInterface, BaseImageView.size.thumbnail)
        // Titles exist for gif, collage, boomerang and video; any other text leaves the title as
        // the layout set it.
        if (richMediaTypeText == "gif") {
            tvTitle?.text = Util.getString(R.string.your_new_gif_is_ready)
        } else if (richMediaTypeText == "collage") {
            tvTitle?.text = Util.getString(R.string.your_new_collage_is_ready)
        } else if (richMediaTypeText == "boomerang") {
            tvTitle?.text = Util.getString(R.string.your_new_boomerang_is_ready)
        } else if (richMediaTypeText == "video") {
            tvTitle?.text = Util.getString(R.string.your_new_video_is_ready)
        }

        setClicks(assetInterface)
    }

    override fun dismiss() {
        super.dismiss()
        isVisible = false

        // The close icon logs its own Dismissed event, so it is not logged again here.
        if (!actionButtonClicked && !closeIconClicked) {
            AnalyticsLib.track(
                "RM_CreatedDialog_Dismissed",
                EventProperties("Type", richMediaTypeText.capitalize())
            )
        }
    }


}

/*
 * Binds share progress data to a list row by creating one ShareListItemView lazily inside the
 * row's frame layout and reusing it on later binds. setData stores the data before creating the
 * view, so addShareView can seed the new view's total from it. The companion gives the row's
 * layout id.
 */
package com.brivora.shoto.viewHolder

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivora.shoto.R
import com.brivora.shoto.pojo.DummyShareData
import com.brivora.shoto.views.share.ShareListItemView
import com.brivora.shoto.views.share.ShareViewGroupCallback

class ShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private lateinit var shareListItemView: ShareListItemView
    private val fm: FrameLayout
    private var shareData: DummyShareData? = null

    init {
        fm = itemView.findViewById(R.id.fm)
    }

    fun setData(shareData: DummyShareData, callback: ShareViewGroupCallback) {
        this.shareData = shareData
        // The frame is empty only on this holder's first bind, so recycled binds reuse the view.
        // This also makes sure shareListItemView is initialized before it is read below.
        if (fm.childCount == 0) {
            shareListItemView = addShareView(itemView.context, callback)
            fm.addView(shareListItemView)
        }
        shareListItemView.data = shareData
        shareListItemView.total = shareData.assetsCount
        // Progress is redrawn from the uploaded count against the total, for example 3 of 10
        // assets.
        shareListItemView.updateUi(shareData.assetsUploaded)
        shareData.assetsUploaded >= shareData.assetsCount
    }

    private fun addShareView(
        context: Context,
        callback: ShareViewGroupCallback?
    ): ShareListItemView {
        val s = ShareListItemView(context)
        if (shareData != null) {
            s.updateTotal(shareData!!.assetsCount)
        }
        // The callback is attached only when the view is created, so a later bind with a different
        // callback keeps the first one.
        s.shareGroupCallback = callback
        return s
    }

    companion object {
        val layout: Int
            get() = R.layout.list_item_share_view
    }
}

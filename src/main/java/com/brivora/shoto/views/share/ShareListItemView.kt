/*
 * A share row view that inflates a layout holding an animated progress bar, a title and a close
 * icon. Callers assign data, set the total with updateTotal and push progress through updateUi.
 * Tapping close cancels the upload and queues a sharing-cancelled snackbar.
 */
package com.brivora.shoto.views.share

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.brivora.shoto.R
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.pojo.DummyShareData
import com.brivora.shoto.views.AnimatingProgressView
import com.brivora.shoto.views.textViews.BaseTextView

class ShareListItemView : FrameLayout {

    var data: DummyShareData? = null
    val progressbar: AnimatingProgressView
    val tvTitle: BaseTextView
    /**
     * Number of assets in the share. initUi and updateTotal keep it equal to the progress bar max,
     * and it is the denominator shown in the title.
     */
    var total = 0
    private val imageClose: View

    var shareGroupCallback: ShareViewGroupCallback? = null

    companion object {
        fun getLayout(): Int = R.layout.view_share_list_item
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(getLayout(), this, true)
        this.progressbar = view.findViewById<AnimatingProgressView>(R.id.animatingProgressBar)
        this.tvTitle = view.findViewById<BaseTextView>(R.id.text)
        this.imageClose = view.findViewById(R.id.image_close)
        initUi()
        setClicks()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val view = LayoutInflater.from(context).inflate(getLayout(), this, true)

        this.progressbar = view.findViewById<AnimatingProgressView>(R.id.animatingProgressBar)
        this.tvTitle = view.findViewById<BaseTextView>(R.id.text)
        this.imageClose = view.findViewById(R.id.image_close)
        initUi()
        setClicks()
    }

    private fun setClicks() {
        // data must be set before the icon is tapped, since the handler dereferences it with !!. A
        // finished share, such as 5 of 5 uploaded, ignores the tap.
        this.imageClose.setOnClickListener {

            // this should only work if share is incomplete
            if (data!!.assetsCount != data!!.assetsUploaded) {
                onShareFailedOrCancelled()
            }
        }
    }

    private fun initUi() {
        // This runs from the constructors, where data is still null and total is 0, so the title
        // starts as Sharing (0/0).
        data?.let {
            tvTitle.text = "${it.name}${getSharingNum(0)}"
        } ?: kotlin.run {
            tvTitle.text = "Sharing${getSharingNum(0)}"
        }
        progressbar.setProgressDrawable(Util.getDrawable(R.drawable.share_progress_bar))
        progressbar.max = total
    }

    fun updateTotal(total: Int) {
        this.total = total
        progressbar.max = total
    }

    /**
     * Builds the title suffix; for example, num 3 with total 5 gives (3/5).
     */
    private fun getSharingNum(num: Int) = " ($num/$total)"

    fun updateUi(progress: Int) {
        this.progressbar.progress = progress
        this.tvTitle.text = "${data?.name}${getSharingNum(progress)}"
    }

    private fun onShareFailedOrCancelled() {
        // The upload is cancelled first, then an UnsharedEvent with manualClick true is enqueued
        // for this shareTargetId.
        ShareDataHolder.cancelUpload(data!!.shareTargetId)
        val shareTargetId = data!!.shareTargetId
        ShotoSnackBarUtil.enqueueSharingCancelled(
            UnsharedEvent(manualClick = true, shareTargetId = shareTargetId)
        )
    }
}

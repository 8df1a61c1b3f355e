/*
 * Holds a list row that shows how many more faces there are as a plus-prefixed count, so a count
 * of 3 is shown as +3.
 */
package com.brivora.shoto.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brivora.shoto.R
import com.brivora.shoto.views.textViews.BaseTextView

class MergeFacesCountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val tvCount: BaseTextView = itemView.findViewById(R.id.txtCount)

    fun setData(count: Int) {
        tvCount.text = "+$count"
    }
}

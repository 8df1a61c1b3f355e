/*
 * Holds a list row for one face and exposes its bordered circular image view, which is looked up
 * once at construction.
 */
package com.brivora.shoto.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brivora.shoto.R
import com.brivora.shoto.views.images.CircleImageViewBordered

class MergeFacesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val circluarImageView: CircleImageViewBordered = itemView.findViewById(R.id.circleView)

}

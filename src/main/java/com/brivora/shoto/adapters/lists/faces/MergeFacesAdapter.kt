/*
 * Shows a row of overlapping face avatars, followed by at most one item that shows a count. The
 * number of items is the size of facesList plus one when countFacesList is not empty. The position
 * equal to MAX_ITEMS gets the count view type, and every other position gets a face. Example: with
 * three faces and five entries in countFacesList, there are four items. Positions 0 to 2 show
 * avatars, and position 3 shows 5. Each item after the first is pulled 35dp to the left so it
 * overlaps the previous one.
 */
package com.brivora.shoto.adapters.lists.faces

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivora.shoto.R
import com.brivora.shoto.interfaces.TaggableModel
import com.brivora.shoto.lib.Util
import com.brivora.shoto.models.Face
import com.brivora.shoto.pojo.MergeFaceAdapterData
import com.brivora.shoto.viewHolder.MergeFacesCountViewHolder
import com.brivora.shoto.viewHolder.MergeFacesViewHolder

class MergeFacesAdapter(private val mergeFacesAdapterData: MergeFaceAdapterData, private val otherIdToFriendMap: Map<String, TaggableModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type values come from getItemViewType. onCreateViewHolder checks only for
     * ITEM_FACE, so any other value produces the count holder.
     */
    private val ITEM_FACE = 1
    private val ITEM_COUNT = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_FACE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_merge_faces, parent, false)
            return MergeFacesViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_merge_faces_count, parent, false)
            return MergeFacesCountViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == MAX_ITEMS) {
            return ITEM_COUNT
        }
        return ITEM_FACE
    }

    override fun getItemCount(): Int {
        // min(1, size) adds a single count item when countFacesList has any entries, and none when
        // it is empty.
        return mergeFacesAdapterData.facesList.size + Math.min(1, mergeFacesAdapterData.countFacesList.size)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MergeFacesViewHolder) {
            val entry = mergeFacesAdapterData.facesList[position] as Face
            val id = entry.otherId
            // Looks up the avatar by otherId. It switches to contactId only when otherId is empty
            // and contactId is not. A missing key gives null for friend.
            val friend = otherIdToFriendMap[if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(entry.contactId)) entry.contactId else id]
            holder.circluarImageView.setAvatar(friend, entry)
        }else if (holder is MergeFacesCountViewHolder){
            // The count item shows the size of countFacesList, not its contents.
            val data = mergeFacesAdapterData.countFacesList.size
            holder.setData(data)
        }
        // Overlap every item after the first with the one before it
        if (position > 0){
            val v = holder.itemView
            val lp = v.layoutParams as RecyclerView.LayoutParams
            lp.leftMargin = -Util.dpToPx(35)
            v.layoutParams = lp
        }else{
            val v = holder.itemView
            val lp = v.layoutParams as RecyclerView.LayoutParams
            lp.leftMargin = 0
            v.layoutParams = lp
        }
    }

    companion object{
        /**
         * Position at which the count item appears, after faces at positions 0 to MAX_ITEMS minus
         * 1.
         */
        const val MAX_ITEMS = 3
    }

}

/*
 * Shows one ShareViewHolder row for each DummyShareData entry. Every row is inflated from
 * ShareViewHolder.layout and bound with the same callback. The list is kept by reference, so the
 * item count reflects its size at the moment RecyclerView asks.
 */
package com.brivora.shoto.adapters.lists

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivora.shoto.pojo.DummyShareData
import com.brivora.shoto.viewHolder.ShareViewHolder
import com.brivora.shoto.views.share.ShareViewGroupCallback

class ShareViewAdapter(private val list: ArrayList<DummyShareData>, val callback: ShareViewGroupCallback) : RecyclerView.Adapter<ShareViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
        // Inflates with attachToRoot false, leaving RecyclerView to attach the view itself.
        val view = LayoutInflater.from(parent.context).inflate(ShareViewHolder.layout, parent, false)
        return ShareViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        val item  = list[position]
        // Every row receives the same callback instance, together with its own item.
        holder.setData(item, callback)
    }

}

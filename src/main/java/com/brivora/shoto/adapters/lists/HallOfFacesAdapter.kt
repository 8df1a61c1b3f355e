/*
 * Declares a RecyclerView adapter that also implements StickyHeaderHandler. A sticky-header list
 * can therefore ask it for its backing data through getAdapterData, alongside the usual view
 * creation, binding and item count calls.
 */
package com.brivora.shoto.adapters.lists

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler

class HallOfFacesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    fun setData() {

    }

    override fun getItemCount(): Int {
        TODO("not implemented")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        TODO("not implemented")
    }

    override fun getAdapterData(): List<*> {
        TODO("not implemented")
    }
}

/*
 * Holds a RecyclerView item view as is, adding no fields or binding logic.
 */
package com.brivora.shoto.viewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AddEventPhotosViewHolder extends RecyclerView.ViewHolder {

  public AddEventPhotosViewHolder(View itemView) {
    super(itemView);
  }
}

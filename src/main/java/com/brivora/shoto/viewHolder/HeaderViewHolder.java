/*
 * Keeps a typed reference to the ToggleListHeaderViewNew used as the item view, so adapters can
 * reach it without casting itemView.
 */
package com.brivora.shoto.viewHolder;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.views.ToggleListHeaderViewNew;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
  public ToggleListHeaderViewNew toggleListHeaderView;
  public HeaderViewHolder(ToggleListHeaderViewNew itemView) {
    super(itemView);
    this.toggleListHeaderView = itemView;
  }

  public ToggleListHeaderViewNew getToggleListHeaderView() {
    return toggleListHeaderView;
  }
}

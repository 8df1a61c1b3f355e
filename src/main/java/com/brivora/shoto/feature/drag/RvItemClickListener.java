/*
 * Callbacks for RecyclerView item clicks by position: two click variants, plus a long click that
 * also receives the ViewHolder and returns a boolean.
 */
package com.brivora.shoto.feature.drag;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface RvItemClickListener {
    void onItemClick(View view, final int position);
    void onItemClickOnNoSelectedAssets(View view, final int position);
    boolean onItemLongClick(View view, final int position, RecyclerView.ViewHolder holder);
}

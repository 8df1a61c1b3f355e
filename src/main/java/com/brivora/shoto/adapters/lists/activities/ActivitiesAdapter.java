/*
 * Shows one row per entry of the list given to setData, and every row uses the same add-photos
 * event layout. getItemViewType reports EVENT_ADD_PHOTOS for each position, onCreateViewHolder
 * inflates that layout into an AddEventPhotosViewHolder, and onBindViewHolder sends holders of
 * that type to bindEventAddPhotos.
 */
package com.brivora.shoto.adapters.lists.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.viewHolder.AddEventPhotosViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int EVENT_ADD_PHOTOS = 1;
    List<Object> positionList = new ArrayList<>();

    /**
     * Keeps the caller's list object itself and does not notify the adapter, so callers must
     * trigger a refresh after changing the data.
     */
    public void setData(List<Object> activities) {
        this.positionList = activities;
    }


    /**
     * getItemViewType only ever returns EVENT_ADD_PHOTOS, so the inflate branch is the one taken;
     * passing false leaves attaching the row to the RecyclerView.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EVENT_ADD_PHOTOS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_add_photos_event,
                    parent,
                    false);
            return new AddEventPhotosViewHolder(view);
        }
        return null;
    }


    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();

        if (itemViewType == EVENT_ADD_PHOTOS) {
            bindEventAddPhotos(holder);
        }
    }

    private void bindEventAddPhotos(RecyclerView.ViewHolder holder) {
        if (holder instanceof AddEventPhotosViewHolder) {
            AddEventPhotosViewHolder addEventPhotosViewHolder =
                    (AddEventPhotosViewHolder) holder;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return EVENT_ADD_PHOTOS;
    }

    /**
     * The row count follows the list size directly, so an empty list shows no rows.
     */
    @Override public int getItemCount() {
        return positionList.size();
    }


}

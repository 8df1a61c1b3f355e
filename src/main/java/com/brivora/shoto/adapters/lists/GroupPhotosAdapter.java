/*
 * Shows a fixed row of three asset thumbnails for a group; the last cell becomes a view-more tile
 * when the group holds more photos than the list given. getItemViewType decides for each position
 * between an empty slot, a plain asset and the view-more tile. onCreateViewHolder builds a plain
 * View or a TextVideoView of height ITEM_HEIGHT, and onBindViewHolder loads the thumbnail and
 * wires clicks to the GroupPhotosCallback.
 */
package com.brivora.shoto.adapters.lists;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextVideoView;

import java.util.ArrayList;
import java.util.List;

public class GroupPhotosAdapter extends RecyclerView.Adapter<GroupPhotosAdapter.ViewHolder> {
    protected int MAX_ITEMS = 3;
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    protected static final int VIEW_TYPE_EMPTY = 0, VIEW_TYPE_ASSET = 1, VIEW_TYPE_VIEW_MORE = 2;

    GroupPhotosCallback callback = null;

    int totalPhotos = 0;
    List<AssetInterface> data = new ArrayList<>();

    /**
     * totalPhotos is the full group size and may exceed data.size(); only that gap decides whether
     * the view-more tile appears.
     */
    public void setData(List<AssetInterface> data, int totalPhotos){
        this.data = data;
        this.totalPhotos = totalPhotos;

        notifyDataSetChanged();
    }

    public void setDimensions(int width, int height){
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    /**
     * Positions past the end of data, or holding null, are empty slots. With 3 assets and
     * totalPhotos 10, position 2 is VIEW_TYPE_VIEW_MORE; with 3 assets and totalPhotos 3 it is a
     * plain asset.
     */
    @Override
    public int getItemViewType(int position) {
        AssetInterface a = position < data.size() ? data.get(position) : null;

        if (a == null)
            return VIEW_TYPE_EMPTY;
        else {
            if (position == MAX_ITEMS - 1 && totalPhotos > data.size())
                return VIEW_TYPE_VIEW_MORE;

            return VIEW_TYPE_ASSET;
        }
    }

    @Override
    public GroupPhotosAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = null;

        switch(i){
            case VIEW_TYPE_ASSET:
            case VIEW_TYPE_VIEW_MORE:
            {
                TextVideoView view = new TextVideoView(viewGroup.getContext());
                // Cells fill the parent's width, so only ITEM_HEIGHT from the configured size is
                // used here.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
                v = view;
                break;
            }

            case VIEW_TYPE_EMPTY:
            {
                View view = new View(viewGroup.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
                v = view;
                break;
            }
        }

        // Returns null only for a type code other than the three that getItemViewType produces.
        if (v == null)
            return null;

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupPhotosAdapter.ViewHolder viewHolder, int i) {
        if (getItemViewType(i) == VIEW_TYPE_EMPTY){
            viewHolder.itemView.setBackgroundResource(R.drawable.empty_view_round_corners);
        }else{
            // The cast and data.get(i) rely on non-empty types occurring only where data holds an
            // asset at i.
            TextVideoView view = (TextVideoView) viewHolder.itemView;
            final AssetInterface asset = data.get(i);

            view.clearView();
            view.hideVideoIcon();

            view.loadAsset(asset, BaseImageView.size.thumbnail);
            if (asset instanceof Video)
                view.showVideoIcon();

            if (i == MAX_ITEMS - 1 && totalPhotos > data.size()) {
                view.setTextSize(20);
                // The overlay counts totalPhotos minus 2: with 10 photos it shows 8.
                view.setRemainingPhotosView(totalPhotos - 2);

                // The view-more tile opens the whole group while other cells open their own asset.
                // Listeners are replaced on each bind, so a recycled view never keeps an earlier
                // asset's handler.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null)
                            callback.onOpenAllAssets();
                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null)
                            callback.onOpenAsset(asset);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return MAX_ITEMS;
    }

    public void setGroupPhotosCallback(GroupPhotosCallback callback){
        this.callback = callback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}

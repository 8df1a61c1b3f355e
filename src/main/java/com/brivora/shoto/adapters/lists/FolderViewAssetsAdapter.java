/*
 * Fills a fixed five-cell folder preview grid from a list of assets: the first cell is a
 * double-size tile, the next four are normal tiles, and the fifth can carry a count of the assets
 * not shown. getItemViewType picks one of seven type codes from the cell's position, whether data
 * has an asset there and whether it is a GIF photo. onCreateViewHolder turns that code into a
 * GalleryGIFView or a TextVideoView of the right size. onBindViewHolder then loads the asset, a
 * placeholder or the count overlay into the matching view, and every cell reports a click through
 * one callback that does not say which cell was tapped.
 */
package com.brivora.shoto.adapters.lists;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.GalleryGIFView;
import com.brivora.shoto.views.images.TextVideoView;

import java.util.ArrayList;
import java.util.List;

public class FolderViewAssetsAdapter extends RecyclerView.Adapter<FolderViewAssetsAdapter.ViewHolder> {
    /**
     * Cell size in pixels, taken from the small image size unless setDimentions replaces it; it is
     * read only when a view holder is created.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    FolderViewAssetsAdapterCallback callback;

    public interface FolderViewAssetsAdapterCallback {
        void onItemClick();
    }

    /**
     * Sizes are applied in onCreateViewHolder, so call this before the list first lays out;
     * holders already created keep their old size.
     */
    public void setDimentions(int w, int h) {
        ITEM_WIDTH = w;
        ITEM_HEIGHT = h;
    }

    protected int totalAssets;
    protected List<AssetInterface> data = new ArrayList<>();

    /**
     * Keeps the given list itself rather than a copy. totalAssets may be larger than data.size(),
     * and it drives the remaining-count overlay on the fifth cell.
     */
    public void setData(List<AssetInterface> data, int totalAssets){
        this.data = data;
        this.totalAssets = totalAssets;

        notifyDataSetChanged();
    }

    /**
     * Type codes: 0 and 6 are the large first tile (6 for a GIF photo), 3 and 5 the fifth tile
     * with a count overlay (5 for GIF), 2 and 4 plain tiles (4 for GIF), and 1 a cell with no
     * asset. With 3 assets, positions 3 and 4 are type 1; with 8 assets and totalAssets 20,
     * position 4 is type 3 or 5.
     */
    @Override
    public int getItemViewType(int position) {
        // The first cell is always large, so with no data it stays type 0 and is bound with the
        // placeholder instead of becoming type 1.
        if (position == 0) {
            if (position < data.size()) {
                AssetInterface assetInterface = data.get(position);

                if (assetInterface instanceof Photo && ((Photo) assetInterface).mediaType(States.mediaType.gif))
                    return 6;
            }

            return 0;
        } else {
            if (position < data.size()) {
                AssetInterface assetInterface = data.get(position);

                // The overlay is used only at the last cell and only when totalAssets is above 5,
                // so a folder of exactly five assets shows all five plainly.
                if (position == 4 && position < totalAssets-1) {
                    if (assetInterface instanceof Photo && ((Photo) assetInterface).mediaType(States.mediaType.gif))
                        return 5;
                    return 3;
                }
                else if (assetInterface instanceof Photo && ((Photo) assetInterface).mediaType(States.mediaType.gif))
                    return 4;
                return 2;
            }
            else return 1;
        }
    }

    @Override
    public FolderViewAssetsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;

        // GIF types get a GalleryGIFView and all other types a TextVideoView. ViewHolder fills
        // only the matching field, so binding must read gifView for types 4 to 6 and view for the
        // rest.
        if (viewType == 4 || viewType == 5 || viewType == 6) {
            v = new GalleryGIFView(viewGroup.getContext());

            ((GalleryGIFView) v).setCornerRadius(2.5f);

            int width = ITEM_WIDTH, height = ITEM_HEIGHT;

            // The large tile spans two cells plus the 2.7dp gap between them: with 100px cells and
            // a 7px gap it becomes 207 by 207.
            if (viewType == 6) {
                width = ITEM_WIDTH * 2 + (int) Util.dpToPx(2.7f);
                height = ITEM_HEIGHT * 2 + (int) Util.dpToPx(2.7f);
            }

            v.setLayoutParams(new RecyclerView.LayoutParams(width, height));

            ((GalleryGIFView) v).setDimensions(width, height);

            return new ViewHolder((GalleryGIFView) v);
        } else {
            v = new TextVideoView(viewGroup.getContext());

            ((TextVideoView) v).setCornerRadius(2.5f);

            int width = ITEM_WIDTH, height = ITEM_HEIGHT;

            if (viewType == 0) {
                width = width * 2 + (int) Util.dpToPx(2.7f);
                height = height * 2 + (int) Util.dpToPx(2.7f);
            }

            v.setLayoutParams(new RecyclerView.LayoutParams(width, height));

            ((TextVideoView) v).setDimensions(width, height);

            return new ViewHolder((TextVideoView) v);
        }
    }

    @Override
    public void onBindViewHolder(FolderViewAssetsAdapter.ViewHolder viewHolder, int i) {
        // Each branch clears the recycled view and hides the video icon first, so nothing from a
        // previous asset stays visible.
        switch (getItemViewType(i)){
            case 0:
            case 2:
            {
                viewHolder.view.clearView();
                viewHolder.view.hideVideoIcon();

                // Type 0 can arrive with no asset at position 0, hence the placeholder fallback.
                if (i < data.size()){
                    AssetInterface asset = data.get(i);

                    viewHolder.view.loadAsset(asset, BaseImageView.size.thumbnail);
                    if (asset instanceof Video)
                        viewHolder.view.showVideoIcon();
                }else
                    viewHolder.view.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);

                break;
            }

            case 1:
            {
                viewHolder.view.clearView();
                viewHolder.view.hideVideoIcon();
                viewHolder.view.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
                break;
            }

            case 3:
            {
                viewHolder.view.clearView();
                viewHolder.view.hideVideoIcon();

                if (i < data.size()){
                    AssetInterface asset = data.get(i);

                    viewHolder.view.loadAsset(asset, BaseImageView.size.thumbnail);
                    if (asset instanceof Video)
                        viewHolder.view.showVideoIcon();

                    // The overlay number is totalAssets minus 4: with 20 assets it shows 16.
                    viewHolder.view.setTextSize(12);
                    viewHolder.view.setRemainingPhotosView(totalAssets - 4);
                }else
                    viewHolder.view.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);

                break;
            }

            // GIF cells never show the video icon, since only Photo items become GIF types.
            case 4:
            case 6:
            {
                viewHolder.gifView.clearView();
                viewHolder.gifView.hideVideoIcon();

                if (i < data.size()){
                    AssetInterface asset = data.get(i);

                    viewHolder.gifView.loadAsset(asset, BaseImageView.size.thumbnail);
                } else
                    viewHolder.gifView.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);

                break;
            }

            case 5:
            {
                viewHolder.gifView.clearView();
                viewHolder.gifView.hideVideoIcon();

                if (i < data.size()){
                    AssetInterface asset = data.get(i);

                    viewHolder.gifView.loadAsset(asset, BaseImageView.size.thumbnail);
                    viewHolder.gifView.setTextSize(12);
                    viewHolder.gifView.setRemainingPhotosView(totalAssets - 4);
                }else
                    viewHolder.gifView.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);

                break;
            }
        }

        // Set on every bind because views are recycled. The callback is read at click time, so
        // setCallback may be called after binding.
        viewHolder.itemView.setOnClickListener(view -> {
            if (callback != null) {
                callback.onItemClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always five cells whatever the data size; positions without an asset are bound with the
        // placeholder through type 1 or 0.
        return 5;
    }

    public FolderViewAssetsAdapter(){

    }

    /**
     * Built by one of two constructors, so exactly one of view and gifView is non-null.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextVideoView view;
        GalleryGIFView gifView;

        public ViewHolder(TextVideoView itemView) {
            super(itemView);
            view = itemView;
        }

        public ViewHolder(GalleryGIFView itemView) {
            super(itemView);
            gifView = itemView;
        }
    }

    public void setCallback(FolderViewAssetsAdapterCallback callback) {
        this.callback = callback;
    }
}

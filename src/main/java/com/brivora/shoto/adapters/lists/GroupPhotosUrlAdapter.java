/*
 * Shows a fixed row of three thumbnails for a shared group, taken either from asset objects or
 * from image URLs, with optional locked cells and a view-more tile on the last cell. A non-empty
 * assets list wins over urls, and getSize and getDisplayObject apply the same rule so that type
 * choice and binding agree. getItemViewType picks empty, asset, locked or view-more for each
 * position, and onCreateViewHolder builds a plain View, SharedPhotoView or LockedTextVideoView.
 * onBindViewHolder loads a URI or asset and sets click listeners that reach the
 * GroupPhotosCallback only when clicks are enabled and the row is not locked.
 */
package com.brivora.shoto.adapters.lists;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.LockedTextVideoView;
import com.brivora.shoto.views.images.SharedPhotoView;

import java.util.ArrayList;
import java.util.List;

public class GroupPhotosUrlAdapter extends RecyclerView.Adapter<GroupPhotosUrlAdapter.ViewHolder> {
    protected int MAX_ITEMS = 3;
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    protected static final int VIEW_TYPE_EMPTY = 0, VIEW_TYPE_ASSET = 1, VIEW_TYPE_VIEW_MORE = 2, VIEW_TYPE_LOCKED_ASSET = 3;

    /**
     * showLocked switches asset cells to the locked view and, together with enableClick, gates
     * every click callback.
     */
    boolean showLocked = false, enableClick = false;

    GroupPhotosCallback callback = null;

    int totalPhotos = 0;
    /**
     * Stays null until setDataAssets is called; when set and non-empty it takes priority over
     * urls.
     */
    List<AssetInterface> assets;
    List<String> urls = new ArrayList<>();

    /**
     * Does not clear assets, so after a non-empty setDataAssets the assets keep being shown and
     * these urls are ignored.
     */
    public void setData(List<String> urls, int totalPhotos, boolean showLocked, boolean enableClick){
        this.urls = urls;
        this.totalPhotos = totalPhotos;
        this.showLocked = showLocked;
        this.enableClick = enableClick;

        notifyDataSetChanged();
    }

    public void setDataAssets(List<AssetInterface> assets, int totalPhotos, boolean showLocked, boolean enableClick){
        this.assets = assets;
        this.totalPhotos = totalPhotos;
        this.showLocked = showLocked;
        this.enableClick = enableClick;

        notifyDataSetChanged();
    }

    public void setDimensions(int width, int height){
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is empty when it lies past the active list, holds a null asset, or holds a
        // null or empty URL; TextUtils.isEmpty treats those last two alike.
        boolean emptyB = assets != null && !assets.isEmpty() ? (position < assets.size() ? assets.get(position) : null) == null : TextUtils.isEmpty(position < urls.size() ? urls.get(position) : null);

        if (emptyB)
            return VIEW_TYPE_EMPTY;
        else {
            int size = getSize();

            // The view-more check runs before showLocked, so the last cell of a larger group is a
            // SharedPhotoView tile even when locked. With 3 URLs and totalPhotos 7, position 2 is
            // VIEW_TYPE_VIEW_MORE.
            if (position == MAX_ITEMS - 1 && totalPhotos > size)
                return VIEW_TYPE_VIEW_MORE;

            if (showLocked)
                return VIEW_TYPE_LOCKED_ASSET;
            else
                return VIEW_TYPE_ASSET;
        }
    }

    @Override
    public GroupPhotosUrlAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = null;

        switch(i){
            case VIEW_TYPE_ASSET:
            case VIEW_TYPE_VIEW_MORE: {
                // Asset and view-more cells share SharedPhotoView and differ only in the click
                // listener set during binding.
                View v1 = new SharedPhotoView(viewGroup.getContext());

                v1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

                v = v1;
                break;
            } case VIEW_TYPE_LOCKED_ASSET: {
                View v1 = new LockedTextVideoView(viewGroup.getContext());

                v1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

                v = v1;
                break;
            } case VIEW_TYPE_EMPTY: {
                View view = new View(viewGroup.getContext());

                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
                v = view;
                break;
            }
        }

        // Returns null only for a type code outside the four that getItemViewType produces.
        if (v == null)
            return null;

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupPhotosUrlAdapter.ViewHolder viewHolder, int i) {
        int type = getItemViewType(i);

        if (type == VIEW_TYPE_EMPTY) {
            viewHolder.itemView.setBackgroundResource(R.drawable.empty_view_round_corners);
        } else if (type == VIEW_TYPE_LOCKED_ASSET) {
            LockedTextVideoView view = (LockedTextVideoView) viewHolder.itemView;

            view.clearView();
            view.hideVideoIcon();

            // Locked cells get the shared-image icon before the image itself is loaded.
            view.setSharedImageIcon();

            // Non-empty types mean this is a String or an AssetInterface, taken from whichever
            // list getItemViewType checked.
            Object obj = getDisplayObject(i);

            if (obj instanceof String)
                view.loadImageFromUri((String) obj);
            else if (obj instanceof AssetInterface)
                view.loadAsset((AssetInterface) obj, BaseImageView.size.thumbnail);

            if (i == MAX_ITEMS - 1 && totalPhotos > getSize())
                view.setOnClickListener(view1 -> {
                    if (!showLocked && enableClick && callback != null)
                        callback.onOpenAllAssets();
                });
            else
                view.setOnClickListener(view1 -> {
                    if (!showLocked && enableClick && callback != null) {
                        if (obj instanceof String)
                            callback.onOpenAssetWithUrl((String) obj);
                        else if (obj instanceof AssetInterface)
                            callback.onOpenAsset((AssetInterface) obj);
                    }
                });
        } else {
            SharedPhotoView view = (SharedPhotoView) viewHolder.itemView;

            // In this branch only the click listener tells the view-more tile apart from a plain
            // asset cell.
            view.clearView();

            Object obj = getDisplayObject(i);

            if (obj instanceof String)
                view.loadImageFromUri((String) obj);
            else if (obj instanceof AssetInterface)
                view.loadAsset((AssetInterface) obj, BaseImageView.size.thumbnail);

            // The view-more cell opens the whole group; other cells open their URL or asset,
            // depending on which list is active.
            if (i == MAX_ITEMS - 1 && totalPhotos > getSize()) {
                view.setOnClickListener(view1 -> {
                    if (!showLocked && enableClick && callback != null)
                        callback.onOpenAllAssets();
                });
            } else
                view.setOnClickListener(view1 -> {
                    if (!showLocked && enableClick && callback != null) {
                        if (obj instanceof String)
                            callback.onOpenAssetWithUrl((String) obj);
                        else if (obj instanceof AssetInterface)
                            callback.onOpenAsset((AssetInterface) obj);
                    }
                });
        }
    }

    @Override
    public int getItemCount() {
        return MAX_ITEMS;
    }

    /**
     * Size of whichever list is active; it is compared with totalPhotos to decide on the view-more
     * tile.
     */
    private int getSize() {
        return assets != null && !assets.isEmpty() ? assets.size() : urls.size();
    }

    /**
     * Returns null past the end of the active list; binding calls it only for non-empty positions.
     */
    private Object getDisplayObject(int position) {
        if (assets != null && !assets.isEmpty())
            return position < assets.size() ? assets.get(position) : null;
        else
            return position < urls.size() ? urls.get(position) : null;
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

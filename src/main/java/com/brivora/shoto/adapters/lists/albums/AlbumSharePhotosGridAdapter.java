/*
 * Shows album assets as a selectable grid, built on PhotosGridAdapter's fields and empty holder.
 * setData takes the assets and a set of selected assets, and can pad the count up to whole rows of
 * three with empty tiles. Each photo or video tile starts in the selected state given by that set.
 * Toggling a tile adds or removes its asset in the same set, with an optional cap from
 * maxSelectedPhoto.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotosGridAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.util.List;
import java.util.Set;

public class AlbumSharePhotosGridAdapter extends PhotosGridAdapter {
    /**
     * Replaced by the set passed to setData. Toggles change that set object directly, so the
     * caller sees every selection change.
     */
    Set<AssetInterface> selectedAssets = new SetNotifier<>();
    /**
     * Zero means no cap on the number of selected assets.
     */
    protected int maxSelectedPhoto;

    public AlbumSharePhotosGridAdapter() {
        super(3);
    }

    /**
     * With fillEmptyGrids the count is rounded up to a multiple of three: seven assets give two
     * full rows plus a remainder of one, so three rows and itemCount 9, with positions 7 and 8
     * empty. Without it the count equals the asset count. An empty list gives zero either way.
     */
    public void setData(List<AssetInterface> assets, Set<AssetInterface> selectedAssets, boolean fillEmptyGrids) {
        this.assets = assets;
        this.selectedAssets = selectedAssets;
        int size = assets.size();
        if (fillEmptyGrids) {
            int rows = size / 3;
            // True whenever size is not a multiple of three, meaning a partial last row remains.
            boolean moreThanOneRow = size % 3.0f > 0;
            if (moreThanOneRow) {
                rows++;
            }
            itemCount = (3 * rows);
        } else {
            itemCount = size;
        }
        notifyDataSetChanged();
    }

    /**
     * View types 0, 1 and 2 map to the parent's empty holder, a toggle photo view and a toggle
     * video view. Both media views take the full width and ITEM_HEIGHT.
     */
    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        RecyclerView.LayoutParams photoLayoutParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);

        switch (viewType) {
            case 0:
                holder = getEmptyViewHolder(parent.getContext());
                break;

            case 1:

                TogglePhotoView photoView = new TogglePhotoView(parent.getContext());

                photoView.setLayoutParams(photoLayoutParams);
                photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                holder = new PhotosGridAdapter.ViewHolder(photoView);

                break;

            case 2:

                ToggleVideoView videoView = new ToggleVideoView(parent.getContext());
                videoView.setLayoutParams(photoLayoutParams);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                holder = new PhotosGridAdapter.ViewHolder(videoView);

                break;
        }
        return holder;
    }

    public void setMaxSelectedPhoto(int maxSelectedPhoto) {
        this.maxSelectedPhoto = maxSelectedPhoto;
    }

    @Override public int getItemCount() {
        return itemCount;
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0:
                View emptyView = holder.getEmptyView();
                emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
                break;

            case 1:

                final TogglePhotoView imageView = holder.getToggleImageView();
                final Photo photo = (Photo) assets.get(position);

                imageView.loadAsset(photo, BaseImageView.size.thumbnail);
                // The initial state mirrors membership in the shared set, so recycled holders show
                // the correct selection.
                imageView.setInitialState(selectedAssets.contains(photo));
                imageView.setOnToggleClickListener(new ToggleImageCallback() {
                    @Override public void onToggle(Boolean toggleState) {
                        if (toggleState) {
                            // The check runs before adding, so the set can reach the cap exactly.
                            // With a cap of 5 and five assets selected, a sixth toggle shows a
                            // toast and switches the tile back off without adding it. Removal is
                            // never capped.
                            if ((maxSelectedPhoto != 0) && maxSelectedPhoto <= selectedAssets.size()) {
                                Toast.makeText(CustomApplication.getContext(),
                                        Util.getString(R.string.max_selected_photo_count, maxSelectedPhoto),
                                        Toast.LENGTH_SHORT).show();
                                imageView.setInitialState(false);
                            } else {
                                selectedAssets.add(photo);
                            }
                        } else {
                            selectedAssets.remove(photo);
                        }
                    }
                });
                break;

            case 2:
                final ToggleVideoView videoView = holder.getToggleVideoView();
                final Video video = (Video) assets.get(position);

                videoView.loadAsset(video, BaseImageView.size.thumbnail);
                videoView.setInitialState(selectedAssets.contains(video));

                videoView.setOnToggleClickListener(new ToggleImageCallback() {
                    @Override public void onToggle(Boolean toggleState) {
                        if (toggleState) {
                            // Same cap rule as for photos; photos and videos count together
                            // because both go into the same set.
                            if ((maxSelectedPhoto != 0) && maxSelectedPhoto <= selectedAssets.size()) {
                                Toast.makeText(CustomApplication.getContext(),
                                        Util.getString(R.string.max_selected_photo_count, maxSelectedPhoto),
                                        Toast.LENGTH_SHORT).show();
                                videoView.setInitialState(false);
                            } else {
                                selectedAssets.add(video);
                            }
                        } else {
                            selectedAssets.remove(video);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Positions past the assets but within itemCount are padding, and any asset that is not a
     * Photo is treated as a video.
     */
    @Override public int getItemViewType(int position) {
        int viewType;

        if (position >= assets.size() && position < itemCount) {
            viewType = 0;
        } else if (assets.get(position) instanceof Photo) {
            viewType = 1;
        } else {
            viewType = 2;
        }
        return viewType;
    }

    /**
     * Model ids back the stable ids for real assets, and padding positions use their index.
     */
    @Override public long getItemId(int i) {
        if (i < assets.size()) {
            AssetInterface asset = assets.get(i);

            if (asset instanceof Photo) {
                return ((Photo) asset).getId();
            } else {
                return ((Video) asset).getId();
            }

        } else {
            return i;
        }
    }
}

/*
 * Shows a flat grid of selectable photos and videos split into groups, each under a header: one
 * group per album that has assets, then a final group keyed by the localized other-apps heading.
 * setData stores the albums, the asset map keyed by album id and a selection set, rebuilds the
 * position map and refreshes the list. getItemViewType, onBindViewHolder, getItemId and
 * selectRange then look items up in that map by adapter position. Toggling a tile adds its asset
 * to the selection set or removes it, capped by the inherited maxSelectedPhoto when that is
 * nonzero.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.interfaces.TogglePhotoCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.InviteExpandableHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumSharePhotosGroupGridAdapter extends AlbumSharePhotosGridAdapter {
    /**
     * Resolved once, when the class loads. It is both the key into assetsHash for the trailing
     * group and the header object stored in positionList, so getItemViewType and onBindViewHolder
     * recognise that header by equals on this text.
     */
    public static final String othersTabHeading = Util.getString(R.string.photos_from_other_apps);
    private RecyclerView recyclerView;
    private int itemCount = 0;
    /**
     * setData replaces this with the caller's set object, so every add and remove made here
     * changes the set the caller holds.
     */
    private SetNotifier<AssetInterface> selectedAssets = new SetNotifier<>();
    private List<Album> albums = new ArrayList<>();
    private HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
    /**
     * Maps each position from 0 to itemCount-1 to an Album (a header), the heading String or an
     * asset. calculateItemCount builds a new map each time rather than editing the old one.
     */
    private HashMap<Integer, Object> positionList = new HashMap<>();

    /**
     * A maxSelectedPhoto of zero means no cap. With a cap, the photo is left out and a toast shows
     * when the current selection size is above the cap; turning a tile off always removes the
     * photo.
     */
    private TogglePhotoCallback callback = new TogglePhotoCallback() {
        @Override
        public void onToggle(Boolean toggle, Photo photo) {
            if (toggle) {
                if (maxSelectedPhoto != 0 && maxSelectedPhoto < selectedAssets.size()) {
                    Toast.makeText(CustomApplication.getContext(), Util.getString(R.string.max_selected_photo_count, maxSelectedPhoto), Toast.LENGTH_SHORT).show();
                } else {
                    selectedAssets.add(photo);
                }
            } else {
                selectedAssets.remove(photo);
            }
        }
    };

    /**
     * Concatenates every group's list in the order entrySet yields them. This need not match
     * display order, and an asset stored under two keys appears twice.
     */
    public List<AssetInterface> getAllAssets() {
        List<AssetInterface> allAssets = new ArrayList<>();
        for (Map.Entry<String, List<AssetInterface>> e : assetsHash.entrySet()) {
            allAssets.addAll(e.getValue());
        }
        return allAssets;
    }

    /**
     * calculateItemCount has to run before notifyDataSetChanged, or the RecyclerView would read
     * the old itemCount and positions.
     */
    public void setData(List<Album> albums, HashArrayList<String, AssetInterface> assets, SetNotifier<AssetInterface> selectedAssets) {
        this.albums = albums;
        this.assetsHash = assets;
        this.selectedAssets = selectedAssets;
        calculateItemCount();
        notifyDataSetChanged();
    }

    // Flattens albums and their assets into positions: a header per non-empty group followed by its assets.
    protected void calculateItemCount() {
        itemCount = 0;
        positionList = new HashMap<>();

        // Example: album A with two assets, album B with none, and the others group with one
        // asset. Positions become 0 A, 1 and 2 A's assets, 3 the heading, 4 its asset, so
        // itemCount is 5. B gets no header because its list is empty.
        for (Album album : albums) {
            List<AssetInterface> assets = assetsHash.get(album.albumId);
            if (assets != null && !assets.isEmpty()) {
                positionList.put(itemCount, album);
                itemCount++;
                for (AssetInterface asset : assets) {
                    positionList.put(itemCount, asset);
                    itemCount++;
                }
            }
        }

        // The others group is added after the loop, so it always comes after every album group.
        List<AssetInterface> assets = assetsHash.get(othersTabHeading);
        if (assets != null && !assets.isEmpty()) {
            positionList.put(itemCount, othersTabHeading);
            itemCount++;
            for (AssetInterface asset : assets) {
                positionList.put(itemCount, asset);
                itemCount++;
            }
        }
    }

    /**
     * View type 0 is a header, 1 a photo and 2 a video. Any other object, including a String other
     * than the heading, also gets type 2.
     */
    @Override
    public int getItemViewType(int pos) {
        Object item = positionList.get(pos);
        int viewType;
        if (item instanceof Album) {
            viewType = 0;
        } else if (item instanceof String) {
            if (item.equals(othersTabHeading)) {
                viewType = 0;
            } else {
                viewType = 2;
            }
        } else if (item instanceof Photo) {
            viewType = 1;
        } else {
            viewType = 2;
        }
        return viewType;
    }

    /**
     * Headers are plain divider views. Photo and video tiles fill the width of their cell, at the
     * inherited ITEM_HEIGHT, and get ITEM_WIDTH by ITEM_HEIGHT as the thumbnail size.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        if (viewType == 0) {
            InviteExpandableHeaderView groupDivider = new InviteExpandableHeaderView(parent.getContext());
            viewHolder = new ViewHolder(groupDivider);
        } else if (viewType == 1){
            TogglePhotoView toggleImageView = new TogglePhotoView(parent.getContext());
            toggleImageView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ITEM_HEIGHT));
            toggleImageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

            viewHolder = new ViewHolder(toggleImageView);
        } else {
            ToggleVideoView toggleVideoView = new ToggleVideoView(parent.getContext());
            toggleVideoView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ITEM_HEIGHT));
            toggleVideoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

            viewHolder = new ViewHolder(toggleVideoView);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Object item = positionList.get(position);
        if (item instanceof Album) {
            // An album header shows the title, a small dot and the formatted date, joined by
            // spaces.
            InviteExpandableHeaderView groupDivider = (InviteExpandableHeaderView) holder.getEmptyView();
            groupDivider.setTextColor(Util.getColor(R.color.album_view_header_text_color));
            if (groupDivider != null) {
                Album album = (Album) item;
                groupDivider.setText(album.getTitle() + " " + Util.getString(R.string.dot_small) + " " + album.getFormattedDate());
            }
        } else if (item instanceof String) {
            // Only the heading String is drawn; any other String binds nothing.
            if (item.equals(othersTabHeading)) {
                InviteExpandableHeaderView groupDivider = (InviteExpandableHeaderView) holder.getEmptyView();
                groupDivider.setTextColor(Util.getColor(R.color.album_view_header_text_color));
                if (groupDivider != null) {
                    groupDivider.setText(othersTabHeading);
                }
            }
        } else if (item instanceof Photo) {
            final TogglePhotoView element = holder.getToggleImageView();
            Photo asset = (Photo) item;
            element.loadAsset(asset, BaseImageView.size.thumbnail);
            // The tile starts in the state of the shared set, so a recycled holder shows the
            // selection of its new asset rather than its old one.
            element.setInitialState(selectedAssets.contains(asset));

            element.setOnToggleClickListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean toggle) {
                    if (toggle) {

                        // Example: with maxSelectedPhoto 3 and three assets already selected, 3 <=
                        // 3 holds. The tile is turned back off with setToggleFalse and a toast
                        // shows, so a fourth asset is never added.
                        if (maxSelectedPhoto != 0 && maxSelectedPhoto <= selectedAssets.size()) {
                            element.setToggleFalse(false);
                            Toast.makeText(CustomApplication.getContext(), Util.getString(R.string.max_selected_photo_count, maxSelectedPhoto), Toast.LENGTH_SHORT).show();
                        } else {
                            selectedAssets.add(asset);
                        }
                    } else {
                        selectedAssets.remove(asset);
                    }
                }
            });

            // Passes the position captured at bind time and the holder to the item-click listener
            // and returns its result. Without a listener it returns false and does not consume the
            // long press.
            element.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRvItemClickListener() != null) {
                        LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                        return getRvItemClickListener().onItemLongClick(v, position, holder);
                    }
                    return false;
                }
            });

            // A tap calls toggle on the tile first and then notifies the item-click listener with
            // the bound position.
            element.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View v) {
                    element.toggle();
                    if (getRvItemClickListener() != null)
                        getRvItemClickListener().onItemClick(v, position);
                }
            });

        } else if (item instanceof Video) {
            // Does the same as the photo branch, with a ToggleVideoView tile and a Video asset.
            final ToggleVideoView element = holder.getToggleVideoView();
            Video asset = (Video) item;
            element.loadAsset(asset, BaseImageView.size.thumbnail);
            element.setInitialState(selectedAssets.contains(asset));

            // Applies the same cap rule as photos: photos and videos share one selection set, so
            // both count toward maxSelectedPhoto.
            element.setOnToggleClickListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean toggle) {
                    if (toggle) {

                        if (maxSelectedPhoto != 0 && maxSelectedPhoto <= selectedAssets.size()) {
                            element.setToggleFalse(false);
                            Toast.makeText(CustomApplication.getContext(), Util.getString(R.string.max_selected_photo_count, maxSelectedPhoto), Toast.LENGTH_SHORT).show();
                        } else {
                            selectedAssets.add(asset);
                        }
                    } else {
                        selectedAssets.remove(asset);
                    }
                }
            });

            element.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRvItemClickListener() != null) {
                        LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                        return getRvItemClickListener().onItemLongClick(v, position, holder);
                    }
                    return false;
                }
            });

            element.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(final View v) {
                    element.toggle();
                    if (getRvItemClickListener() != null)
                        getRvItemClickListener().onItemClick(v, position);
                }

            });

        }
    }


    /**
     * Albums and assets return their own getId. The heading returns its position, which changes
     * whenever album groups come and go before it.
     */
    @Override
    public long getItemId(int position) {
        Object item = positionList.get(position);
        if (item instanceof Album) {
            return ((Album) item).getId();
        } else if (item instanceof String) {
            return position;
        }
        else if (item instanceof Photo) {
            return ((Photo) item).getId();
        }
        return ((Video) item).getId();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Walks from pos to lastPosition, both inclusive, but only touches holders the RecyclerView
     * currently has for those positions; headers and positions with no holder are skipped. It also
     * acts only on assets whose isUsers() is true. In start-to-end mode, a tile that is already on
     * gets enableToggle instead of being flipped. Example: positions 2 to 4 with only 3 on: 2 and
     * 4 are toggled and 3 gets enableToggle.
     */
    public void selectRange(int pos, int lastPosition, boolean isStartToEndMode) {
        for (int i = pos; i <=  lastPosition; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && holder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) holder;

                TogglePhotoView toggleImageView = vh.getToggleImageView();
                ToggleVideoView toggleVideoView = vh.getToggleVideoView();

                // A header holder has neither tile view, so this test skips it before the
                // positionList lookup.
                if (toggleImageView != null || toggleVideoView != null) {
                    LogUtil.print("DRAG  range adapter position:" + holder.getAdapterPosition());
                    if (positionList.get(i) instanceof AssetInterface) {
                        AssetInterface assetInterface = (AssetInterface) positionList.get(i);
                        if (assetInterface != null && assetInterface.isUsers()) {
                            if (toggleImageView != null) {
                                if (isStartToEndMode && toggleImageView.getToggleState()) {
                                    toggleImageView.enableToggle();
                                } else {
                                    toggleImageView.toggle();
                                }
                            } else {
                                if (isStartToEndMode && toggleVideoView.getToggleState()) {
                                    toggleVideoView.enableToggle();
                                } else {
                                    toggleVideoView.toggle();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the live map. Each calculateItemCount installs a new map, so a reference kept from
     * before setData no longer matches what is shown.
     */
    public HashMap<Integer, Object> getPositionList() {
        return positionList;
    }
}

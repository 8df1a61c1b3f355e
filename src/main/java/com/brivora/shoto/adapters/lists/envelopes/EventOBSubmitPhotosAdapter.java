/*
 * Flattens grouped photos and videos into one grid list with a header entry per group, and lets
 * the user add or remove assets in a shared selection set. setData stores the grouping source and
 * the selection set, rebuilds positionList through calculateItemCount, then refreshes the whole
 * list. Every later lookup (item count, view type, binding, header search) indexes positionList.
 * Each group adds its key as a header entry, then its assets, then null entries that pad the
 * group's last grid row. Tapping a photo or video cell flips its toggle, updates the selection
 * set, and re-notifies that group's header.
 */
package com.brivora.shoto.adapters.lists.envelopes;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.ToggleListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.util.ArrayList;
import java.util.List;

public class EventOBSubmitPhotosAdapter extends RecyclerView.Adapter<EventOBSubmitPhotosAdapter.ViewHolder> {


    /**
     * Codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so a new type needs a case in all three places.
     */
    public static final int VIEW_TYPE_EMPTY = 0,
    VIEW_TYPE_PHOTO = 1,
    VIEW_TYPE_VIDEO = 2,
    VIEW_TYPE_EXPANDABLE_HEADER = 3;
    /**
     * Cell size starts from the small image dimensions. onCreateViewHolder reads these fields, so
     * a change through setDimentions only reaches holders created after it.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth(),
    ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    /**
     * Flattened rows in display order: category keys as headers, assets, and null padding cells.
     * The list stays empty until setData runs, so no items show before then.
     */
    protected List<Object> positionList;
    /**
     * setData replaces the constructor's empty set with the caller's instance, so the toggle
     * listeners below change the caller's selection directly.
     */
    SetNotifier<AssetInterface> selectedAssets;
    private PhotoAdapterData photoAdapterData;


    public EventOBSubmitPhotosAdapter() {
        // Stable ids are turned on, and getItemId returns the adapter position itself as the id.
        super.setHasStableIds(true);
        positionList = new ArrayList<>();
        selectedAssets = new SetNotifier<>();
    }

    public void setDimentions(int w, int h) {
        ITEM_WIDTH = w;
        ITEM_HEIGHT = h;
    }

    /**
     * calculateItemCount reads photoAdapterData right away, so this needs a non-null source whose
     * asset hash holds a list for every ordered category.
     */
    public void setData(PhotoAdapterData photoAdapterData, SetNotifier<AssetInterface> selectedAssets) {
        this.photoAdapterData = photoAdapterData;
        this.selectedAssets = selectedAssets;

        calculateItemCount();

        // A full refresh is used because the whole flattened list is rebuilt rather than patched.
        notifyDataSetChanged();
    }

    /**
     * Builds a new positionList on each call, so repeated setData calls never accumulate rows.
     * Groups appear in the order given by getOrderedCategories.
     */
    protected void calculateItemCount() {
        positionList = new ArrayList<>();
        for (Object e : photoAdapterData.getOrderedCategories()) {
            positionList.add(e); //Add the Header
            List<AssetInterface> photos = photoAdapterData.getAssetHash().get(e);
            int count = 0;
            for (int i = 0; i < photos.size(); i++) {
                AssetInterface asset = photos.get(i);
                positionList.add(asset);
                count++;
            }

            // The column count must be positive, since count is divided by it. With 3 columns, 7
            // assets give (7/3 + 1) * 3 - 7 = 2 padding nulls, 6 assets give 2 * 3 - 6 = 0, and an
            // empty group gets 0, so each header starts on a fresh row.
            int numOfElementsPerRow = Util.getNumberOfGridColumns();
            // pad the last row of the section with empty cells
            int remainingPhotos = ((count / numOfElementsPerRow) + (count % numOfElementsPerRow > 0 ? 1 : 0)) * numOfElementsPerRow - count;

            for (int i = 0; i < remainingPhotos; i++)
                positionList.add(null); //empty View

        }
    }


    @Override
    public int getItemCount() {
        return positionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = positionList.get(position);
        int itemViewType = VIEW_TYPE_EMPTY;

        // A category key counts as a header only when it is a Long. Null padding and any other key
        // type fall through to VIEW_TYPE_EMPTY.
        if (o instanceof Photo)          itemViewType = VIEW_TYPE_PHOTO;
        else if (o instanceof Video)     itemViewType = VIEW_TYPE_VIDEO;
        else if (o instanceof Long)       itemViewType = VIEW_TYPE_EXPANDABLE_HEADER;

        return itemViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        TogglePhotoView image = null;
        ToggleVideoView video = null;
        ToggleListHeaderView headerView = null;
        View emptyView = null;
        ViewHolder holder = null;

        // Every grid cell takes the parent's width and a fixed ITEM_HEIGHT. The header view gets
        // no params here.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
        switch (viewType) {
            case VIEW_TYPE_EMPTY: //EMPTY VIEW
                emptyView = new View(viewGroup.getContext());
                emptyView.setLayoutParams(params);
                // The overload taking a plain View stores it as emptyView, which onBindViewHolder
                // later paints.
                holder = new ViewHolder(emptyView);
                break;
            case VIEW_TYPE_PHOTO: //IMAGE
                image = new TogglePhotoView(viewGroup.getContext());
                image.setLayoutParams(params);
                image.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);


                holder = new ViewHolder(image);

                break;

            case VIEW_TYPE_VIDEO: //VIDEO

                video = new ToggleVideoView(viewGroup.getContext());
                video.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
                video.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);


                holder = new ViewHolder(video);
                break;

            case VIEW_TYPE_EXPANDABLE_HEADER: //CALENDAR HEADER
                headerView = new ToggleListHeaderView(viewGroup.getContext());
                holder = new ViewHolder(headerView);
                break;
        }


        // holder stays null only for a viewType outside the four constants.
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Object asset = positionList.get(position);

        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_PHOTO: //PHOTO
                bindPhotoView(viewHolder, position);
                break;
            case VIEW_TYPE_VIDEO: //VIDEO
                bindVideoView(viewHolder, position);
                break;
            case VIEW_TYPE_EXPANDABLE_HEADER: //EXPANDABLE HEADER
                bindExpandableHeaderView(viewHolder, asset, position);
                break;
            case VIEW_TYPE_EMPTY: //EMPTY
                // Padding cells only get a rounded-corner background; they carry no asset and no
                // listeners.
                viewHolder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
                break;

        }
    }

    /**
     * Photos and videos both load at thumbnail size here, whatever ITEM_WIDTH and ITEM_HEIGHT are
     * set to.
     */
    private void setPhoto(BaseImageView element, AssetInterface photo) {
            element.loadAsset(photo, BaseImageView.size.thumbnail);
    }

    private void bindVideoView(ViewHolder viewHolder, int position) {
        final AssetInterface tp = (AssetInterface) positionList.get(position);
        final ToggleVideoView element = viewHolder.video;
        // clearView runs first because holders are recycled and may still show a previous asset.
        element.clearView();


        final Video vid = (Video) tp;
        setPhoto(element, vid);
        // Toggle state is read from the shared selection on every bind, so a recycled cell shows
        // whether this asset is selected, not the previous one.
        element.setInitialState(selectedAssets.contains(vid));
        element.showToggle();

        // Tapping anywhere on the cell calls toggle, so the cell body acts like the toggle itself.
        element.setOnClickListener(view -> element.toggle());

        element.setOnToggleClickListener(selected -> {

            if (selected)
                selectedAssets.add(vid);
            else
                selectedAssets.remove(vid);

            // position is the value captured at bind time. It only serves as the starting point
            // for the backward header search.
            notifyHeaderItemChanged(position);
        });

    }

    /**
     * getItemViewType sends only Photo entries here, which makes the cast below match the entry at
     * this position.
     */
    private void bindPhotoView(ViewHolder viewHolder, int position) {
        final TogglePhotoView element = viewHolder.image;
        element.clearView();

        final Photo photo = (Photo) positionList.get(position);
        setPhoto(element, photo);
        element.setInitialState(selectedAssets.contains(photo));
        element.showToggle();

        element.setOnClickListener(view -> element.toggle());

        element.setOnToggleClickListener(selected -> {
            if (selected)
                selectedAssets.add(photo);
            else
                selectedAssets.remove(photo);
            notifyHeaderItemChanged(position);
        });

    }


    /**
     * A Long key is formatted with TimeUtil and a String key is shown as is. The count is the
     * total number of assets in the group, not the number selected, and setCount is skipped when
     * it is zero.
     */
    private void bindExpandableHeaderView(ViewHolder viewHolder, Object o, final int position) {
        ToggleListHeaderView element = viewHolder.headerView;
        element.resetElement();

        String text = "";
        if (o instanceof Long) {
            text = TimeUtil.formatDateFromISOString((Long) o, true);
        } else if (o instanceof String) {
            text = (String) o;
        }
        HashArrayList<Object, AssetInterface> objectHashArrayList = photoAdapterData.getAssetHash();
        int count = objectHashArrayList.get(o) != null ? objectHashArrayList.get(o).size() : 0;

        element.setText(text);
        if (count > 0)
            element.setCount(count);

        // Headers are not selectable, so their toggle stays hidden.
        element.hideToggle();

    }

    /**
     * Walks back from a tapped cell to the nearest earlier Long entry, which is its group's
     * header. Example: with a header at 0 and photos at 1 to 4, a tap at 3 checks 3, 2 and 1, then
     * stops at 0. If no Long is found, the loop ends at -1 and nothing is notified.
     */
    private void notifyHeaderItemChanged(int currentPos) {
        int position = currentPos;
        // walk back to the header of this section
        while (position >= 0 && !(positionList.get(position) instanceof Long))
            position--;
        if (position > -1)
            notifyItemChanged(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    /**
     * The constructor overload is picked by the argument's static type. It sets exactly one of
     * these fields and leaves the other three null, so binding must read the field that matches
     * the view type.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        View emptyView;
        TogglePhotoView image;
        ToggleVideoView video;
        ToggleListHeaderView headerView;

        public ViewHolder(TogglePhotoView itemView) {
            super(itemView);
            image = itemView;
        }

        public ViewHolder(ToggleVideoView itemView) {
            super(itemView);
            video = itemView;
        }

        public ViewHolder(ToggleListHeaderView itemView) {
            super(itemView);
            headerView = itemView;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            emptyView = itemView;
        }
    }

}

/*
 * Shows a flat grid of photos that can switch into a multi-select mode, keeping the chosen photos
 * in a SetNotifier that reports changes to a ListDataChangedInterface listener. setData flattens
 * the photo data's categories, in their given order, into positionList, which drives the item
 * count, binding and selection. Every row is built as a ToggleGalleryPhotoView; in edit mode each
 * tap or toggle adds or removes its photo, and selectRange and selectDeselectAll change many rows
 * at once. Clicks and long clicks go to an ItemClickListener, and each change of mode posts a
 * DisableViewPagerEvent carrying the new mode.
 */
package com.brivora.shoto.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.ToggleListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;

import java.util.ArrayList;
import java.util.List;

public class CreateAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Default row size is the small image size; setDimentions only affects rows created after the
     * call, since onCreateViewHolder reads these values when it builds each view.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    private PhotoAdapterData photoAdapterData;
    protected List<Object> positionList;
    private boolean editable = false;

    /**
     * Photos chosen in edit mode; the set is cleared whenever edit mode is turned off.
     */
    private SetNotifier<AssetInterface> selectedAssets;

    private RecyclerView recyclerView;

    private int colorWhite;

    public CreateAlbumAdapter() {

        // Stable ids are on while getItemId returns the position itself, so an item's id follows
        // its place in positionList rather than the photo.
        super.setHasStableIds(true);
        positionList = new ArrayList<>();
        selectedAssets = new SetNotifier<>();
    }

    public void setDimentions(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    public void setEditable(boolean editable) {
        // Only a real change of mode refreshes the list and posts the event, so repeated calls
        // with the same value do nothing.
        if (this.editable != editable) {
            this.editable = editable;

            if (!editable) {
                selectedAssets.clear();
            }

            notifyDataSetChanged();
            DisableViewPagerEvent pagerEvent = new DisableViewPagerEvent(editable);
            EventBus.getDefault().post(pagerEvent);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setOnDataChangedListener(ListDataChangedInterface listener) {
        // A null listener is ignored, leaving any callback set earlier in place.
        if (listener != null) {
            selectedAssets.setCallback(listener);
        }
    }

    public SetNotifier<AssetInterface> getSelectedList() {
        return selectedAssets;
    }

    public PhotoAdapterData getData() {
        return this.photoAdapterData;
    }

    public void setData(PhotoAdapterData photoAdapterData) {
        this.photoAdapterData = photoAdapterData;
        calculateItemCount();
        notifyDataSetChanged();
    }

    public List<Object> getPositionList() {
        return positionList;
    }

    /**
     * Every category from getOrderedCategories needs a list in the asset hash; a missing one gives
     * null and addAll throws a NullPointerException. Only assets are added, so with category A
     * holding 3 photos and B holding 2, positionList holds 5 photos at positions 0 to 4, A's
     * first.
     */
    private void calculateItemCount() {
        positionList = new ArrayList<>();
        for (Object category : photoAdapterData.getOrderedCategories()) {
            List<AssetInterface> assets = photoAdapterData.getAssetHash().get(category);
            positionList.addAll(assets);
        }
    }

    @Override
    public int getItemCount() {
        return positionList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored: every row is a full-width photo toggle view ITEM_HEIGHT tall, which
        // is why binding can cast every holder to ViewHolder with image set.
        RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
        RecyclerView.ViewHolder holder = new ViewHolder(new ToggleGalleryPhotoView(parent.getContext()));
        holder.itemView.setLayoutParams(param);
        ((ToggleGalleryPhotoView) holder.itemView).setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {

        // colorWhite is resolved when the adapter is attached to its RecyclerView; until then it
        // is 0.
        holder.itemView.setBackgroundColor(colorWhite);

        bindPhotoView((ViewHolder) holder, i);
    }

    private void setPhoto(BaseImageView imageView, AssetInterface photo) {
        imageView.loadAsset(photo, BaseImageView.size.thumbnail);
    }

    private void bindPhotoView(final ViewHolder holder, final int i) {

        ToggleGalleryPhotoView imageView = holder.image;
        imageView.clearView(); // for placeholder images to show instead of reusing the old photo

        // Each entry must be a Photo; any other type throws ClassCastException here.
        Photo photo = (Photo) positionList.get(i);
        setPhoto(imageView, photo);
        if (photo.shared()) {
            imageView.showSharedImageIcon();
        }

        // Holders are reused, so the toggle state is reset from the selection set on every bind
        // instead of carried over from the previous photo.
        imageView.setInitialState(selectedAssets.contains(photo));

        if (editable) {
            imageView.showToggle();
            // Tapping flips the toggle first and then tells the click listener, which gets the
            // position captured at bind time rather than the holder's current adapter position.
            imageView.setOnClickListener(v -> {
                imageView.toggle();
                if (mClickListener != null)
                    mClickListener.onItemClick(v, i, holder);
            });

            // Keeps selectedAssets in step with the toggle, then refreshes the nearest header
            // entry above this item.
            imageView.setOnToggleClickListener(state -> {
                if (state) {
                    selectedAssets.add(photo);
                } else {
                    selectedAssets.remove(photo);
                }

                notifyHeaderItemChanged(i);
            });
        } else {
            // Outside edit mode the click listener is removed, so taps do nothing while long
            // clicks still reach the listener below.
            imageView.hideToggle();
            imageView.setOnClickListener(null);
        }

        imageView.setOnLongClickListener(view -> {
            if (mClickListener != null) {
                LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + i);
                return mClickListener.onItemLongClick(view, i, holder);
            }
            return false;
        });
    }

    /**
     * Casts every entry to Photo and adds or removes it, then redraws all rows so their toggles
     * match the set.
     */
    public void selectDeselectAll(boolean selectAll) {

        for(int i=0; i<positionList.size(); i++) {
            if (selectAll) {
                selectedAssets.add((Photo) positionList.get(i));
            } else {
                selectedAssets.remove((Photo) positionList.get(i));
            }
        }
        notifyDataSetChanged();

    }

    // Walks back from the given position to the nearest header item and refreshes it
    private void notifyHeaderItemChanged(final int i) {
        // Stays -1 when no Long or String entry exists at or before i, in which case nothing is
        // refreshed.
        int position = -1;
        for (int j = i; j >= 0; j--) {
            Object item = positionList.get(j);
            if (item instanceof Long || item instanceof String) {
                position = j;
                break;
            }
        }

        if (position > -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        colorWhite = ContextCompat.getColor(recyclerView.getContext(), R.color.white);
    }

    /**
     * Covers positions start to end inclusive and needs onAttachedToRecyclerView to have run
     * first. Only rows with an on-screen holder change, because findViewHolderForAdapterPosition
     * returns null for the others, which are skipped; changes go through the views' toggle calls,
     * not through selectedAssets directly.
     */
    public void selectRange(int start, int end, boolean select) {

        for (int i = start; i <= end; i++) {

            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

            if (holder != null && holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                ToggleGalleryPhotoView image = viewHolder.getImage();
                ToggleGalleryVideoView video = viewHolder.getVideo();
                ToggleGalleryGIFView gif = viewHolder.getGif();

                if ((image != null || video != null || gif != null)) {

                    if (positionList.get(i) instanceof AssetInterface) {

                        if ((AssetInterface) positionList.get(i) != null) {

                            // With select true, an item already toggled is kept on with
                            // enableToggle and an untoggled one is flipped on; with select false,
                            // toggle flips each row whatever its current state.
                            if (image != null) {
                                if (select && image.getToggleState()) {
                                    image.enableToggle();
                                } else {
                                    image.toggle();
                                }

                            } else if (gif != null) {
                                if (select && gif.getToggleState()) {
                                    gif.enableToggle();
                                } else {
                                    gif.toggle();
                                }

                            } else {
                                if (select && video.getToggleState()) {
                                    video.enableToggle();
                                } else {
                                    video.toggle();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // CLICK - BindView
    private ItemClickListener mClickListener;

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    /**
     * The value returned by onItemLongClick becomes the long-click result, so returning true
     * consumes the event.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position, RecyclerView.ViewHolder holder);
        boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Wraps one view kind; only the field for the constructor used is set and the rest stay null,
     * which selectRange checks to choose a branch.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ToggleGalleryPhotoView image;
        ToggleGalleryVideoView video;
        ToggleGalleryGIFView gif;
        ToggleListHeaderView headerView;
        View emptyView;

        public ViewHolder(ToggleGalleryPhotoView photoView) {
            super(photoView);
            this.image = photoView;
        }

        public ViewHolder(ToggleGalleryVideoView videoView) {
            super(videoView);
            this.video = videoView;
        }

        public ViewHolder(ToggleGalleryGIFView gifView) {
            super(gifView);
            this.gif = gifView;
        }

        public ViewHolder(ToggleListHeaderView headerView) {
            super(headerView);
            this.headerView = headerView;
        }

        public ViewHolder(View emptyView) {
            super(emptyView);
            this.emptyView = emptyView;
        }

        public ToggleGalleryPhotoView getImage() {
            return image;
        }

        public ToggleGalleryVideoView getVideo() {
            return video;
        }

        public ToggleGalleryGIFView getGif() {
            return gif;
        }
    }
}

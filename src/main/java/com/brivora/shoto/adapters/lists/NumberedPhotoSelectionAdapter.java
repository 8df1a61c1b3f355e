/*
 * Shows photos, GIFs and videos in a grid where the user can pick up to MAX_SELECTION items, and
 * each picked item shows its 1-based place in the selection order. The selection lives in
 * selectedAssets, which every bound view shares. Toggle callbacks add or remove the asset there,
 * and each deselection triggers a full rebind so the remaining numbers close up. Edit mode decides
 * the gestures: when editable, taps toggle and are reported to the click listener; otherwise
 * toggles are hidden and cells lead to onOpenAsset, which starts SingleImageActivity. selectRange
 * toggles a run of on-screen items through the RecyclerView captured in onAttachedToRecyclerView.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.UniqueListNotifier;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleNumberedGIFView;
import com.brivora.shoto.views.images.ToggleNumberedPhotoView;
import com.brivora.shoto.views.images.ToggleNumberedVideoView;

import java.util.ArrayList;
import java.util.List;

public class NumberedPhotoSelectionAdapter extends RecyclerView.Adapter<NumberedPhotoSelectionAdapter.ViewHolder>
        implements OpenAssetInterface {

    /**
     * View-type codes returned by getItemViewType. Any item that is neither a Photo nor a Video
     * maps to VIEW_TYPE_EMPTY and is drawn as a blank view.
     */
    static final int VIEW_TYPE_EMPTY = 0;
    static final int VIEW_TYPE_PHOTO = 1;
    static final int VIEW_TYPE_VIDEO = 2;
    private final int VIEW_TYPE_GIF = 8;
    /**
     * Cell size starts from the small image preset. setDimentions overrides it, but only holders
     * created afterwards get the new values, because onCreateViewHolder is the only reader.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    AlbumViewSectionedPhotosAdapterCallback callback;
    ListDataChangedInterface dataChangedListener = null;
    private boolean editable = false;
    /**
     * Receives every tap in edit mode, and long presses whenever the adapter's own long-press
     * handler is installed.
     */
    private AssetTimelineAdapter.ItemClickListener mClickListener;
    private View.OnLongClickListener onLongClickListener;
    private RecyclerView recyclerView;
    /**
     * Upper bound read by shouldToggle and selectRange. MIN_SELECTION is only stored and read back
     * in this class.
     */
    protected int MAX_SELECTION = 6;
    protected int MIN_SELECTION = 0;
    /**
     * Ordered selection shared by every bound view. An asset's index in it plus one is the number
     * drawn on its toggle.
     */
    private UniqueListNotifier<AssetInterface> selectedAssets = new UniqueListNotifier<>();
    protected List<AssetInterface> assets = new ArrayList<>();

    public void setDimentions(int width, int height) {
        this.ITEM_WIDTH = width;
        this.ITEM_HEIGHT = height;
    }

    public int getMIN_SELECTION() {
        return this.MIN_SELECTION;
    }

    public void setMIN_SELECTION(int MIN_SELECTION) {
        this.MIN_SELECTION = MIN_SELECTION;
    }

    public void setMaxSelection(int max) {
        this.MAX_SELECTION = max;
    }

    public int getMAX_SELECTION() {
        return this.MAX_SELECTION;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Leaving edit mode drops the whole selection. The rebind then shows or hides the toggles on
     * every cell.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable)
            selectedAssets.clear();
        notifyDataSetChanged();
    }

    public List<AssetInterface> getAssets() {
        return this.assets;
    }

    /**
     * Turns on edit mode, appends every current asset to the selection, then rebinds so each cell
     * shows its number.
     */
    public void setSelectAll() {
        this.editable = true;
        this.selectedAssets.addAll(assets);
        notifyDataSetChanged();
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Hands the listener to the selection list so selection changes are reported through it. A
     * null listener is stored but not handed on, so any listener set earlier stays on the list.
     */
    public void setOnDataChangedListener(ListDataChangedInterface dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
        if (this.dataChangedListener != null && this.selectedAssets != null)
            this.selectedAssets.setCallback(this.dataChangedListener);
    }

    /**
     * Returns the live selection list itself, not a copy, so a caller's changes alter what the
     * adapter draws on its next bind.
     */
    public ArrayList<AssetInterface> getSelectedList() {
        return this.selectedAssets;
    }

    /**
     * Keeps the caller's list itself, not a copy. The selection is not cleared, so selected assets
     * missing from the new list still count toward MAX_SELECTION.
     */
    public void setData(List<AssetInterface> assets) {
        this.assets = assets;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.assets.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = VIEW_TYPE_EMPTY;
        // A Photo whose media type is gif gets its own type so it is built as a
        // ToggleNumberedGIFView. A gif Photo yields 8, a plain Photo 1 and a Video 2.
        Object item = this.assets.get(position);
        if (item instanceof Photo) {
            type = VIEW_TYPE_PHOTO;
            Photo photo = (Photo) item;
            if (photo.mediaType(States.mediaType.gif))
                type = VIEW_TYPE_GIF;
        } else if (item instanceof Video) {
            type = VIEW_TYPE_VIDEO;
        }
        return type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 is MATCH_PARENT, so the cell spans the width its layout gives it while its height is
        // fixed at ITEM_HEIGHT. The toggle views also receive both dimensions through
        // setDimensions.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, this.ITEM_HEIGHT);
        View v;
        ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_PHOTO:
                ToggleNumberedPhotoView view = new ToggleNumberedPhotoView(parent.getContext());
                view.setLayoutParams(params);
                view.setDimensions(this.ITEM_WIDTH, this.ITEM_HEIGHT);
                viewHolder = new ViewHolder(view);
                break;
            case VIEW_TYPE_GIF:
                ToggleNumberedGIFView gifView = new ToggleNumberedGIFView(parent.getContext());
                gifView.setLayoutParams(params);
                gifView.setDimensions(this.ITEM_WIDTH, this.ITEM_HEIGHT);
                viewHolder = new ViewHolder(gifView);
                break;
            case VIEW_TYPE_VIDEO:
                ToggleNumberedVideoView videoView = new ToggleNumberedVideoView(parent.getContext());
                videoView.setLayoutParams(params);
                videoView.setDimensions(this.ITEM_WIDTH, this.ITEM_HEIGHT);
                viewHolder = new ViewHolder(videoView);
                break;
            case VIEW_TYPE_EMPTY:
                v = new View(parent.getContext());
                v.setLayoutParams(params);
                viewHolder = new ViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onOpenAsset(final Context context, final AssetInterface asset) {
        if (asset == null) return;
        Intent i = new Intent(context, SingleImageActivity.class);
        List<String> photoAssetIds = new ArrayList<>();
        List<String> videoAssetIds = new ArrayList<>();
        int currentPosition = 0;
        int photoIdx = 0;
        int size = this.assets.size();
        for (int index = 0; index < size; index++) {
            AssetInterface a = this.assets.get(index);
            String assetId = a.getAssetId();
            if (a instanceof Photo) {
                photoAssetIds.add(assetId);
                if (asset.getAssetId().equals(assetId))
                    currentPosition = photoIdx;
            } else if (a instanceof Video) {
                videoAssetIds.add(assetId);
                if (asset.getAssetId().equals(assetId))
                    currentPosition = photoIdx;
            }
            // Advances for every asset of any type, so currentPosition is an index into
            // this.assets rather than into either id array.
            photoIdx++;
        }
        i.putExtra(States.extras.currentPosition.value(), currentPosition);
        String[] photoAssetIdsArray = new String[photoAssetIds.size()];
        photoAssetIdsArray = photoAssetIds.toArray(photoAssetIdsArray);
        String[] videoAssetIdsArray = new String[videoAssetIds.size()];
        videoAssetIdsArray = videoAssetIds.toArray(videoAssetIdsArray);
        i.putExtra(States.extras.photoIds.value(), photoAssetIdsArray);
        i.putExtra(States.extras.videoIds.value(), videoAssetIdsArray);
        i.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        context.startActivity(i);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // An exception thrown while binding is reported through ExceptionHandler instead of
        // propagating, which can leave that cell partly bound.
        try {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_VIDEO:
                    bindVideoView(holder, position);
                    break;
                case VIEW_TYPE_PHOTO:
                    bindPhotoView(holder, position);
                    break;
                case VIEW_TYPE_GIF:
                    bindGifView(holder, position);
                    break;
                case VIEW_TYPE_EMPTY:
                    // 0 is a fully transparent color, so empty cells render as blank space.
                    holder.emptyView.setBackgroundColor(0);
                    break;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    private void setPhoto(BaseImageView view, AssetInterface asset) {
        view.loadAsset(asset, BaseImageView.size.thumbnail);
    }

    /**
     * Refuses only one case: the selection is already at MAX_SELECTION and the tapped view is not
     * selected. With MAX_SELECTION 6 and six items selected, an unselected view gives false and a
     * selected one gives true, so deselecting is always possible.
     */
    private boolean shouldToggle(boolean currentViewState) {
        return !(this.selectedAssets.size() >= this.MAX_SELECTION && !currentViewState);
    }

    /**
     * Binds a video cell. Views are recycled, so clearView runs first, and the selected state and
     * number are set again from selectedAssets for this position.
     */
    private void bindVideoView(final ViewHolder holder, final int position) {
        AssetInterface asset = this.assets.get(position);
        final ToggleNumberedVideoView view = holder.getVideo();
        view.clearView();
        final Video video = (Video) asset;
        setPhoto(view, video);
        if (video.shared())
            view.showSharedImageIcon();
        final boolean state = this.selectedAssets.contains(video);
        view.setInitialState(state);
        if (state) {
            // Numbers are 1-based: the first asset in the selection shows 1.
            int num = this.selectedAssets.indexOf(video) + 1;
            view.setToggleNumber(num);
        }
        if (this.editable) {
            view.showToggle();
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View imageView) {
                    // Reads the view's state at tap time, not the state captured at bind time,
                    // because the view may have been toggled since then.
                    boolean state = view.getToggleState();
                    if (NumberedPhotoSelectionAdapter.this.shouldToggle(state)) {
                        view.toggle();
                    }
                    // The click listener hears every tap in edit mode, including taps that
                    // shouldToggle refused.
                    if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                        NumberedPhotoSelectionAdapter.this.mClickListener.onItemClick(imageView, position);
                    }
                }
            });
        } else {
            view.hideToggle();
            // Outside edit mode this adapter is the view's open-asset listener, which leads to
            // onOpenAsset.
            view.setOpenAssetListener(this);
            if (this.onLongClickListener != null) {
                view.setOnLongClickListener(this.onLongClickListener);
            }
        }
        // Long press goes to mClickListener, unless a long-click listener was set and the adapter
        // is not in edit mode. It returns false when no listener is set, so the press is not
        // consumed.
        if (this.editable || this.onLongClickListener == null)
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View imageView) {
                if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                    LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                    return NumberedPhotoSelectionAdapter.this.mClickListener.onItemLongClick(imageView, position, holder);
                }
                return false;
            }
        });
        view.setOnToggleClickListener(toggled -> {
            // On select, the asset is appended and numbered by its place in the list. On deselect,
            // a full rebind is needed because every asset after it moves down one place and its
            // number must change.
            if (toggled) {
                NumberedPhotoSelectionAdapter.this.selectedAssets.add(video);
                int num = NumberedPhotoSelectionAdapter.this.selectedAssets.indexOf(video) + 1;
                view.setToggleNumber(num);
            } else {
                NumberedPhotoSelectionAdapter.this.selectedAssets.remove(video);
                NumberedPhotoSelectionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds a photo cell with the same steps as bindVideoView, applied to a Photo.
     */
    private void bindPhotoView(final ViewHolder holder, final int position) {
        final ToggleNumberedPhotoView view = holder.getImage();
        view.clearView();
        final Photo photo = (Photo) this.assets.get(position);
        setPhoto(view, photo);
        if (photo.shared())
            view.showSharedImageIcon();
        final boolean state = this.selectedAssets.contains(photo);
        view.setInitialState(state);
        if (state) {
            int num = this.selectedAssets.indexOf(photo) + 1;
            view.setToggleNumber(num);
        }
        if (this.editable) {
            view.showToggle();
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View imageView) {
                    boolean state = view.getToggleState();
                    if (NumberedPhotoSelectionAdapter.this.shouldToggle(state)) {
                        view.toggle();
                    }
                    if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                        NumberedPhotoSelectionAdapter.this.mClickListener.onItemClick(imageView, position);
                    }
                }
            });
        } else {
            view.hideToggle();
            view.setOpenAssetListener(this);
            if (this.onLongClickListener != null) {
                view.setOnLongClickListener(this.onLongClickListener);
            }
        }
        // Same long-press rule as the video cell: the adapter's own handler replaces the custom
        // long-click listener only in edit mode or when none was set.
        if (this.editable || this.onLongClickListener == null)
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View imageView) {
                if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                    return NumberedPhotoSelectionAdapter.this.mClickListener.onItemLongClick(imageView, position, holder);
                }
                return false;
            }
        });
        view.setOnToggleClickListener(toggled -> {
            if (toggled) {
                NumberedPhotoSelectionAdapter.this.printLogs("onToggleCallback: " + NumberedPhotoSelectionAdapter.this.selectedAssets.size());
                NumberedPhotoSelectionAdapter.this.selectedAssets.add(photo);
                int num = NumberedPhotoSelectionAdapter.this.selectedAssets.indexOf(photo) + 1;
                view.setToggleNumber(num);
            } else {
                NumberedPhotoSelectionAdapter.this.selectedAssets.remove(photo);
                NumberedPhotoSelectionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds a GIF cell. Unlike photo and video cells, outside edit mode a tap calls onOpenAsset
     * directly instead of going through an open-asset listener.
     */
    private void bindGifView(final ViewHolder holder, final int position) {
        AssetInterface asset = this.assets.get(position);
        final ToggleNumberedGIFView view = holder.getGif();
        view.clearView();
        final Photo photo = (Photo) asset;
        view.loadAsset(asset, BaseImageView.size.thumbnail);
        if (photo.shared())
            view.showSharedImageIcon();
        final boolean state = this.selectedAssets.contains(photo);
        view.setInitialState(state);
        if (state) {
            int num = this.selectedAssets.indexOf(photo) + 1;
            view.setToggleNumber(num);
        }
        if (this.editable) {
            view.showToggle();
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View imageView) {
                    boolean state = view.getToggleState();
                    if (NumberedPhotoSelectionAdapter.this.shouldToggle(state)) {
                        view.toggle();
                    }
                    if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                        NumberedPhotoSelectionAdapter.this.mClickListener.onItemClick(imageView, position);
                    }
                }
            });
        } else {
            view.hideToggle();
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View imageView) {
                    NumberedPhotoSelectionAdapter.this.onOpenAsset(imageView.getContext(), asset);
                }
            });
        }
        // Installed in every mode, so a listener given to setOnLongClickListener never reaches GIF
        // cells.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View imageView) {
                if (NumberedPhotoSelectionAdapter.this.mClickListener != null) {
                    LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                    return NumberedPhotoSelectionAdapter.this.mClickListener.onItemLongClick(imageView, position, holder);
                }
                return false;
            }
        });
        view.setOnToggleClickListener(toggled -> {
            if (toggled) {
                NumberedPhotoSelectionAdapter.this.selectedAssets.add(photo);
                int num = NumberedPhotoSelectionAdapter.this.selectedAssets.indexOf(photo) + 1;
                view.setToggleNumber(num);
            } else {
                NumberedPhotoSelectionAdapter.this.selectedAssets.remove(photo);
                NumberedPhotoSelectionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for selectRange, which finds on-screen holders through it.
        this.recyclerView = recyclerView;
    }

    /**
     * Toggles the items from positionA to positionB inclusive. Only holders that are currently
     * laid out are touched, and GIF cells are skipped because they hold neither an image view nor
     * a video view. When checkStateOfFirstPosition is set, items that are already selected stay
     * selected through enableToggle instead of flipping. Nothing happens if positionA is greater
     * than positionB.
     */
    public void selectRange(int positionA, int positionB, boolean checkStateOfFirstPosition) {
        if (this.selectedAssets.size() >= this.MAX_SELECTION) return;
        for (int i = positionA; i <= positionB; i++) {
            // recyclerView is null until onAttachedToRecyclerView has run, so the adapter must be
            // attached before this is called.
            RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                // Rechecked for each item so the loop stops as soon as the selection reaches
                // MAX_SELECTION.
                if (this.selectedAssets.size() >= this.MAX_SELECTION)
                    return;
                if (holder instanceof NumberedPhotoSelectionAdapter.ViewHolder) {
                    NumberedPhotoSelectionAdapter.ViewHolder viewHolder = (NumberedPhotoSelectionAdapter.ViewHolder) holder;
                    ToggleNumberedPhotoView image = viewHolder.getImage();
                    ToggleNumberedVideoView video = viewHolder.getVideo();
                    if (image != null) {
                        if (checkStateOfFirstPosition && image.getToggleState()) {
                            image.enableToggle();
                        } else {
                            image.toggle();
                        }
                    } else if (video != null) {
                        if (checkStateOfFirstPosition && video.getToggleState()) {
                            video.enableToggle();
                        } else {
                            video.toggle();
                        }
                    }
                }
            }
        }
    }

    public void setClickListener(AssetTimelineAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public void setCallback(AlbumViewSectionedPhotosAdapterCallback callback) {
        this.callback = callback;
    }

    private void printLogs(String s) {
    }

    /**
     * Each constructor sets exactly one view field for its cell type and leaves the others null.
     * selectRange relies on this to tell photo cells from video cells.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ToggleNumberedPhotoView image;
        ToggleNumberedGIFView gif;
        ToggleNumberedVideoView video;
        View emptyView;

        public ViewHolder(ToggleNumberedPhotoView v) {
            super(v);
            this.image = v;
        }

        public ViewHolder(ToggleNumberedVideoView v) {
            super(v);
            this.video = v;
        }

        public ViewHolder(ToggleNumberedGIFView v) {
            super(v);
            this.gif = v;
        }

        public ViewHolder(View v) {
            super(v);
            this.emptyView = v;
        }

        public ToggleNumberedPhotoView getImage() {
            return this.image;
        }

        public ToggleNumberedVideoView getVideo() {
            return this.video;
        }

        public ToggleNumberedGIFView getGif() {
            return this.gif;
        }
    }

    public interface AlbumViewSectionedPhotosAdapterCallback {
        void onToggle(boolean z);
    }
}

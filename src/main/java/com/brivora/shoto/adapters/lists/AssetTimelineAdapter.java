/*
 * Turns a PhotoAdapterData into one flat positionList and shows it as a grid of category headers,
 * photo, GIF and video cells, blank filler cells and an optional trailing footer.
 * calculateItemCount builds the list, getItemViewType maps each entry's runtime type to a view
 * type, and onCreateViewHolder and onBindViewHolder build and fill the cells. Cell toggles and
 * header toggles share one selection set, selectedAssets. A cell toggle refreshes the nearest
 * header above it so the header's toggle state is redrawn. Until setData runs, positionList is
 * empty and the adapter shows nothing; edits to the data rebuild the list and re-append the footer
 * if it was present.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.footer.AlbumFooterModal;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.fastscroll.SectionTitleProvider;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.OpenAssetHelper;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.ToggleListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.images.contracts.ToggleGalleryItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

//VERY IMPORTANT AS IT CALCULATES AND SETS THE ITEMS
public class AssetTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider, OpenAssetInterface {

    AlbumFooterModal albumFooterModal;
    Context context;
    int colorWhite;
    /**
     * View type codes returned by getItemViewType; VIEW_TYPE_EMPTY covers both null padding
     * entries and any entry of an unrecognised type.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_GIF = 4;
    public static final int VIEW_TYPE_FOOTER = 100;
    public static final int VIEW_TYPE_EXPANDABLE_HEADER = 3;
    /**
     * Source of the ordered category keys and the per-key asset lists that calculateItemCount
     * flattens; most methods dereference it without a null check, so it must be set first.
     */
    private PhotoAdapterData photoAdapterData;

    private String envelopeId = null;
    private boolean reversePhotoIds = true;
    private List<String> albumsIdsReceived = new ArrayList<>();
    private HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    private boolean showReceived = true;
    /**
     * Stored by setAttachSunSetFooter; no other method reads this flag.
     */
    boolean attachSunSetFooter = false;

    private ItemClickListener mClickListener;
    private View.OnLongClickListener onLongClickListener;

    /**
     * Selection shared by every cell and header in the grid; it is cleared when edit mode ends and
     * when items are removed in bulk.
     */
    private SetNotifier<AssetInterface> selectedAssets;

    private ReceivedPhotoOnClickInterface onClickInterface;

    /**
     * Default cell size comes from the small image size; setDimentions replaces it, but only views
     * created afterwards by onCreateViewHolder pick up the new values.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();

    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    public void setDimentions(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    private RecyclerView recyclerView;

    /**
     * Static, so edit mode is one flag shared by every instance of this adapter, even though
     * setEditable writes it through this.
     */
    public static boolean editable = false;

    public void setEditable(boolean editable) {
        // Returns early when the mode is unchanged, so the selection clear, rebind and event below
        // happen only on a real transition.
        if (this.editable == editable) {
            return;
        }

        this.editable = editable;

        // Leaving edit mode drops the whole selection; entering it keeps whatever is already
        // selected.
        if (!editable) {
            selectedAssets.clear();
        }

        // A full rebind is needed because each bind method decides from editable whether to show
        // toggles and which click listener to install.
        notifyDataSetChanged();

        // The event carries the new mode; true is posted on entering edit mode and false on
        // leaving it.
        DisableViewPagerEvent event = new DisableViewPagerEvent(editable);

        EventBus.getDefault().post(event);
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnDataChangedListener(ListDataChangedInterface listener) {
        // A null listener is ignored, so the callback set earlier stays in place.
        if (listener != null) selectedAssets.setCallback(listener);

    }

    public AssetTimelineAdapter() {

        // Stable ids are switched on, and getItemId supplies the adapter position as each id.
        super.setHasStableIds(true);

        // Starts empty so getItemCount returns 0 before any data arrives.
        this.positionList = new ArrayList<>();

        this.selectedAssets = new SetNotifier<>();

    }


    public Set<AssetInterface> getSelectedList() {

        // Returns the live selection set itself, so callers see later changes and their own edits
        // change the adapter's selection.
        return this.selectedAssets;

    }

    /**
     * Removes the given assets from every category list in the shared asset hash, clears the
     * selection, and rebuilds positionList. Null assets or missing data make it a no-op.
     */
    public void removedItems(Set<AssetInterface> assets) {
        if (assets != null && photoAdapterData != null) {

            HashArrayList<Object, AssetInterface> positions = photoAdapterData.getAssetHash();

            for (Object position : positions.keySet()) {

                List<AssetInterface> assetIds = positions.get(position);

                assetIds.removeAll(assets);

            }

            selectedAssets.clear();

            // The footer check must happen before calculateItemCount, because the rebuilt list
            // never contains the footer; attachFooter then re-appends it.
            boolean hadFooter = albumFooterModal != null && positionList.contains(albumFooterModal);
            calculateItemCount();
            if (hadFooter) attachFooter();
            notifyDataSetChanged();

        }
    }

    /**
     * Removes one asset from every category list, but rebuilds and redraws only when the asset was
     * in the current positionList. Unlike removedItems, it leaves the selection untouched.
     */
    public void removeItem(AssetInterface asset) {
        if (asset != null && photoAdapterData != null) {

            HashArrayList<Object, AssetInterface> positions = photoAdapterData.getAssetHash();

            for (Object position : positions.keySet()) {

                List<AssetInterface> assetIds = positions.get(position);

                assetIds.remove(asset);

            }

            // indexOf is checked against the old list, which has not been rebuilt yet, so -1 means
            // the asset was never shown and no redraw is done.
            int index = positionList.indexOf(asset);
            if (index > -1) {
                boolean hadFooter = albumFooterModal != null && positionList.contains(albumFooterModal);
                calculateItemCount();
                if (hadFooter) attachFooter();
                notifyDataSetChanged();
            }

        }
    }


    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public void reversePhotoIds(boolean shouldReverse) {
        this.reversePhotoIds = shouldReverse;
    }

    public PhotoAdapterData getData() {
        return this.photoAdapterData;
    }

    /**
     * Replaces the data and rebuilds positionList from scratch; any footer in the old list is
     * dropped, and this overload does not re-add it.
     */
    public void setData(PhotoAdapterData photoAdapterData) {

        this.photoAdapterData = photoAdapterData;

        calculateItemCount();

        notifyDataSetChanged();

    }

    protected List<Object> positionList;

    public List<Object> getPositionList() {
        return positionList;
    }


    /**
     * Stores the received-album context later passed to OpenAssetHelper. Null lists are replaced
     * with empty collections, and a footer is always appended after the data is set.
     * showReceivedAlbums is unboxed, so passing null throws a NullPointerException.
     */
    public void setData(PhotoAdapterData data, Boolean showReceivedAlbums, ReceivedPhotoOnClickInterface onClickInterface, List<String> albumsIdsReceived, HashArrayList<String, String> sharedAlbumIdToFriendIdsHash) {
        this.showReceived = showReceivedAlbums;
        this.onClickInterface = onClickInterface;

        this.albumsIdsReceived = albumsIdsReceived;
        if (this.albumsIdsReceived == null) {
            this.albumsIdsReceived = new ArrayList<>();
        }

        this.sharedAlbumIdToFriendIdsHash = sharedAlbumIdToFriendIdsHash;
        if (this.sharedAlbumIdToFriendIdsHash == null) {
            this.sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
        }

        setData(data);
        attachFooter();
    }


    /**
     * Date label for the fast-scroll bubble: the asset's own startedAt, or for a header, padding,
     * or footer entry the startedAt of a neighbouring asset.
     */
    @Override
    public String getSectionTitle(int position) {
        Object object = positionList.get(position);
        String startedAt = "";
        if (object instanceof Photo) {
            Photo p = (Photo) object;
            startedAt = p.startedAt;
        } else if (object instanceof Video) {
            Video v = (Video) object;
            startedAt = v.startedAt;
        } else {
            // take the element before or after, whichever is available, and get the date from there
            Object next = (position > 0) ? positionList.get(position - 1) : ((position == 0 && positionList.size() > 1) ? positionList.get(position + 1) : null);
            if (next != null) {

                if (next instanceof Photo) {
                    startedAt = ((Photo) next).startedAt;
                } else if (next instanceof Video) {
                    startedAt = ((Video) next).startedAt;
                } else {
                    startedAt = "";
                }

            }
        }
        // The pattern yields a month, day and two-digit year; the doubled single quotes put a
        // literal apostrophe before the year.
        return TimeUtil.formatDate(TimeUtil.stringToDate(startedAt), "MMM dd ''yy");
    }

    /**
     * Rebuilds positionList category by category: the category key, then its assets in order, then
     * null entries that fill out the category's last grid row. pos is counted but never read. Each
     * ordered category must have a list in the asset hash, or assets.size() throws.
     */
    protected void calculateItemCount() {

        positionList = new ArrayList<>();

        int pos = 0;

        for (Object key : photoAdapterData.getOrderedCategories()) {

            positionList.add(key);
            pos++;

            List<AssetInterface> assets = photoAdapterData.getAssetHash().get(key);

            for (int i = 0; i < assets.size(); i++) {
                AssetInterface asset = assets.get(i);
                positionList.add(asset);
                pos++;
            }

            int positionsCount = assets.size();

            // The column count is divided by, so it must be non-zero or the integer division
            // throws an ArithmeticException.
            int columnsCount = Util.getNumberOfGridColumns();

            int columnPositionConsumedCount = positionsCount / columnsCount;

            // Rounds the row count up. For example, with 7 assets and 3 columns, 7 / 3 = 2 and 7 %
            // 3 = 1 > 0, so 3 rows are used; 3 * 3 - 7 = 2 null cells are added. With 0 assets,
            // there are 0 rows and no padding, so only the header is listed.
            if ((float) positionsCount % columnsCount > 0) {
                // +1 because I will already be on the next row
                columnPositionConsumedCount = 1 + columnPositionConsumedCount;
            }

            // fill the last row of the category with empty cells
            int paddingCount = (columnPositionConsumedCount * columnsCount) - positionsCount;

            for (int fakeIndex = 0; fakeIndex < paddingCount; fakeIndex++) {
                positionList.add(null);
                pos++;
            }

        }

    }

    // total number of items
    @Override
    public int getItemCount() {

        return positionList.size();

    }

    @Override
    public int getItemViewType(int position) {

        // The runtime class of the entry decides the type: category keys are String or Long,
        // padding entries are null, and the footer is an AlbumFooterModal. A null entry matches no
        // instanceof test and falls through to VIEW_TYPE_EMPTY.
        Object data = positionList.get(position);

        if (data instanceof Photo) {

            Photo photo = (Photo) data;

            // A Photo whose media type is GIF gets its own cell type; every other Photo is a plain
            // photo cell.
            if (photo.mediaType(States.mediaType.gif).booleanValue()) {
                return VIEW_TYPE_GIF;
            } else {
                return VIEW_TYPE_PHOTO;
            }

        }

        if (data instanceof Video) {
            return VIEW_TYPE_VIDEO;
        }

        if (data instanceof String || data instanceof Long) {
            return VIEW_TYPE_EXPANDABLE_HEADER;
        }

        if (data instanceof AlbumFooterModal) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_EMPTY;
    }

    // creates the cell view for each view type
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        // The photo, video, GIF and empty cells share these params and get the fixed ITEM_HEIGHT;
        // header and footer views get no params here.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        layoutParams.height = ITEM_HEIGHT;

        switch (viewType) {
            case VIEW_TYPE_PHOTO: {
                // The variable's static type picks the matching ViewHolder constructor at compile
                // time, which is how only the image field gets set for this holder.
                ToggleGalleryPhotoView photoView = new ToggleGalleryPhotoView(parent.getContext());

                photoView.setLayoutParams(layoutParams);
                photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

                viewHolder = new ViewHolder(photoView);
                break;
            }

            case VIEW_TYPE_VIDEO: {

                ToggleGalleryVideoView videoView = new ToggleGalleryVideoView(parent.getContext());
                videoView.setLayoutParams(layoutParams);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                viewHolder = new ViewHolder(videoView);
                break;
            }

            case VIEW_TYPE_GIF: {
                ToggleGalleryGIFView gifView = new ToggleGalleryGIFView(parent.getContext());

                gifView.setLayoutParams(layoutParams);
                gifView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

                viewHolder = new ViewHolder(gifView);
                break;
            }

            case VIEW_TYPE_EXPANDABLE_HEADER: {
                ToggleListHeaderView headerView = new ToggleListHeaderView(parent.getContext());
                viewHolder = new ViewHolder(headerView);

                break;
            }

            case VIEW_TYPE_FOOTER: {

                FrameLayout frameLayout = new FrameLayout(parent.getContext());
                viewHolder = new FooterViewHolder(frameLayout);


                break;
            }

            case VIEW_TYPE_EMPTY: {
                // A plain View goes through ViewHolder(View), so for a filler cell only emptyView
                // is set.
                View view = new View(parent.getContext());
                view.setLayoutParams(layoutParams);

                viewHolder = new ViewHolder(view);

                break;
            }

        }

        return viewHolder;

    }

    @Override
    public void onOpenAsset(Context context, AssetInterface asset) {

        // Hands the helper the whole flattened list and asset hash, plus every asset and the
        // received-album context, along with a new empty HashArrayList.
        OpenAssetHelper.openAsset(context, asset, this.albumsIdsReceived, this.sharedAlbumIdToFriendIdsHash, this.showReceived, this.onClickInterface, positionList, new HashArrayList<>(), this.photoAdapterData.getAssetHash(), this.reversePhotoIds, this.envelopeId, photoAdapterData.getAllAssets());

    }


    // binds the data to the view of each cell
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object data = positionList.get(position);
        // The background is reset on every bind because holders are recycled. colorWhite stays 0
        // until onAttachedToRecyclerView resolves it.
        holder.itemView.setBackgroundColor(colorWhite);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_PHOTO: {

                bindPhotoView((ViewHolder) holder, position);
                break;
            }

            case VIEW_TYPE_VIDEO: {

                bindVideoView((ViewHolder) holder, position);
                break;
            }

            case VIEW_TYPE_GIF: {

                bindGifView((ViewHolder) holder, position);

                break;
            }

            case VIEW_TYPE_EXPANDABLE_HEADER: {

                bindExpandableHeaderView((ViewHolder) holder, data, position);
                break;
            }

            case VIEW_TYPE_FOOTER: {

                // The cast holds because onCreateViewHolder builds a FooterViewHolder for
                // VIEW_TYPE_FOOTER; each other branch casts to this adapter's ViewHolder for the
                // same reason.
                bindFooterView((FooterViewHolder) holder, data);


                break;
            }

            case VIEW_TYPE_EMPTY: {
                ((ViewHolder) holder).emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
                break;
            }
        }
    }


    /**
     * Gives position 0 a 53dp top inset and clears padding on all other positions; no bind path in
     * this adapter calls it.
     */
    private void setPadding(View itemView, int position) {
        if (position == 0) {
            itemView.setPadding(0, Util.dpToPx(53), 0, 0);
        } else {
            itemView.setPadding(0, 0, 0, 0);
        }
    }

    private void setPhoto(BaseImageView photoView, AssetInterface asset) {
        photoView.loadAsset(asset, BaseImageView.size.thumbnail);
    }

    /**
     * The cast to Video holds because getItemViewType returns VIEW_TYPE_VIDEO only for Video
     * entries. clearView runs first so a recycled cell drops the previous asset's state before the
     * new one loads.
     */
    private void bindVideoView(ViewHolder holder, int position) {

        AssetInterface asset = (AssetInterface) positionList.get(position);

        ToggleGalleryVideoView videoView = holder.video;

        videoView.clearView();

        Video video = (Video) asset;
        setPhoto(videoView, video);

        if (video.shared()) {
            videoView.showSharedImageIcon();
        }

        bindToggleGalleryItemView(videoView, video, position, holder);

    }

    /**
     * Installs selection and click wiring common to all three asset cell types. The initial toggle
     * state is read from selectedAssets, so a recycled cell shows its new asset's selection, not
     * the old one's. In edit mode a tap flips the toggle; otherwise taps open the asset through
     * onOpenAsset.
     */
    private void bindToggleGalleryItemView(ToggleGalleryItemView toggleGalleryItemView, AssetInterface asset, int position, ViewHolder holder) {

        toggleGalleryItemView.setInitialState(selectedAssets.contains(asset));
        toggleGalleryItemView.setOnToggleClickListener(isCheckd -> {
            if (isCheckd) {
                selectedAssets.add(asset);
            } else {
                selectedAssets.remove(asset);
            }

            //IF A PHOTO IS SELECTED FOR THE CELL IN THE TIMELINE, THEN AUTOMATICALLY UPDATE THE COUNT AND TOGGLE ON THE HEADER
            notifyHeaderItemChanged(position);

        });

        if (editable) {

            toggleGalleryItemView.showToggle();

            toggleGalleryItemView.setOnClickListener(v -> {

                toggleGalleryItemView.toggle();

                if (mClickListener != null) {
                    mClickListener.onItemClick(v, position);
                }

            });

            toggleGalleryItemView.setOnToggleClickListener(isCheckd -> {
                if (isCheckd) {
                    selectedAssets.add(asset);
                } else {
                    selectedAssets.remove(asset);
                }

                //IF A PHOTO IS SELECTED FOR THE CELL IN THE TIMELINE, THEN AUTOMATICALLY UPDATE THE COUNT AND TOGGLE ON THE HEADER
                notifyHeaderItemChanged(position);

            });

        } else {

            toggleGalleryItemView.hideToggle();

            toggleGalleryItemView.setOpenAssetListener(this);

        }

        // Long clicks are forwarded only when a click listener is set. The returned boolean tells
        // Android whether the long click was consumed, and false lets it go on.
        toggleGalleryItemView.setOnLongClickListener(v -> {

            if (mClickListener != null) {
                LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                return mClickListener.onItemLongClick(v, position, holder);
            }
            return false;
        });

    }


    /**
     * Binds a GIF cell. It sets its own listeners first and then calls bindToggleGalleryItemView,
     * whose later calls replace the toggle, click and long-click listeners on the same view.
     */
    private void bindGifView(ViewHolder holder, int position) {

        AssetInterface asset = (AssetInterface) positionList.get(position);

        ToggleGalleryGIFView gifView = holder.gif;

        gifView.clearView();

        Photo photo = (Photo) asset;
        gifView.loadAsset(asset, BaseImageView.size.thumbnail);

        if (photo.shared()) {

            gifView.showSharedImageIcon();
        }

        // bind each new selected state here
        gifView.setInitialState(selectedAssets.contains(photo));


        if (editable) {

            gifView.showToggle();

            gifView.setOnClickListener(v -> {


                gifView.toggle();

                if (mClickListener != null) {
                    mClickListener.onItemClick(v, position);
                }

            });

            gifView.setOnToggleClickListener(isChecked -> {

                if (isChecked) {
                    selectedAssets.add(photo);
                } else {
                    selectedAssets.remove(photo);
                }

                notifyHeaderItemChanged(position);

            });

        } else {

            gifView.hideToggle();

            // Outside edit mode, a tap opens the asset directly with the view's own context.
            gifView.setOnClickListener(v -> onOpenAsset(v.getContext(), asset));
        }

        gifView.setOnLongClickListener(v -> {

            if (mClickListener != null) {
                LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                return mClickListener.onItemLongClick(v, position, holder);
            }
            return false;
        });

        bindToggleGalleryItemView(gifView, photo, position, holder);


    }

    /**
     * Binds a plain photo cell the same way bindToggleGalleryItemView does, with the selection
     * state, edit-mode toggle or open-asset listener, and long-click forwarding written out
     * inline.
     */
    private void bindPhotoView(ViewHolder holder, int position) {

        ToggleGalleryPhotoView photoView = holder.image;

        photoView.clearView();

        // get the asset from position
        Photo photo = (Photo) positionList.get(position);

        setPhoto(photoView, photo);

        if (photo.shared()) {
            photoView.showSharedImageIcon();
        }

        photoView.setInitialState(selectedAssets.contains(photo));

        if (editable) {

            photoView.showToggle();

            photoView.setOnClickListener(v -> {

                photoView.toggle();

                if (mClickListener != null) {
                    mClickListener.onItemClick(v, position);
                }

            });

            photoView.setOnToggleClickListener(isAdded -> {

                if (isAdded) {
                    selectedAssets.add(photo);
                } else {
                    selectedAssets.remove(photo);
                }

                notifyHeaderItemChanged(position);

            });

        } else {

            photoView.hideToggle();

            photoView.setOpenAssetListener(this);

        }

        photoView.setOnLongClickListener(v -> {
            if (mClickListener != null) {
                LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                return mClickListener.onItemLongClick(v, position, holder);
            }
            return false;
        });

    }


    /**
     * Fills a category header with its label and asset count, plus a toggle that selects or clears
     * the whole category. A Long key is formatted as a date; a String key is shown as is, except
     * the reserved key "new_assets", which shows a localised label.
     */
    private void bindExpandableHeaderView(ViewHolder holder, Object obj, int position) {


        ToggleListHeaderView toggleListHeaderView = holder.headerView;

        toggleListHeaderView.resetElement();

        String text = "";

        if (obj instanceof Long) {
            text = TimeUtil.formatDateFromISOString((long) obj, true);
        } else if (obj instanceof String) {
            text = (String) obj;

            if (text.equals("new_assets")) {
                text = Util.getString(R.string._new);
            }
        }


        HashArrayList<Object, AssetInterface> assetsHash = photoAdapterData.getAssetHash();

        // The count excludes padding cells because it reads the category's asset list, not
        // positionList. A key with no list gets 0, and no count is set.
        int count = assetsHash.get(obj) != null ? assetsHash.get(obj).size() : 0;


        toggleListHeaderView.setText(text);

        //Item could have zero elements
        if (count > 0) {
            toggleListHeaderView.setCount(count);
        }

        // containsAll, addAll and removeAll below need this list to be non-null, so a header key
        // must map to an asset list.
        List<AssetInterface> list = photoAdapterData.getAssetHash().get(obj);

        toggleListHeaderView.setToggleState(selectedAssets.containsAll(list));

        toggleListHeaderView.setToggleListener(isAdded -> {
            if (isAdded) {
                selectedAssets.addAll(list);
            } else {
                selectedAssets.removeAll(list);
            }

            // Redraws the asset cells that follow the header. For example, a header at 10 with 4
            // assets refreshes positions 11 to 14; the padding cells after them are not refreshed.
            this.notifyItemRangeChanged(position + 1, list.size());
        });

        if (editable) {
            toggleListHeaderView.showToggle();
        } else {
            toggleListHeaderView.hideToggle();
        }


    }

    /**
     * Walks backward from the given position to the first String or Long entry, which is the
     * header of that cell's category. For example, with a header at 0 and assets at 1 to 4,
     * starting at 3 checks 3, 2, 1, then finds 0.
     */
    private void notifyHeaderItemChanged(int position) {

        //SEARCH FOR HEADER AND MAKE NECESSARY UPDATES FOR HEADER

        int headerPosition = -1;

        for (int j = position; j >= 0; j--) {
            if (positionList.get(j) instanceof Long || positionList.get(j) instanceof String) {
                headerPosition = j;
                break;
            }
        }

        // Nothing is redrawn if no header lies at or above the position.
        if (headerPosition > -1) notifyItemChanged(headerPosition);

    }

    private void bindFooterView(FooterViewHolder holder, Object o) {
        // Passes the total item count, including the footer entry itself.
        holder.bindFooterView(getItemCount());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for selectRange, which calls a method on it with no null check, so the adapter must
        // be attached before selectRange is used.
        this.recyclerView = recyclerView;
        colorWhite = ContextCompat.getColor(recyclerView.getContext(), R.color.white);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // toggles the visible asset cells between start and end
    public void selectRange(int start, int end, boolean onlyShowSelected) {

        for (int i = start; i <= end; i++) {
            // get the view holder
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) holder;
                    ToggleGalleryPhotoView img = vh.getImage();
                    ToggleGalleryVideoView vid = vh.getVideo();
                    ToggleGalleryGIFView gif = vh.getGif();
                    // Holders for headers and filler cells have all three asset view fields null,
                    // so they are skipped here.
                    if (!(img != null || vid != null || gif != null)) continue;
                    if (!(positionList.get(i) instanceof AssetInterface)) continue;
                    AssetInterface asset = (AssetInterface) positionList.get(i);
                    if (asset != null) {
                        if (img != null) {
                            if (onlyShowSelected && img.getToggleState()) {
                                img.enableToggle();
                            } else {
                                img.toggle();
                            }
                        } else if (gif != null) {
                            if (onlyShowSelected && gif.getToggleState()) {
                                gif.enableToggle();
                            } else {
                                gif.toggle();
                            }
                        } else {
                            if (onlyShowSelected && vid.getToggleState()) {
                                vid.enableToggle();
                            } else {
                                vid.toggle();
                            }
                        }
                    }

                }
            }
        }

    }

    public void setAttachSunSetFooter(boolean attach) {
        attachSunSetFooter = attach;
    }

    /**
     * Appends a new footer at the end of positionList unless the current footer object is already
     * in it. The list is edited directly, so a later calculateItemCount drops it again.
     */
    public void attachFooter() {


        if (albumFooterModal != null && this.positionList.contains(albumFooterModal)) {
            return;
        }

        albumFooterModal = new AlbumFooterModal();

        positionList.size();

        positionList.add(albumFooterModal);

        notifyDataSetChanged();


    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position itself, so after a rebuild an id follows the slot, not
        // the asset in it.
        return position;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        ToggleListHeaderView headerView;
        ToggleGalleryPhotoView image;
        ToggleGalleryVideoView video;
        ToggleGalleryGIFView gif;
        View emptyView;


        public ViewHolder(ToggleGalleryPhotoView itemView) {
            super(itemView);
            image = itemView;
        }

        public ViewHolder(ToggleGalleryVideoView itemView) {
            super(itemView);
            video = itemView;
        }

        public ViewHolder(ToggleGalleryGIFView itemView) {
            super(itemView);
            gif = itemView;
        }

        public ViewHolder(ToggleListHeaderView toggleHeaderView) {

            super(toggleHeaderView);

            headerView = toggleHeaderView;

        }

        public ViewHolder(View view) {
            super(view);

            emptyView = view;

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

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder);
    }

}

/*
 * Feeds a RecyclerView grid of an album's photos, GIFs and videos grouped under section headings,
 * with an optional matched-users banner row at the top and an optional album footer row at the
 * end. setData takes the album and a PhotoAdapterData, and calculateItemCount flattens its ordered
 * headings and per-heading asset lists into positionList, padding sections with null fillers to
 * whole grid rows and adding an expand-row key for long sections. getItemViewType maps each
 * positionList entry to a view type by its runtime type, and the bind methods wire each cell to
 * the shared selectedAssets set, which edit mode, header toggles, select-all and range selection
 * all change. Expanding or collapsing a section swaps its itemCountMap entry and rebuilds
 * positionList, so the footer has to be re-appended after such a rebuild. Tapping an asset outside
 * edit mode opens SingleImageActivity with the ids gathered from the rows in display order.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.footer.AlbumFooterModal;
import com.brivora.shoto.feature.footer.AlbumFooterView;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GIFAnimationCompleteCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ScrollPositionInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.ExpandFilterView;
import com.brivora.shoto.views.MatchedAlbumUsersView;
import com.brivora.shoto.views.ToggleListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.quickscroll.Scrollable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements ScrollPositionInterface and Scrollable for the quick-scroll bar, and
 * OpenAssetInterface so photo and video cells can hand taps back to onOpenAsset.
 */
public class AlbumViewSectionedPhotosAdapter extends RecyclerView.Adapter<AlbumViewSectionedPhotosAdapter.ViewHolder> implements ScrollPositionInterface, Scrollable, OpenAssetInterface {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder, so each must stay distinct; VIEW_TYPE_EMPTY covers null filler rows and
     * any entry of a type not matched there.
     */
    static final int VIEW_TYPE_EMPTY = 0;
    static final int VIEW_TYPE_PHOTO = 1;
    static final int VIEW_TYPE_VIDEO = 2;
    public static final int VIEW_TYPE_LIST_HEADER = 3;
    public static final int VIEW_TYPE_EXPANDABLE_VIEW = 6;
    public static final int VIEW_TYPE_MATCHED_USERS_VIEW = 7;
    public static final int VIEW_TYPE_FOOTER = 100;

    /**
     * GIF photos get their own view type, chosen in getItemViewType before the plain photo type is
     * returned.
     */
    private final int VIEW_TYPE_GIF = 8;
    /**
     * Source of headings and their assets; setData must run before calculateItemCount, onOpenAsset
     * or any bind method, as they all read it without a null check.
     */
    private PhotoAdapterData photoAdapterData;
    private AssetTimelineAdapter.ItemClickListener mClickListener;
    /**
     * Cell size defaults to the small image size; setDimentions replaces both values, but only
     * cells created afterwards in onCreateViewHolder pick up the new size.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    /**
     * Passed to the matched-users view, and when it is an Album its albumId goes to
     * SingleImageActivity in onOpenAsset.
     */
    private AlbumInterface album;
    /**
     * isTimeFilter ends up true for both the time and lastAdded types; isLastAdded alone drops
     * heading rows and moves all padding to the end of the list.
     */
    private boolean isTimeFilter = false, isLastAdded = false;
    /**
     * Captured in onAttachedToRecyclerView; selectRange needs it to find bound cells, so it cannot
     * run before the adapter is attached.
     */
    private RecyclerView recyclerView;
    private View.OnLongClickListener onLongClickListener;
    /**
     * A non-empty value puts the adapter in envelope mode: photo and video cells hide the shared
     * icon, and the id is sent to SingleImageActivity when the album is not an Album.
     */
    private String envelopeId = null;
    /**
     * Defaults to true, so the reverse extra is added to the viewer intent unless
     * reversePhotoIds(false) is called.
     */
    private boolean reversePhotoIds = true;
    private boolean editable = false;
    /**
     * When true, calculateItemCount puts the matched-users banner first; loadPhotos stays false
     * until the banner's animation completes, and until then the banner is the only row.
     */
    private boolean shouldShowMatchedUsers = false;
    boolean loadPhotos;
    private View.OnClickListener addButtonListener = null;
    ListDataChangedInterface dataChangedListener = null;
    /**
     * Created once by attachFooter and kept as the last row of positionList; rebuilds in setData
     * and the expand handler put it back at the end.
     */
    private AlbumFooterModal albumFooterModal;
    private int albumFooterType;
    AlbumViewSectionedPhotosAdapterCallback callback;
    private boolean disableDisappearingShare = false;
    /**
     * Copy shown in the matched-users banner, filled by setCopies; give appears in the banner's
     * photo count text.
     */
    String headerTitle="", headerSubtitle = "";
    int give, get, iconType=0;
    SpannableString headerMessage;




    /**
     * One layout params instance shared by every footer wrapper, filling the width and gravitating
     * to the bottom.
     */
    FrameLayout.LayoutParams albumLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

    /**
     * Rows in display order: headers (Long or String), assets, null fillers and special row keys.
     */
    protected List<Object> positionList;
    /**
     * Per heading, the wrapper whose getPhotoCount caps how many assets calculateItemCount lays
     * out for that section; it is left empty for the time and lastAdded types.
     */
    private HashMap<Object, Util.ExpandFilterWrapper> itemCountMap;
    /**
     * Ids of sections the user has expanded, read to restore the expand row's state on rebind;
     * setData replaces it, so new data starts with every section collapsed.
     */
    private Set<Object> expandedList;

    /**
     * Shared selection set; once setOnDataChangedListener supplies a listener, the set reports its
     * changes to it.
     */
    private SetNotifier<AssetInterface> selectedAssets;
    private List<Model> matchedFriends;
    private SetNotifier<Model> selectedMatchedFriends;


    /**
     * Row key for the matched-users banner; getItemViewType matches it by equality.
     */
    private static final String MATCHED_USERS_VIEW = "MATCHED_USERS_VIEW";
    private int containerHeight;

    /**
     * Sets the cell size used by onCreateViewHolder; call before cells are created for it to reach
     * all of them.
     */
    public void setDimentions(int width, int height) {
        this.ITEM_WIDTH = width;
        this.ITEM_HEIGHT = height;
    }

    /**
     * Stable ids are enabled here, with getItemId returning the row index; positionList starts
     * empty, so setData is needed before any row appears.
     */
    public AlbumViewSectionedPhotosAdapter() {
        super();
        setHasStableIds(true);
        positionList = new ArrayList<>();
        itemCountMap = new HashMap<>();
        selectedAssets = new SetNotifier<>();
        matchedFriends = new ArrayList<>();
        selectedMatchedFriends = new SetNotifier<>();
        containerHeight = Util.deviceDimensions().y;
        loadPhotos = false;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Leaving edit mode drops the whole selection; the full refresh makes every cell show or hide
     * its toggle.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable) {
            this.selectedAssets.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Enters edit mode and adds every asset from the data to the selection, then redraws all rows.
     */
    public void setSelectAll(boolean selectAll) {
        this.editable = true;
        List<AssetInterface> assets = photoAdapterData.getAllAssets();
        this.selectedAssets.addAll(assets);
        notifyDataSetChanged();
    }

    public void setShouldShowMatchedUsers(boolean shouldShowMatchedUsers) {
        this.shouldShowMatchedUsers = shouldShowMatchedUsers;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Forwards the listener to the selection set so each add or remove reaches it; a null listener
     * leaves any earlier callback on the set in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
        if (this.dataChangedListener != null && this.selectedAssets != null) {
            this.selectedAssets.setCallback(this.dataChangedListener);
        }
    }

    /**
     * Returns the adapter's own selection set, so changes made by the caller change what the cells
     * show on their next bind.
     */
    public Set<AssetInterface> getSelectedList() {
        return this.selectedAssets;
    }


    /**
     * Removes the deleted assets from every heading's list, clears the selection and rebuilds all
     * rows, so fillers and expand rows are recomputed for the smaller sections.
     */
    public void removedItems(Set<AssetInterface> deletedAssets) {
        if (deletedAssets == null) return;
        HashArrayList<Object, AssetInterface> assetHash = photoAdapterData.getAssetHash();
        for (Object id : assetHash.keySet()) {
            assetHash.get(id).removeAll(deletedAssets);
        }
        selectedAssets.clear();
        calculateItemCount();
        notifyDataSetChanged();
    }

    /**
     * Removes the asset from every heading's list and its single row with notifyItemRemoved so the
     * removal animates; fillers and expand rows are not recalculated on this path.
     */
    public void removeItem(AssetInterface asset) {
        if (asset == null) return;
        HashArrayList<Object, AssetInterface> assetHash = photoAdapterData.getAssetHash();
        for (Object id : assetHash.keySet()) {
            assetHash.get(id).remove(asset);
        }
        int index = positionList.indexOf(asset);
        if (index > -1) {
            positionList.remove(index);
            notifyItemRemoved(index);
        }
    }



    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    /**
     * Envelope mode is any non-null, non-empty envelope id.
     */
    protected boolean isEnvelope() {
        return !TextUtils.isEmpty(envelopeId);
    }

    public void reversePhotoIds(boolean reverse) {
        this.reversePhotoIds = reverse;
    }

    /**
     * Replaces the data and rebuilds all rows. For example a type of 3 sets isLastAdded and,
     * through the merge below, isTimeFilter as well; a type of 2 sets neither, so itemCountMap is
     * rebuilt with one wrapper per heading built from the grid column count.
     */
    public void setData(AlbumInterface album, PhotoAdapterData photoAdapterData) {
        this.album = album;
        this.photoAdapterData = photoAdapterData;
        isTimeFilter = photoAdapterData.getType() == StringHeaderType.time.value();
        isLastAdded = photoAdapterData.getType() == StringHeaderType.lastAdded.value();
        isTimeFilter = isTimeFilter || isLastAdded;

        if (!isTimeFilter) {
            itemCountMap.clear();
            List<Object> keys = photoAdapterData.getOrderedCategories();
            for (Object heading : keys) {
                itemCountMap.put(heading, new Util.ExpandFilterWrapper(Util.getNumberOfGridColumns(), heading));
            }
        }
        // A fresh expanded set means every section of the new data starts collapsed.
        this.expandedList = new HashSet<>();

        calculateItemCount();
        // calculateItemCount clears positionList, so the footer is removed and re-added to keep it
        // as the last row.
        if (this.albumFooterModal != null) {
            positionList.remove(albumFooterModal);
            positionList.add(albumFooterModal);
        }
        notifyDataSetChanged();
    }



    /**
     * Replaces the banner's friend list, their selection set and the add button listener; the list
     * is read when the banner is next bound.
     */
    public void setMatchedFriends(List<Model> matchedFriends, SetNotifier<Model> selectedMatchFriends, View.OnClickListener addButtonListener) {
        this.matchedFriends = matchedFriends;
        this.selectedMatchedFriends = selectedMatchFriends;
        this.addButtonListener = addButtonListener;
    }

    /**
     * Same as the three-argument form, but keeps the add button listener set earlier.
     */
    public void setMatchedFriends(List<Model> matchedFriends, SetNotifier<Model> selectedMatchFriends) {
        this.matchedFriends = matchedFriends;
        this.selectedMatchedFriends = selectedMatchFriends;
    }

    public void setCounts(int give, int get) {
        this.give = give;
        this.get = get;
    }

    public void setCopies(String headerTitle, String headerSubtitle, SpannableString headerMessage, int type) {
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubtitle;
        this.headerMessage = headerMessage;
        this.iconType = type;
    }

    /**
     * Quick-scroll label for a row, built from the asset's startedAt string and shown like "Mar 05
     * '21", since the doubled quote in the pattern prints one apostrophe; rows that are neither
     * Photo nor Video pass an empty string to the parser.
     */
    @Override
    public String getIndicatorForPosition(int childPosition, int itemCount) {
        Object asset = positionList.get(childPosition);
        String startedAt = "";
        if (asset instanceof Photo) {
            Photo photo = (Photo) asset;
            startedAt = photo.startedAt;
        }
        else if (asset instanceof Video) {
            Video video = (Video) asset;
            startedAt = video.startedAt;
        }
        return TimeUtil.formatDate(TimeUtil.stringToDate(startedAt), "MMM dd ''yy");
    }

    @Override
    public int getScrollPosition(int childrenCount, int itemCount) {
        return childrenCount;
    }

    @Override
    public String getScrollDate() {
        return null;
    }

    /**
     * Rebuilds positionList from photoAdapterData in heading order: optional banner, then per
     * heading its header, visible assets, null fillers and expand row. Callers follow it with a
     * notify call, and any footer has to be appended afterwards.
     */
    protected void calculateItemCount() {
        positionList.clear();
        if (this.shouldShowMatchedUsers) {
            positionList.add(MATCHED_USERS_VIEW);
            // With the banner on and photos not yet loaded, the list holds only the banner row
            // until the banner's animation callback sets loadPhotos.
            if (!loadPhotos) return;
        }
        int index = 0;
        List<Object> keys = photoAdapterData.getOrderedCategories();
        for (Object heading : keys) {
            // lastAdded lists carry no heading rows, so all assets flow as one continuous grid.
            if (!isLastAdded) {
                positionList.add(heading);
            }
            List<AssetInterface> assets = photoAdapterData.getAssetHash().get(heading);
            Util.ExpandFilterWrapper expandFilterWrapper = itemCountMap.get(heading);
            // A heading with no asset list ends the whole build here, so later headings and the
            // lastAdded padding are not added.
            if ( assets == null) return;

            // Time types show every asset of the heading; other types are capped by the section's
            // wrapper, and the min keeps the count within the list size.
            int itemCount = assets.size();
            if (!isTimeFilter && expandFilterWrapper != null) {
                itemCount = expandFilterWrapper.getPhotoCount();
            }
            itemCount = Math.min(assets.size(), itemCount);
            for (int i = 0; i < itemCount; i++) {
                AssetInterface asset = assets.get(i);
                positionList.add(asset);
                index++;
            }

            // The filler calculation uses the same capped count as the visible assets above.
            int calcSize = assets.size();
            if (!isTimeFilter && expandFilterWrapper != null) {
                if (calcSize > expandFilterWrapper.getPhotoCount()) {
                    calcSize = expandFilterWrapper.getPhotoCount();
                }
            }
            if (!isLastAdded) {
                //this is to fill last row of grid with filler.
                int size = Util.getNumberOfGridColumns();
                int count = calcSize/size;
                count = ((float)calcSize%size > 0 )?count+1:count;
                count = count*size;

                for (int i = 0; i < count-calcSize; i++) {
                    positionList.add(null);
                }
            }
            // The first asset's album id goes into the expand key; an empty section uses an empty
            // string.
            String albumId = assets.isEmpty()?"":assets.get(0).getAlbumId();
            // Only non-time sections with more assets than grid columns get an expand row, keyed
            // like "COLLAPSED_VIEW_VIEW_a1_Paris" for album a1 and heading Paris;
            // bindExpandFilterView splits this key on underscores.
            if (!isTimeFilter && assets.size() > Util.getNumberOfGridColumns()) {
                String key = "COLLAPSED_VIEW_VIEW_" + albumId + "_" + heading;
                positionList.add(key);
            }
        }

        // lastAdded pads once, after all assets: 10 assets across 4 columns round up to 12 cells,
        // giving 2 fillers.
        if (isLastAdded) {
            // last row should be filled with place holders.. to maintain GRID VIEW
            int size = Util.getNumberOfGridColumns();
            int count = index/size;
            count = ((float)index%size > 0 )?count+1:count;
            count = count*size;

            for (int i = 0; i < count-index; i++) {
                positionList.add(null);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Each positionList entry, fillers included, is one adapter row.
        return positionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the view type from the entry's runtime class; a null filler matches no instanceof
        // test and falls through to VIEW_TYPE_EMPTY.
        Object object = positionList.get(position);
        if (object instanceof Photo) {
            // check for gif
            int type = VIEW_TYPE_PHOTO;
            Photo photo = (Photo)object;
            if (photo.mediaType(States.mediaType.gif)) {
                type = VIEW_TYPE_GIF;
            }
            return type;
        }
        else if (object instanceof Video) {
            return VIEW_TYPE_VIDEO;
        }
        else if (object instanceof Long) {
            return VIEW_TYPE_LIST_HEADER;
        }
        else if (object instanceof String) {
            // Strings are expand-row keys, the banner key, or else plain text headings.
            if (((String)object).startsWith("COLLAPSED_VIEW")) {
                return VIEW_TYPE_EXPANDABLE_VIEW;
            }
            else if (object.equals(MATCHED_USERS_VIEW)) {
                return VIEW_TYPE_MATCHED_USERS_VIEW;
            }
            return VIEW_TYPE_LIST_HEADER;
        }
        else if (object instanceof AlbumFooterModal) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_EMPTY;
    }

    // creates the cell view for the given view type
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        // One params object with the current cell height, applied to photo, video, GIF and empty
        // cells; header, expand and banner views keep their own sizing.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.ITEM_HEIGHT);
        switch (viewType) {
            case VIEW_TYPE_PHOTO:
                ToggleGalleryPhotoView photoView = new ToggleGalleryPhotoView(parent.getContext());
                photoView.setLayoutParams(lp);
                photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                viewHolder = new ViewHolder(photoView);
                break;
            case VIEW_TYPE_VIDEO:
                ToggleGalleryVideoView videoView = new ToggleGalleryVideoView(parent.getContext());
                videoView.setLayoutParams(lp);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                viewHolder = new ViewHolder(videoView);
                break;
            case VIEW_TYPE_LIST_HEADER:
                ToggleListHeaderView imageHeaderView = new ToggleListHeaderView(parent.getContext());
                viewHolder = new ViewHolder(imageHeaderView);
                break;
            case VIEW_TYPE_EXPANDABLE_VIEW:
                ExpandFilterView expandFilterView = new ExpandFilterView(parent.getContext());
                viewHolder = new ViewHolder(expandFilterView);
                break;

            case VIEW_TYPE_EMPTY:
                View emptyView = new View(parent.getContext());
                emptyView.setLayoutParams(lp);
                viewHolder = new ViewHolder(emptyView);
                break;
            case VIEW_TYPE_MATCHED_USERS_VIEW:
                MatchedAlbumUsersView matchedAlbumUsersView = new MatchedAlbumUsersView(parent.getContext());
                // The disable flag is applied when the banner view is created, so changing it
                // later does not reach a banner that already exists.
                matchedAlbumUsersView.setDisableDisappearingShare(disableDisappearingShare);
                viewHolder = new ViewHolder(matchedAlbumUsersView);
                break;
            case VIEW_TYPE_FOOTER:
                // The footer sits in a wrapper frame with 250dp of top padding; it uses
                // FooterViewHolder because onBindViewHolder casts to that type for footer rows.
                FrameLayout wrapperLayout = new FrameLayout(parent.getContext());
                wrapperLayout.setLayoutParams((albumLp));
                int padding = Util.dpToPx(250);
                wrapperLayout .setPadding(0, padding, 0, 0);

                viewHolder = new FooterViewHolder(wrapperLayout);
                break;
            case VIEW_TYPE_GIF:
                ToggleGalleryGIFView gifView = new ToggleGalleryGIFView(parent.getContext());
                gifView.setLayoutParams(lp);
                gifView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                viewHolder = new ViewHolder(gifView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onOpenAsset(Context context, AssetInterface asset) {
        if (asset == null) return;
        Intent intent = new Intent(context, SingleImageActivity.class);
        //get all photos ids and send to the activity
        List<String> photoIdArray = new ArrayList<>();
        List<String> videoIdArray = new ArrayList<>();
        // index counts photos and videos together, while their ids go into separate arrays: for
        // rows photo A, video B, photo C, tapping C gives photoIds [A, C], videoIds [B] and a
        // current position of 2.
        int index = 0;
        int currentPos = 0;
        for(int i = 0; i < positionList.size(); i++) {
            Object object = positionList.get(i);
            if (object instanceof AssetInterface) {
                String assetId = ((AssetInterface) object).getAssetId();
                if (object instanceof Photo) {
                    photoIdArray.add(assetId);
                    if (asset.getAssetId().equals(assetId)) {
                        currentPos = index;
                    }
                } else if (object instanceof Video) {
                    videoIdArray.add(assetId);
                    if (asset.getAssetId().equals(assetId)) {
                        currentPos = index;
                    }
                }
                index++;
            }
            else if (object instanceof Long || object instanceof String) {
                if (object instanceof String) {
                    String heading = (String) object;
                    if (heading.startsWith("COLLAPSED_PHOTO")) {
                        heading = heading.replace("_PHOTO", "");
                    }
                    else if (heading.startsWith("COLLAPSED_VIDEO")) {
                        heading = heading.replace("_VIDEO", "");
                    }
                    Util.ExpandFilterWrapper expandFilterWrapper = itemCountMap.get(heading);
                    if (expandFilterWrapper != null && !heading.equals(object)) {
                        List<AssetInterface> assets = photoAdapterData.getAssetHash().get(expandFilterWrapper.getId());
                        for (AssetInterface item : assets) {
                            String assetId = item.getAssetId();
                            if (item instanceof Photo) {
                                photoIdArray.add(assetId);
                                if (asset.getAssetId().equals(assetId)) {
                                    currentPos = index;
                                }
                            } else if (item instanceof Video) {
                                videoIdArray.add(assetId);
                                if (asset.getAssetId().equals(assetId)) {
                                    currentPos = index;
                                }
                            }
                            index++;
                        }
                    }
                }
            }
        }


        String[] photoIds = photoIdArray.toArray(new String[photoIdArray.size()]);
        String[] videoIds = videoIdArray.toArray(new String[videoIdArray.size()]);
        intent.putExtra(States.extras.currentPosition.value(), currentPos);
        intent.putExtra(States.extras.photoIds.value(), photoIds);
        intent.putExtra(States.extras.videoIds.value(), videoIds);
        intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        // The reverse extra is only ever sent as true; with the flag off it is left out.
        if (this.reversePhotoIds) {
            intent.putExtra(States.extras.reverse.value(), true);
        }
        // An Album supplies its album id; otherwise the envelope id is sent when non-empty, so the
        // viewer gets at most one of the two.
        if (this.album != null && this.album instanceof Album) {
            intent.putExtra(States.extras.albumId.value(), ((Album) this.album).albumId);
        }
        else {
            if (this.envelopeId != null && !this.envelopeId.isEmpty()) {
                intent.putExtra(States.extras.envelopeId.value(), envelopeId);
            }
        }
        context.startActivity(intent);
    }

    // binds the data to the view in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder,  final int position) {
        LogUtil.print("-------- pos:" + position);
        try {
            Object object = positionList.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case VIEW_TYPE_PHOTO:
                    bindPhotoView(holder, position);
                    break;
                case VIEW_TYPE_VIDEO:
                    bindVideoView(holder, position);
                    break;
                case VIEW_TYPE_LIST_HEADER:
                    bindListHeaderView(holder, object, position);
                    break;
                case VIEW_TYPE_EXPANDABLE_VIEW:
                    bindExpandFilterView(holder, position);
                    break;
                case VIEW_TYPE_EMPTY:
                    holder.emptyView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case VIEW_TYPE_MATCHED_USERS_VIEW:
                    bindMatchedUsersView(holder);
                    break;
                case VIEW_TYPE_FOOTER:
                    bindFooterView((FooterViewHolder) holder, (AlbumFooterModal) object);
                    break;
                case VIEW_TYPE_GIF:
                    bindGifView(holder, position);
                    break;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Binds an expand row from its key: splitting "COLLAPSED_VIEW_VIEW_a1_Paris" on underscores
     * gives "a1" at index 3 and the section id "Paris" at index 4, or empty strings when the key
     * has fewer parts.
     */
    private void bindExpandFilterView(ViewHolder holder, int position) {
        final String tag = (String) positionList.get(position);
        final ExpandFilterView expandFilterView = holder.expandFilterView;

        String[] vals = tag.split("_");
        String value = vals.length > 3?vals[3]:"";
        final String id = vals.length > 4?vals[4]:"";

        // Keys containing SWAP get neither a state nor a click listener here.
        if (!tag.contains("SWAP")) {
            expandFilterView.showSwapButton(false);

            // Restores the expanded or collapsed look from expandedList, since a recycled expand
            // view may still show another section's state.
            if (expandedList.contains(id)) {
                expandFilterView.expandView();
            }
            else {
                expandFilterView.collapseView();
            }
            final HashArrayList<Object, AssetInterface> assetArrayHashMap = photoAdapterData.getAssetHash();
            final String idStr = id;
            expandFilterView.setViewButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whether the footer is present is read before calculateItemCount clears
                    // positionList, so it can be put back at the end after the rebuild.
                    final boolean hasFooter = albumFooterModal != null && positionList.contains(albumFooterModal);
                    if (expandFilterView.isExpanded()) {
                        expandedList.remove(idStr);
                        expandFilterView.collapseView();
                        // Collapsing swaps in a wrapper built from the column count; expanding
                        // swaps in one built from the section's full asset count, and
                        // calculateItemCount lays out the section again with the new cap.
                        itemCountMap.put(idStr, new Util.ExpandFilterWrapper(Util.getNumberOfGridColumns(), idStr));
                        calculateItemCount();
                        if (hasFooter) positionList.add(albumFooterModal);
                        notifyDataSetChanged();
                    }
                    else {
                        expandedList.add(idStr);
                        expandFilterView.expandView();
                        int itemCount = assetArrayHashMap.get(idStr).size();
                        itemCountMap.put(idStr, new Util.ExpandFilterWrapper(itemCount, idStr));
                        calculateItemCount();
                        if (hasFooter) positionList.add(albumFooterModal);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Binds the banner row: copy, photo count, select-all text, friends, and the animation
     * callback that releases the asset rows.
     */
    private void bindMatchedUsersView(ViewHolder holder) {
        final MatchedAlbumUsersView matchedAlbumUsersView = holder.matchedAlbumUsersView;

        matchedAlbumUsersView.setTitle(headerTitle);
        matchedAlbumUsersView.setSubtitle(headerSubtitle);
        matchedAlbumUsersView.setMessage(headerMessage);
        matchedAlbumUsersView.setIconType(iconType);


            matchedAlbumUsersView.setAdapterCallback(callback);
            matchedAlbumUsersView.setPhotoCount(Util.getString(R.string.your_photos) + " (" + Integer.toString(give) + ")");
        final List<AssetInterface> assets = photoAdapterData.getAllAssets();
        // The label offers deselect when every asset is already selected; with no assets
        // containsAll returns true, so it also shows deselect.
        if (this.selectedAssets.containsAll(assets)) {
            matchedAlbumUsersView.setSelectAllText(Util.getString(R.string.deselect_all));
        }
        else {
            matchedAlbumUsersView.setSelectAllText(Util.getString(R.string.select_all));
        }

        // When the banner animation finishes, loadPhotos is set and the rows are rebuilt, which is
        // the point where asset rows first appear while the banner is shown.
        matchedAlbumUsersView.setAnimationCompleteCallback(new GIFAnimationCompleteCallback() {
            @Override
            public void onComplete() {
                loadPhotos = true;
                calculateItemCount();
                notifyDataSetChanged();
            }
        });

        matchedAlbumUsersView.setOnDataChangedListener(selectedAssets, assets, dataChangedListener);
        matchedAlbumUsersView.setFriends(album, matchedFriends, matchedFriends.size(), selectedMatchedFriends, addButtonListener);
        // Toggles the whole data set in or out of the selection and enters edit mode so every cell
        // shows its toggle.
        matchedAlbumUsersView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<AssetInterface> assets = photoAdapterData.getAllAssets();
                if (selectedAssets.containsAll(assets)) {
                    selectedAssets.removeAll(assets);
                    matchedAlbumUsersView.setSelectAllText(Util.getString(R.string.select_all));
                    AnalyticsLib.track("Select none");
                }
                else {
                    selectedAssets.addAll(assets);
                    matchedAlbumUsersView.setSelectAllText(Util.getString(R.string.deselect_all));
                    AnalyticsLib.track("Select all");
                }
                setEditable(true);
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Builds a new AlbumFooterView on each bind; the wrapper is emptied first so a recycled
     * wrapper holds exactly one footer view.
     */
    private void bindFooterView(final FooterViewHolder holder, final AlbumFooterModal objectModal) {
        FrameLayout wrapperLayout = (FrameLayout) holder.itemView;

        AlbumFooterView albumFooterView = new AlbumFooterView(wrapperLayout.getContext());
        albumFooterView.setData(objectModal.getAlbumId(), objectModal.getAlbumIdList(), true, albumFooterType);

        wrapperLayout.removeAllViews();
        ViewGroup parent = (ViewGroup) albumFooterView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        wrapperLayout.addView(albumFooterView);
        albumFooterView.setListener(new AlbumFooterView.AlbumFooterListener() {
            @Override
            public void itemShown() {
            }

            // When the footer reports removal, its row is dropped from positionList; attachFooter
            // can add the same model back later.
            @Override
            public void itemRemoved() {
                positionList.remove(objectModal);
                notifyDataSetChanged();
            }
        });


    }

    /**
     * Cells load the thumbnail size of the asset.
     */
    private void setPhoto(BaseImageView imageView, AssetInterface assetInterface) {
        imageView.loadAsset(assetInterface, BaseImageView.size.thumbnail);
    }

    /**
     * Binds a video cell; clearView runs first because holders are recycled and may still show
     * another asset. The toggle starts from membership in selectedAssets.
     */
    private void bindVideoView(ViewHolder holder, final int position) {
        final AssetInterface assetInterface = (AssetInterface) positionList.get(position);
        final ToggleGalleryVideoView element = holder.getVideo();
        element.clearView();
        final Video video = (Video) assetInterface;
        setPhoto(element, video);
        if (video.shared() && !isEnvelope()) {
            element.showSharedImageIcon();
        }
        element.setInitialState(this.selectedAssets.contains(video));
        // In edit mode a tap flips the toggle and reports the row to mClickListener; outside it
        // the cell opens the asset through this adapter's onOpenAsset.
        if (this.editable) {
            element.showToggle();
            element.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    element.toggle();
                    if (mClickListener != null) {
                        mClickListener.onItemClick(view, position);
                    }

                }
            });
            element.setOnToggleClickListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean isToggled) {
                    if (isToggled) {
                        selectedAssets.add(video);
                    }
                    else {
                        selectedAssets.remove(video);
                    }
                    // Refreshes the nearest date header above the cell, so its select-all toggle
                    // can reflect the changed selection.
                    notifyHeaderItemChanged(position);
                }
            });


        }
        else {
            element.hideToggle();
            element.setOpenAssetListener(this);
            if (this.onLongClickListener != null) {
                element.setOnLongClickListener(this.onLongClickListener);
            }
        }

        // Long presses go to mClickListener with the bound position and holder, returning false
        // when no listener is set.
        element.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mClickListener != null) {
                    LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                    return mClickListener.onItemLongClick(view, position, holder);
                }
                return false;
            }
        });

        element.setOnToggleClickListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isToggled) {
                if (isToggled) {
                    selectedAssets.add(video);
                }
                else {
                    selectedAssets.remove(video);
                }
                notifyHeaderItemChanged(position);
            }
        });

    }

    /**
     * Binds a photo cell the same way as a video cell: cleared, loaded as a thumbnail, toggle
     * state from the selection, and tap handling chosen by edit mode.
     */
    private void bindPhotoView(ViewHolder holder, final int position) {
        final ToggleGalleryPhotoView element = holder.getImage();
        element.clearView();
        final Photo image = (Photo) positionList.get(position);
        setPhoto(element, image);
        if (image.shared() && !isEnvelope()) {
            element.showSharedImageIcon();
        }
        element.setInitialState(this.selectedAssets.contains(image));
        if (this.editable) {
            element.showToggle();
            element.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    element.toggle();
                    if (mClickListener != null) {
                        mClickListener.onItemClick(view, position);
                    }

                }
            });
        }
        else {
            element.hideToggle();
            element.setOpenAssetListener(this);
            if (this.onLongClickListener != null) {
                element.setOnLongClickListener(this.onLongClickListener);
            }
        }
        element.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mClickListener != null) {
                    return mClickListener.onItemLongClick(view, position, holder);
                }
                return false;
            }
        });

        element.setOnToggleClickListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isToggled) {
                if (isToggled) {
                    selectedAssets.add(image);
                }
                else {
                    selectedAssets.remove(image);
                }
                notifyHeaderItemChanged(position);
            }
        });
    }


    /**
     * Binds a GIF cell; unlike photo and video cells the shared icon is shown regardless of
     * envelope mode, and outside edit mode a tap calls onOpenAsset directly.
     */
    private void bindGifView(ViewHolder holder, final int position) {
        final AssetInterface asset = (AssetInterface) positionList.get(position);
        final ToggleGalleryGIFView element = holder.gif;
        element.clearView();
        final Photo gif = (Photo) asset;
        element.loadAsset(asset, BaseImageView.size.thumbnail);
        if (gif.shared()) {
            element.showSharedImageIcon();
        }

        element.setInitialState(this.selectedAssets.contains(gif));
        if (this.editable) {
            element.showToggle();
            element.setOnClickListener(view -> {
                element.toggle();
                if (mClickListener != null) {
                    mClickListener.onItemClick(view, position);
                }

            });

            element.setOnToggleClickListener(isToggled -> {
                if (isToggled) {
                    selectedAssets.add(gif);
                }
                else {
                    selectedAssets.remove(gif);
                }
                notifyHeaderItemChanged(position);
            });
        }
        else {
            element.hideToggle();
            element.setOnClickListener(view -> {
                onOpenAsset(view.getContext(), asset);
            });

        }

        element.setOnLongClickListener(view -> {
            if (mClickListener != null) {
                LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                return mClickListener.onItemLongClick(view, position, holder);
            }
            return false;
        });

    }

    /**
     * Binds a heading row: Long headings become formatted dates, strings are shown as they are,
     * and the toggle selects or clears the whole section.
     */
    private void bindListHeaderView(ViewHolder holder, Object headingObj, final int position) {
        ToggleListHeaderView headerView = holder.headerView;
        headerView.resetElement();
        String heading = "";
        if (headingObj instanceof Long) {
            heading = TimeUtil.formatDateFromISOString((Long) headingObj, true);
        }
        else if (headingObj instanceof String) {
            heading = (String) headingObj;
        }

        // Place lists show a places icon; other types pass 0 so a recycled header loses the icon.
        if (photoAdapterData.getType() == StringHeaderType.place.value()) {
            headerView.setTitleDrawableRes(R.drawable.shoto_icon_places_filter_icon);
        }
        else {
            headerView.setTitleDrawableRes(0);
        }
        HashArrayList<Object, AssetInterface> headingToAssets = photoAdapterData.getAssetHash();
        int count = headingToAssets.get(headingObj) == null ? 0:headingToAssets.get(headingObj).size();

        headerView.setText(heading);

        // The count is only set when the heading has assets; resetElement above clears the
        // previous row's values.
        if (count > 0) {
            headerView.setCount(count);
        }
        final List<AssetInterface> assets = photoAdapterData.getAssetHash().get(headingObj);

        // The header shows as toggled only when every asset under it is already selected.
        boolean isToggled = this.selectedAssets.containsAll(assets);
        headerView.setToggleState(isToggled);
        headerView.setToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean isToggled) {
                if (isToggled) {
                    selectedAssets.addAll(assets);
                }
                else {
                    selectedAssets.removeAll(assets);
                }
                // Refreshes the rows right after the header, one per asset in the section, so
                // their toggles redraw.
                notifyItemRangeChanged(position + 1, assets.size());
            }
        });
        if (this.editable) {
            headerView.showToggle();
        }
        else {
            headerView.hideToggle();
        }
    }

    /**
     * Notifies the nearest time header at or above the given position.
     * @param headerPosition position to search upwards from
     */
    private void notifyHeaderItemChanged(int headerPosition) {
        // Only Long rows count as headers here, so string headings are stepped over; for rows
        // [Long, A, B] and a start of 2, row 0 is notified.
        while (headerPosition >= 0) {
            if (positionList.get(headerPosition) instanceof Long) {
                break;
            }
            headerPosition--;
        }
        // When the walk finds no Long row it ends at -1 and nothing is notified.
        headerPosition = headerPosition>-1?headerPosition:-1;
        if (headerPosition > -1) {
            notifyItemChanged(headerPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Flips or keeps the toggle of photo and video cells from startIndex to endIndex inclusive;
     * only rows with a bound holder are touched, and GIF, header and filler rows are skipped
     * because their holders have no image or video view.
     */
    public void selectRange(int startIndex, int endIndex, boolean keepSelected) {
        for (int i = startIndex; i <= endIndex; i++) {
            RecyclerView.ViewHolder vh = this.recyclerView.findViewHolderForAdapterPosition(i);
            if (vh != null && vh instanceof ViewHolder) {
                AlbumViewSectionedPhotosAdapter.ViewHolder holder = (AlbumViewSectionedPhotosAdapter.ViewHolder) vh;
                ToggleGalleryPhotoView image = holder.getImage();
                ToggleGalleryVideoView video = holder.getVideo();
                if ((image != null || video != null) && positionList.get(i) instanceof AssetInterface) {
                    if ((AssetInterface) positionList.get(i) != null) {
                        if (image != null) {
                            LogUtil.print("isSelected -" + image.getToggleState() + ", pos = " + i);
                            // With keepSelected, a cell that is already on is kept on through
                            // enableToggle rather than flipped off.
                            if (keepSelected && image.getToggleState()) {
                                image.enableToggle();
                            }
                            else {
                                image.toggle();
                            }
                        }
                        else {
                            LogUtil.print("isSelected -" + video.getToggleState() + ", pos = " + i);
                            if (keepSelected && video.getToggleState()) {
                                video.enableToggle();
                            }
                            else {
                                video.toggle();
                            }
                        }

                    }
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return  position;
    }

    /**
     * Returns the adapter's own row list, so changes made by the caller alter the rows without any
     * notify call.
     */
    public List<Object> getPositionList() {
        return this.positionList;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder{

        ToggleGalleryPhotoView image;
        ToggleGalleryVideoView video;
        ToggleGalleryGIFView gif;
        ToggleListHeaderView headerView;
        ExpandFilterView expandFilterView;
        MatchedAlbumUsersView matchedAlbumUsersView;

        View emptyView;

        public ViewHolder(ToggleGalleryPhotoView imageView) {
            super(imageView);
            this.image = imageView;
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

        public ViewHolder(ExpandFilterView expandFilterView) {
            super(expandFilterView);
            this.expandFilterView = expandFilterView;
        }

        public ViewHolder(MatchedAlbumUsersView matchedAlbumUsersView) {
            super(matchedAlbumUsersView);
            this.matchedAlbumUsersView = matchedAlbumUsersView;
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

    }

    // allows clicks events to be caught
    public void setClickListener(AssetTimelineAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Stores the footer type and appends the footer row, unless the album id is null, the id list
     * is empty, or the album is the last id in the list.
     */
    public void attachFooter(String albumId, ArrayList<String> albumIdList, int pos, int footerType) {
        this.albumFooterType = footerType;
        if (albumId == null) {
            return;
        }
        if (albumIdList == null || albumIdList.size() <= 0) {
            return;
        }
        if (albumIdList.get(albumIdList.size()-1).equals(albumId)) {
            return;
        }
        // The first call creates the model and refreshes all rows; later calls only re-add the
        // existing model when it was removed, inserting it as the last row.
        if (this.albumFooterModal == null) {
            this.albumFooterModal = new AlbumFooterModal(albumId, albumIdList);
            positionList.remove(albumFooterModal);
            positionList.add(albumFooterModal);
            notifyDataSetChanged();
        }
        else {
            if (!positionList.contains(albumFooterModal)) {
                positionList.add(albumFooterModal);
                notifyItemInserted(positionList.size()-1);
            }
        }
    }

    public void setCallback(AlbumViewSectionedPhotosAdapterCallback mCallback) {
        this.callback = mCallback;
    }

    public void setDisableDisappearingShare(boolean disable) {
        this.disableDisappearingShare = disable;
    }

    /**
     * Goes through the plain View constructor, so the wrapper frame is stored in emptyView;
     * onBindViewHolder relies on this type for footer rows.
     */
    public class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Codes compared with photoAdapterData.getType() in setData and bindListHeaderView.
     */
    public enum StringHeaderType {
        time (1),
        place (2),
        lastAdded (3);

        private int value;

        StringHeaderType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Handed to the matched-users banner on each bind.
     */
    public interface AlbumViewSectionedPhotosAdapterCallback {
        void onToggle(boolean isToggled);
    }
}

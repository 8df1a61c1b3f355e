/*
 * A RecyclerView adapter that lists album folders from a list of SmartAlbumData. It has a
 * collapsed mode that shows the first four rows plus a "get more" row, an optional footer row, and
 * an edit mode in which rows can be selected. setData stores the lists and maps, rebuilds
 * albumIdList, restores the expanded state from preferences and redraws. Binding feeds each
 * AlbumFolderView from those maps and wires its clicks. In edit mode a click toggles membership in
 * selectedSmartAlbumData; otherwise it starts the trip or album screen.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.fastscroll.SectionTitleProvider;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider {

    public static final int VIEW_TYPE_FOOTER = 100;
    /**
     * Keyed by album id; for each bound album, second is passed as a boolean and first as the
     * matched Spannable to setupForAlbum.
     */
    Map<String, Pair<Spannable, Boolean>> matchedDataMap;
    protected boolean isUsingFooter = true;
    /**
     * Extra rows added on top of the album rows when the footer is used; this is where the footer
     * or "get more" row comes from.
     */
    protected int addCounter = 1;
    /**
     * When false, only four album rows are shown. It becomes true once "get more" is tapped, or
     * when a saved date exists.
     */
    protected boolean isShowingAll = false;
    boolean attachSunSetFooter = false;
    private ItemClickListener mClickListener;
    /**
     * Captured on attach; selectRange relies on it, so it must not be called before the adapter is
     * attached.
     */
    private RecyclerView recyclerView;
    /**
     * Selection used in edit mode; rows compare against it on bind so recycled views show the
     * right toggle state.
     */
    private SetNotifier<SmartAlbumData<Album>> selectedSmartAlbumData = new SetNotifier<>();
    boolean editable = false;
    List<SmartAlbumData<Album>> smartAlbumDataList = new ArrayList<>();
    /**
     * Album ids in list order, rebuilt by setupAlbumIds and handed to the album screen.
     */
    protected ArrayList<String> albumIdList = new ArrayList<>();
    List<String> firstAlbumIdsOfTrips = new ArrayList<>();
    HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
    Map<String, Integer> assetsCountMap = new HashMap<>();


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public AlbumLibraryAdapter() {
    }

    /**
     * Forwards the scroll state to every visible folder view. Footer holders are not ViewHolder
     * instances, and the "get more" holder has a null element, so both are skipped.
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy, boolean state) {
        int count = recyclerView.getChildCount();
        for (int j = 0; j < count; j++) {
            View view = recyclerView.getChildAt(j);
            if (view == null) {
                continue;
            }
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder == null || !(holder instanceof ViewHolder)) {
                continue;
            }
            ViewHolder viewHolder = (ViewHolder) holder;
            if (viewHolder != null && viewHolder.element != null) {
                viewHolder.element.onScroll(state);
            }
        }
    }

    public void setData(List<SmartAlbumData<Album>> albumList, HashArrayList<String, AssetInterface> assetsHash, Map<String, Integer> assetsCountMap,
                        Map<String, Pair<Spannable, Boolean>> matchedDataMap,
                        List<String> firstAlbumIdsOfTrips) {
        this.smartAlbumDataList = albumList;
        this.assetsHash = assetsHash;
        this.assetsCountMap = assetsCountMap;
        this.matchedDataMap = matchedDataMap;
        this.firstAlbumIdsOfTrips = firstAlbumIdsOfTrips;
        setupAlbumIds();
        // A non-empty saved date means "get more" was tapped before, so the list opens expanded.
        isShowingAll = !TextUtils.isEmpty(PreferencesUtil.getShowGetMoreSmartAlbumsDate());
        notifyDataSetChanged();
    }

    protected void setupAlbumIds() {
        albumIdList.clear();
        for (SmartAlbumData<Album> albumElement : smartAlbumDataList) {
            albumIdList.add(albumElement.getModel().albumId);
        }
    }

    protected Album getAlbum(int position) {
        return smartAlbumDataList.get(position).getModel();
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 albums collapsed, position 4 is the "get more" row (type 2). With 3 albums the
        // check fails and position 3 becomes the footer instead.
        if (!isShowingAll && position == 4 && getActualItemCount() > 4) {
            return 2;
        }

        if (isUsingFooter == true && position == getActualItemCount()) {
            return VIEW_TYPE_FOOTER;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {

            FrameLayout rl = new FrameLayout(parent.getContext());

            return new FooterViewHolder(rl);
        } else if (viewType == 2) {
            // Inflated with no parent, so layout params from the XML root are not applied against
            // the list.
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallery_smart_album_load_more, null);
            return new ViewHolder(inflatedView);
        } else {
            AlbumFolderView element = new AlbumFolderView(parent.getContext());
            return new ViewHolder(element);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == VIEW_TYPE_FOOTER) {
            bindFooterView(viewHolder);
        } else if (viewHolder.getItemViewType() == 2) {
            // The "get more" row is fully set up in its ViewHolder constructor.
        } else {
            ViewHolder holder = (ViewHolder) viewHolder;
            // The adapter position indexes smartAlbumDataList directly; album rows never sit past
            // the "get more" or footer row, so the index stays in range.
            final Album album = getAlbum(position);

            final SmartAlbumData<Album> smartAlbumData = smartAlbumDataList.get(position);

            if (holder.element != null && album != null) {
                boolean openTrip = smartAlbumData.isOpenTrip();

                // Each bound album id needs an entry in matchedDataMap, because first and second
                // are read without a null check.
                holder.element.setupForAlbum(album, assetsHash.safeGet(album.albumId), smartAlbumData.getAssetsCount(), matchedDataMap.get(album.albumId).second, matchedDataMap.get(album.albumId).first, openTrip, smartAlbumData.getTrip());

                AlbumFolderView element = holder.element;

                element.setInitialState(selectedSmartAlbumData.contains(smartAlbumData));

                // The lambda captures this bind's position and data item. A toggle adds the item
                // to the selection or removes it.
                element.setOnToggleClickListener((state) -> {
                    if (state) {
                        selectedSmartAlbumData.add(smartAlbumData);
                    } else {
                        selectedSmartAlbumData.remove(smartAlbumData);
                    }
                    notifyHeaderItemChanged(position);
                });

                // In edit mode a tap flips the row's toggle and then reports the click. Outside
                // edit mode the toggle is hidden and a tap opens the detail screen.
                if (editable) {
                    element.showToggle();

                    element.setOnClickListener(view -> {
                        element.toggle();
                        if (mClickListener != null) {
                            mClickListener.onItemClick(view, position);
                        }
                    });
                } else {
                    element.hideToggle();

                    holder.element.setOnClickListener((view) -> {
                        openDetailsView(view.getContext(), smartAlbumData, openTrip);
                    });
                }

                // When no listener is set, it still returns true, so the long press counts as
                // handled.
                holder.element.setOnLongClickListener((view) -> {
                    if (mClickListener != null) {
                        LogUtil.print("Drag Long click adapter: adapter pos:" + holder.getAdapterPosition() + ", pos=" + position);
                        return mClickListener.onItemLongClick(view, position, holder);
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Both ends are inclusive. Only rows that currently have a holder on screen are touched. For
     * example, expanding over 2..5 while row 3 is already on keeps 3 enabled and flips rows 2, 4
     * and 5.
     */
    public void selectRange(int start, int end, boolean wasExpanding) {
        for (int i = start; i <= end; i++) {
            RecyclerView.ViewHolder rawHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (rawHolder == null || !(rawHolder instanceof ViewHolder)) {
                continue;
            }
            ViewHolder holder = (ViewHolder) rawHolder;

            if (holder != null && holder.element != null) {
                SmartAlbumData<Album> smartAlbumData = smartAlbumDataList.get(i);

                if (smartAlbumData == null) {
                    continue;
                }

                AlbumFolderView element = holder.element;

                // While expanding, rows that are already on are re-enabled instead of flipped, so
                // growing a drag range does not deselect them.
                if (wasExpanding && element.getToggleState()) {
                    element.enableToggle();
                } else {
                    element.toggle();
                }
            }
        }
    }

    private void notifyHeaderItemChanged(int position) {
        for (int i = position; i >= 0; i--) {
            if (smartAlbumDataList.get(i) instanceof SmartAlbumData) {
                continue;
            }
            break;
        }
    }


    public int getActualItemCount() {
        return smartAlbumDataList.size();
    }

    @Override
    public int getItemCount() {
        // Examples with the footer and addCounter 1: 10 albums collapsed gives 4+1=5 rows, 10
        // albums expanded gives 11, and 2 albums gives 3, the last being the footer. Without the
        // footer, collapsed mode is capped at 4.
        int count = getActualItemCount();
        if (isUsingFooter == true) {
            if (isShowingAll) {
                count = count + addCounter;
            } else {
                count = Math.min(count, 4) + addCounter;
            }
        } else {
            if (!isShowingAll) {
                count = Math.min(count, 4);
            }
        }
        return count;
    }


    /**
     * Used by fast scroll. The footer position yields an empty title; any other position,
     * including the "get more" row, shows the date of the album at that index.
     */
    @Override
    public String getSectionTitle(int position) {
        String lastOne = "";
        if (isUsingFooter == true) {
            if (position == getActualItemCount()) {
                return lastOne;
            }
        }

        Album album = getAlbum(position);
        return TimeUtil.formatDate(TimeUtil.stringToDate(album.getUnformattedDate()), "MMM dd ''yy");
    }

    protected void bindFooterView(RecyclerView.ViewHolder viewHolder) {
        FooterViewHolder holder = (FooterViewHolder) viewHolder;

        // The footer receives the total row count, footer included, as its mode.
        int mode = getItemCount();
        holder.bindFooterView(mode);
    }

    /**
     * The trip screen opens only when the item is flagged as an open trip and actually carries a
     * trip; every other case opens the album screen.
     */
    protected void openDetailsView(Context context, SmartAlbumData<Album> smartAlbumData, boolean openTrip) {
        if (openTrip) {
            if (smartAlbumData.getTrip() != null) {
                openTripView(context, smartAlbumData.getTrip().tripId);
            } else {
                openAlbumView(context, smartAlbumData.getModel().albumId);
            }
        } else {
            openAlbumView(context, smartAlbumData.getModel().albumId);
        }
    }

    protected void openTripView(Context context, String tripId) {
        Intent intent = new Intent(context, TripViewActivityNew.class);
        intent.putExtra(States.extras.tripId.value(), tripId);
        intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        intent.putExtra("collapseAppBarInitially", false);
        context.startActivity(intent);
    }

    protected void openAlbumView(Context context, String albumId) {
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), albumId);
        intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        intent.putExtra("collapseAppBarInitially", false);
        // Passes every album id in list order, along with the chosen one.
        intent.putStringArrayListExtra(States.extras.albumIdList.value(), albumIdList);
        context.startActivity(intent);
    }

    public void resetFooter() {
        attachSunSetFooter = true;
    }

    public void setAttachSunSetFooter(boolean attachSunSetFooter) {
        this.attachSunSetFooter = attachSunSetFooter;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public List<SmartAlbumData<Album>> getSmartAlbumDataList() {
        return smartAlbumDataList;
    }

    /**
     * Does nothing if the flag is unchanged. Leaving edit mode empties the selection. Either way
     * it rebinds all rows so toggles show or hide, and posts the new flag as a
     * DisableViewPagerEvent.
     */
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;

            if (!editable) {
                selectedSmartAlbumData.clear();
            }

            notifyDataSetChanged();
            DisableViewPagerEvent event = new DisableViewPagerEvent(editable);
            EventBus.getDefault().post(event);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * A null listener is ignored, so any callback already set stays in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface onDataChangedListener) {
        if (onDataChangedListener != null) {
            this.selectedSmartAlbumData.setCallback(onDataChangedListener);
        }
    }

    public SetNotifier<SmartAlbumData<Album>> getSelectedSmartAlbumData() {
        return selectedSmartAlbumData;
    }

    /**
     * Returns a new SetNotifier holding the currently selected items; no callback is set on it.
     */
    public SetNotifier<Object> getList() {
        SetNotifier<Object> list = new SetNotifier<>();

        list.addAll(selectedSmartAlbumData);

        return list;
    }

    public static interface ItemClickListener {
        boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder);

        void onItemClick(View view, int position);
    }


    /**
     * Folder rows use the AlbumFolderView constructor and set element. The other constructor
     * builds the "get more" row and leaves element null, which is why callers check it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        AlbumFolderView element;
        SpinnerButton loadMoreButton;

        public ViewHolder(AlbumFolderView itemView) {
            super(itemView);

            element = itemView;
        }

        /**
         * The inflated layout must contain loadMoreButton; the button is fully styled and wired
         * here, so binding has nothing to add.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            loadMoreButton = itemView.findViewById(R.id.loadMoreButton);
            loadMoreButton.stopLoading();
            loadMoreButton.activate();
            loadMoreButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
            loadMoreButton.setText(Util.getString(R.string.get_more));
            loadMoreButton.setTextColor(Util.getColor(R.color.white));
            loadMoreButton.setTextSize(15);
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expands the list, stores the current date so later setData calls stay
                    // expanded, and redraws so every album row appears.
                    isShowingAll = true;
                    PreferencesUtil.setShowGetMoreSmartAlbumsDate(TimeUtil.getISODate());
                    notifyDataSetChanged();
                }
            });
        }

        public AlbumFolderView getElement() {
            return element;
        }
    }
}

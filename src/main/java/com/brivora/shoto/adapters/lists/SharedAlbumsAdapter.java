/*
 * Shows shared albums and events in a RecyclerView: a "join event" tile at position 0, one row per
 * SharedAlbumData entry, and an optional footer after the last row. setData supplies the rows
 * together with cover assets and asset counts, both keyed by album id or envelope id, and
 * onBindViewHolder sets up each AlbumFolderView from them. Clicks open the album, trip or event
 * activity, and the join tile opens the join dialog with the container and callback given to
 * setExtraData. In edit mode, album rows show a toggle that adds or removes their entry in a
 * SetNotifier selection; event rows can never be selected. selectRange needs the RecyclerView
 * captured in onAttachedToRecyclerView.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.CheckEnvelopeJoinInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.pojo.SharedAlbumData;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.AddMoreView;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedAlbumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the footer. It must differ from 0 (join tile) and 1 (album or event row), the
     * other two types getItemViewType returns.
     */
    public static final int VIEW_TYPE_FOOTER = 100;
    /**
     * When true, getItemCount adds one position after the rows for the footer. The setter does not
     * call notifyDataSetChanged, so a caller that changes it must refresh the list itself.
     */
    boolean attachSunSetFooter = true;
    private ItemClickListener mClickListener;
    private boolean editable = false;

    CheckEnvelopeJoinInterface callback;
    ViewGroup container;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Row data. Adapter position p shows data.get(p - 1), because position 0 is always the join
     * tile.
     */
    List<SharedAlbumData<Model>> data = new ArrayList<>();

    /**
     * Cover assets looked up by albumId or envelopeId at bind time. assetsCountMap uses the same
     * keys, and a missing key yields a null count, which is passed on unchanged.
     */
    HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
    Map<String, Integer> assetsCountMap = new HashMap<>();

    /**
     * Entries the user has toggled on in edit mode. onBindViewHolder reads it to restore toggle
     * state, and setEditable(false) clears it.
     */
    private SetNotifier<SharedAlbumData<Model>> selectedSharedAlbumData = new SetNotifier<>();

    /**
     * Stores the caller's list and maps by reference, so later changes the caller makes show up on
     * the next bind, then rebinds every row.
     */
    public void setData(List<SharedAlbumData<Model>> data, HashArrayList<String, AssetInterface> assetsHash, Map<String, Integer> assetsCountMap) {
        this.data = data;
        this.assetsHash = assetsHash;
        this.assetsCountMap = assetsCountMap;
        notifyDataSetChanged();
    }

    /**
     * Both values are used only by joinEvent. While container is null, tapping the join tile does
     * nothing.
     */
    public void setExtraData(ViewGroup container, CheckEnvelopeJoinInterface callback) {
        this.container = container;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 rows and the footer on, position 0 is the tile, positions 1 to 3 are rows and
        // position 4 (3 + 1) is the footer. With the footer off, position 4 does not exist.
        if (position == 0)
            return 0;
        if (attachSunSetFooter && position == data.size() + 1) {
            return VIEW_TYPE_FOOTER;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept so the toast listeners set in onBindViewHolder have a context to read strings from.
        this.context = parent.getContext();
        if (viewType == 0) {
            AddMoreView addMore = new AddMoreView(parent.getContext(), true);
            addMore.setIcon(R.drawable.shoto_gallery_join_event);
            addMore.setTitle(Util.getString(R.string.join_event));
            return new ViewHolder(addMore);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            return new FooterViewHolder(fl);
        } else {
            AlbumFolderView element = new AlbumFolderView(parent.getContext());
            return new ViewHolder(element);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        if (viewType == 0) {
            ((ViewHolder) holder).addMore.setOnClickListener(view -> {
                if (container != null)
                    joinEvent(container.getContext());
            });
        } else if (viewType == 1) {
            ViewHolder albumHolder = (ViewHolder) holder;
            // Shift by one to skip the join tile.
            SharedAlbumData<Model> modelSharedAlbumData = data.get(position - 1);

            Model data = modelSharedAlbumData.getModel();

            // A holder without an element, or a row without a model, gets no setup and no
            // listeners.
            if (albumHolder.element == null || data == null)
                return;

            // Holders are recycled, so the toggle is reset from the selection set on every bind
            // rather than carried over from the previous row.
            albumHolder.element.setInitialState(selectedSharedAlbumData.contains(modelSharedAlbumData));
            albumHolder.element.setOnToggleClickListener(aBoolean -> {
                if (aBoolean) {
                    selectedSharedAlbumData.add(modelSharedAlbumData);
                } else {
                    selectedSharedAlbumData.remove(modelSharedAlbumData);
                }
            });

            // Event rows hide the toggle in both modes. In edit mode a tap only shows a "cannot be
            // selected" toast; otherwise it opens the event view.
            if (modelSharedAlbumData.getModel() instanceof Envelope) {
                Envelope envelope = (Envelope) data;
                List<AssetInterface> cover = assetsHash.safeGet(envelope.envelopeId);


                albumHolder.element.setupForEnvelope(envelope, cover, assetsCountMap.get(envelope.envelopeId));

                if (editable) {
                    albumHolder.element.hideToggle();
                    albumHolder.element.setOnClickListener(v ->
                            ToastUtil.makeShortToast(context.getString(R.string.event_cannot_be_selected)));
                } else {
                    albumHolder.element.hideToggle();
                    albumHolder.element.setOnClickListener(view -> {
                        openEventView(view.getContext(), ((Envelope) data).envelopeId);
                    });
                }
                // Long-press on an event always shows the toast and returns true, so it never
                // reaches mClickListener and never starts a selection.
                albumHolder.element.setOnLongClickListener(v -> {
                    ToastUtil.makeShortToast(context.getString(R.string.event_cannot_be_selected));

                    return true;
                });
            } else if (data instanceof Album) {
                Album album = (Album) data;
                List<AssetInterface> cover = assetsHash.safeGet(album.albumId);
                // Album rows also get the trip data, so an album that belongs to an open trip can
                // be shown as that trip.
                albumHolder.element.setupForAlbum(album, cover, assetsCountMap.get(album.albumId), false, null, modelSharedAlbumData.isOpenTrip(),modelSharedAlbumData.getTrip());
                if (editable) {
                    albumHolder.element.showToggle();
                    // In edit mode a tap flips the toggle and then reports the position captured
                    // at bind time to mClickListener, if one is set.
                    albumHolder.element.setOnClickListener(view -> {
                        albumHolder.element.toggle();
                        if (mClickListener != null)
                            mClickListener.onItemClick(view, position);
                    });
                } else {

                    albumHolder.element.hideToggle();

                    albumHolder.element.setOnClickListener(view -> {
                        openDetailView(view.getContext(), modelSharedAlbumData);
                    });
                }
                // Long-press is handed to mClickListener. Without a listener it returns false, so
                // the event is not consumed.
                albumHolder.element.setOnLongClickListener(v -> {
                    if (mClickListener != null)
                        return mClickListener.onItemLongClick(v, position, albumHolder);
                    else return false;
                });
            }
        } else {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The footer is given the total item count, including the tile and the footer itself.
            footerViewHolder.bindFooterView(getItemCount());
        }

    }

    /**
     * Plays a tap sound and tracks the "joinevent" event before opening the join dialog with the
     * stored container and callback.
     */
    protected void joinEvent(Context context) {
        SoundHelper.getInstance().playTap();
        AnalyticsLib.track("joinevent");
        EnvelopeUtil.showEnvelopeJoinDialog(context, container, callback);
    }

    protected void openAlbumView(Context context, String albumId) {
        Intent albumViewIntent = new Intent(context, AlbumViewActivityNew.class);
        albumViewIntent.putExtra(States.extras.albumId.value(), albumId);
        albumViewIntent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        albumViewIntent.putExtra("collapseAppBarInitially", false);
        // The album view also receives every album id in data order, with event rows skipped.
        ArrayList<String> albumIdList = new ArrayList<>();
        for (SharedAlbumData<Model> modelSharedAlbumData : data) {
            if (modelSharedAlbumData.getModel() instanceof Album)
                albumIdList.add(((Album) modelSharedAlbumData.getModel()).albumId);
        }
        albumViewIntent.putStringArrayListExtra(States.extras.albumIdList.value(), albumIdList);
        context.startActivity(albumViewIntent);
    }

    /**
     * An album in an open trip that has a Trip object opens the trip view. Every other album opens
     * the album view, and non-Album models do nothing.
     */
    protected void openDetailView(Context context, SharedAlbumData<Model> modelSharedAlbumData) {
        if (modelSharedAlbumData.getModel() instanceof Album) {
            if (modelSharedAlbumData.isOpenTrip()) {
                if (modelSharedAlbumData.getTrip() != null) {
                    openTripView(context, modelSharedAlbumData.getTrip().tripId);
                } else {
                    openAlbumView(context, ((Album) modelSharedAlbumData.getModel()).albumId);
                }
            } else {
                openAlbumView(context, ((Album) modelSharedAlbumData.getModel()).albumId);
            }
        }
    }

    protected void openTripView(Context context, String tripId) {
        Intent tripViewIntent = new Intent(context, TripViewActivityNew.class);
        tripViewIntent.putExtra(States.extras.tripId.value(), tripId);
        tripViewIntent.putExtra(States.extras.isFooterInsideAdapter.value(), false);

        tripViewIntent.putExtra("collapseAppBarInitially", false);

        context.startActivity(tripViewIntent);
    }

    /**
     * The id passed in is sent under the envelopeId key. The albumIdList extra holds every
     * envelope id in data order, with album rows skipped.
     */
    protected void openEventView(Context context, String albumId) {
        Intent eventViewIntent = new Intent(context, EventViewActivityNew.class);
        ArrayList<String> albumIdList = new ArrayList<>();
        for (SharedAlbumData<Model> modelSharedAlbumData : data) {
            if (modelSharedAlbumData.getModel() instanceof Envelope)
                albumIdList.add(((Envelope) modelSharedAlbumData.getModel()).envelopeId);
        }
        eventViewIntent.putExtra(States.extras.envelopeId.value(), albumId);
        eventViewIntent.putStringArrayListExtra(States.extras.albumIdList.value(), albumIdList);
        eventViewIntent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        context.startActivity(eventViewIntent);
    }

    @Override
    public int getItemCount() {
        // For 3 rows this gives 5 items with the footer and 4 without. The join tile is always
        // counted.
        return attachSunSetFooter ? data.size() + 2 : data.size() + 1;
    }

    public boolean getAttachSunSetFooter() {
        return attachSunSetFooter;
    }

    public void setAttachSunSetFooter(boolean ATTACH) {
        this.attachSunSetFooter = ATTACH;
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    public List<SharedAlbumData<Model>> getSharedDataList() {
        return this.data;
    }

    /**
     * Acts only on a real change. Leaving edit mode drops the selection, rebinds every row so
     * toggles and click handlers switch mode, and posts the new state so the view pager can be
     * disabled or re-enabled.
     */
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            if (!editable) selectedSharedAlbumData.clear();
            notifyDataSetChanged();
            EventBus.getDefault().post(new DisableViewPagerEvent(editable));
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * A null listener is ignored and leaves any earlier callback in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface ldci) {
        if (ldci != null)
            selectedSharedAlbumData.setCallback(ldci);
    }

    public SetNotifier<SharedAlbumData<Model>> getSelectedSmartAlbumData() {
        return selectedSharedAlbumData;
    }

    /**
     * Returns a new SetNotifier holding the selected entries. No callback is set on it, so
     * changing it does not affect the adapter's selection.
     */
    public SetNotifier<Object> getList() {
        SetNotifier<Object> data = new SetNotifier<>();
        data.addAll(selectedSharedAlbumData);
        return data;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View v, int position, RecyclerView.ViewHolder holder);
    }

    /**
     * Exactly one of addMore or element is set, depending on which constructor built the holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        AddMoreView addMore;
        AlbumFolderView element;

        public ViewHolder(AlbumFolderView itemView) {
            super(itemView);
            this.element = itemView;
        }

        public ViewHolder(AddMoreView itemView) {
            super(itemView);
            this.addMore = itemView;
        }

        public AlbumFolderView getElement() {
            return element;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored for selectRange, which looks up holders by adapter position.
        this.recyclerView = recyclerView;
    }

    /**
     * Walks the inclusive range of adapter positions, but acts only on album rows whose holders
     * are currently laid out. With selectively set, rows already toggled on get enableToggle;
     * every other row is flipped. Positions must be row positions (1 to data.size()), since each
     * is mapped to data.get(i - 1).
     */
    public void selectRange(int fromPosition, int toPosition, boolean selectively) {
        for (int i = fromPosition; i <= toPosition; i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null && viewHolder instanceof ViewHolder) {
                AlbumFolderView afv = ((ViewHolder) viewHolder).element;
                if (afv != null) {
                    // The same offset as onBindViewHolder: position 3 reads data.get(2).
                    Model album = data.get(i - 1).getModel();
                    if (album != null && (album instanceof Album)) {
                        if (selectively && afv.getToggleState()) {
                            afv.enableToggle();
                        } else {
                            afv.toggle();
                        }
                    }
                }
            }
        }
    }

}

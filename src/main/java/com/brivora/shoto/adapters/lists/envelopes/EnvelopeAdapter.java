/*
 * Binds a mixed list of envelopes and album wrappers to folder cards in a RecyclerView, with an
 * optional footer row after the last item. setData swaps in the list together with per-id asset
 * and count maps, and each card reads those maps while it is bound. Selection lives in
 * selectedMyAlbumData: cards add and remove entries, setEditable clears it when edit mode ends,
 * and callers can read it or attach a change callback. Outside edit mode a tap opens the event or
 * album screen and passes the ids of every item of the same kind in list order. In edit mode album
 * taps toggle selection, while envelope taps only show a toast.
 */
package com.brivora.shoto.adapters.lists.envelopes;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.dialogs.sharing.EventShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvelopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true and the list is non-empty, one extra row sits at position data.size(). For
     * example, 4 items give a count of 5, and position 4 is the footer.
     */
    private boolean attachSunSetFooter = true;
    private boolean editable = false;
    public static final int VIEW_TYPE_FOOTER = 100;

    /**
     * Entries handled by binding are Envelope and SmartAlbumData. Other objects only get the
     * selection state and toggle listener. setData keeps the caller's list itself, so
     * getEnvelopeDataList returns that same reference.
     */
    private List<Object> data = new ArrayList<>();
    /**
     * Both maps are keyed by envelopeId or albumId. A missing count key makes Map.get return null,
     * and that null Integer is passed on to the card.
     */
    private HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
    private Map<String, Integer> assetsCountMap = new HashMap<>();
    /**
     * Taken from the parent in onCreateViewHolder and later used for toast strings, so it is null
     * until the first holder is created.
     */
    private Context context;

    private ItemClickListener mClickListener;

    /**
     * Stores the selected list objects themselves, not their positions, so a selection follows the
     * item if rows move.
     */
    private SetNotifier<Object> selectedMyAlbumData = new SetNotifier<>();
    /**
     * Set on attach. selectRange needs it to look up holders, so that method only works once the
     * adapter is attached.
     */
    private RecyclerView recyclerView;

    /**
     * Replaces all three sources at once and redraws every row. Binding looks up each item's id in
     * the two maps.
     */
    public void setData(List<Object> data, HashArrayList<String, AssetInterface> hash, Map<String, Integer> countHash) {
        this.data = data;
        this.assetsHash = hash;
        this.assetsCountMap = countHash;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares against data.size() rather than getItemCount. This relies on getItemCount
        // reaching position data.size() only when the footer is on and data is non-empty.
        if (attachSunSetFooter && position == data.size())
            return VIEW_TYPE_FOOTER;
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept so the click lambdas created during binding can resolve toast strings later.
        context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;
        AlbumFolderView view;
        FrameLayout footerView;
        // Type 1 and any unknown type both get a new AlbumFolderView. The footer is an empty
        // FrameLayout wrapped in FooterViewHolder.
        switch (viewType) {
            case 1:
                view = new AlbumFolderView(parent.getContext());
                viewHolder = new ViewHolder(view);
                break;
            case VIEW_TYPE_FOOTER: {
                footerView = new FrameLayout(parent.getContext());
                viewHolder = new FooterViewHolder(footerView);
            }
            break;
            default:
                view = new AlbumFolderView(parent.getContext());
                viewHolder = new ViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {

            ViewHolder holder1 = (ViewHolder) holder;
            Object item = data.get(position);

            // Restores membership from the selection set before anything else, so a recycled card
            // shows this item's state, not the state of the item it last held.
            holder1.element.setInitialState(selectedMyAlbumData.contains(item));
            // The lambda captures item, so toggling adds or removes the list object itself from
            // the set.
            holder1.element.setOnToggleClickListener(toggled -> {
                if (toggled) {
                    selectedMyAlbumData.add(item);
                } else {
                    selectedMyAlbumData.remove(item);
                }
                notifyHeaderItemChanged(position);
            });

            if (item instanceof Envelope) {

                Envelope envelope = (Envelope) item;

                if (holder1.element != null && envelope != null) {
                    // Assets and count come from the setData maps, looked up by envelopeId.
                    holder1.element.setupForEnvelope(envelope, assetsHash.safeGet(envelope.envelopeId), assetsCountMap.get(envelope.envelopeId));

                    // In edit mode envelopes cannot be chosen by tapping: the tap only shows a
                    // toast. Outside edit mode the toggle is hidden and the tap opens the event
                    // screen.
                    if (editable) {
                        holder1.element.setOnClickListener(v -> ToastUtil.makeShortToast(context.getString(R.string.event_cannot_be_selected)));
                    } else {
                        holder1.element.hideToggle();
                        holder1.element.setOnClickListener(v -> openEventView(v.getContext(), envelope.envelopeId));
                    }
                    // Returns true so the long press is consumed.
                    holder1.element.setOnLongClickListener(v -> {
                        ToastUtil.makeShortToast(context.getString(R.string.event_cannot_be_selected));
                        return true;
                    });
                }
            } else if (holder1.element != null && item instanceof SmartAlbumData) {

                SmartAlbumData data = (SmartAlbumData) item;
                // Precondition: any SmartAlbumData in data must wrap an Album, or this cast
                // throws. openAlbumView checks the model type, but binding does not.
                Album model = (Album) data.getModel();
                holder1.element.setupForAlbum(model, assetsHash.safeGet(model.albumId), assetsCountMap.get(model.albumId),
                        false, null, data.isOpenTrip(), data.getTrip());


                // A tap in edit mode flips the card's toggle first, then reports the bind-time
                // position to mClickListener if one is set.
                if (editable) {
                    holder1.element.showToggle();
                    holder1.element.setOnClickListener(view -> {
                        holder1.element.toggle();
                        if (mClickListener != null) {
                            mClickListener.onItemClick(view, position);
                        }
                    });

                } else {
                    holder1.element.hideToggle();
                    holder1.element.setOnClickListener(v -> openAlbumView(v.getContext(), model.albumId));
                }
                // With no listener this returns false, so the long press is left unconsumed.
                holder1.element.setOnLongClickListener(v -> {
                    if (mClickListener != null) {
                        return mClickListener.onItemLongClick(v, position, holder1);
                    }
                    return false;
                });
            }
        } else {
            // Any row that is not type 1 is the footer, and it receives the full row count, footer
            // included.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.bindFooterView(getItemCount());
        }
    }

    private void showSmartShareDialog(Context context, Envelope envelope) {

        EventShareDialog shareDialog = new EventShareDialog(context, envelope, new PhotosShareDialog.PhotoShareDialogListener() {
            @Override
            public void shareStarted(List<Object> list) {

            }

            @Override
            public void onMembersAddedInEvent(PhotosShareDialog dialog, boolean success) {
                dialog.dismiss();
            }

            @Override
            public void onAdvanceSettingsScreenOpened(boolean viewMode, boolean editMode) {

            }
        });

        shareDialog.setShareFacePhotoWithLink(true);
        shareDialog.slideUp();
    }

    /**
     * Sends the tapped id and the ids of all Envelope entries in list order, under the albumIdList
     * key. The cast holds because allEnvelopeIds is created as an ArrayList.
     */
    protected void openEventView(Context context, String envelopeId) {

        Intent intent = new Intent(context, EventViewActivityNew.class);

        List<String> allEnvelopeIds = new ArrayList<>();

        Envelope temp;

        for (Object object : data) {
            if (object instanceof Envelope) {
                temp = (Envelope) object;
                allEnvelopeIds.add(temp.envelopeId);
            }
        }

        intent.putExtra(States.extras.envelopeId.value(), envelopeId);
        intent.putStringArrayListExtra(States.extras.albumIdList.value(), (ArrayList<String>) allEnvelopeIds);
        intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);

        context.startActivity(intent);
    }

    /**
     * Same pattern as openEventView, but for albums, and it also sets collapseAppBarInitially to
     * false.
     */
    private void openAlbumView(Context context, String albumId) {

        Intent intent = new Intent(context, AlbumViewActivityNew.class);

        List<String> allAlbumIds = new ArrayList<>();

        Album temp;

        // Only SmartAlbumData entries wrapping an Album contribute ids; everything else in data is
        // skipped.
        for (Object object : data) {
            if (object instanceof SmartAlbumData && ((SmartAlbumData) object).getModel() instanceof Album) {
                temp = (Album) ((SmartAlbumData) object).getModel();
                allAlbumIds.add(temp.albumId);
            }
        }

        intent.putExtra(States.extras.albumId.value(), albumId);
        intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
        intent.putExtra("collapseAppBarInitially", false);
        intent.putStringArrayListExtra(States.extras.albumIdList.value(), (ArrayList<String>) allAlbumIds);

        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 even with the footer enabled, so a footer never appears
        // alone. Otherwise the footer adds one row; for example, 3 items give 4.
        if (data != null && data.size() > 0) {
            if (attachSunSetFooter)
                return data.size() + 1;
            else
                return data.size();
        }
        return 0;
    }

    /**
     * Does not notify the adapter, so the change only appears on the next rebind.
     */
    public void setAttachSunSetFooter(boolean attachSunSetFooter) {
        this.attachSunSetFooter = attachSunSetFooter;
    }

    public boolean getAttachSunSetFooter() {
        return attachSunSetFooter;
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public List<Object> getEnvelopeDataList() {
        return data;
    }

    /**
     * Acts only when the value actually changes. Leaving edit mode empties the selection. Either
     * change then rebinds all rows so that click handlers and toggles switch mode, and posts a
     * DisableViewPagerEvent carrying the new flag on the default EventBus.
     */
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            if (!editable)
                selectedMyAlbumData.clear();

            notifyDataSetChanged();

            DisableViewPagerEvent disableViewPagerEvent = new DisableViewPagerEvent(editable);
            EventBus.getDefault().post(disableViewPagerEvent);
        }
    }

    public boolean isEditable() {
        return this.editable;
    }

    /**
     * A null listener is ignored, which leaves any earlier callback in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface onDataChangedListener) {
        if (onDataChangedListener != null) {
            selectedMyAlbumData.setCallback(onDataChangedListener);
        }
    }

    /**
     * Returns the live set, so a change made here shows on each card's next bind.
     */
    public SetNotifier<Object> getSelectedMyAlbumData() {
        return selectedMyAlbumData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        AlbumFolderView element;

        public ViewHolder(@NonNull AlbumFolderView itemView) {
            super(itemView);
            this.element = itemView;
        }

        public AlbumFolderView getElement() {
            return element;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Walks fromPosition to toPosition inclusive; if fromPosition is greater, nothing happens.
     * Only rows with a current holder are touched, and rows without one keep their state. The
     * footer holder fails the ViewHolder check, so data.get is never called for its position, and
     * envelopes are left alone. For albums, when lockState is true a card that already reports
     * toggled gets enableToggle instead of a toggle call. In every other case the card is toggled.
     */
    public void selectRange(int fromPosition, int toPosition, boolean lockState) {
        for (int i = fromPosition; i <= toPosition; i++) {
            RecyclerView.ViewHolder tempItemHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (tempItemHolder != null && tempItemHolder instanceof ViewHolder) {
                AlbumFolderView view = ((ViewHolder) tempItemHolder).element;
                if (view != null) {
                    Object datum = data.get(i);
                    if (datum instanceof SmartAlbumData) {
                        SmartAlbumData albumData = data.get(i) instanceof SmartAlbumData ? (SmartAlbumData) data.get(i) : null;
                        if (albumData != null) {
                            if (lockState && view.getToggleState()) {
                                view.enableToggle();
                            } else {
                                view.toggle();
                            }
                        }
                    } else if (datum instanceof Envelope) {
                        // do nothing for now
                    }
                }
            }
        }
    }

    private void notifyHeaderItemChanged(int itemPosition) {
        Object object;
        int i = itemPosition;
        while (i >= 0) {
            object = data.get(i);
            if (object instanceof Long || object instanceof String) {
                break;
            }
            i--;
        }
    }

    /**
     * Fired only from album cards: onItemClick after a tap in edit mode, and onItemLongClick on a
     * long press, where its return value decides whether the press is consumed.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder);
    }
}

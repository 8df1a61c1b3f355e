/*
 * Shows outbox notifications in a RecyclerView, choosing each row's layout from the entry's type,
 * and loads more as the user scrolls. A scroll listener added in the constructor asks the
 * OnLoadMoreListener for more once the list is scrolled far enough; setLoaded, or setData when it
 * shows a list, lets it ask again. When a row asks to remove its entry, the adapter hides the
 * entry after a short delay and remembers its notification so later lists drop it too. For five
 * seconds after that it stores incoming lists instead of showing them, then shows the newest one.
 */
package com.brivora.shoto.adapters.lists;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.OnLoadMoreListener;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.viewHolder.outbox.NotificationActionElement;
import com.brivora.shoto.viewHolder.outbox.NotificationElement;
import com.brivora.shoto.viewHolder.outbox.NotificationElementTwoIcons;
import com.brivora.shoto.viewHolder.outbox.NotificationPhotoElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutboxAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for the null entries that addLoader appends; onCreateViewHolder has no case for it
     * and builds a plain NotificationElement.
     */
    private static final int CARD_TYPE_LOADER = 0;

    public static final int CARD_TYPE_NOTIFICATION_ACTION_ELEMENT = 1;
    public static final int CARD_TYPE_NOTIFICATION_PHOTO_ELEMENT = 2;
    public static final int CARD_TYPE_NOTIFICATION_PLAIN_ELEMENT = 3;
    public static final int CARD_TYPE_NOTIFICATION_TWO_ICONS_OVERLAY = 4;

    /**
     * The scroll listener asks for more once the last visible position exceeds this value minus
     * 10, that is, from position 41 on, whatever the list length.
     */
    public static final int VISIBLE_THRESHOLD = 50;

    /**
     * Taken from the RecyclerView in the constructor, so the view must already have a
     * LinearLayoutManager set; any other manager type makes the cast throw.
     */
    private LinearLayoutManager manager;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set after each load-more request and cleared only by setLoaded, so one request is made per
     * page.
     */
    private boolean isLoading;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * False while a removal pause runs; during that time setData stores lists in pendingData
     * instead of showing them.
     */
    boolean enableRefresh = true;
    Handler refreshHandler = new Handler();
    /**
     * Only the newest list that arrives during a pause is kept; a later list replaces an earlier
     * one.
     */
    private List<OutboxData> pendingData;
    /**
     * Ends the pause and shows the held list, if any; pendingData is cleared first so the same
     * list is not applied twice.
     */
    Runnable refreshRunnable = () -> {
        enableRefresh = true;
        if (pendingData != null) {
            List<OutboxData> data = pendingData;
            pendingData = null;
            setData(data);
        }
    };

    /**
     * Notifications the user removed; setData filters them out of every later list, matching by
     * Notification's equals and hashCode. Nothing in this class empties the set.
     */
    private Set<Notification> removedNotifications = new HashSet<>();

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * Once setAllLoaded sets this, no further load-more requests are made; nothing here resets it.
     */
    private boolean allLoaded = false;

    /**
     * The rows shown; a null entry is the loader row.
     */
    private List<OutboxData> remindersList = new ArrayList<>();

    private RecyclerView recyclerView;

    public OutboxAdapterNew(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        // Runs on every scroll event; totalItemCount is refreshed here, but only lastVisibleItem
        // decides whether to load.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = manager.getItemCount();
                lastVisibleItem = manager.findLastVisibleItemPosition();
                // Example: with 60 rows loaded, scrolling until row 41 is the last visible one
                // fires onLoadMore once, and isLoading then blocks repeats until setLoaded.
                if (!isLoading && !allLoaded && lastVisibleItem > (VISIBLE_THRESHOLD - 10)) {
                    if (mOnLoadMoreListener != null) mOnLoadMoreListener.onLoadMore();
                    // Set even when there is no listener, so a listener added later gets no call
                    // until setLoaded.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Drops every null loader entry from the shown list.
     */
    public void removeLoader() {
        while (remindersList.contains(null)) remindersList.remove(null);
    }

    /**
     * Appends a null loader row only when rows already exist, so an empty list never shows the
     * loader on its own.
     */
    public void addLoader() {
        if (!remindersList.isEmpty()) {
            remindersList.add(null);
            notifyItemInserted(remindersList.size() - 1);
        }
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setAllLoaded() {
        this.allLoaded = true;
    }

    public boolean isAllLoaded() {
        return this.allLoaded;
    }

    /**
     * Takes a whole new list: removed notifications are filtered out, then the list either
     * replaces the shown rows and ends the loading state or, during a removal pause, is kept for
     * later.
     */
    public void setData(List<OutboxData> remindersList) {

        if (removedNotifications.size() > 0) {
            //Remove notifications locally for hidden one
            for (int i = 0; i < remindersList.size(); ) {
                OutboxData entry = remindersList.get(i);
                if (entry.getNotification() == null) {
                    i++;
                    continue;
                }
                if (removedNotifications.contains(entry.getNotification())) {
                    remindersList.remove(i);
                    continue;
                }
                i++;
            }
        }
        // While enableRefresh is false, the incoming data is held until the pause ends.
        if (enableRefresh) {
            // Replaces rather than appends, so callers pass the full list each time.
            this.remindersList.clear();
            this.remindersList.addAll(remindersList);
            setLoaded();
            notifyDataSetChanged();
        } else {
            pendingData = remindersList;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null loader entry fails the instanceof test and maps to CARD_TYPE_LOADER.
        Object item = remindersList.get(position);
        if (item instanceof OutboxData) {
            OutboxData reminder = (OutboxData) item;
            return reminder.getType();
        }
        return CARD_TYPE_LOADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {

            case CARD_TYPE_NOTIFICATION_ACTION_ELEMENT:
                return new NotificationActionElement(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_notificaiton_action_element, parent, false));
            case CARD_TYPE_NOTIFICATION_PHOTO_ELEMENT:
                return new NotificationPhotoElement(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_notificaiton_photo_element, parent, false));
            case CARD_TYPE_NOTIFICATION_PLAIN_ELEMENT:
                return new NotificationElement(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_notificaiton_element, parent, false));

            case CARD_TYPE_NOTIFICATION_TWO_ICONS_OVERLAY:
                return new NotificationElementTwoIcons(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_activity_icon_two_elements, parent, false));
            // Covers CARD_TYPE_LOADER and any unknown type with the plain layout.
            default:
                return new NotificationElement(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_notificaiton_element, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof NotificationElement) {
            NotificationElement itemView = (NotificationElement) holder;
            // A row taken back from the recycled pool listens again (see onViewRecycled).
            EventBus.getDefault().register(itemView);
            // Each bind sets a fresh callback that works on this adapter's list.
            itemView.setData(remindersList.get(position));
            itemView.setRemoveItemCallback(new NotificationElement.NotificationElementCallback() {
                @Override
                public void removeItemAt(final int position) {


                    // The row may pass NO_POSITION or an index past the end after the list
                    // changes; such calls are ignored.
                    if (position == RecyclerView.NO_POSITION || position >= remindersList.size()) {
                        return;
                    }

                    // Removal waits 100 ms, so the entry is looked up again when it runs.
                    final OutboxData item = remindersList.get(position);
                    recyclerView.postDelayed(() -> {
                        int index = remindersList.indexOf(item);
                        if (index < 0) {
                            return;
                        }
                        // The notification is recorded before the entry is removed, so later
                        // setData calls drop it too.
                        removedNotifications.add(remindersList.get(index).getNotification());
                        enableRefresh = false;
                        // Cancelling first restarts the five-second pause: a removal at 0 s and
                        // another at 3 s keep lists held until 8 s.
                        refreshHandler.removeCallbacks(refreshRunnable);
                        refreshHandler.postDelayed(refreshRunnable, 5000);
                        remindersList.remove(index);
                        notifyDataSetChanged();
                    }, 100);


                }

                @Override
                public void updateItem(int position, OutboxData obj) {
                    // The new object is appended at the end rather than put back at position.
                    remindersList.remove(position);
                    remindersList.add(obj);
                }
            });
        }
    }

    /**
     * A recycled row keeps its last notification but shows none and has no position, so it takes
     * no events until it is bound again.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        EventBus.getDefault().unregister(holder);
    }

    @Override
    public int getItemCount() {
        return remindersList.size();
    }

}

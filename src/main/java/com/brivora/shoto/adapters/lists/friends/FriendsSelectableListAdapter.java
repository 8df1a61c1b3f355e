/*
 * Shows a selectable list of people in up to two sections, "SHOTO FRIENDS" and "ALL CONTACTS",
 * read from a HashArrayList by those keys. setupPositionList flattens the sections into
 * positionList, where a String is a header, an Integer is a divider and a Model is a person row,
 * and the view type depends only on that runtime class. Selections live in a SetNotifier shared
 * with whoever passed it in. A header toggle adds or removes a whole section and refreshes the
 * list. A row toggle changes one entry and reports it to the listener.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.FriendShareActionView;
import com.brivora.shoto.views.FriendShareHeaderView;

import java.util.ArrayList;
import java.util.List;

public class FriendsSelectableListAdapter extends RecyclerView.Adapter<FriendsSelectableListAdapter.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FRIEND = 1;
    private static final int VIEW_TYPE_DIVIDER = 2;
    /**
     * Holds mixed types; the class of each element, not its value, decides how the row is drawn.
     */
    protected List<Object> positionList = new ArrayList<>();
    HashArrayList<String, Model> data;
    SetNotifier<Model> selectedFriends;

    FriendsSelectableListAdapterListener listener;
    List<Model> friends = new ArrayList<>();
    List<Model> contacts = new ArrayList<>();

    /**
     * Uses the caller's set when one is given, so selections made here are visible to the caller.
     * A null argument gets a fresh empty set.
     */
    public FriendsSelectableListAdapter(SetNotifier<Model> selectedFriendSet) {
        selectedFriends = selectedFriendSet;
        if (selectedFriends == null) {
            selectedFriends = new SetNotifier<>();
        }
    }

    public void setData(HashArrayList<String, Model> data) {
        this.data = data;
        setupPositionList();
        notifyDataSetChanged();
    }

    /**
     * For friends [a, b] and contacts [c], the result is ["SHOTO FRIENDS", a, b, 2, "ALL
     * CONTACTS", c]. An empty or missing section adds nothing, and the divider only follows a
     * non-empty friends section. When data is null, the previous list is kept unchanged.
     */
    private void setupPositionList() {
        if (data == null) return;
        positionList.clear();
        friends = data.get("SHOTO FRIENDS");
        if (friends != null && !friends.isEmpty()) {
            positionList.add("SHOTO FRIENDS");
            positionList.addAll(friends);
            // The Integer marks the divider; its value is never read, only its type.
            positionList.add(VIEW_TYPE_DIVIDER);
        }
        contacts = data.get("ALL CONTACTS");
        if (contacts != null && !contacts.isEmpty()) {
            positionList.add("ALL CONTACTS");
            positionList.addAll(contacts);
        }
    }

    public List<Object> getPositionList() {
        return positionList;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = positionList.get(position);
        if (item instanceof String) {
            return VIEW_TYPE_HEADER;
        } else if (item instanceof Integer) {
            return VIEW_TYPE_DIVIDER;
        } else {
            return VIEW_TYPE_FRIEND;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        if (viewType == VIEW_TYPE_HEADER) {
            FriendShareHeaderView headerView = new FriendShareHeaderView(parent.getContext());
            vh = new ViewHolder(headerView);
        } else if (viewType == VIEW_TYPE_DIVIDER) {
            // A 1dp-high line with 20dp margins on every side. The params object is changed after
            // setLayoutParams, but it is the same object, so the margins still apply.
            View divider = new View(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Util.dpToPx(1));
            divider.setLayoutParams(params);
            params.leftMargin = Util.dpToPx(20);
            params.rightMargin = Util.dpToPx(20);
            params.topMargin = Util.dpToPx(20);
            params.bottomMargin = Util.dpToPx(20);

            vh = new ViewHolder(divider);
        } else if (viewType == VIEW_TYPE_FRIEND) {
            // Declared as FriendShareActionView so the matching ViewHolder constructor sets the
            // friend field.
            FriendShareActionView friendView = new FriendShareActionView(parent.getContext(), null, 1);
            vh = new ViewHolder(friendView);
        }
        return vh;
    }

    @Override
    public int getItemCount() {
        return positionList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = positionList.get(position);
        if (item instanceof String) {
            String title = (String) item;
            bindHeader(holder.getHeader(), title, position);
        } else if (item instanceof Integer) {
            holder.getDivider().setBackgroundColor(Util.getColor(R.color.shadow_black10));
        } else if (item instanceof Model) {
            final Model data = (Model) item;
            bindNewMatch(holder.getFriend(), data, position);
        }
    }

    /**
     * The toggler and click listener are cleared first because a recycled header may still carry a
     * previous section's state. The toggle shows as on only when every entry in the section is
     * selected.
     */
    private void bindHeader(final FriendShareHeaderView header, String title, final int position) {
        header.hideToggler();
        header.setOnClickListener(null);
        header.setTitle(title);
        header.showToggler();
        List<Model> listData = null;
        if (title.equals("SHOTO FRIENDS")) {
            listData = friends;
        } else if (title.equals("ALL CONTACTS")) {
            listData = contacts;
        }
        header.setToggleState(isSelectedAll(listData));
        header.setToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean selected) {
                List<Model> listData;
                // Any title other than the friends header is treated as the contacts section here.
                if (title.equals("SHOTO FRIENDS")) {
                    listData = friends;
                } else {
                    listData = contacts;
                }
                if(listData != null) {
                    if (selected) {
                        selectedFriends.addAll(listData);
                    } else {
                        selectedFriends.removeAll(listData);
                    }
                }
                // Refreshes every row so individual toggles show the new section-wide selection.
                notifyDataSetChanged();
            }
        });
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                header.toggle();
            }
        });
    }

    /**
     * Sets the row's toggle from the shared selection set. A row toggle updates the set and the
     * listener but does not notify the adapter, so the header's all-selected state is only
     * refreshed on its next bind.
     */
    private void bindNewMatch(final FriendShareActionView item, final Model data, final int position) {
        item.bindData(data);
        item.setInitialViewState(false);
        item.showToggler();
        item.setToggleState(isSelected(data));
        item.setToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean selected) {
                if (selected) {
                    selectedFriends.add(data);
                } else {
                    selectedFriends.remove(data);
                }
                if (listener != null) {
                    listener.onItemCLick(data, position, selected);
                }
            }
        });
        // A tap anywhere on the row goes through item.toggle(), the same path as tapping the
        // toggle itself.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.toggle();
            }
        });
        item.hideRequestedButton();
    }

    public void setListener(FriendsSelectableListAdapterListener listener) {
        this.listener = listener;
    }

    public SetNotifier<Model> getSelectedFriends() {
        return selectedFriends;
    }

    /**
     * Walks back from position to the nearest header and refreshes that header. In the example
     * list, starting at 2 checks b, then a, then finds the header at 0. The variable holds -1
     * until a header is found, so nothing is notified if there is none.
     */
    private void notifyHeaderItemChanged(int position) {
        for (int i = position; i >= 0; i--) {
            Object selection = positionList.get(i);
            if (selection instanceof String) {
                position = i;
                break;
            }
            position = -1;
        }

        if (position > -1) {
            notifyItemChanged(position);
        }
    }


    /**
     * Called after the selection set has already been updated for that row.
     */
    public interface FriendsSelectableListAdapterListener {
        void onItemCLick(Model object, int position, boolean isSelected);
    }

    private boolean isSelected(Model object) {
        return selectedFriends != null && selectedFriends.contains(object);
    }

    /**
     * containsAll on an empty list is true, but headers are only added for non-empty sections.
     */
    private boolean isSelectedAll(List<Model> list) {
        return selectedFriends != null && selectedFriends.containsAll(list);
    }

    /**
     * Has three constructors, one per view type. Java picks the constructor by the argument's
     * declared type, so only the matching field is set and the other two stay null.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private FriendShareHeaderView header;
        private FriendShareActionView friend;
        private View divider;

        public ViewHolder(FriendShareHeaderView itemView) {
            super(itemView);
            header = itemView;
        }

        public ViewHolder(FriendShareActionView itemView) {
            super(itemView);
            friend = itemView;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            divider = itemView;
        }

        public FriendShareHeaderView getHeader() {
            return header;
        }

        public void setHeader(FriendShareHeaderView header) {
            this.header = header;
        }

        public FriendShareActionView getFriend() {
            return friend;
        }

        public void setFriend(FriendShareActionView friend) {
            this.friend = friend;
        }

        public View getDivider() {
            return divider;
        }

        public void setDivider(View divider) {
            this.divider = divider;
        }
    }
}

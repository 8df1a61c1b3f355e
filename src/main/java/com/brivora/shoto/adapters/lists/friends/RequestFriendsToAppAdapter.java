/*
 * Shows a searchable list of people split into categories, with a header row per category and a
 * request row per person. The base section adapter supplies filteredData, getItem and the header
 * and row view types, and this class splits row type 1 into 1 for a Friend and 2 for anything
 * else. Taps on a row's request button add its model to selectedList, whose callback is the
 * ListDataChangedInterface given to the constructor, and that set restores each row's state on
 * rebind. lastItems holds the positions that end a category, so those rows hide their divider, and
 * it is rebuilt after each filter.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.SearchableSectionAdapter;
import com.brivora.shoto.adapters.lists.SectionedAdapter;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.InviteExpandableHeaderView;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.listElements.RequestContactElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestFriendsToAppAdapter extends SearchableSectionAdapter<String, Model> {

    protected SetNotifier<Model> selectedList;
    /**
     * Positions of the last row in each category of the filtered list, read by isLastChild.
     */
    protected Set<Integer> lastItems;
    private PhotosShareElementFriend.OnRequestListener onRequestListener;
    private int photoType;

    public RequestFriendsToAppAdapter(ListDataChangedInterface ldci, int photoType, PhotosShareElementFriend.OnRequestListener onRequestListener) {
        // Stable ids come from getItemId: the position for a header and the model id for a row.
        super.setHasStableIds(true);
        this.selectedList = new SetNotifier<>();
        this.selectedList.setCallback(ldci);
        this.lastItems = new HashSet<Integer>();
        this.photoType = photoType;
        this.onRequestListener = onRequestListener;
    }

    public SetNotifier<Model> getSelectedList() {
        return this.selectedList;
    }

    /**
     * Replaces the whole selection: the old entries are cleared before the new ones are added.
     */
    public void addSelectedFriends(List<Model> list) {
        this.selectedList.clear();
        this.selectedList.addAll(list);
    }

    @Override
    public void filterData(String query) {
        // Filtering shifts positions, so lastItems is rebuilt only after the base filter has run,
        // and the list is redrawn after that.
        super.filterData(query);
        this.calculateLastItems();
        notifyDataSetChanged();
    }

    @Override
    protected String getFilterOn(SectionedData<String, Model> item) {

        // Any value that is not a Friend is read as a Contact, and the name is the text searched.
        Model friend = item.getValue();

        if (friend instanceof Friend)
            return ((Friend) friend).name;
        return ((Contact) friend).getName();
    }

    @Override
    protected void calculateCategories(HashArrayList<String, Model> hashArrayList, List<String> list) {
        super.calculateCategories(hashArrayList, list);
    }

    /**
     * Walks filteredData, marking the index before each change of category and the final index.
     * Categories A, A, B, B, B give {1, 4}, and the indices are used directly as adapter
     * positions.
     */
    protected void calculateLastItems() {

        this.lastItems = new HashSet<Integer>();

        // An empty list leaves lastItems empty and skips reading position 0.
        if (this.getItemCount() > 0) {
            String category = this.getItem(0).getCategory();
            for (int i = 1; i < this.filteredData.size(); i++) {
                SectionedData<String, Model> friend = this.filteredData.get(i);
                if (!category.equals(friend.getCategory())) {
                    this.lastItems.add(i - 1);
                    category = friend.getCategory();
                }
            }
            this.lastItems.add(this.filteredData.size() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int vt = super.getItemViewType(position);
        // Only row type 1 is refined; headers and any other base type pass through unchanged.
        if (vt == 1) {
            if (this.getItem(position).getValue() instanceof Friend) vt = 1;
            else vt = 2;
        }
        return vt;
    }

    protected Boolean getToggleInitialState(Model friend) {
        return this.selectedList.contains(friend);
    }

    protected Boolean isLastChild(int position) {
        return this.lastItems.contains(position);
    }

    public long getItemId(int position) {
        final SectionedAdapter.SectionedData<String, Model> item = getItem(position);
        if (item.isHeader()) {
            return position;
        } else {
            Model friend = item.getValue();
            return friend.getId();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Friend and non-Friend rows both use the same contact element; any other view type gets
        // no holder.
        if (viewType == 0) {
            InviteExpandableHeaderView header = new InviteExpandableHeaderView(parent.getContext());
            header.setTextColor(Util.getColor(R.color.album_view_header_text_color));
            return new ViewHolder(header);
        } else if (viewType == 1 || viewType == 2) {
            RequestContactElement userElement = new RequestContactElement(parent.getContext(), this.photoType, this.onRequestListener);
            return new ViewHolder(userElement);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vHolder = (ViewHolder) holder;
        final SectionedAdapter.SectionedData<String, Model> item = getItem(position);
        if (item.isHeader()) {
            vHolder.getHeader().setText(item.getCategory());
        } else {
            final RequestContactElement element = vHolder.getUserElement();
            final Contact contact = (Contact) getItem(position).getValue();
            int color = Util.getContactAvatarColor(contact.contactId);
            element.setName(contact.getName());
            element.setContact(contact, color);
            // The toggle comes from selectedList, and the divider is hidden on the last row of a
            // category.
            element.setInitialState(getToggleInitialState(contact));
            element.showDivider(!isLastChild(position));

            View requestButton = element.findViewById(R.id.requestButton);
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact goes into selectedList first, which reaches the list callback,
                    // and then the row switches to its requested look.
                    selectedList.add(contact);
                    element.setInitialState(true);
                    element.onButtonClicked();

                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(InviteExpandableHeaderView itemView) {
            super(itemView);
        }

        public ViewHolder(RequestContactElement userElement) {
            super(userElement);
        }

        public InviteExpandableHeaderView getHeader() {
            return (InviteExpandableHeaderView) this.itemView;
        }

        public RequestContactElement getUserElement() {
            return (RequestContactElement) this.itemView;
        }
    }
}

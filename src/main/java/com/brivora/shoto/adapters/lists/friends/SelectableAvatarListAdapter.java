/*
 * Shows a row of avatars for friends and contacts, each with a name and a toggle that marks the
 * person as selected. Toggling adds the model to or removes it from the selectedFriends set and
 * then tells the optional listener which model changed. setData can replace that set with the
 * caller's own, so toggles change the caller's set directly. Each cell is a square sized from
 * defSize plus 15 dp.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleAvatarIconViewBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectableAvatarListAdapter extends RecyclerView.Adapter<SelectableAvatarListAdapter.ViewHolder> {

    protected List<Model> friends;
    /**
     * Selection set; after setData it is the caller's set, so toggles here change it.
     */
    SetNotifier<Model> selectedFriends;
    AvatarIconView.size defSize = AvatarIconView.size.mediumsmall;
    private SelectableAvatarListAdapterListener listener;

    public SelectableAvatarListAdapter() {
        this.friends = new ArrayList<Model>();
        this.selectedFriends = new SetNotifier<Model>();
    }

    public SelectableAvatarListAdapter(AvatarIconView.size size) {
        // Chaining to the no-argument constructor creates the lists before the size is set.
        this();
        this.defSize = size;
    }

    public void setData(List<Model> friends, SetNotifier<Model> selectedFriends) {
        this.friends = friends;
        this.selectedFriends = selectedFriends;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        LayoutInflater liflate = LayoutInflater.from(viewGroup.getContext());
        // The view is inflated with no parent, so its layout params are set in full below.
        LinearLayout mainView = (LinearLayout) liflate.inflate(R.layout.list_item_album_matched_friend_view, null);
        mainView.setClipChildren(false);
        // Square cell: avatar size plus 15 dp on each side, with 10 dp after each cell.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                defSize.value() + Util.dpToPx(15),
                defSize.value() + Util.dpToPx(15));
        params.rightMargin = Util.dpToPx(10);
        mainView.setLayoutParams(params);
        return new ViewHolder(mainView);
    }

    @Override
    public int getItemCount() {
        return this.friends.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {

        ToggleAvatarIconViewBordered friendView = holder.getFriendView();
        // A null entry skips all binding below, so the recycled view keeps its previous content.
        final Model object = this.friends.get(i);

        if (object != null) {
            
            if (object instanceof Friend) {
                
                Friend friend = (Friend) object;
                // The flag passed is true when this friend's otherId equals the current user id
                // from Constants.
                friendView.setFriend(friend, friend == null || Constants.user_id().equals(friend.otherId));
                holder.getFriendName().setText(friend.name);
            
            } else if (object instanceof Contact) {
                
                Contact contact = (Contact) object;
                friendView.setContact(contact);
                holder.getFriendName().setText(contact.name);
            }

            // The avatar's own click is removed so taps act only through the toggle.
            friendView.removeClickListener();

            // Recycled views get their toggle state back from the selection set.
            friendView.setInitialState(this.selectedFriends.contains(object));

            friendView.showToggle();
            friendView.setOnToggleClickListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean state) {
                    // The set is updated before the listener runs, so the listener sees the new
                    // selection.
                    if (state)
                        selectedFriends.add(object);
                    else
                        selectedFriends.remove(object);
                    if (SelectableAvatarListAdapter.this.listener != null) {
                        SelectableAvatarListAdapter.this.listener.onClick(object);
                    }
                }
            });
        
        }
        // The toggle listener is enabled for every position, including null entries.
        friendView.enableToggleListener();
    }

    public void setListener(SelectableAvatarListAdapterListener listener) {
        this.listener = listener;

    }

    public interface SelectableAvatarListAdapterListener {

        public void onClick(Model model);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private ToggleAvatarIconViewBordered friendView;
        private BaseTextView friendName;

        /**
         * The size and a 2.0 border are applied once, when the holder is created, using the
         * adapter's defSize at that time.
         */
        public ViewHolder(LinearLayout itemView) {
            super(itemView);
            this.friendView = (ToggleAvatarIconViewBordered) itemView.findViewById(R.id.avatar);
            this.friendName = (BaseTextView) itemView.findViewById(R.id.name);
            this.friendView.setSize(SelectableAvatarListAdapter.this.defSize);
            this.friendView.setBorderSize(2.0f);
        }

        public ToggleAvatarIconViewBordered getFriendView() {
            return friendView;
        }

        public void setFriendView(ToggleAvatarIconViewBordered friendView) {
            this.friendView = friendView;
        }

        public BaseTextView getFriendName() {
            return friendName;
        }

        public void setFriendName(BaseTextView friendName) {
            this.friendName = friendName;
        }

    }
}

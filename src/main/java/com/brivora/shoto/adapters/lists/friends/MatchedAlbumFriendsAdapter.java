/*
 * Shows an add button followed by avatars for a list of Friend or Contact models, capped at five
 * items, with the last slot turned into a count of the remaining models when they do not all fit.
 * setData computes itemCount and stores the caller's selection set, getItemViewType derives each
 * position's type from itemCount and the list size, and onBindViewHolder fills the avatar and name
 * for that type. Avatar toggles add or remove models in the given SetNotifier and report each
 * change to the optional callback. The add button and the count slot both run the listener passed
 * to setData.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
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

/**
 * VIEWTYPES:
 0 : Add Friend button
 1 : Avatar of person
 2 : Count of more stuff
 *
 */
public class MatchedAlbumFriendsAdapter extends RecyclerView.Adapter<MatchedAlbumFriendsAdapter.ViewHolder> {

    /**
     * Called after every avatar toggle with the new checked state.
     */
    public interface MatchedAlbumFriendsAdapterCallback {
        public void onToggle(boolean checked);
    }

    public static final int VIEW_TYPE_ADD_BUTTON = 0;
    public static final int VIEW_TYPE_FRIEND = 1;
    public static final int VIEW_TYPE_OTHERS = 2;


    AlbumInterface album;
    AvatarIconView.size defSize = AvatarIconView.size.mediumsmall;
    View.OnClickListener addButtonListener = null;
    boolean isExpanded = false;
    /**
     * Upper bound on shown items, counting the add button and the count slot.
     */
    private int MAX_ITEMS_TO_SHOW = 5;
    /**
     * Computed only by setData; the other setters neither recompute it nor notify.
     */
    protected int itemCount = 0;
    protected List<Model> friends = new ArrayList<>();
    /**
     * Shared with the caller: toggles add and remove models in this same set object.
     */
    SetNotifier<Model> selectedFriends = new SetNotifier<>();
    protected int totalFriends = 0;

    MatchedAlbumFriendsAdapterCallback callback;

    public MatchedAlbumFriendsAdapter(){}

    public MatchedAlbumFriendsAdapter(AvatarIconView.size size){
        this();
        defSize = size;
    }

    public void setData(AlbumInterface album, List<Model> friends, int totalFriends, SetNotifier<Model> selectedFriends, final View.OnClickListener addButtonListener){
        // Example: seven friends give min(8, 5) = 5 items; no friends give only the add button.
        this.itemCount = Math.min(friends.size() + 1, MAX_ITEMS_TO_SHOW);
        this.album = album;
        this.friends = friends;
        this.totalFriends = totalFriends;
        this.selectedFriends = selectedFriends;
        this.addButtonListener = addButtonListener;
        isExpanded = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return VIEW_TYPE_ADD_BUTTON;
        }else if(position == itemCount - 1 && itemCount < friends.size() + 1){
            return VIEW_TYPE_OTHERS;
        }else{
            return VIEW_TYPE_FRIEND;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every type; the ViewHolder constructor applies the colours for each
        // type.
        LinearLayout view = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album_matched_friend_view, null);
        view.setClipChildren(false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_ADD_BUTTON) {
            holder.friendView.setText("+");
            holder.friendName.setText(Util.getString(R.string.add));
            // Old listeners are removed and the toggle is hidden, since the add button is not
            // selectable.
            holder.friendView.removeClickListener();
            holder.friendView.setInitialState(true);
            holder.friendView.hideToggle();
            holder.friendView.setOnClickListener(addButtonListener);
        } else if (viewType == VIEW_TYPE_OTHERS) {
            final ToggleAvatarIconViewBordered friendView = holder.friendView;
            friendView.setDefaultColor(Util.getColor(R.color.white));
            friendView.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
            friendView.setBorderColor(Util.getColor(R.color.splash_bg_color_dark));
            friendView.hideToggle();
            friendView.setInitialState(true);
            int currentNumber = 1; //Always track 'add' button
            currentNumber += friends.size();
            // Hidden models equal friends.size() + 1 - itemCount + 1, since the count slot
            // replaces one avatar: seven friends and five items show three avatars and the number
            // 4.
            currentNumber = currentNumber - itemCount + 1;
            friendView.setText(Integer.toString(currentNumber));
            holder.friendName.setText(Util.getString(R.string.more));
            friendView.removeClickListener();
            friendView.hideToggle();
            friendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addButtonListener != null) addButtonListener.onClick(v);
                }
            });
            // Tapping the name forwards to the avatar, so both run the add listener.
            holder.friendName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    friendView.performClick();
                }
            });
        } else {
            final ToggleAvatarIconViewBordered friendView = holder.friendView;
            // position - 1 skips the add button at position 0.
            final Model model = friends.get(position-1);
            if(model != null) {
                if(model instanceof Friend) {
                    Friend friend = (Friend) model;
                    // The second argument tells whether this friend is the signed-in user.
                    friendView.setFriend(friend, friend != null && Constants.user_id().equals(friend.otherId));
                    holder.friendName.setText(friend.getFancyName());
                } else if (model instanceof Contact) {
                    Contact contact = (Contact) model;
                    friendView.setContact(contact);
                    holder.friendName.setText(contact.getFancyName());
                }

                friendView.removeClickListener();
                // The initial state is read from the shared set, so selections persist across
                // rebinds.
                friendView.setInitialState(selectedFriends.contains(model));
                friendView.showToggle();
                friendView.setOnToggleClickListener(new ToggleImageCallback() {
                    @Override
                    public void onToggle(Boolean checked) {
                        if (checked) selectedFriends.add(model);
                        else selectedFriends.remove(model);
                        if (callback != null) callback.onToggle(checked);
                    }
                });
            }
            friendView.enableToggleListener();
        }
    }

    /**
     * Replaces the list without recomputing itemCount or notifying, so the number of shown items
     * changes only with the next setData.
     */
    public void setFriends(List<Model> friends) {
        this.friends = friends;
    }

    public void setSelectedFriends(SetNotifier<Model> selectedFriends) {
        this.selectedFriends = selectedFriends;
    }

    public void setTotalFriends(int totalFriends) {
        this.totalFriends = totalFriends;
    }

    public void setCallback(MatchedAlbumFriendsAdapterCallback callback) {
        this.callback = callback;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder{
        private ToggleAvatarIconViewBordered friendView;
        private BaseTextView friendName;

        /**
         * Colours are fixed per view type at creation: the add button gets its own border colour,
         * and friend avatars get white text.
         */
        public ViewHolder(LinearLayout view, int viewType) {
            super(view);
            friendView = (ToggleAvatarIconViewBordered)view.findViewById(R.id.avatar);
            friendName = (BaseTextView)view.findViewById(R.id.name);

            friendView.setSize(defSize);
            friendView.setBorderSize(2f);

            if (viewType == VIEW_TYPE_OTHERS) {
                friendView.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
                friendView.setDefaultColor(Util.getColor(R.color.white));
                friendView.setBorderColor(Util.getColor(R.color.splash_bg_color_dark));

            } else if (viewType == VIEW_TYPE_ADD_BUTTON) {

                friendView.setDefaultColor(Util.getColor(R.color.white));
                friendView.setTextColor(Util.getColor(R.color.splash_bg_color_dark));

                friendView.setBorderColor(Util.getColor(R.color.profile_tab_dividers));

            } else {

                friendView.setDefaultColor(Util.getColor(R.color.white));
                friendView.setTextColor(Util.getColor(R.color.white));
                friendView.setBorderColor(Util.getColor(R.color.splash_bg_color_dark));

            }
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

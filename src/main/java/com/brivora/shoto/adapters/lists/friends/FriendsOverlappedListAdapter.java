/*
 * Draws a row of avatars from mixed Friend and SocialUser entries, with each avatar after the
 * first overlapping the one before it. A final "+N" bubble counts the friends that are not shown.
 * setData fixes the item count, getItemViewType marks any slot past the data as the counter, and
 * onBindViewHolder fills in avatars or the counter text. A single click listener, if set, is
 * attached to every item.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

import java.util.ArrayList;
import java.util.List;

public class FriendsOverlappedListAdapter extends RecyclerView.Adapter<FriendsOverlappedListAdapter.ViewHolder> {

    /**
     * Always Math.min(data.size() + 1, totalFriends), as set in setData.
     */
    protected int itemCount = 0;
    protected List<Object> friends = new ArrayList<>();
    protected int totalFriends = 0;
    AvatarIconView.size size = AvatarIconView.size.medium;
    View.OnClickListener listener = null;

    public FriendsOverlappedListAdapter() {
    }

    public FriendsOverlappedListAdapter(AvatarIconView.size size) {
        this();
        this.size = size;
    }

    public void setData(List<Object> data, int totalFriends) {
        // With 3 entries and totalFriends 10, itemCount is 4: three avatars plus a "+7" bubble.
        // With 3 entries and total 3, itemCount is 3 and no bubble appears. With total 2, only the
        // first two entries show.
        this.itemCount = Math.min(data.size() + 1, totalFriends);
        this.friends = data;
        this.totalFriends = totalFriends;
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Only the slot just past the data can qualify, because itemCount is at most data.size() +
        // 1.
        if(position >= friends.size() && position < itemCount){
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are built in code at the adapter's size. The counter type gets a white 1.5 border,
        // an orange fill and dark text.
        AvatarIconViewThinBordered friendView = new AvatarIconViewThinBordered(parent.getContext(), size);
        if(viewType == 1){
            friendView.setBorderSize(1.5f);
            friendView.setBorderColor(Util.getColor(R.color.white));
            friendView.setDefaultColor(Util.getColor(R.color.light_orange));
            friendView.setTextColor(Util.getColor(R.color.light_black_text));
        }
        return new ViewHolder(friendView);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        // The first item has no margin. Every later item has a -10dp left margin, so it overlaps
        // the previous one by 10dp.
        if(position == 0) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            holder.itemView.setLayoutParams(params);
        }else{
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Util.dpToPx(-10);
            holder.itemView.setLayoutParams(params);
        }

        AvatarIconViewThinBordered friendView = holder.getFriendView();
        // Clears the recycled view before it is given new content.
        friendView.resetElement();

        if(viewType == 1) {
            // The counter shows how many friends are not in the list, e.g. totalFriends 10 with 3
            // entries gives "+7".
            friendView.setText("+"+(totalFriends - friends.size()));
        }else {
            Object obj = friends.get(position);
            // A null entry is drawn with setFriend(null, true). An object that is neither a Friend
            // nor a SocialUser is left as the reset view.
            if (obj == null) {
                friendView.setFriend(null, true);
            } else {
                if (obj instanceof Friend) {
                    Friend f = (Friend) obj;
                    friendView.setFriend(f, false);
                } else if (obj instanceof SocialUser) {
                    SocialUser f = (SocialUser) obj;
                    friendView.setSocialUser(f);
                }
            }
        }
        if(listener != null && itemCount >= 1) {
            friendView.removeClickListener();
            friendView.setOnClickListener(listener);
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private AvatarIconViewThinBordered friendView;

        public ViewHolder(AvatarIconViewThinBordered itemView) {
            super(itemView);
            friendView = itemView;
        }

        public AvatarIconViewThinBordered getFriendView() {
            return friendView;
        }

        public void setFriendView(AvatarIconViewThinBordered friendView) {
            this.friendView = friendView;
        }
    }
}

/*
 * Shows up to five avatars, plus one overflow cell with a "+N" count of the people not shown.
 * setData trims the list, works out how many cells to show and stores the total. getItemViewType
 * then marks the single position past the last shown entry as the overflow cell. Entries can be
 * Friend objects (or null), TempUser records or avatar URL strings, and each is bound differently.
 * Taps on Friend and URL avatars only log an analytics event, and possibly open a profile, after
 * setNotification has supplied a notification with a kind.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.pojo.TempUser;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

import java.util.ArrayList;
import java.util.List;

public class FriendsAvatarListAdapter extends RecyclerView.Adapter<FriendsAvatarListAdapter.ViewHolder> {

    final int MAX_FRIENDS_TO_SHOW = 5, MARGIN_RIGHT = Util.dpToPx(10);
    AvatarIconView.size defSize = AvatarIconView.size.avatar_30;
    boolean bordered = false;
    Notification notification;
    protected int itemCount = 0;
    protected List<Object> friends = new ArrayList<>();
    protected int totalFriends = 0;

    public FriendsAvatarListAdapter() {
    }

    /**
     * Trimming uses subList().clear(), which removes entries from the list the caller passed in.
     * It happens only when both the total and the list exceed five.
     */
    public void setData(List<Object> friends, int totalFriends) {

        if (totalFriends > MAX_FRIENDS_TO_SHOW && friends.size() > MAX_FRIENDS_TO_SHOW)
            friends.subList(MAX_FRIENDS_TO_SHOW, friends.size()).clear();

        // One extra cell is allowed for the overflow, capped by the total. Five entries with a
        // total of 12 give min(6, 12) = 6 cells, and the sixth reads +7. Three entries with a
        // total of 3 give min(4, 3) = 3 cells and no overflow. Four entries with a total of 2 show
        // only the first 2.
        itemCount = Math.min(friends.size() + 1, totalFriends);

        this.friends = friends;
        this.totalFriends = totalFriends;

        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Returns 1 only for a position past the end of friends but still inside itemCount. That
        // is at most one position, because itemCount never exceeds friends.size() + 1.
        int otherFriendsPosition = 0;
        if (position >= friends.size() && position < itemCount)
            otherFriendsPosition = 1;

        return otherFriendsPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AvatarIconView clickableFriendView;
        // Bordered mode uses the thin-bordered subclass with a white border of 1.5.
        if(bordered) {
            clickableFriendView = new AvatarIconViewThinBordered(parent.getContext(), defSize);
            ((AvatarIconViewThinBordered)clickableFriendView).setBorderColor(Util.getColor(R.color.white));
            ((AvatarIconViewThinBordered)clickableFriendView).setBorderSize(1.5f);
        }else{
            clickableFriendView = new AvatarIconView(parent.getContext(), defSize);
        }

        // The overflow cell is told apart by a light orange fill and dark text instead of a photo.
        if (viewType == 1) {
            clickableFriendView.setDefaultColor(Util.getColor(R.color.light_orange));
            clickableFriendView.setTextColor(Util.getColor(R.color.black_text_light));
        }

        // A 10dp right margin spaces the avatars apart.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MARGIN_RIGHT, 0);
        clickableFriendView.setLayoutParams(params);

        return new ViewHolder(clickableFriendView);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        final AvatarIconView friendView = holder.getFriendView();
        if (viewType == 1) {
            // The overflow count is the total minus the entries actually held, e.g. 12 - 5 = 7.
            friendView.setText("+" + (totalFriends - friends.size()));
        } else {
            Object o = friends.get(position);
            // A null entry is treated as a Friend. setFriend's second argument is true when the
            // entry is null or when its otherId is the current user's id.
            if (o instanceof Friend || o == null) {
                final Friend friend = (Friend) o;
                friendView.setFriend(friend, friend == null || Constants.user_id().equals(friend.otherId));
                friendView.setOnClickListener(v -> openFriendProfile(friendView, true));
            } else if (o instanceof TempUser) {
                TempUser temp = (TempUser)o;
                friendView.setFriend(temp.getId(),"",false,1,1,"");
            } else if (o instanceof String) {
                // A URL entry has no Friend data, so its click path only logs the event and never
                // opens a profile.
                friendView.setAvatarUrl((String) o);
                friendView.setOnClickListener(v -> openFriendProfile(friendView, false));
            }
        }
    }

    /**
     * Does nothing unless a notification with a non-null kind was set. Otherwise it logs the
     * invite acceptance with that kind, copies the view's user id into its temp user id, and opens
     * the profile only when openProfile is true.
     */
    private void openFriendProfile(AvatarIconView clickableFriendView, boolean openProfile) {

        if (notification != null && notification.kind != null) {
            AnalyticsLib.track("Accepted an Invite", new EventProperties("Feed Card", notification.kind));
            clickableFriendView.setTempUserId(clickableFriendView.getUserId());
            if (openProfile)
                clickableFriendView.openProfile();
        }
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private AvatarIconView friendView;

        public ViewHolder(AvatarIconView itemView) {
            super(itemView);
            friendView = itemView;
        }

        public AvatarIconView getFriendView() {
            return friendView;
        }

        public void setFriendView(AvatarIconView friendView) {
            this.friendView = friendView;
        }
    }
}

/*
 * Backs a RecyclerView of users, each shown as an avatar and a name, with two data sources chosen
 * by the asset's owner. If no asset is set or the asset's user id equals Constants.user_id(), rows
 * are Friend objects. Otherwise rows are LikeModelForFriend entries with a username and an avatar
 * URL. getItemCount and onBindViewHolder use the same test, so counting and binding always read
 * the same list.
 */
package com.brivora.shoto.adapters.lists.social;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.GsonModels.LikeModelForFriend;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SocialUserViewsAdapter extends RecyclerView.Adapter {

    /**
     * Holds the reference given to the constructor or to setData; a null list here would make
     * getItemCount throw on the own-asset path.
     */
    List<Friend> positionList = new ArrayList<>();
    //for friend photo
    List<LikeModelForFriend> likeModelForFriends = new ArrayList<>();
    AssetInterface assetInterface;

    public SocialUserViewsAdapter(List<Friend> areaAlbums) {
        this.positionList = areaAlbums;
    }

    public class SocialUsersViewHolder extends RecyclerView.ViewHolder {
        ToggleShareAvatarIconView avatar;
        BaseTextView name;

        public SocialUsersViewHolder(View v) {
            super(v);
            avatar = (ToggleShareAvatarIconView) v.findViewById(R.id.avatar);
            name = (BaseTextView) v.findViewById(R.id.name);
        }
    }

    public void setData(List<Friend> positionList) {
        this.positionList = positionList;
        notifyDataSetChanged();
    }

    public void setDataForFriendPhoto(List<LikeModelForFriend> likeModelForFriends){
        this.likeModelForFriends = likeModelForFriends;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_views_holder, parent, false);
        return new SocialUsersViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (assetInterface == null)
            bindForUserAsset(viewHolder, position);
        else {
            // getUserId() must be non-null for this comparison; a null asset skips it and takes
            // the own-asset path.
            if (assetInterface.getUserId().equals(Constants.user_id()))
                bindForUserAsset(viewHolder, position);
            else {
                bindForFriendAsset(viewHolder, position);
            }
        }
    }

    private void bindForUserAsset(RecyclerView.ViewHolder viewHolder, int position) {
        SocialUsersViewHolder socialUserHolder = (SocialUsersViewHolder) viewHolder;
        ToggleShareAvatarIconView avatar = socialUserHolder.avatar;
        Friend friend = positionList.get(position);
        // The current user's own entry shows the name stored in preferences and sets the avatar
        // with the true flag; other friends show getFancyName(). A null otherId would throw here.
        if(friend.otherId.equals(Constants.user_id())){
            avatar.setFriend(friend,true);
            socialUserHolder.name.setText(PreferencesUtil.getName());
        } else {
            avatar.setFriend(friend,false);
            socialUserHolder.name.setText(friend.getFancyName());
        }
    }

    /**
     * Sets the name and avatar straight from the like entry by URL, with no Friend lookup.
     */
    private void bindForFriendAsset(RecyclerView.ViewHolder viewHolder, int position) {
        SocialUsersViewHolder socialUserHolder = (SocialUsersViewHolder) viewHolder;
        LikeModelForFriend likeModelForFriend = likeModelForFriends.get(position);
        socialUserHolder.name.setText(likeModelForFriend.username);
        socialUserHolder.avatar.setAvatarUrl(likeModelForFriend.avatar);
    }


    @Override
    public int getItemCount() {
        // Mirrors the branch in onBindViewHolder so the count matches the list that is indexed.
        if (assetInterface == null)
            return positionList.size();
        else {
            if (assetInterface.getUserId().equals(Constants.user_id()))
                return positionList.size();
            else return likeModelForFriends.size();
        }

    }

    public void setAssetInterface(AssetInterface assetInterface) {
        this.assetInterface = assetInterface;
    }
}

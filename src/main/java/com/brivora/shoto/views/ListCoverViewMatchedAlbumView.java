/*
 * Album or trip cover row that shows a horizontal strip of overlapped avatars and a caption: "sent
 * by" for invited albums, otherwise "swapped by" or "matched with" the first friend plus a count
 * of others. DetailsTask runs on the list adapter executor. Its doInBackground reads Friend,
 * Share, Photo and Video rows, using the trip when one is set and the album otherwise.
 * onPostExecute either passes the results to setInvitedViewFriend or clears the list, caption and
 * icon. Setting forceHideList changes what showFriendsList loads into the adapter.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.query.Select;
import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsOverlappedListAdapter;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class ListCoverViewMatchedAlbumView extends ListCoverViewAlbumView {
  FriendsOverlappedListAdapter friendsAdapter;
  ImageView sharedIcon;
  BaseRecyclerView avatarList;
  BaseTextView invitedText;
  boolean forceHideList = false;

  public ListCoverViewMatchedAlbumView(Context context) {
    super(context);
  }

  public ListCoverViewMatchedAlbumView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init() {
    super.init();
    this.invitedText = (BaseTextView) this.findViewById(R.id.invitedText);
    this.sharedIcon = (ImageView) this.findViewById(R.id.sharedIcon);
    this.avatarList = (BaseRecyclerView) this.findViewById(R.id.avatarList);
    this.setShowSharedIcon(false);
    this.setupFriendsList();
  }

  protected void setupFriendsList() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    this.avatarList.setLayoutManager(layoutManager);
    this.friendsAdapter = new FriendsOverlappedListAdapter();
    avatarList.setAdapter(this.friendsAdapter);
    this.hideFriendsList();
  }

  @Override
  public void setDetailsAsync() {
    new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor(), new Void[0]);
  }

  /**
   * count is the number of people to represent and may exceed friendList.size(). The adapter
   * receives it alongside the loaded friends.
   */
  public void setInvitedViewFriend(List<Friend> friendList, int count, boolean isSwapped, boolean isInvited) {
    // The hosting detail activity gets the number of loaded friends, or 0 when the list is null.
    if(this.context instanceof DetailViewActivityNew){
      ((DetailViewActivityNew)this.context).setEventDataFromCoverView(friendList == null ? 0: friendList.size());
    }

    if (friendList != null) {
      this.showFriendsList();
      List<Object> modelsObjects = new ArrayList<>();
      modelsObjects.addAll(friendList);
      this.friendsAdapter.setData(modelsObjects, count);
      // Only the first friend is named in the caption. The list is assumed non-empty, which
      // onPostExecute guarantees.
      Friend friend = friendList.get(0);
      if (friend != null) {
        String smallMessage = friend.getFirstName();
        if (isInvited) {
          this.setShowSharedIcon(true);
          this.setInvitedText(Util.getString(R.string.sent_by, new String[]{friend.getFirstName()}));
        } else {
          // For example, count 4 gives the first name followed by " +3 " and the "others" string.
          if (count > 1) {
            smallMessage += " +" + (count - 1) + " " + Util.getString(R.string.others);
          }

          if (isSwapped) {
            this.setInvitedText(Util.getString(R.string.swapped_by, new String[]{smallMessage}));
            this.setShowSharedIcon(true);
          } else {
            this.setInvitedText(Util.getString(R.string.matched_with, new String[]{smallMessage}));
            this.setShowSharedIcon(false);
          }
        }
      }
    } else {
      this.setShowSharedIcon(false);
    }

    if (count > 0) {
      this.showFriendsList();
    } else {
      this.hideFriendsList();
    }
  }

  /**
   * This only sets the flag; it takes effect on the next showFriendsList call.
   */
  public void setForceHideFriendsList(boolean forceHideList){
    this.forceHideList = forceHideList;
  }

  public void hideFriendsList() {
    this.avatarList.setVisibility(View.GONE);
  }

  /**
   * With forceHideList set, the real friends are replaced by a one-entry list holding null with
   * count 1, and the strip is still made visible.
   */
  public void showFriendsList() {
    if(!this.forceHideList) {
      this.avatarList.setVisibility(View.VISIBLE);
    } else {
      List<Object> objectList = new ArrayList<>();
      objectList.add(null);
      this.friendsAdapter.setData(objectList, objectList.size());
      this.avatarList.setVisibility(View.VISIBLE);
    }
  }

  protected void setShowSharedIcon(boolean visible) {
    if (visible) {
      this.sharedIcon.setVisibility(View.VISIBLE);
    } else {
      this.sharedIcon.setVisibility(View.GONE);
    }
  }

  protected void setInvitedText(String message) {
    this.invitedText.setText(message);
  }

  @Override
  protected int getLayout() {
    return R.layout.list_cover_view_matched_album_view;
  }

  /**
   * This caps how many Friend rows searchIn loads. onPostExecute also compares the loaded size
   * against it to pick the count.
   */
  protected int getNumberOfFriendsToShow(){
    return 3;
  }

  protected class DetailsTask extends ListCoverViewAlbumView.DetailsTask {
    List<Friend> friends = null;
    int friendCount = 0;
    boolean isSwapped = false;
    boolean isInvited = false;

    protected DetailsTask() {
      super();
    }

    @Override
    protected Void doInBackground(Void... params) {
      super.doInBackground(params);
      // Reset on every run so a non-swapped result never inherits an earlier value.
      isSwapped = false;

      // A trip takes precedence; the album branch runs only when no trip is set.
      if (trip != null) {
        isInvited = trip.invited();
        // An invited trip shows only the cover owner, with a count of 1, when that owner is an
        // active friend.
        if(isInvited) {
          if (cover != null) {
            friends = new Select().from(Friend.class)
                    .where("OtherId = ? AND Status = ?", cover.getUserId(), States.status.active.value()).limit(1).execute();
            friendCount = 1;
          }
        } else {
          // The people it was shared with are the distinct OtherIds of recommended, non-deleted
          // Share rows across all of the trip's album ids.
          ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(trip.getAlbumIds());
          String recommendedStatus = States.status.recommended.value();
          String deletedStatus     = States.status.deleted.value();
          List<String> otherIds = ModelUtil.getColumnIn(Share.class, "DISTINCT OtherId", "AlbumId",
                  paramsList, "CreatedStatus = '" + recommendedStatus + "' AND Status != '" + deletedStatus + "'");

          if (!otherIds.isEmpty()) {
            // friendCount holds every distinct share target, while friends is capped at
            // getNumberOfFriendsToShow().
            friendCount = otherIds.size();
            friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'",
                    new ModelUtil.ParamsList(otherIds), false, getNumberOfFriendsToShow());

            // Photo and video uploaders other than the current user are counted separately. A
            // person who posted both counts twice. For example, 2 share targets with 1 photo
            // uploader and 1 video uploader gives 2 == 1 + 1, so the trip is swapped.
            int photoCount = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "AlbumId",
                    new ModelUtil.ParamsList(trip.getAlbumIds()), "Status = '" + States.status.active.value()
                            + "' AND UserId != '" + Constants.user_id() + "'").size();
            int videoCount = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "AlbumId",
                    new ModelUtil.ParamsList(trip.getAlbumIds()), "Status = '" + States.status.active.value()
                            + "' AND UserId != '" + Constants.user_id() + "'").size();
            // Swapped when the shared-with count equals the count of other contributors
            isSwapped = otherIds.size() == photoCount + videoCount;
          }
        }
      } else if (album != null) {
        isInvited = album.invited();
        if (isInvited) {
          if (cover != null) {
            friends = new Select().from(Friend.class)
                    .where("OtherId = ? AND Status = ?", cover.getUserId(), States.status.active.value()).limit(1).execute();
            friendCount = 1;
          }
        } else {
          // Same logic as the trip branch, but for the single album id with bound parameters.
          List<String> otherIds = ModelUtil.search(Share.class, "DISTINCT OtherId", "AlbumId = ? AND CreatedStatus = ? AND Status != ?",
                  new String[]{album.albumId, States.status.recommended.value(),States.status.deleted.value()});

          if (!otherIds.isEmpty()) {
            friendCount = otherIds.size();
            friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'",
                    new ModelUtil.ParamsList(otherIds), false, getNumberOfFriendsToShow());
            int photoCount = ModelUtil.search(Photo.class, "DISTINCT UserId", "AlbumId = ? AND Status = ? AND UserId != ?",
                    new String[]{album.albumId, States.status.active.value(), Constants.user_id()}).size();
            int videoCount = ModelUtil.search(Video.class, "DISTINCT UserId", "AlbumId = ? AND Status = ? AND UserId != ?",
                    new String[]{album.albumId, States.status.active.value(), Constants.user_id()}).size();
            // For example, 3 share targets and 2 distinct photo uploaders with no videos gives 3
            // != 2, so the album is shown as matched rather than swapped.
            isSwapped = otherIds.size() == photoCount + videoCount;
          }
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // With no friends loaded, the list, caption and shared icon an earlier album left are
      // cleared, and the activity is not notified.
      if (friends != null && !friends.isEmpty()) {
        // For example, 5 share targets with 3 friends loaded keep count 5, so the caption reads
        // "+4". If only 2 active friends are found, the count drops to 2.
        if(friends.size() < getNumberOfFriendsToShow()){
          friendCount = friends.size();
        }
        setInvitedViewFriend(friends, friendCount, isSwapped, isInvited);
      } else {
        hideFriendsList();
        setInvitedText("");
        setShowSharedIcon(false);
      }
    }
  }
}

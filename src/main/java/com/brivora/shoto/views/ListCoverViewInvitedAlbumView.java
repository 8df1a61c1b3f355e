/*
 * Album cover row that adds a "sent by" avatar, caption and shared icon when the album's cover
 * belongs to a friend. The avatar and icon start hidden in init. setDetailsAsync runs DetailsTask
 * on the list adapter executor. Its background step, after the parent's work, looks up the active
 * Friend whose OtherId equals the cover's user id. onPostExecute then hands that friend, or null,
 * to setInvitedViewFriend on the UI thread.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ListCoverViewInvitedAlbumView extends ListCoverViewAlbumView {
  AvatarIconViewThinBordered invitedAvatar;
  BaseTextView invitedText;
  ImageView sharedIcon;

  public ListCoverViewInvitedAlbumView(Context context) {
    super(context);
  }

  public ListCoverViewInvitedAlbumView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init() {
    super.init();
    this.invitedAvatar = (AvatarIconViewThinBordered) this.findViewById(R.id.invitedAvatar);
    this.invitedText = (BaseTextView) this.findViewById(R.id.invitedText);
    // The white 1.5 border is set once here. The avatar stays hidden until a friend has been
    // resolved for the row.
    this.invitedAvatar.setBorderSize(1.5f);
    this.invitedAvatar.setBorderColor(Util.getColor(R.color.white));
    this.invitedAvatar.setVisibility(View.GONE);
    this.sharedIcon = (ImageView) this.findViewById(R.id.sharedIcon);
    this.sharedIcon.setVisibility(View.GONE);
  }

  @Override
  public Boolean resetElement() {
    return super.resetElement();
  }

  @Override
  public void setDetailsAsync() {
    new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor(), new Void[0]);
  }

  public void setInvitedViewFriend(Friend friend) {
    // Clearing the avatar and caption first means a reused row never keeps the previous album's
    // friend.
    this.invitedAvatar.setVisibility(View.GONE);
    this.invitedText.setText("");
    if (friend != null) {
      this.sharedIcon.setVisibility(View.VISIBLE);
      this.invitedAvatar.setVisibility(View.VISIBLE);
      this.invitedAvatar.setFriend(friend, false);
      this.invitedText.setText(Util.getString(R.string.sent_by, new String[]{friend.getFirstName()}));
    } else {
      // With no friend only the icon needs hiding, because the avatar and caption were already
      // cleared above.
      this.sharedIcon.setVisibility(View.GONE);
    }
  }

  @Override
  protected int getLayout() {
    return R.layout.list_cover_view_invited_album_view;
  }


  protected class DetailsTask extends ListCoverViewAlbumView.DetailsTask {
    Friend friend = null;

    protected DetailsTask() {
      super();
    }

    @Override
    protected Void doInBackground(Void... params) {
      super.doInBackground(params);
      // The query needs the cover's user id, so no lookup runs without a cover and friend stays
      // null.
      if (cover != null) {
        friend = new Select().from(Friend.class)
            .where("OtherId = ? AND Status = ?", cover.getUserId(), States.status.active.value())
            .executeSingle();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // This runs after the parent's UI update. A null friend, whether there was no cover or no
      // active match, hides the shared icon.
      setInvitedViewFriend(friend);
    }
  }
}

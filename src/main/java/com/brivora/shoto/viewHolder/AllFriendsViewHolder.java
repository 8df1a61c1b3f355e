/*
 * Looks up a friend row's avatar, name, subtitle and tick views once per holder and fixes their
 * look: list-size avatar, hidden subtitle, white 15sp name and blue tick images. Adapters reach
 * the avatar, name and tick through the getters to bind each friend and toggle the selection.
 */
package com.brivora.shoto.viewHolder;

import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleImageView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AllFriendsViewHolder extends RecyclerView.ViewHolder {
  private ToggleShareAvatarIconView avatar;
  private BaseTextView name, tvSubtitle;
  ToggleImageView imageViewTick;
  AvatarIconView.size defSize = AvatarIconView.size.avatar_me_list;

  public AllFriendsViewHolder(View view) {
    super(view);

    avatar = (ToggleShareAvatarIconView) view.findViewById(R.id.avatar);
    avatar.setSize(defSize);
    name = (BaseTextView) view.findViewById(R.id.name);
    tvSubtitle = (BaseTextView) view.findViewById(R.id.tv_subtitle);
    // The subtitle is hidden for every row, and no getter exposes it, so nothing in this class
    // shows it again.
    tvSubtitle.setVisibility(View.GONE);
    name.setTextColor(Util.getColor(R.color.white));
    // The size is in scale-independent pixels, so it follows the user's font scale setting.
    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    imageViewTick = (ToggleImageView) view.findViewById(R.id.image_tick);
    imageViewTick.setImageResources(R.drawable.seleced_blue,R.drawable.un_seleced_blue);

  }

  public ToggleImageView getImageViewTick() {
    return imageViewTick;
  }

  public ToggleShareAvatarIconView getAvatar() {
    return avatar;
  }

  public BaseTextView getName() {
    return name;
  }

}

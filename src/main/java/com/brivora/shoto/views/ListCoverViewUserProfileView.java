/*
 * Profile-style cover with a fixed 243dp header and an avatar. The avatar's tap behaviour depends
 * on what it is bound to. Binding a Friend or Face sets taps to openAvatarInFullPhoto, while
 * binding a Contact only removes the listener and setFriendOnly leaves it unchanged.
 * openAvatarInFullPhoto does nothing until setAssetInterface has supplied an asset. Once set, it
 * opens SingleImageActivity on that asset. The title and description can also be given styled
 * spans or a title click handler.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

import java.util.ArrayList;
import java.util.List;

public class ListCoverViewUserProfileView extends ListCoverViewAlbumView {

  AvatarIconViewThinBordered avatarIcon;
  AssetInterface assetInterface;

  public ListCoverViewUserProfileView(Context context) {
    super(context);
  }

  public ListCoverViewUserProfileView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init() {
    super.init();
    this.avatarIcon = (AvatarIconViewThinBordered) this.findViewById(R.id.avatarIcon);
  }

  @Override
  protected void setupDimensions() {
    // The 243dp height is converted once and applied to the wrapper, image and overlay so the
    // three layers line up. The image also receives the device width in pixels.
    int height = Util.dpToPx(243);
    RelativeLayout.LayoutParams coverWrapperParams = (RelativeLayout.LayoutParams) coverWrapper.getLayoutParams();
    coverWrapperParams.height = height;
    coverWrapperParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    coverWrapper.setLayoutParams(coverWrapperParams);
    RelativeLayout.LayoutParams coverViewImageParams = ( RelativeLayout.LayoutParams ) coverViewImage.getLayoutParams();
    coverViewImageParams.height = height;
    coverViewImageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    coverViewImage.setLayoutParams(coverViewImageParams);

    coverViewImage.setDimensions(Util.deviceDimensions().x, height);
    RelativeLayout.LayoutParams coverViewOverlayParams = ( RelativeLayout.LayoutParams ) coverViewOverlay.getLayoutParams();
    coverViewOverlayParams.height = height;
    coverViewOverlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    coverViewOverlay.setLayoutParams(coverViewOverlayParams);
  }

  @Override
  public Boolean resetElement() {
    // The parent's result is ignored and true is always returned. The avatar is reset only once
    // init has found it.
    super.resetElement();
    if ( avatarIcon != null ) {
      avatarIcon.resetElement();
    }
    return true;
  }

  public void setFriend(Friend friend) {
    // The second argument is whether this friend is the current user. friend must not be null,
    // because otherId is read directly.
    this.avatarIcon.setFriend(friend, friend.otherId.equals(Constants.user_id()));
    this.avatarIcon.removeClickListener();
    this.avatarIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openAvatarInFullPhoto();
      }
    });
  }

  public void setFriendOnly(Friend friend) {
    // Unlike setFriend, this leaves whatever click listener the avatar already has.
    this.avatarIcon.setFriend(friend, friend.otherId.equals(Constants.user_id()));
  }

  public void setFace(Face face){
    this.avatarIcon.setFace(face);
    this.avatarIcon.removeClickListener();
    this.avatarIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openAvatarInFullPhoto();
      }
    });
  }

  public void setContact(Contact contact) {
    this.avatarIcon.setContact(contact);
    // A contact binding leaves the avatar with no listener from this class.
    this.avatarIcon.removeClickListener();
  }

  public void setTitleClick(OnClickListener clickListener){
    this.title.setOnClickListener(clickListener);
  }

  public void setAvatarClick(OnClickListener clickListener) {
    this.avatarIcon.removeClickListener();
    this.avatarIcon.setOnClickListener(clickListener);
  }

  public void setTitleSpan(SpannableString spannable){
    this.title.setText(spannable);
  }

  public void setDescriptionSpan(SpannableString spannable){
    this.description.setText(spannable);
  }

  public void openAvatarInFullPhoto() {
    // Without an asset from setAssetInterface, tapping the avatar does nothing.
    if(assetInterface != null) {
      List<AssetInterface> assetInterfaces = new ArrayList<>();
      assetInterfaces.add(assetInterface);
      List<String> photoIds = new ArrayList<>();
      List<String> videoIds = new ArrayList<>();
      // The intent holds one photo id, an empty video id array and the same id as the current
      // photo.
      photoIds.add(assetInterface.getAssetId());
      Intent intent = new Intent(this.context, SingleImageActivity.class);
      intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
      intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
      intent.putExtra(States.extras.currentPhotoId.value(), assetInterface.getAssetId());
      // The asset object itself is passed through GlobalCache before the activity starts, while
      // the intent carries only ids.
      GlobalCache.getInstance().setSingleImageViewAssets(assetInterfaces);
      this.context.startActivity(intent);
    }
  }

  public void setAssetInterface(AssetInterface assetInterface) {
    this.assetInterface = assetInterface;
  }

  @Override
  protected int getLayout() {
    return R.layout.list_cover_view_user_profile_view;
  }
}

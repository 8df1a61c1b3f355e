/*
 * Cover row that shows an avatar for a friend, face or contact beside the inherited title and
 * description. It keeps the child sizes from its layout by skipping the base dimension setup, and
 * resetting it also resets the avatar. For a friend or face, tapping the avatar opens
 * SingleImageActivity on the asset given through setAssetInterface. That asset is passed both as
 * intent extras and through GlobalCache. The activity is started with the context from
 * setActivityContext, so that setter must run first.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

import java.util.ArrayList;
import java.util.List;

public class ListCoverViewFaceDetailView extends ListCoverViewAlbumView {

    /**
     * No initializers here, because init assigns avatarIcon from the base constructor; an
     * initializer would run afterwards and overwrite it.
     */
    AvatarIconViewThinBordered avatarIcon;
    AssetInterface assetInterface;

    public ListCoverViewFaceDetailView(Context context) {
        super(context);
    }

    public ListCoverViewFaceDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        avatarIcon = (AvatarIconViewThinBordered) findViewById(R.id.avatarIcon);
    }

    /**
     * Leaves the child sizes from the layout untouched. Since this runs during base init, this
     * layout need not hold the children the base method casts.
     */
    @Override
    protected void setupDimensions() {
    }

    @Override
    public Boolean resetElement() {
        super.resetElement();
        if (avatarIcon != null) {
            avatarIcon.resetElement();
        }

        return true;
    }

    /**
     * The second argument is true when the friend's otherId equals Constants.user_id(). Any
     * earlier avatar listener is removed before the full-photo one is attached.
     */
    public void setFriend(Friend friend) {
        avatarIcon.setFriend(friend, friend.otherId.equals(Constants.user_id()));
        avatarIcon.removeClickListener();
        avatarIcon.setOnClickListener(avatarOnClick -> openAvatarInFullPhoto());
    }

    /**
     * Same avatar setup as setFriend, but the avatar's click listener is left unchanged.
     */
    public void setFriendOnly(Friend friend) {
        avatarIcon.setFriend(friend, friend.otherId.equals(Constants.user_id()));
    }

    public void setFace(Face face) {
        avatarIcon.setFace(face);
        avatarIcon.removeClickListener();
        avatarIcon.setOnClickListener(avatarOnClick -> openAvatarInFullPhoto());
    }

    /**
     * A contact gets no tap action: the listener is removed and none is added.
     */
    public void setContact(Contact contact) {
        avatarIcon.setContact(contact);
        avatarIcon.removeClickListener();
    }

    public void setTitleClick(View.OnClickListener clickListener) {
        title.setOnClickListener(clickListener);
    }

    public void setAvatarClick(View.OnClickListener clickListener) {
        avatarIcon.removeClickListener();
        avatarIcon.setOnClickListener(clickListener);
    }

    public void setTitleSpan(SpannableString name) {
        title.setText(name);
    }

    public void setDescriptionSpan(SpannableString time) {
        description.setText(time);
    }

    /**
     * Does nothing until setAssetInterface has supplied an asset. The asset id becomes both the
     * only photo id and the current id, the video id list is empty, and the one-asset list is
     * stored in GlobalCache before the activity starts.
     */
    public void openAvatarInFullPhoto() {
        if (assetInterface != null) {
            List<AssetInterface> assets = new ArrayList<>();

            assets.add(assetInterface);
            List<String> photoIds = new ArrayList<>();
            List<String> videoIds = new ArrayList<>();
            photoIds.add(assetInterface.getAssetId());

            Intent intent = new Intent(context, SingleImageActivity.class);
            intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
            intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
            intent.putExtra(States.extras.currentPhotoId.value(), assetInterface.getAssetId());
            GlobalCache.getInstance().setSingleImageViewAssets(assets);
            context.startActivity(intent);
        }
    }

    public void setAssetInterface(AssetInterface assetInterface) {
        this.assetInterface = assetInterface;
    }

    @Override
    protected int getLayout() {
        return R.layout.list_cover_view_face_detail_view;
    }
}

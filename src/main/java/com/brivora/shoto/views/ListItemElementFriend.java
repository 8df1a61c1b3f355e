/*
 * Shows one friend row with a name, avatar, asset count and request button, and keeps that
 * button's done state in step with swap results. bindData sets the friend shown. onRequest
 * forwards a request to the listener passed to the three-argument constructor and records an
 * analytics event. onEvent marks the button done when an AlbumSwapEvent lists this friend.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ListItemElementFriend extends RelativeLayout {

    BaseTextView nameTextView;
    BaseTextView photoCountView;
    protected Album album;
    AvatarIconView avatarIconView;
    AnyOtherFriendActionButton alphaBaseButton;
    /**
     * Only set by the three-argument constructor; onRequest calls it without a null check, so rows
     * built with the one-argument constructor must not call onRequest.
     */
    protected PhotosShareElementFriend.OnRequestListener onRequestListener;
    protected int photoType;
    Friend friend;

    public ListItemElementFriend(Context context) {
        super(context);
        init(context);
    }

    public ListItemElementFriend(Context context, PhotosShareElementFriend.OnRequestListener onRequestListener, int photoType)
    {
        super(context);
        this.onRequestListener = onRequestListener;
        this.photoType = photoType;
        init(context);
    }

    /**
     * The request button starts with done disabled and set up for swapping before any data is
     * bound.
     */
    protected void init(Context context) {
        View view = LayoutInflater.from(context).inflate(getLayout(), this, true);
        nameTextView = view.findViewById(R.id.name);
        photoCountView =  view.findViewById(R.id.count);
        alphaBaseButton =  view.findViewById(R.id.requestButton);
        avatarIconView = view.findViewById(R.id.avater_icon_view);

        alphaBaseButton.enableDone(false);
        alphaBaseButton.setupSwap();
    }

    public void setInitialViewState(boolean bState){
        alphaBaseButton.setDone(bState);
    }


    public void setAlbum(Album album)
    {
        this.album = album;
    }

    /**
     * Resets the avatar before setting the new friend, so a reused row does not keep the previous
     * friend's avatar state.
     */
    public void bindData(Friend friend) {
        this.friend = friend;

        nameTextView.setText(this.friend.name);
        avatarIconView.reset();
        avatarIconView.setFriend(this.friend, false);
    }

    /**
     * Notifies the listener first, then tracks the invite with the friend's otherId.
     */
    public void onRequest(Friend friend) {
        this.onRequestListener.onRequest(friend);

        AnalyticsLib.track("Inviting friend", new EventProperties("friendId", friend.otherId));
    }

    public AnyOtherFriendActionButton getRequestedButton() {
        return alphaBaseButton;
    }

    public void setRequestedButtonListener(RequestAnyOtherFriendOptionClicked listener) {
        alphaBaseButton.setRequestedButtonListener(listener);
    }

    public void setAssetsCountText(String count) {
        photoCountView.setText(count);
    }

    /**
     * Needs bindData to have run, since it compares against this.friend. Non-Friend models in the
     * list are skipped, and any match by friendId sets the button done; a failed event or a null
     * list changes nothing.
     */
    public void onEvent(AlbumSwapEvent event) {
        if (event.isSuccess() && event.getFriends() != null) {
            for ( Model m : event.getFriends() ) {
                if ( !(m instanceof Friend) ) continue;
                Friend f = (Friend)m;
                if ( f.friendId.equals(this.friend.friendId) ) {
                    alphaBaseButton.setDone(true);
                }
            }
        }
    }

    protected int getLayout() {
        return R.layout.listitem_element_friend;
    }
}

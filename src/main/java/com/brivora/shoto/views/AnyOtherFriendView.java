/*
 * Builds a list row with a name, an avatar and an AnyOtherFriendActionButton, inflated from
 * getLayout() into this LinearLayout. Subclasses can change the layout, the wiring and the button
 * style by overriding getLayout, setupExtraView and setInitial, which init calls in that order.
 * The button's done switching is turned off, and each tap calls onRequest(null), which forwards to
 * the OnRequestListener given to the constructor. Analytics are tracked only when a non-null
 * Friend reaches onRequest.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;

public class AnyOtherFriendView extends LinearLayout {

    TextView nameTextView;
    AnyOtherFriendActionButton alphaBaseButton;
    ImageView avatarIconView;


    protected AlbumInterface album;
    protected PhotosShareElementFriend.OnRequestListener onRequestListener;
    protected int photoType;

    /**
     * onRequestListener stays null with this constructor, so taps on the button do nothing.
     */
    public AnyOtherFriendView(Context context) {
        super(context);
        init(context);
    }

    public AnyOtherFriendView(Context context, PhotosShareElementFriend.OnRequestListener onRequestListener, int photoType) {
        super(context);
        this.onRequestListener = onRequestListener;
        this.photoType = photoType;
        // init runs after the fields are set, so overrides of setupExtraView can already use
        // onRequestListener and photoType.
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(getLayout(), this, true);

        nameTextView = (TextView) view.findViewById(R.id.name);
        setupExtraView(view);
    }

    public void setInitialViewState(boolean isSelected){
        // The only path in this class to the done image, since the button's own done switching is
        // disabled in setupExtraView.
        alphaBaseButton.setDone(isSelected);
    }

    protected void setupExtraView(View view) {
        alphaBaseButton = (AnyOtherFriendActionButton) view.findViewById(R.id.requestButton);

        // Keeps the button visible after a tap; the row's state is set only through
        // setInitialViewState.
        alphaBaseButton.enableDone(false);
        alphaBaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null, so the listener gets no Friend and the analytics call in onRequest
                // is skipped.
                onRequest(null);
            }
        });

        avatarIconView = (ImageView) view.findViewById(R.id.avater_icon_view);
        // The cast requires the avatar's parent in the layout to be a RelativeLayout; any other
        // parent throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatarIconView.getLayoutParams();
        layoutParams.width = AvatarIconView.size.medium.value();
        layoutParams.height = AvatarIconView.size.medium.value();

        avatarIconView.setLayoutParams(layoutParams);
        setInitial();
    }


    protected void setInitial() {
        alphaBaseButton.setupSwap();
    }

    protected int getLayout() {
        return R.layout.listitem_any_other_friend;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }


    /**
     * Nothing happens without a listener; with one, the listener always runs and tracking is added
     * only for a non-null friend.
     */
    public void onRequest(Friend friend) {
        if(onRequestListener != null) {
            onRequestListener.onRequest(friend);
            if(friend != null) {
                AnalyticsLib.track("Inviting friend", new EventProperties("friendId", friend.otherId));
            }

        }
    }

    public AnyOtherFriendActionButton getRequestedButton() {
        return alphaBaseButton;
    }

    public void setRequestedButtonListener(RequestAnyOtherFriendOptionClicked listener) {
        alphaBaseButton.setRequestedButtonListener(listener);
    }

}

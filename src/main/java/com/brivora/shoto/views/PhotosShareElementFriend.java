/*
 * Renders one row for a person in a photo-sharing list: a name, an avatar and an action button
 * whose look depends on an integer type. Construction inflates the row layout and then calls
 * setupExtraView, which binds the button and avatar and configures the button from photoType, so
 * the type must already be set when init runs. bindData later fills the name and avatar from a
 * Friend, SocialUser, Contact, or null for the current user. onRequest forwards a Friend to the
 * listener supplied at construction and logs an analytics event. Subclasses can swap the layout
 * through getLayout and the extra binding through setupExtraView.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.views.images.AvatarIconView;

public class PhotosShareElementFriend extends RelativeLayout
{

    AvatarIconView avatarIconView;
    TextView       nameTextView;
    AnyOtherFriendActionButton alphaBaseButton;
    protected OnRequestListener onRequestListener;

    protected int photoType;
    protected Album album;

    public PhotosShareElementFriend(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * The listener and type are stored before init because init reaches setInitial, which reads
     * photoType; the one-argument constructor leaves photoType at 0, which no case in setInitial
     * matches.
     */
    public PhotosShareElementFriend(Context context, OnRequestListener onRequestListener, int type)
    {
        super(context);
        this.onRequestListener = onRequestListener;
        this.photoType = type;
        init(context);
    }

    protected void init(Context context)
    {
        // The inflated layout is attached to this view, so the white background and the 60dp
        // minimum height apply to the whole row.
        View view = LayoutInflater.from(context).inflate(getLayout(), this, true);
        view.setBackgroundColor(Util.getColor(R.color.white));
        view.setMinimumHeight(Util.dpToPx(60));

        nameTextView = (TextView) view.findViewById(R.id.name);

        // Hook for subclasses: the default binds the button and avatar and sets up the button, so
        // an override that skips it leaves those fields null.
        setupExtraView(view);

    }

    public void resetElement()
    {
        nameTextView.setText("");
        avatarIconView.reset();

    }

    public void setInitialViewState(boolean pending)
    {
        alphaBaseButton.setDone(pending);
    }

    protected void setupExtraView(View view)
    {
        alphaBaseButton = (AnyOtherFriendActionButton) view.findViewById(R.id.requestButton);
        avatarIconView = (AvatarIconView) view.findViewById(R.id.avatarView);
        setInitial();
    }

    // Configures the action button for the photo type
    protected void setInitial()
    {
        // Types 2, 6, 7 and 8 all get the share style; any value outside 1 to 8 leaves the button
        // as inflated.
        switch (photoType)
        {
            case 1:
                alphaBaseButton.setupRequest();
                break;
            case 2:
            case 6:
            case 7:
            case 8:
                alphaBaseButton.setupShare();
                break;
            case 3:
                alphaBaseButton.setupRequestOrange();
                break;
            case 4:
                alphaBaseButton.setupInvite();
                break;
            case 5:
                alphaBaseButton.setupSwap();
                break;
        }
    }

    public void setAlbum(Album album)
    {
        this.album = album;
    }

    public void bindData(Object obj)
    {
        // A null object stands for the current user, shown with the localized "you" string and an
        // avatar set from a null friend with the true flag; objects of any type not checked here
        // change nothing, so the row keeps what it showed before.
        if(obj == null)
        {
            nameTextView.setText(Util.getString(R.string.you));
            avatarIconView.reset();
            avatarIconView.setFriend(null, true);
        }
        else if(obj instanceof Friend)
        {
            Friend friend = (Friend) obj;
            nameTextView.setText(friend.name);
            avatarIconView.reset();
            avatarIconView.setFriend(friend, false);
        }
        else if(obj instanceof SocialUser)
        {
            SocialUser user= (SocialUser) obj;
            String name = user.name;
            // Empty or null names fall back to the anonymous string, so a social user row never
            // shows a blank name.
            if ( TextUtils.isEmpty(name) )
            {
                name = Util.getString(R.string.anonymous);
            }
            nameTextView.setText(name);
            avatarIconView.reset();
            avatarIconView.setSocialUser(user);
        }

        else if(obj instanceof Contact)
        {
            Contact contact = (Contact) obj;
            nameTextView.setText(contact.name);
            avatarIconView.reset();
            avatarIconView.setContact(contact);
        }
    }

    public void onRequest(Friend friend)
    {

        onRequestListener.onRequest(friend);


        // The event is logged after the listener has run and records the friend's otherId under
        // the friendId key.
        AnalyticsLib.track("Inviting friend", new EventProperties("friendId", friend.otherId));
    }

    public View getRequestedButton()
    {
        return alphaBaseButton;
    }

    public void setRequestedButtonListener(RequestAnyOtherFriendOptionClicked listener)
    {
        alphaBaseButton.setRequestedButtonListener(listener);
    }

    protected int getLayout()
    {
        return R.layout.listitem_request_any_other_friend_element_friend;
    }


    /**
     * Implemented by the list owner; onRequest above hands it a Friend.
     */
    public interface OnRequestListener
    {
        public void onRequest(Model model);
    }


}

/*
 * Contact row with an avatar, a name, a details line, a divider and one action button. The
 * photoType given at construction decides how the button is set up and which analytics event a
 * click sends; values outside 1 to 8 leave the button unconfigured and send no event. setContact
 * fills the row from a contact: the initials, the name, and a details line that joins phone
 * numbers and emails. onButtonClicked passes the stored contact to the listener, so setContact
 * must run before any click. A list of selected photos travels with the row through its getter and
 * setter.
 */
package com.brivora.shoto.views.listElements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.AnyOtherFriendActionButton;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.Divider;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestContactElement extends RelativeLayout {

    protected AvatarIconView avatar;
    protected BaseTextView name;
    protected BaseTextView userDetails;
    protected Divider divider;

    protected int avatarColor;
    protected Contact contact;
    /**
     * Receives the contact on each button click; it is never null-checked, so it must be supplied.
     */
    PhotosShareElementFriend.OnRequestListener onRequestListener;

    protected List<Photo> selectedPhotos = new ArrayList<>();
    AnyOtherFriendActionButton requestButton;
    // ---------- Types ----------
    int photoType;

    /**
     * The type is stored before the views are set up, because initiateInviteButton reads it.
     */
    public RequestContactElement(Context context, int photoType, PhotosShareElementFriend.OnRequestListener onRequestListener) {
        super(context);
        this.photoType = photoType;
        this.onRequestListener = onRequestListener;
        setupView(context);
        setupElements();
    }

    // ---------- Setup ----------
    protected void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_request_contacts, this, true);
        setBackgroundColor(Util.getColor(R.color.white));
        setMinimumHeight(Util.dpToPx(60));
    }

    protected void setupElements() {
        avatar = (AvatarIconView) findViewById(R.id.avatarIcon);
        name = (BaseTextView) findViewById(R.id.userName);
        userDetails = (BaseTextView) findViewById(R.id.userDetails);
        divider = (Divider) findViewById(R.id.divider);
        requestButton = (AnyOtherFriendActionButton) findViewById(R.id.requestButton);
        initiateInviteButton();
    }

    private void initiateInviteButton() {
        // Types 2, 6, 7 and 8 share the share setup, while types 1, 3, 4 and 5 each have their own
        // setup.
        switch(photoType) {
            case 1:
                requestButton.setupRequest();
                break;
            case 2:
            case 6:
            case 7:
            case 8:
                requestButton.setupShare();
                break;
            case 3:
                requestButton.setupRequestOrange();
                break;
            case 4:
                requestButton.setupInvite();
                break;
            case 5:
                requestButton.setupSwap();
                break;
        }
    }

    public void setInitialState(Boolean state) {
        requestButton.setDone(state);
    }

    // -------- Interface --------

    public void onButtonClicked() {
        // The listener is told first, then the event is tracked. Types 1, 3 and 5 share one event
        // name, and types 2, 6, 7 and 8 share another.
        onRequestListener.onRequest(contact);
        switch(photoType) {
            case 1:
            case 3:
            case 5:
                AnalyticsLib.track("Requesting a friend", new EventProperties("friend_id", contact.contactId));
                break;
            case 2:
            case 6:
            case 7:
            case 8:
                AnalyticsLib.track("Adding as viewer to friend", new EventProperties("friend_id", contact.contactId));
                break;
            case 4:
                AnalyticsLib.track("Inviting friend", new EventProperties("friend_id", contact.contactId));
                break;
        }
    }

    public void setUser(Friend friend, Context context) {
        setUser(friend, true, context);
    }

    /**
     * A non-clickable avatar also has its click listener removed, not only its clicks disabled.
     */
    public void setUser(Friend friend, Boolean clickable, Context context) {
        avatar.setFriend(friend, false);
        avatar.setClickEnabled(clickable);
        if(!clickable)
            avatar.removeClickListener();
        else
            avatar.setClickListener(context);
    }

    public void setName(String friendName) {
        name.setText(friendName);
    }

    public AvatarIconView getAvatar() {
        return avatar;
    }

    public void showDivider(Boolean set) {
        divider.setVisibility(set ? VISIBLE : GONE);
    }

    public void setContact(Contact contact, Integer type) {
        this.contact = contact;

        // The Integer type is unboxed here, so a null type throws before anything else is set.
        avatarColor = type;
        avatar.setDefaultColor(type);
        avatar.setClickEnabled(false);
        // Contact avatars show plain initials and never respond to taps, unlike a friend set
        // through setUser.
        avatar.removeClickListener();

        String name = contact.getName();
        avatar.setTitle(StringUtil.getInitials(name));
        setName(contact.getName());

        // Details
        String phones = "";
        String emails = "";
        try {
            // Both fields are expected to hold JSON arrays of strings. If either fails to parse,
            // the loops have not run yet, so the catch below falls back to the raw text of both
            // fields.
            JSONArray phonesArray = new JSONArray(contact.phones);
            JSONArray emailsArray = new JSONArray(contact.emails);
            for (int i = 0; i < phonesArray.length(); i++) {
                phones += phonesArray.getString(i);
                phones += ", ";
            }
            for (int i = 0; i < emailsArray.length(); i++) {
                emails += emailsArray.getString(i);
                emails += ", ";
            }
            // Strips the trailing separator: a phones array of 555 and 556 builds "555, 556, " and
            // ends as "555, 556". An empty array stays empty.
            phones = phones.replaceAll(", $", "");
            emails = emails.replaceAll(", $", "");

        } catch (JSONException e) {
            // The exception is reported, and then each raw field is used only if it holds
            // non-blank text.
            ExceptionHandler.sendException(e);
            if(hasValue(contact.phones))
                phones = contact.phones;
            if(hasValue(contact.emails))
                emails = contact.emails;
        }
        String result = "";
        // Example: phones 555 and emails e1 give "555, e1". If only one of them is present it is
        // shown alone, and if neither is present the details line is empty.
        if(hasValue(phones) && hasValue(emails)) {
            result = phones + ", " + emails;
        } else if(hasValue(phones)) {
            result = phones;
        } else if(hasValue(emails)){
            result = emails;
        }

        userDetails.setText(result);
    }

    /**
     * Null, empty and whitespace-only strings all count as having no value.
     */
    private boolean hasValue(String value) {
        if(value == null || value.trim().isEmpty())
            return false;
        return true;
    }

    public List<Photo> getSelectedPhotos() {
        return selectedPhotos;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through
     * getSelectedPhotos.
     */
    public void setSelectedPhotos(List<Photo> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

}

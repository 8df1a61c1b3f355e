/*
 * Shows a profile header with an avatar, a name, a phone-or-email line and a last-seen line,
 * inflated from a layout inside this LinearLayout. Each constructor runs init, which inflates the
 * layout and caches the child views that every setter later writes to. setFriend, setFace and
 * setContact feed the avatar, while setUser fills the whole header and works out the contact line
 * the same way setContact does. The text setters can hide a field but never show it again, so a
 * reused instance needs resetElement before new data is bound.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.SFProSemiBoldTextView;
import com.brivora.shoto.views.textViews.SFProSemiRegularTextView;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendProfileCoverView extends LinearLayout {
    private AvatarIconView imgFriendProfileIcon;
    private SFProSemiBoldTextView txtFriendName;
    private SFProSemiRegularTextView txtFriendMobileNumber;
    private SFProSemiRegularTextView txtFriendLastSeen;
    /**
     * Kept from the constructor because init inflates with it.
     */
    private Context context;
    private View rootView;

    public FriendProfileCoverView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public FriendProfileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public FriendProfileCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
    }


    public void init() {
        // Clears any earlier inflated copy, so calling init again replaces the layout instead of
        // stacking a second one.
        removeAllViews();
        // With a null parent the layout root's own layout parameters are not applied; addView
        // below gives it this LinearLayout's default ones.
        View itemView = LayoutInflater.from(context).inflate(R.layout.friend_profile_top_view, null);
        initViews(itemView);
        addView(itemView);
    }

    private void initViews(View view) {
        this.rootView = view;
        imgFriendProfileIcon = (AvatarIconView) view.findViewById(R.id.imgFriendProfileIcon);
        txtFriendName = (SFProSemiBoldTextView) view.findViewById(R.id.txtFriendName);
        txtFriendMobileNumber = (SFProSemiRegularTextView) view.findViewById(R.id.txtFriendMobileNumber);
        txtFriendLastSeen = (SFProSemiRegularTextView) view.findViewById(R.id.txtFriendLastSeen);
        // Fixed avatar size for this header, set once at inflation.
        imgFriendProfileIcon.setSize(AvatarIconView.size.medium_large);
    }

    /**
     * Restores the three text fields that the setters hide on empty values; the icon is not
     * touched, so an icon made invisible by setFace stays invisible.
     */
    public void resetElement() {
        txtFriendName.setVisibility(VISIBLE);
        txtFriendMobileNumber.setVisibility(VISIBLE);
        txtFriendLastSeen.setVisibility(VISIBLE);
    }


    public void setFriend(Friend friend) {
        // The second argument tells the avatar whether this friend's otherId is the signed-in
        // user's id; friend and its otherId must not be null, or this line throws.
        imgFriendProfileIcon.setFriend(friend,friend.otherId.equals(Constants.user_id()));
        imgFriendProfileIcon.removeClickListener();
        // A listener that does nothing makes the icon clickable, so taps are consumed by it after
        // removeClickListener dropped the avatar's own handling.
        imgFriendProfileIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
    }

    /**
     * Same avatar update as setFriend, but the icon's click handling is left as it is.
     */
    public void setFriendOnly(Friend friend) {
        imgFriendProfileIcon.setFriend(friend,friend.otherId.equals(Constants.user_id()));
    }

    public void setFace(Face face) {
        imgFriendProfileIcon.setFace(face);
        imgFriendProfileIcon.removeClickListener();
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        imgFriendProfileIcon.setVisibility(View.INVISIBLE);
        imgFriendProfileIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
    }


    public void setContact(Contact contact) {
        // A null contact changes nothing at all.
        if (contact != null) {
            imgFriendProfileIcon.setContact(contact);
            imgFriendProfileIcon.removeClickListener();

            // A contact has no last-seen time, so that line is hidden.
            txtFriendLastSeen.setVisibility(GONE);

            // Stays empty when neither phones nor emails give any text, which makes
            // setMobileNumber hide the line.
            String target = "";
            try {
                // phones and emails are read as JSON arrays of strings; text that does not parse
                // as an array lands in the catch below.
                JSONArray phones = new JSONArray(contact.phones);
                JSONArray emails = new JSONArray(contact.emails);
                String phoneJoin = "", emailJoin = "";
                for (int i = 0; i < phones.length(); i++) {
                    phoneJoin += phones.getString(i);
                    phoneJoin += ", ";
                }
                for (int i = 0; i < emails.length(); i++) {
                    emailJoin += emails.getString(i);
                    emailJoin += ", ";
                }

                // Strips the trailing separator the loops leave behind: ["555","777"] builds "555,
                // 777, " and becomes "555, 777".
                phoneJoin = phoneJoin.replaceAll(", $", "");
                emailJoin = emailJoin.replaceAll(", $", "");

                // Phones win over emails; emails are shown only when the joined phones are blank.
                if (hasValue(phoneJoin)) {
                    target = phoneJoin;
                } else if (hasValue(emailJoin)) {
                    target = emailJoin;
                }
            } catch (JSONException e) {
                // The parse error is reported and the method carries on rather than failing.
                ExceptionHandler.sendException(e);
                // Fall back to the raw values, phones first
                if (hasValue(contact.phones)) {
                    target = contact.phones;
                } else if (hasValue(contact.emails)) {
                    target = contact.emails;
                }
            }

            setMobileNumber(target);
        }
    }

    /**
     * A null user leaves the view unchanged.
     */
    public void setUser(Friend user) {
        if (user != null) {
            setFriend(user);
            setName(user.name);
            // The header is filled from one friend: avatar, name and last-seen text here, then the
            // contact line below.
            setLastSeen(user.getFormattedLastSeen2());
        } else {
            return;
        }

        Contact contact = user.getContact();
        // With no contact there is nothing for the number line, so it is hidden and the parsing
        // below is skipped.
        if (contact == null) {
            txtFriendMobileNumber.setVisibility(View.GONE);
            return;
        }

        // Same derivation as in setContact: joined phones first, then joined emails, then the raw
        // strings if parsing fails.
        String target = "";
        try {
            JSONArray phones = new JSONArray(contact.phones);
            JSONArray emails = new JSONArray(contact.emails);
            String phoneJoin = "", emailJoin = "";
            for (int i = 0; i < phones.length(); i++) {
                phoneJoin += phones.getString(i);
                phoneJoin += ", ";
            }
            for (int i = 0; i < emails.length(); i++) {
                emailJoin += emails.getString(i);
                emailJoin += ", ";
            }

            phoneJoin = phoneJoin.replaceAll(", $", "");
            emailJoin = emailJoin.replaceAll(", $", "");

            if (hasValue(phoneJoin)) {
                target = phoneJoin;
            } else if (hasValue(emailJoin)) {
                target = emailJoin;
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
            // Fall back to the raw values, phones first
            if (hasValue(contact.phones)) {
                target = contact.phones;
            } else if (hasValue(contact.emails)) {
                target = contact.emails;
            }
        }

        setMobileNumber(target);
    }

    /**
     * Whitespace-only text counts as empty, so a blank phone join such as "   " does not beat the
     * email join.
     */
    private boolean hasValue(String val) {
        return val != null && !val.trim().isEmpty();
    }

    /**
     * Hides the field on null or empty text, but a non-empty value never makes it visible again;
     * only resetElement does that.
     */
    public void setName(String name) {
        if (TextUtils.isEmpty(name))
            txtFriendName.setVisibility(GONE);
        else
            txtFriendName.setText(name);
    }

    /**
     * Same rule for the phone-or-email line: an empty value hides it until resetElement.
     */
    public void setMobileNumber(String mobileNumber) {
        if (TextUtils.isEmpty(mobileNumber))
            txtFriendMobileNumber.setVisibility(GONE);
        else
            txtFriendMobileNumber.setText(mobileNumber);
    }

    /**
     * Same rule for the last-seen line, which setContact also hides outright.
     */
    public void setLastSeen(String lastSeen) {
        if (TextUtils.isEmpty(lastSeen))
            txtFriendLastSeen.setVisibility(GONE);
        else
            txtFriendLastSeen.setText(lastSeen);
    }
}

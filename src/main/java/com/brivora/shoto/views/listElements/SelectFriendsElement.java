/*
 * Builds a selectable row for choosing people, filled from either a Friend or a Contact and ending
 * with a toggle image. Tapping anywhere on the row flips the toggle, and callers hear about it
 * through setOnToggleListener. setupView must run before setupElements because the views that
 * setupElements looks up come from the inflated layout.
 */
package com.brivora.shoto.views.listElements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.Divider;
import com.brivora.shoto.views.images.ToggleImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectFriendsElement extends RelativeLayout {
	protected AvatarIconView avatar;
	protected BaseTextView userDetails;
	protected BaseTextView name;
	protected Divider divider;
	protected ToggleImageView toggle;
	/**
	 * Set from the friend's avatar color or from the default color given to setContact.
	 */
	protected int avatarColor;

	public SelectFriendsElement(Context context) {
		super(context);
		setupView(context);
		setupElements();
	}

	protected void setupView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.list_item_select_friend, this, true);
		setBackgroundColor(Util.getColor(R.color.white));
		// The minimum height of 60dp keeps each row the same height even when its details line is
		// empty.
		setMinimumHeight(Util.dpToPx(60));
	}

	protected void setupElements() {
		avatar = (AvatarIconView) findViewById(R.id.avatarIcon);
		name = (BaseTextView) findViewById(R.id.userName);
		userDetails = (BaseTextView) findViewById(R.id.userDetails);
		toggle = (ToggleImageView) findViewById(R.id.toggle);
		divider = (Divider) findViewById(R.id.divider);
		toggle.setImageResources(R.drawable.shoto_icon_tick_round_white,R.drawable.shoto_icon_add_round_white);
		// The whole row acts as the toggle's click target, so the toggle's own callback fires on
		// any tap.
		setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				toggle.toggle();
			}
		});
	}

	/**
	 * Clears the avatar and both text lines. The toggle state is left as is, so callers set it
	 * again with setInitialState.
	 */
	public void resetElement() {
		avatar.reset();
		name.setText("");
		userDetails.setText("");
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public AvatarIconView getAvatar() {
		return this.avatar;
	}

	public void showDivider(Boolean isVisible) {
		divider.setVisibility(isVisible ? View.VISIBLE : GONE);
	}

	/**
	 * The avatar's own click handling is turned off so that taps reach the row listener and flip
	 * the toggle. The details line is the friend's last seen value.
	 */
	public void setFriend(Friend friend) {
		avatarColor = friend.getAvatarColor();
		avatar.setClickEnabled(false);
		avatar.removeClickListener();
		avatar.setFriend(friend, false);
		setName(friend.name);
		String details = friend.getLastSeen();
		userDetails.setText(details);
	}

	/**
	 * The avatar shows the contact's initials on defaultAvatarColor. Phones and emails are each
	 * stored as JSON arrays of strings and are joined with commas. For example, ["1","2"] becomes
	 * "1, 2, " and then "1, 2" once the regex strips the trailing separator.
	 */
	public void setContact(Contact contact, Integer defaultAvatarColor) {
		avatarColor = defaultAvatarColor;
		avatar.setDefaultColor(defaultAvatarColor);
		avatar.setClickEnabled(false);
		avatar.removeClickListener();
		avatar.setTitle(StringUtil.getInitials(contact.getName()));
		setName(contact.getName());
		String phones = "";
		String emails = "";
		String details;
		try {
			// Both arrays are parsed before either loop runs. If either parse fails, neither list
			// has been built and both fall back to their raw strings.
			JSONArray phoneArray = new JSONArray(contact.phones);
			JSONArray emailArray = new JSONArray(contact.emails);
			for(int i = 0; i < phoneArray.length(); i++) {
				phones += phoneArray.getString(i);
				phones += ", ";
			}
			for(int i = 0; i < emailArray.length(); i++) {
				emails += emailArray.getString(i);
				emails += ", ";
			}
			phones = phones.replaceAll(", $", "");
			emails = emails.replaceAll(", $", "");
		} catch(JSONException e) {
			ExceptionHandler.sendException(e);
			if(hasValue(contact.phones)) { phones = contact.phones; }
			if(hasValue(contact.emails)) { emails = contact.emails; }
		}
		// Any blank part is left out, so the line is "phones, emails", just one of them, or empty.
		if(hasValue(phones) && hasValue(emails)) {
			details = phones + ", " + emails;
		} else if(hasValue(phones)) {
			details = phones;
		} else if(hasValue(emails)) {
			details = emails;
		} else {
			details = "";
		}
		userDetails.setText(details);
	}

	/**
	 * Counts null and whitespace-only strings as having no value.
	 */
	private boolean hasValue(String phones) {
		return phones != null && !phones.trim().isEmpty();
	}

	public void setInitialState(Boolean selected) {
		toggle.setInitialState(selected);
	}

	public void setOnToggleListener(ToggleImageCallback callback) {
		toggle.setOnToggleListener(callback);
	}
}

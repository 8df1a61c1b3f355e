/*
 * Sorts Friend and Contact models alphabetically by name, ignoring case, reading a Friend's name
 * field and a Contact's getName().
 */
package com.brivora.shoto.lib.comparators;

import com.activeandroid.Model;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;

import java.util.Comparator;

public class FriendComparator implements Comparator<Model> {
	@Override public int compare(Model lhs, Model rhs) {
		return getName(lhs).compareToIgnoreCase(getName(rhs));
	}
	
	protected Boolean isFriend(Model l) {
		return l instanceof Friend;
	}
	
	protected String getName(Model l) {
		if (isFriend(l)) {
			return ((Friend)l).name;
		}

		// Any model that is not a Friend is cast to Contact, so other Model types throw
		// ClassCastException.
		return ((Contact)l).getName();	
	}
}

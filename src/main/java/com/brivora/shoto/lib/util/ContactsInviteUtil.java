package com.brivora.shoto.lib.util;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;

import java.util.List;

/**
 * Lists device contacts not yet linked to a friend, so they can be offered as invite targets.
 */
public class ContactsInviteUtil {
    /**
     * Excludes contacts whose ContactId belongs to an active or hidden friend, sorted by name. The
     * excluded ids are joined into the NOT IN clause by ModelUtil.makeSafeQuery.
     */
    public static List<Contact> getContacts() {
        // Go through friends and get contact ids that are active or hidden
        List<String> contactIdStrings = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[]{States.status.active.value(), States.status.hidden.value()});
        // Get contacts from  contact table that are not in friends table
        return new Select()
                .from(Contact.class)
                .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contactIdStrings.toArray(new String[contactIdStrings.size()])) + ")")
                .orderBy("Name ASC")
                .execute();
    }

    /**
     * Same filter as getContacts(), capped at limit rows.
     */
    public static List<Contact> getContacts(int limit) {
        // Go through friends and get contact ids that are active or hidden
        List<String> contactIdStrings = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[]{States.status.active.value(), States.status.hidden.value()});
        // Get contacts from  contact table that are not in friends table
        return new Select()
                .from(Contact.class)
                .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contactIdStrings.toArray(new String[contactIdStrings.size()])) + ")")
                .limit(limit)
                .orderBy("Name ASC")
                .execute();
    }

    /**
     * Feed variant that returns at most 10 contacts, earliest NextAvailableDate first.
     */
    public static List<Contact> getInviteContactsForFeed() {
        // Go through friends and get contact ids that are active or hidden
        List<String> contactIdStrings = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[]{States.status.active.value(), States.status.hidden.value()});
        // Get contacts from  contact table that are not in friends table
        return new Select()
                .from(Contact.class)
                .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contactIdStrings.toArray(new String[contactIdStrings.size()])) + ")")
                .limit(10)
                .orderBy("NextAvailableDate ASC")
                .execute();
    }

    /**
     * Also excludes the contacts already in models, which are the queued invites. Entries that are
     * not Contact are ignored.
     */
    public static List<Contact> getContacts(List<Model> models) {
        // With nothing queued, the result is exactly that of getContacts().
        if (models.size() == 0) return getContacts();
        // Go through friends and get contact ids that are active or hidden
        List<String> contactIdStrings = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[]{States.status.active.value(), States.status.hidden.value()});
        // Get contacts from already queued invites
        for (Model contact : models) {
            if (contact instanceof Contact) {
                // Appends to the list returned by ModelUtil.search, so that list must accept
                // additions.
                contactIdStrings.add(((Contact) contact).contactId);
            }
        }
        // Get contacts from  contact table that are not in friends table
        return new Select()
                .from(Contact.class)
                .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contactIdStrings.toArray(new String[contactIdStrings.size()])) + ")")
                .orderBy("Name ASC")
                .execute();
    }

    /**
     * Tagging also hides contacts linked to system friends, unlike the invite lists.
     */
    public static List<Contact> getContactsForTagging() {
        // Go through friends and get contact ids that are active, system or hidden
        List<String> contactIdStrings = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ? OR Status = ?",
                new String[]{States.status.active.value(), States.status.system.value(), States.status.hidden.value()});
        // Get contacts from  contact table that are not in friends table
        return new Select()
                .from(Contact.class)
                .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contactIdStrings.toArray(new String[contactIdStrings.size()])) + ")")
                .orderBy("Name ASC")
                .execute();
    }
}

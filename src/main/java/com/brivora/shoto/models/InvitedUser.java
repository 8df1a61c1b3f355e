/*
 * Records people the user has invited to the app, built from a Contact and marked with
 * internalStatus "local" until apiResponse stores the server invite id and timestamps and marks
 * the record "external". Rows are found again by contact id, so inviting the same contact twice
 * updates one row.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.analytics.AnalyticsLib;

import java.util.List;

@Table(name = "InvitedUser")
public class InvitedUser extends Model {

    @Column(name = "Name")
    public String name;

    @Column(name = "Email")
    public String email;

    @Column(name = "Phone")
    public String phone;

    @Column(name = "Value")
    public String value;

    @Column(name = "InvitedUserId")
    public String invitedUserId;

    @Column(name = "Status")
    public String status;

    @Column(name = "InternalStatus")
    public String internalStatus;

    @Column(name = "ContactId")
    public String contactId;

    @Column(name = "Message")
    public String message;

    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;



    /**
     * Reuses the row for this contact if one exists. The contact's phones, emails and values
     * strings are copied into the phone, email and value columns, and the analytics call runs
     * after the save.
     */
    public static InvitedUser createFromContact(Contact contact) {
        InvitedUser invitedUser = searchByContactId(contact.contactId);
        if (invitedUser == null) invitedUser = new InvitedUser();

        invitedUser.name           = contact.name;
        invitedUser.contactId      = contact.contactId;
        invitedUser.phone          = contact.phones;
        invitedUser.email          = contact.emails;
        invitedUser.value          = contact.values;
        invitedUser.internalStatus = "local";
        invitedUser.save();

        AnalyticsLib.invitedToApp(contact.contactId);

        return invitedUser;
    }

    public static List<InvitedUser> getAll() {
        // UPPER makes the sort ignore case, so "ann" comes before "Ben".
        String sqlOrder = "UPPER(Name) ASC";
        List<InvitedUser> invitedUsers = new Select()
                .from(InvitedUser.class)
                .orderBy(sqlOrder)
                .execute();

        return  invitedUsers;
    }

    /**
     * Returns null when no row matches, and only the first row when several match.
     */
    public static InvitedUser searchByContactId(String contactId) {
        InvitedUser existsU = new Select()
                .from(InvitedUser.class)
                .where("ContactId = ?", contactId)
                .executeSingle();

        return  existsU;
    }

    public String getName(){
        if (name == null) {
            return "";
        }

        return  name;
    }

    public String getFirstName() {
        if (name == null) {
            return "";
        }

        // Returns the text before the first space, e.g. "Ann Lee" gives "Ann"; a name that starts
        // with a space gives "".
        String[] parts = name.split(" ");
        return  parts.length > 0 ? parts[0] : "";
    }

    public InvitedUser apiResponse(String inviteId, String unformattedCreatedAt, String unformattedUpdatedAt) {
        this.invitedUserId  = inviteId;
        this.internalStatus = "external";
        this.createdAt      = unformattedCreatedAt;
        this.updatedAt      = unformattedUpdatedAt;
        this.save();

        return  this;
    }

    /**
     * Prefers a non-empty phone and otherwise returns the email, which may be null.
     */
    public String getData() {
        return hasPhone() ? phone : email;
    }

    public Boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }

    public Boolean hasEmail() {
        return email != null && !email.isEmpty();
    }
}

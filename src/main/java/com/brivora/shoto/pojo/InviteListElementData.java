package com.brivora.shoto.pojo;

import com.brivora.shoto.models.Contact;

/**
 * One contact of the feed's invite card; invited turns true once the server took the invite.
 */
public class InviteListElementData {
    private final Contact contact;
    private boolean invited = false;

    public InviteListElementData(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }
}

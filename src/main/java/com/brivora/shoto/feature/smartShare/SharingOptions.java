/*
 * Holds which share screen is active and whether all recent, friend and contact entries are
 * selected. The four-argument constructor and setAllData each set all four values at once, and
 * screen defaults to an empty string.
 */
package com.brivora.shoto.feature.smartShare;

public class SharingOptions {
    boolean selectAllRecent;
    boolean selectAllFriends;
    boolean selectAllContacts;
    String screen = "";

    public SharingOptions() {

    }

    public SharingOptions(String screen, boolean selectAllRecent, boolean selectAllFriends, boolean selectAllContacts) {
        this.screen = screen;
        this.selectAllRecent = selectAllRecent;
        this.selectAllFriends = selectAllFriends;
        this.selectAllContacts = selectAllContacts;
    }

    public void setAllData(String screen, boolean selectAllRecent, boolean selectAllFriends, boolean selectAllContacts) {
        this.screen = screen;
        this.selectAllRecent = selectAllRecent;
        this.selectAllFriends = selectAllFriends;
        this.selectAllContacts = selectAllContacts;
    }
}

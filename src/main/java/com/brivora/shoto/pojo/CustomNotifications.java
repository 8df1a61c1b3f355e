/*
 * Holds notification state: load flags for faces and contacts, lists of feed tag face data and
 * invite elements, two optional notification entries, and locally added notifications. reset sets
 * only the two load flags back to true and leaves every list and notification field unchanged.
 */
package com.brivora.shoto.pojo;

import com.brivora.shoto.adapters.lists.data.NotificationData;

import java.util.ArrayList;

public class CustomNotifications {

    public boolean loadFaces = true, loadContacts = true;
    public ArrayList<FeedTagFacesData> feedTagFacesData = new ArrayList<>();
    public ArrayList<InviteListElementData> inviteListElementDataList = new ArrayList<>();

    public NotificationData notificationDataContactsToInvite = null;
    public NotificationData notificationDataUntaggedFaces = null;
    public ArrayList<NotificationData> locallyAddedNotifications = new ArrayList<>();

    public ArrayList<FeedTagFacesData> getFeedTagFacesData() {
        return feedTagFacesData;
    }

    public NotificationData getNotificationDataUntaggedFaces() {
        return notificationDataUntaggedFaces;
    }

    public ArrayList<NotificationData> getLocallyAddedNotifications() {
        return locallyAddedNotifications;
    }

    public void reset () {
        loadFaces = true;
        loadContacts = true;
    }
}

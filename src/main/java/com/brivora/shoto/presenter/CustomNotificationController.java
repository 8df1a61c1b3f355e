/*
 * Builds up to two locally generated cards, one of untagged faces and one of contacts to invite,
 * and returns them in the list held by customNotifications. Each card starts from rows ordered by
 * NextAvailableDate and keeps those whose date is empty or past. Below MAX_ITEMS_TO_LOAD it tops
 * up with rows whose ManualDismiss is 0 and resets their dates. Kept ids go to preferences, which
 * getPureContacts reads on the next load. GlobalCache holds the display order so it stays stable
 * until shuffling is enabled again.
 */
package com.brivora.shoto.presenter;

import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.pojo.CustomNotifications;
import com.brivora.shoto.pojo.FeedTagFacesData;
import com.brivora.shoto.pojo.InviteListElementData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomNotificationController {

    public boolean forceReload = true;

    /**
     * Caps the size of each card and the row limit of the first queries; top-up queries ask only
     * for the shortfall below it.
     */
    int MAX_ITEMS_TO_LOAD = 10;
    /**
     * Shared state that each load clears and rebuilds, exposed as is through
     * getCustomNotifications.
     */
    CustomNotifications customNotifications = new CustomNotifications();

    /**
     * Runs the face pipeline, then the contact pipeline. The returned list is the same object held
     * in customNotifications, so the next call clears and refills what a caller already holds.
     */
    public ArrayList<NotificationData> loadCustomNotifications() {
        customNotifications.locallyAddedNotifications.clear();

        // Candidate faces are active, have no OtherId and no ContactId, are not hidden, and sit on
        // a photo that is still active. Grouping by GroupId yields at most one face per group.
        String faceQuery = "Face.Status = \'"+ States.status.active.value() +"\'  AND Face.OtherId IS null" +
                " AND Face.ContactId IS null " +
                " AND Face.ViewStatus IS NOT \'"+ States.status.hidden.value() +"\' " +
                " AND (EXISTS (SELECT Id FROM Photo WHERE Photo.PhotoId = Face.PhotoId AND Photo.Status = 'active'))";
        List<Face> faceList = new Select().from(Face.class).where(faceQuery).groupBy("Face.GroupId").limit(MAX_ITEMS_TO_LOAD).orderBy("NextAvailableDate ASC").execute();

        List<Face> allFacesList = new ArrayList<>();
        // As a side effect, the date filter also saves or removes each face's group id in
        // preferences.
        List<Face> nextAvailableDateFilteredFaces = filterFacesWithNextAvailableDate(faceList);
        allFacesList.addAll(nextAvailableDateFilteredFaces);

        // The top-up runs only below the cap. For example, 7 faces kept gives a top-up query
        // limited to 3 faces from groups not already kept.
        if (nextAvailableDateFilteredFaces != null && nextAvailableDateFilteredFaces.size() < MAX_ITEMS_TO_LOAD) {
            List<Face> faceWithAutoDismissed = getFacesWithAutoDismissed(nextAvailableDateFilteredFaces);
            if(faceWithAutoDismissed != null) {
                // Clearing the date and ManualDismiss of the top-up faces lets them pass the date
                // filter on later loads.
                updateNextAvailableDate(faceWithAutoDismissed);
            }
            allFacesList.addAll(faceWithAutoDismissed);
        }
        customNotifications.feedTagFacesData.clear();
        // The list is shuffled only when GlobalCache enables it; otherwise faces still present
        // keep their previous order.
        List<Face> shuffledFacesList = getShuffledFacesList(allFacesList);
        for (Face face : shuffledFacesList) {
            customNotifications.feedTagFacesData.add(new FeedTagFacesData(face));
        }
        // The faces card is added only when at least one face survived. With none, no card is
        // added, and the field keeps whatever card an earlier load stored.
        if (!customNotifications.feedTagFacesData.isEmpty()) {
            customNotifications.notificationDataUntaggedFaces = new NotificationData(55, TimeUtil.getISODate());
            customNotifications.notificationDataUntaggedFaces.setFeedTagFacesData(customNotifications.feedTagFacesData);
            customNotifications.locallyAddedNotifications.add(customNotifications.notificationDataUntaggedFaces);
        }
        // This is set to false even when no face card was built, unlike loadContacts below.
        customNotifications.loadFaces = false;




        Pair<List<Contact>,List<String>> pureContactsWithAllRecycledContactsPair = getPureContacts();
        // Copying into a HashSet drops entries that Contact's equals treats as the same, so the
        // size checks below count distinct contacts.
        Set<Contact> allContactSet = new HashSet<>(pureContactsWithAllRecycledContactsPair.first);
        List<Contact> allContactList = new ArrayList<>(allContactSet);

        int contactSetSize = allContactSet.size();
        // When the first batch already reaches the cap, it is only date filtered, with no top-up.
        if (contactSetSize < MAX_ITEMS_TO_LOAD) {
            // The top-up excludes friends and every id already saved in preferences. For example,
            // 7 contacts in the first batch asks for at most 3 more.
            List<Contact> pureContactsWithValidContact = getPureContactsWithValidContacts(pureContactsWithAllRecycledContactsPair.second, MAX_ITEMS_TO_LOAD - contactSetSize);
            if(pureContactsWithValidContact != null) {
                allContactSet.addAll(pureContactsWithValidContact);
            }
            // The date filter runs over both batches together and rewrites the saved preference id
            // of every contact it sees.
            List<Contact> nextAvailableDateFilteredContacts = filterContactsWithNextAvailableDate(allContactSet);

            Set<Contact> nextAvailableFilteredContactSet = new HashSet<>(nextAvailableDateFilteredContacts);
            allContactList.clear();
            allContactList.addAll(nextAvailableFilteredContactSet);

            // For example, if 6 contacts pass the filter, the auto-dismissed query asks for up to
            // 4 more.
            if(nextAvailableFilteredContactSet.size() < MAX_ITEMS_TO_LOAD) {
                // retrieve auto-dismissed contacts, add them to the list and reset their next available date
                List<Contact> autodismissedAndNextAvailableFilteredContacts = getPureContactsWithAutoDismissedContacts(nextAvailableFilteredContactSet);
                if(autodismissedAndNextAvailableFilteredContacts != null) {
                    nextAvailableFilteredContactSet.addAll(autodismissedAndNextAvailableFilteredContacts);
                    updateNextAvailableDateContact(autodismissedAndNextAvailableFilteredContacts);
                }
                allContactList.clear();
                allContactList.addAll(nextAvailableFilteredContactSet);
            }
        } else {
            allContactList = filterContactsWithNextAvailableDate(allContactSet);
        }
        customNotifications.inviteListElementDataList.clear();

        List<Contact> contactList = getShuffledContactList(allContactList);

        for (Contact contact : contactList) {
            customNotifications.inviteListElementDataList.add(new InviteListElementData(contact));
        }
        if(customNotifications.inviteListElementDataList.size() > 0) {
            // This replaces any earlier contacts card in the field. With no contacts, the old
            // object stays in the field but is not added to the returned list.
            customNotifications.notificationDataContactsToInvite = new NotificationData(54, TimeUtil.getISODate());
            customNotifications.notificationDataContactsToInvite.setInviteListElementData(customNotifications.inviteListElementDataList);
            customNotifications.locallyAddedNotifications.add(customNotifications.notificationDataContactsToInvite);
            //set load contact to false as it is already loaded
            customNotifications.loadContacts = false;

        } else {
            //the card is not loaded therfore we should try to load it again.
            customNotifications.loadContacts = true;
        }

        return customNotifications.locallyAddedNotifications;
    }

    /**
     * Returns the shared state object itself, so callers see the lists that later loads rebuild.
     */
    public CustomNotifications getCustomNotifications() {
        return this.customNotifications;
    }


    /**
     * These four wrappers keep the preference id sets in step with what the date filters show;
     * getPureContacts reads the contact set back.
     */
    private void saveContactIdsInPreference(String contactId ) {
        PreferencesUtil.addInviteContactsReshuffledId(contactId);
    }

    private void saveFaceGroupIdsInPreference(String groupId ) {
        PreferencesUtil.addFaceGroupReshuffledId(groupId);
    }

    private void removeContactIdsInPreference(String contactId ) {
        PreferencesUtil.removeInviteContactsReshuffledId(contactId);
    }

    private void removeGroupIdsInPreference(String groupId ) {
        PreferencesUtil.removeFaceGroupReshuffledId(groupId);
    }


    /**
     * Merges rather than randomises. Items of sourceList that are still in filteredList keep their
     * old order, then new items are appended in filteredList order, with membership tested through
     * equals. For example, old [B, A, C] and new [A, B, D] give [B, A, D].
     */
    public <T> List<T> shuffle(List<T> sourceList, List<T> filteredList) {
        List<T> orignalList = new ArrayList<>();
        for(int i =0; i < sourceList.size(); i++){
            T f = sourceList.get(i);
            if (filteredList.contains(f)) {//do not shuffle the new contact which are not part of invite card
                orignalList.add(f);
            }
        }
        for(int j=0;j<filteredList.size();j++){
            if (!orignalList.contains(filteredList.get(j))) {
                orignalList.add(filteredList.get(j));
            }
        }
        return orignalList;
    }

    /**
     * Returns up to MAX_ITEMS_TO_LOAD non-friend contacts ordered by NextAvailableDate. The second
     * element pairs the saved reshuffled ids with the friend ids, which the top-up query then
     * excludes.
     */
    public Pair<List<Contact>,List<String>> getPureContacts() {
        //getting resuffled ID List
        Set<String>  reShuffledIDSet = PreferencesUtil.getInviteContactsReshuffledId();

        //contact ids of active or hidden friends
        List<String> friendList = ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[] {States.status.active.value(), States.status.hidden.value()});
        List<String> friendSafeList = new ArrayList<>();
        friendSafeList.addAll(friendList);

        List<String> reSuffledSafeList = new ArrayList<>();
        reSuffledSafeList.addAll(reShuffledIDSet);

        String commaSeparatedIds = ModelUtil.makeSafeQuery(friendSafeList.toArray(new String[friendSafeList.size()]));
        String whereClause = "( ContactId NOT IN ("+commaSeparatedIds+")  AND ContactId IN ("+ModelUtil.makeSafeQuery(reSuffledSafeList.toArray(new String[reSuffledSafeList.size()]))+")  )";
        // With no saved ids only the friend exclusion remains, so the load still returns
        // non-friend contacts instead of filtering on an empty id list.
        if (reSuffledSafeList.isEmpty()) {
            whereClause = "( ContactId NOT IN ("+commaSeparatedIds+")  )";
        }
        List<String> allRecycledID =new ArrayList<>(reShuffledIDSet);
        allRecycledID.addAll(friendSafeList);

        List<Contact> list = new Select()
                .from(Contact.class)
                .where(whereClause)
                .limit(MAX_ITEMS_TO_LOAD)
                .orderBy("NextAvailableDate ASC")
                .execute();
        return new Pair<>(list,allRecycledID);
    }


    /**
     * Fetches up to leftLimit contacts whose ids are outside the given list; the caller passes the
     * saved and friend ids together with the shortfall below the cap.
     */
    public List<Contact> getPureContactsWithValidContacts(List<String> allValidContactIDList, int leftLimit) {
        List<Contact> list;
        String commaSeparatedId = ModelUtil.makeSafeQuery(allValidContactIDList.toArray(new String[allValidContactIDList.size()]));
        String whereClause = "( ContactId NOT IN ("+commaSeparatedId+")  )";
        list = new Select()
                .from(Contact.class)
                .where(whereClause)
                .limit(leftLimit)
                .orderBy("NextAvailableDate ASC")
                .execute();

        return list;
    }


    /**
     * Finds contacts outside the given set and outside active or hidden friends, with
     * ManualDismiss 0. The limit is the cap minus the set size, so the caller invokes this only
     * below the cap.
     */
    public List<Contact> getPureContactsWithAutoDismissedContacts(Set<Contact> allValidContactList) {
        List<Contact> list;
        List<String> contactIdList = new ArrayList<>();
        for (Contact contact : allValidContactList) {
            contactIdList.add(contact.contactId);
        }
        contactIdList.addAll(ModelUtil.search(Friend.class, "ContactId", "Status = ? OR Status = ?", new String[] {States.status.active.value(), States.status.hidden.value()}));
        String commaSeparatedId = ModelUtil.makeSafeQuery(contactIdList.toArray(new String[contactIdList.size()]));

        String whereClause = "( ContactId NOT IN ("+commaSeparatedId+")  "+"AND ManualDismiss == 0 ) " ;
        list = new Select()
                .from(Contact.class)
                .where(whereClause)
                .limit(MAX_ITEMS_TO_LOAD - allValidContactList.size())
                .orderBy("NextAvailableDate ASC")
                .execute();

        return list;
    }


    /**
     * Sets NextAvailableDate to an empty string and ManualDismiss to 0 in two separate updates.
     * The empty date makes TextUtils.isEmpty let the contact through the next date filter.
     */
    public void updateNextAvailableDateContact(List<Contact> contactList ) {

        List<String> contactIdList = new ArrayList<>();
        for (Contact contact : contactList) {
            contactIdList.add(contact.contactId);
        }
        String commaSeparatedId = ModelUtil.makeSafeQuery(contactIdList.toArray(new String[contactIdList.size()]));
        String whereClause = "( ContactId IN ("+commaSeparatedId+")  ) ";

        new Update(Contact.class)
                .set("NextAvailableDate = ?", "")
                .where(whereClause)
                .execute();

        new Update(Contact.class)
                .set("ManualDismiss = ?", 0)
                .where(whereClause)
                .execute();
    }

    /**
     * Applies the same reset to faces, keyed by FaceId; the set drops repeated face ids before the
     * IN list is built.
     */
    public void updateNextAvailableDate(List<Face> faceList ) {
        Set<String> faceSet = new HashSet<>();
        for (Face face : faceList) {
            faceSet.add(face.faceId);
        }

        String commaSeparatedId = ModelUtil.makeSafeQuery(faceSet.toArray(new String[faceList.size()]));
        String whereClause = "( FaceId IN ("+commaSeparatedId+")  ) ";

        new Update(Face.class)
                .set("NextAvailableDate = ?", "")
                .where(whereClause)
                .execute();

        new Update(Face.class)
                .set("ManualDismiss = ?", 0)
                .where(whereClause)
                .execute();
    }


    /**
     * Given no contacts, returns an empty list and leaves the cache untouched. When shuffling is
     * enabled, it shuffles the caller's list in place, caches that order and turns the flag off,
     * so later loads keep the order through shuffle.
     */
    public List<Contact> getShuffledContactList( List<Contact> nextAvailableDateFilteredContacts){
        List<Contact> finalList = new ArrayList<>();
        if (nextAvailableDateFilteredContacts.size() > 0) {
            if (GlobalCache.getInstance().isEnableShufflingOfContacts()) {
                Collections.shuffle(nextAvailableDateFilteredContacts);
                GlobalCache.getInstance().getShuffledContacts().clear();
                //save the lastShuffled List
                GlobalCache.getInstance().getShuffledContacts().addAll(nextAvailableDateFilteredContacts);
                finalList.addAll(nextAvailableDateFilteredContacts);
                GlobalCache.getInstance().setEnableShufflingOfContacts(false);
            } else {
                List<Contact> oldContactList = GlobalCache.getInstance().getShuffledContacts();
                // The merged result is a new list built by shuffle, so clearing the cached list
                // next does not empty it.
                List<Contact> orignalList = shuffle(oldContactList, nextAvailableDateFilteredContacts);
                GlobalCache.getInstance().getShuffledContacts().clear();
                GlobalCache.getInstance().getShuffledContacts().addAll(orignalList);
                finalList.addAll(orignalList);
            }
        }
        return finalList;
    }


    /**
     * Mirrors getShuffledContactList, using the faces cache and the faces shuffling flag.
     */
    public List<Face> getShuffledFacesList( List<Face> nextAvailableDateFilteredFaces){
        List<Face> finalList = new ArrayList<>();
        if (nextAvailableDateFilteredFaces.size() > 0) {
            if (GlobalCache.getInstance().isEnableShufflingOfFaces()) {
                Collections.shuffle(nextAvailableDateFilteredFaces);
                GlobalCache.getInstance().getShuffledFaces().clear();
                //save the lastShuffled List
                GlobalCache.getInstance().getShuffledFaces().addAll(nextAvailableDateFilteredFaces);
                finalList.addAll(nextAvailableDateFilteredFaces);
                GlobalCache.getInstance().setEnableShufflingOfFaces(false);
            } else {
                List<Face> oldFaceList = GlobalCache.getInstance().getShuffledFaces();
                finalList = shuffle(oldFaceList, nextAvailableDateFilteredFaces);
                GlobalCache.getInstance().getShuffledFaces().clear();
                GlobalCache.getInstance().getShuffledFaces().addAll(finalList);
            }
        }
        return finalList;
    }



    /**
     * Keeps contacts whose NextAvailableDate is empty or strictly before the current ISO date, so
     * yesterday passes while today and tomorrow do not. Kept ids are saved and dropped ones
     * removed, which changes what getPureContacts selects next time.
     */
    public List<Contact> filterContactsWithNextAvailableDate( Set<Contact> pureContactList){
        List<Contact> filteredContactList = new ArrayList<>();
        if (pureContactList.size() > 0) {
            for (Contact contact : pureContactList) {
                String nextAvailableDate = contact.getNextAvailableDate();
                if (TextUtils.isEmpty(nextAvailableDate) || TimeUtil.stringToDate(nextAvailableDate).before(TimeUtil.stringToDate(TimeUtil.getISODate()))) {
                    filteredContactList.add(contact);
                    saveContactIdsInPreference(contact.contactId);

                } else {
                    //not showing the card for the contact.
                    removeContactIdsInPreference(contact.contactId);
                }
            }
        }
        return filteredContactList;
    }


    /**
     * Uses the same conditions as the main face query plus ManualDismiss 0, excludes the groups
     * already kept, and limits the result to the cap minus the kept count.
     */
    public List<Face> getFacesWithAutoDismissed( List<Face> pureFaceList){
        List<Face> listToReturn;

        List<String> groupIdList = new ArrayList<>();
        for (Face face : pureFaceList) {
            groupIdList.add(face.groupId);
        }
        String commaSeparatedGroupId = ModelUtil.makeSafeQuery(groupIdList.toArray(new String[groupIdList.size()]));

        String faceQuery = "Face.Status = \'"+ States.status.active.value() +"\'  AND Face.OtherId IS null" +
                " AND Face.ContactId IS null " +
                " AND Face.ViewStatus IS NOT \'"+ States.status.hidden.value() +"\' " +
                "AND ( Face.GroupId NOT IN ("+commaSeparatedGroupId+") AND Face.ManualDismiss == 0)" +
                " AND (EXISTS (SELECT Id FROM Photo WHERE Photo.PhotoId = Face.PhotoId AND Photo.Status = 'active'))";
        listToReturn = new Select()
                .from(Face.class)
                .where(faceQuery)
                .groupBy("Face.GroupId")
                .limit(MAX_ITEMS_TO_LOAD - pureFaceList.size())
                .orderBy("NextAvailableDate ASC")
                .execute();

        return listToReturn;
    }


    /**
     * Skips faces whose view status is hidden, then applies the contact filter's date rule, saving
     * the group id of each kept face and removing that of each dropped face.
     */
    public List<Face> filterFacesWithNextAvailableDate( List<Face> pureFaceList){
        List<Face> filteredFaceList = new ArrayList<>();
        for (Face face : pureFaceList) {
            if (!face.viewStatus(States.status.hidden)) {
                String nextAvailableDate = face.getNextAvailableDate();
                if (TextUtils.isEmpty(nextAvailableDate) || TimeUtil.stringToDate(nextAvailableDate).before(TimeUtil.stringToDate(TimeUtil.getISODate()))) {
                    filteredFaceList.add(face);
                    saveFaceGroupIdsInPreference(face.groupId);
                } else {
                    //not showing the faces data
                    removeGroupIdsInPreference(face.groupId);
                }
            }
        }
        return filteredFaceList;
    }
}

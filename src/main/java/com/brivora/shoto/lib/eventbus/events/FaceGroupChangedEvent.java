/*
 * Event subclass describing a change in face grouping: a list of face ids, a tagged id, a list of
 * group ids, a new group id and a deleted flag, all set together by the single constructor. The
 * lists are kept as the references passed in, so later changes the sender makes to them show
 * through getFaceIdList and getGroupIdList.
 */
package com.brivora.shoto.lib.eventbus.events;

import java.util.ArrayList;

public class FaceGroupChangedEvent extends Event {
    private ArrayList<String> faceIdList;
    private String taggedId;
    private ArrayList<String> groupIdList;
    private String newGroupId;
    private boolean deleted;

    /**
     * Every argument is stored as passed; null lists or ids are accepted without any check.
     */
    public FaceGroupChangedEvent(ArrayList<String> faceIdList,
                                 String taggedId,
                                 ArrayList<String> groupIdList,
                                 String newGroupId,
                                 boolean deleted) {
        super();
        this.faceIdList = faceIdList;
        this.taggedId = taggedId;
        this.groupIdList = groupIdList;
        this.newGroupId = newGroupId;
        this.deleted = deleted;
    }

    public String getTaggedId() {
        return taggedId;
    }

    public ArrayList<String> getFaceIdList() {
        return faceIdList;
    }

    public ArrayList<String> getGroupIdList() {
        return groupIdList;
    }

    public String getNewGroupId() {
        return newGroupId;
    }

    public boolean isDeleted() {
        return deleted;
    }
}

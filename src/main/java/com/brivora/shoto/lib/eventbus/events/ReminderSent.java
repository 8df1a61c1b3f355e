/*
 * Event reporting whether a reminder with the given id was sent. The long constructor also carries
 * the friend's name and an adapter position. Neither constructor sets friendId, so it stays null
 * until setFriendId is called.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ReminderSent extends Event {
        private String friendId;
        private String id;
        private boolean success;
        private String friendName;
        private int adapterPosition;

    /**
     * Here friendName stays null and adapterPosition stays 0, which cannot be told apart from a
     * real first row.
     */
    public ReminderSent(String id, boolean success) {
        this.id = id;
        this.success = success;
    }

    public ReminderSent(String id, boolean success, String friendName, int adapterPosition) {
        this.id = id;
        this.success = success;
        this.friendName = friendName;
        this.adapterPosition = adapterPosition;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFriendName() {
        return friendName;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}

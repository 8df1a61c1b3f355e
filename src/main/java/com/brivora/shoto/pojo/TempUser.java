package com.brivora.shoto.pojo;

/**
 * A member of an envelope as the notification message lists it ("members"), before the member
 * is a known friend.
 */
public class TempUser {
    private final String name;
    private final String phone;
    private final String avatarId;
    private final String avatarUrl;
    private final String updatedAt;
    private final String createdAt;
    private final String id;

    public TempUser(String name, String phone, String avatarId, String avatarUrl, String updatedAt, String createdAt, String id) {
        this.name = name;
        this.phone = phone;
        this.avatarId = avatarId;
        this.avatarUrl = avatarUrl;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

package com.brivora.shoto.feature.share;

import java.util.List;

/**
 * The friends one photo is shared with, by the photo's position in the list being checked.
 */
public class UniqueFriendHelper {

    private List<String> friendList;

    public UniqueFriendHelper(int position, List<String> friendList) {
        this.friendList = friendList;
    }

    public List<String> getFriendList() {
        return friendList;
    }
}

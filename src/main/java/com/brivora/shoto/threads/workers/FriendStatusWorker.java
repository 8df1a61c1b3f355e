/*
 * Sets friend visibility on the server with two bulk requests: the selected friends become active,
 * the unselected ones become hidden. Each request carries all of its set's ids. Only after a
 * successful reply are the local Friend objects changed and one FriendStateChangedEvent posted for
 * each friend.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Friend;

import java.util.Set;

import org.json.JSONArray;

public class FriendStatusWorker extends Worker {
    Set<Friend> selectedFriends;
    Set<Friend> unSelectedFriends;

    public FriendStatusWorker(Set<Friend> selectedFriends, Set<Friend> unSelectedFriends) {
        this.selectedFriends = selectedFriends;
        this.unSelectedFriends = unSelectedFriends;
    }

    @Override
    public void run() {
        // The two updates run one after the other. The hidden update is sent whatever the outcome
        // of the active one.
        changeStatus(selectedFriends, States.status.active);
        changeStatus(unSelectedFriends, States.status.hidden);
    }

    private void changeStatus(Set<Friend> friends, States.status newStatus) {
        // An empty set still sends a request, with an empty ids array.
        JSONArray ids = new JSONArray();

        for(Friend friend : friends) {
            ids.put(friend.friendId);
        }

        SyncAPI syncAPI = SyncAPI.getInstance();

        RequestParams params = new RequestParams();
        params.put("status", newStatus.value());
        params.put("ids", ids);

        syncAPI.put(new Request(SyncAPI.getUserUrlV2("/bulk_updates/friends")), params);
        // On failure, the local statuses stay unchanged and no events are posted.
        if(syncAPI.getSuccess()) {
            for(Friend friend : friends) {
                friend.setStatus(newStatus);
                // let subscribers know friend status changed
                EventBus.getDefault().post(new FriendStateChangedEvent(friend));
            }
        }
    }
}

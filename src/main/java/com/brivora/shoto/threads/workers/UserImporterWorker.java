/*
 * Synchronises the local friend list with the server's friends endpoint. It fetches the list,
 * indexes local friends by friendId, and updates or creates each returned entry, removing matched
 * ones from the local list. Local friends still left after that were absent from the response and
 * are deleted. UserImportFinished is posted whether or not the request succeeded.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.UserImportFinished;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Friend;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImporterWorker extends Worker {

    /**
     * Passed unchanged in UserImportFinished; nothing here sets it.
     */
    Boolean onboarding = false;

    @Override
    public void run() {
        String url;
        SyncAPI syncAPI = SyncAPI.getInstance();
        url = SyncAPI.getUserUrlV2("/friends");
        String friends = syncAPI.get(new Request(url, "users/friends"));
        if (syncAPI.getSuccess()) {
            List<Friend> myFriends = Friend.getAll(true);
            HashMap<Object, Friend> friendLookUp = new HashMap<>();
            for (Friend friend : myFriends) {
                friendLookUp.put(friend.friendId, friend);
            }
            JSONArray friendArray = JsonUtil.safeJsonArray(friends);
            int friendCount = friendArray.length();
            for (int i = 0; i < friendCount; i++) {
                try {
                    JSONObject json = friendArray.getJSONObject(i);
                    // The key is the raw JSON id object, so a match needs it to be equal() to the
                    // stored friendId.
                    Friend friend = friendLookUp.get(json.get("id"));
                    Friend updated;
                    if (friend == null) {
                        updated = Friend.updateOrCreate(JsonUtil.convertJson(json));
                    } else {
                        updated = Friend.updateOrCreate(JsonUtil.convertJson(json),
                            friend);
                    }
                    // Only friends that are equal to the updated entry leave the list, and each
                    // one left is deleted below.
                    myFriends.remove(updated);
                } catch (JSONException e) {
                    // A malformed entry is reported and skipped; its local friend, if any, stays
                    // in the list for deletion.
                    ExceptionHandler.sendException(e);
                }
            }
            for (Friend friend : myFriends) {
                try {
                    friend.cleanDelete();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }
        EventBus.getDefault().post(new UserImportFinished(onboarding));
    }
}

/*
 * Sends read timestamps to the server, either once for the whole album or once for each locally
 * stored share that links the album to one of the given users.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Share;

import java.util.List;
import java.util.Set;

/**
 * Marks an album, or its shares with the given users, as read on the server.
 */
public class ReadModelTask extends VoidTask {
    String albumId;

    /**
     * When this is null the album itself is marked read; any set, even an empty one, switches to
     * marking individual shares.
     */
    Set<String> userIds;

    public ReadModelTask(String albumId) {
        this.albumId = albumId;
    }

    public ReadModelTask(String albumId, Set<String> userIds) {
        this(albumId);
        this.userIds = userIds;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The timestamp is taken once, so every request in this run reports the same read time.
        String readAt = TimeUtil.getISODate();
        if (userIds == null) {
            SyncAPI syncAPI = SyncAPI.getInstance();
            RequestParams requestParams = generateParams(readAt);
            syncAPI.put(new Request(SyncAPI.getUserUrlV2("/albums/" + albumId), "users/albums"), requestParams);
        } else {
            for (String userId : userIds) {
                // Shares are looked up locally by album and user. A user with no matching share
                // sends nothing, and several matches each get their own PUT.
                List<Share> shares = Share.searchByData(albumId, userId);
                for (Share share : shares) {
                    SyncAPI syncAPI = SyncAPI.getInstance();
                    RequestParams requestParams = generateParams(readAt);
                    syncAPI.put(new Request(SyncAPI.getUserUrlV2("/shares/" + share.shareId), "users/shares"), requestParams);
                }
            }
        }
        return null;
    }

    private RequestParams generateParams(String readAt) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("read_at", readAt);
        return requestParams;
    }
}

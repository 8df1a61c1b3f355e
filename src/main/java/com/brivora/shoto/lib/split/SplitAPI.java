/*
 * Performs the HTTP calls behind Split: creating the user record once, fetching its campaigns and
 * sending buffered property changes. Each path is built from AB_URL by getAbPath and keyed by the
 * id from getSplitId. The get, post and put calls inherited from SyncAPI return their results
 * directly, and Split runs fetchUser and updateUser through a background executor.
 */
package com.brivora.shoto.lib.split;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;

import java.util.Map;

public class SplitAPI extends SyncAPI {

    public static final String AB_URL = "https://split.service.example/";

    /**
     * Returns a new instance on every call rather than a shared one.
     */
    public static SplitAPI getInstance() {
        return new SplitAPI();
    }

    /**
     * getAbPath("users") gives AB_URL followed by "users.json".
     */
    public static String getAbPath(String path) {
        return AB_URL + path + ".json";
    }

    /**
     * The legacy preference selects the user id; otherwise the device id identifies the split
     * user.
     */
    private String getSplitId() {
        return (PreferencesUtil.getSplitLegacyId() ? Constants.user_id() : Constants.device_id());
    }

    public void createUser() {
        if (Device.getDevice() != null) {
            // The created flag is set only after a successful post, so a failed attempt is retried
            // on the next call, and once it is set no further request is made.
            if (!PreferencesUtil.getSplitUserCreated()) {
                RequestParams params = new RequestParams();
                String token = Constants.device_token();

                params.put("id", getSplitId());
                params.put("token", token);

                post(new Request(getAbPath("users"), "split/users"), params);

                if (getSuccess()) {
                    PreferencesUtil.setSplitUserCreated(true);
                }
            }
        }
    }

    public void fetchUser() {
        if (Constants.MODE_SPLIT) {
            if (Device.getDevice() != null) {
                String json = get(new Request(getAbPath("users/" + getSplitId()), "split/users"));

                if (getSuccess()) {
                    Split.getInstance().userUpdated(JsonUtil.safeJsonObject(json));
                }

                // Posted after every fetch attempt, successful or not, but not when split mode is
                // off or no device exists.
                EventBus.getDefault().post(new SplitFetchEvent());
            }
        }
    }

    public void updateUser(Map<String, Object> properties, Map<String, Object> increments, Map<String, Object> unions) {
        RequestParams params = new RequestParams();

        // Buffered increments, plain properties and unions are sent under the keys increment,
        // merge and union.
        params.put("increment", increments);
        params.put("merge", properties);
        params.put("union", unions);

        put(new Request(getAbPath("users/" + getSplitId()), "split/users"), params);
    }
}

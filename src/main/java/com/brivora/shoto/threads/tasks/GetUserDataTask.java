/*
 * Fetches the user record from the sync API and copies its home location, name and avatar id into
 * preferences. When the task was built with true, it also stores the delta index. The background
 * step sets the success and processed flags, and callers read them through the getters. The post
 * step then posts home-location and user-name events, unless a profile upload is in progress.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.ProfilePickerView;

import org.json.JSONObject;

public class GetUserDataTask extends VoidTask {
    /**
     * These boxed flags start false. They stay false when the request fails or an upload is in
     * progress.
     */
    Boolean success = false;
    Boolean isProcessed = false;
    /**
     * This is unboxed in the background step, so the constructor argument must not be null.
     */
    Boolean saveDeltaIndex;
    public GetUserDataTask() {
        saveDeltaIndex = false;
    }
    public GetUserDataTask(Boolean saveNewDeltaIndex) {
        saveDeltaIndex = saveNewDeltaIndex;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SyncAPI sa = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("");
        Request req = new Request(url);
        String response = sa.get(req);

        if (sa.getSuccess()) {
            // While the upload flag is set, the response is dropped and success stays false, so no
            // preference is written.
            if (ProfilePickerView.IS_UPLOADING.get()) return null;
            JSONObject responseJson = JsonUtil.safeJsonObject(response);
            JSONObject user = JsonUtil.safeJsonObject(responseJson, "home");
            PreferencesUtil.setHomeLocation(user.toString());
            PreferencesUtil.updateNameForce(JsonUtil.safeJsonString(responseJson, "name"));
            PreferencesUtil.setAvatarId(JsonUtil.safeJsonString(responseJson, "avatar_id"));
            if (saveDeltaIndex) {
                // The same delta_index value is stored both as the last delta index and as the
                // last delta index before OB.
                PreferencesUtil.setLastDeltaIndex(JsonUtil.safeJsonInt(responseJson, "delta_index"));
                PreferencesUtil.setLastDeltaIndexBeforeOB(JsonUtil.safeJsonInt(responseJson, "delta_index"));
            }
            // A missing processed key reads as false.
            this.isProcessed = JsonUtil.safeJsonBool(responseJson, "processed", false);
            success = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        // The events are posted whether or not the fetch succeeded. They are skipped only while an
        // upload is in progress, the same check the background step makes.
        if (ProfilePickerView.IS_UPLOADING.get()) return;
        EventBus.getDefault().post(new HomeLocationUpdatedEvent());
        EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
    }

    public Boolean getSuccess() {
        return success;
    }

    public Boolean isProcessed() {
        return isProcessed;
    }

}

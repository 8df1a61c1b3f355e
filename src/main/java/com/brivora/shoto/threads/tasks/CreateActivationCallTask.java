/*
 * Asks the server to place an activation call to the given phone number. On success the returned
 * id and code are kept. onPostExecute posts CreatedActivationCallEvent with both values, which are
 * still null after a failed request.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CreatedActivationCallEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;

import org.json.JSONObject;

public class CreateActivationCallTask extends VoidTask {
    String id;
    String code;
    String phoneNumber;

    public CreateActivationCallTask(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Request an activation call
        SyncAPI instance = SyncAPI.getInstance();

        RequestParams p = new RequestParams();
        p.put("phone", phoneNumber);

        String response = instance.post(new Request(SyncAPI.getDeviceUrlV2("/call_mes")), p);
        if( instance.getSuccess() ) {
            JSONObject json = JsonUtil.safeJsonObject(response);

            id = JsonUtil.safeJsonString(json, "id");
            code = JsonUtil.safeJsonString(json, "code");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Posted on every run, so a null id tells listeners that no usable response arrived.
        EventBus.getDefault().post(new CreatedActivationCallEvent(id, code));
    }
}

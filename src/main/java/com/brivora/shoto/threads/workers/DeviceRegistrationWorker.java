/*
 * Asks the server for this device's current record, saves it locally and posts a check event, then
 * re-queues itself at low priority until the device reports signed up or its tries run out.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.RegistrationCheckedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.threads.queues.LowPriorityQueue;

import org.json.JSONObject;

public class DeviceRegistrationWorker extends Worker {

    int tries = 1;

    /**
     * The remaining count is handed to each re-queued worker; starting at 3 allows at most three
     * requests in the chain.
     */
    public DeviceRegistrationWorker(int tries) {
        this.tries = tries;
    }

    @Override
    public void run() {
        // Decremented before the request; a failed request queues no retry, which ends the chain.
        tries--;

        SyncAPI syncAPI = SyncAPI.getInstance();
        String response = syncAPI.get(new Request(SyncAPI.getDeviceUrlV2(""), ""));

        if (syncAPI.getSuccess()) {
            JSONObject json = JsonUtil.safeJsonObject(response);
            Device device = Device.updateOrCreate(JsonUtil.convertJson(json));

            EventBus.getDefault().post(new RegistrationCheckedEvent());

            if (!device.signedUp() && tries > 0) {
                LowPriorityQueue.getInstance().enqueueTask(new DeviceRegistrationWorker(tries));
            }
        }
    }
}

/*
 * Posts the current ISO date to the user's trigger-generic-campaigns endpoint once per run. The
 * success flag is read, but neither outcome leads to further action, so a failed request is not
 * retried or reported here.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.TimeUtil;

public class TriggerGenericCampaignsWorker extends Worker {

    public TriggerGenericCampaignsWorker() {
    }

    @Override
    public void run() {
        SyncAPI sync = SyncAPI.getInstance();
        String url = SyncAPI.getUserUrlV2("/trigger_generic_campaigns");
        RequestParams params = new RequestParams();
        String date = TimeUtil.getISODate();
        params.put("date", date);
        sync.post(new Request(url, "v2/users/trigger_generic_campaigns"), params);
        Boolean success = sync.getSuccess();
        if (success) {
        }
    }

}

/*
 * Reports stored campaign and invite data to the server. If a campaign is stored, it sends it
 * along with the sid when one exists. Then, unless the user is marked recently active, it reports
 * invite acceptance with the stored code and existing-user flag, and stores the returned Friend on
 * success. The two requests are independent of each other.
 */
package com.brivora.shoto.threads.tasks;

import android.text.TextUtils;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;

public class CampaignTask extends VoidTask {

    @Override
    protected Void doInBackground(Void... params) {
        // Retrieve the parameters from the user's device and get ready to send to the server
        SyncAPI syncAPI = SyncAPI.getInstance();
        String response;

        RequestParams p;

        if (!TextUtils.isEmpty(PreferencesUtil.getBranchCampaign())) {
            // Call the API for campaign analitics
            p = new RequestParams();
            p.put("campaign", PreferencesUtil.getBranchCampaign());
            String sid = PreferencesUtil.getBranchCampaignSID();
            if (sid != null)
                p.put("sid", sid);
            response = syncAPI.put(new Request(SyncAPI.getUserUrlV2("/marketing/track_campaign")), p);
        }

        // The recently-active and existing-user flags are saved by CheckActivationCodeTask when
        // activation completes.
        if( ! PreferencesUtil.getIsRecentlyActiveUser() ) {
            // Call the API again for invites
            p = new RequestParams();

            if (!TextUtils.isEmpty(PreferencesUtil.getBranchInviteCode())) {
                p.put("code", PreferencesUtil.getBranchInviteCode());
            } else {
                // With no stored invite code, an empty code is still posted, so the acceptance is
                // reported either way.
                p.put("code", "");
            }
            p.put("existing_user", PreferencesUtil.getIsExistingUser());

            response = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/invites/accepted")), p);

            if (syncAPI.getSuccess() && !TextUtils.isEmpty(response)) {
                Friend.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
            }
        }

        return null;
    }

    /**
     * Nothing runs on the main thread and no event is posted.
     */
    @Override
    protected void onPostExecute(Void result) {

    }
}

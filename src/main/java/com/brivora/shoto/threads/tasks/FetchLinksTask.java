/*
 * Looks up links for a phone number with a GET request and passes a successful response to
 * Campaign.createCampaign; on failure nothing is stored.
 */
package com.brivora.shoto.threads.tasks;

import android.net.Uri;

import com.brivora.shoto.lib.Campaign;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;

public class FetchLinksTask extends VoidTask {

    String phone;

    public FetchLinksTask(String phone) {
        this.phone = phone;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Uri.encode percent-encodes the phone number so characters such as + or spaces survive in
        // the query string.
        String url = SyncAPI.getAbsoluteUrl("links/search.json?phone=" + Uri.encode(phone));

        SyncAPI syncAPI = SyncAPI.getInstance();
        Request request = new Request(url, "links/search");
        String responseString = syncAPI.get(request);
        if(syncAPI.getSuccess()) Campaign.getInstance().createCampaign(responseString);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

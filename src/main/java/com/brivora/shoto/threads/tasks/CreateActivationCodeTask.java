/*
 * Asks the server to text an activation code to the given phone number and keeps the returned
 * message id, which CheckActivationCodeTask later needs as its codeId. CreatedActivationCodeEvent
 * carries that id, which stays null when the request fails.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CreatedActivationCodeEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;

import org.json.JSONObject;

public class CreateActivationCodeTask extends VoidTask {
	String phoneNumber;
	String codeId;

	public CreateActivationCodeTask(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Request an activation code by text message
		SyncAPI instance = SyncAPI.getInstance();

		RequestParams p = new RequestParams();
		p.put("phone", phoneNumber);

		String response = instance.post(new Request(SyncAPI.getDeviceUrlV2("/text_mes")), p);
		if( instance.getSuccess() ) {
			JSONObject json = JsonUtil.safeJsonObject(response);
			codeId = JsonUtil.safeJsonString(json, "id");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Posted whether or not the request succeeded.
		EventBus.getDefault().post(new CreatedActivationCodeEvent(codeId));
	}
}

/*
 * Checks the code the user typed against the activation text message identified by codeId. On a
 * "completed" state it stores the user's flags, name, avatar and user id locally. onPostExecute
 * always posts CheckedActivationCodeEvent, which carries false after a failed request or any other
 * state.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CheckedActivationCodeEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;

import org.json.JSONObject;

public class CheckActivationCodeTask extends VoidTask {
	String code;
	String codeId;
    Boolean success = false;

	public CheckActivationCodeTask(String code, String codeId) {
		this.code = code;
		this.codeId = codeId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Verify the activation code
		SyncAPI instance = SyncAPI.getInstance();

		RequestParams p = new RequestParams();
		p.put("code", code);

		// codeId is the message id that CreateActivationCodeTask received, placed in the request
		// path.
		String response = instance.put(new Request(SyncAPI.getDeviceUrlV2("/text_mes/" + codeId)), p);
		if (instance.getSuccess()) {
			JSONObject json = JsonUtil.safeJsonObject(response);
			String state = JsonUtil.safeJsonString(json, "state");

			// Flags missing from the response default to false.
			boolean existing_user = JsonUtil.safeJsonBool(json, "existing_user", false);
			boolean recentlyActive = JsonUtil.safeJsonBool(json, "recently_active", false);

			if ("completed".equals(state)) {
				String userId = JsonUtil.safeJsonString(json, "user_id");
				String name = JsonUtil.safeJsonString(json, "name");
				String avatarUrl = JsonUtil.safeJsonString(json, "avatar_url");

				// The flags are saved only when activation completes; CampaignTask reads them
				// later.
				PreferencesUtil.setIsExistingUser(existing_user);
				PreferencesUtil.setIsRecentlyActiveUser(recentlyActive);

				// The text "null" is rejected along with null and empty values, so none of these
				// replaces the stored name; the avatar URL below gets the same check.
				if( name != null && ! name.equals("null") && name.length() > 0) {
					PreferencesUtil.updateNameForce(name);
				}

				if( avatarUrl != null && ! avatarUrl.equals("null") && avatarUrl.length() > 0 ) {
					PreferencesUtil.updateAvatarUrl(avatarUrl);
				}

				Device.getDevice().setUserId(userId);

				success = true;
			}

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		EventBus.getDefault().post(new CheckedActivationCodeEvent(success));
	}
}

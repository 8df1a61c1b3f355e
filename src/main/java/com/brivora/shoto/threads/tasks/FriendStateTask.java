/*
 * Changes a friend's state in one of two ways. A temporary friend is sent to the server together
 * with an envelope found locally, and the returned friend JSON replaces the field. In that path
 * the requested status is not used. Any other friend is changed locally with changeStatus. In both
 * cases onPostExecute posts a FriendStateChangedEvent on the main thread carrying whatever friend
 * object the field holds by then.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FriendStateTask extends VoidTask {
	Friend friend;
	States.status status;
	/**
	 * Passed through to SyncAPI.post.
	 */
	WeakReference<Context> context;

	public FriendStateTask(WeakReference<Context> context, Friend friend, States.status status) {
		this.context = context;
		this.friend = friend;
		this.status = status;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if(friend.isTemporary()) {
			// LIKE with % on both sides matches the otherId as a substring of OtherIds, and
			// executeSingle takes the first matching envelope.
			Envelope envelope = new Select().from(Envelope.class).where("OtherIds LIKE ?", "%" + friend.otherId + "%").executeSingle();

			RequestParams requestParams = new RequestParams();
			requestParams.put("other_id", friend.otherId);
			requestParams.put("envelope_id", envelope.envelopeId);

			SyncAPI syncAPI = SyncAPI.getInstance();
			Request request = new Request(SyncAPI.getUserUrlV2("/envelopes/friend"));
			String responseString = syncAPI.post(request, requestParams, context);

			if(syncAPI.getSuccess()) {
				JSONObject responseJson = JsonUtil.safeJsonObject(responseString);
				JSONObject friendJson = JsonUtil.safeJsonObject(responseJson, "friend");
				// When the request fails, the field keeps the original friend, and that object is
				// what the event carries.
				this.friend = Friend.updateOrCreate(JsonUtil.convertJson(friendJson));
			}
		}
		else friend.changeStatus(status);

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		EventBus.getDefault().post(new FriendStateChangedEvent(friend));
	}
}

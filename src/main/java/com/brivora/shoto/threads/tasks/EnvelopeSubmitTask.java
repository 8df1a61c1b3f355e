/*
 * Submits the user's selected assets to an envelope. It POSTs their ids to envelope_submissions,
 * and on success updates the envelope locally and drops the submitted local ids from a stored
 * preference list. It then starts uploading the assets whether or not the POST succeeded. Finally
 * it posts an EnvelopeSubmittedEvent carrying the success flag.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.brivora.shoto.feature.upload.dataHolders.EnvelopeDataHolder;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvelopeSubmitTask extends VoidTask {

	EnvelopeSubmitController controller;
	WeakReference<Context> context;
	boolean success;

	public EnvelopeSubmitTask(WeakReference<Context> context, EnvelopeSubmitController controller) {
		this.context = context;
		this.controller = controller;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Starts false, so any path that does not reach a successful response reports failure in
		// onPostExecute.
		success = false;
		JSONArray photoIds = new JSONArray();
		JSONArray videoIds = new JSONArray();
		Envelope envelope = controller.getEnvelope();
		List<AssetInterface> assets = controller.getSelectedAssets();
		LogUtil.controlledLog("POKE QUEEN", "selected assets : " + assets.size());
		// Assets that are neither Photo nor Video get no id. They still count in the analytics
		// total and are still passed to the upload.
		for (AssetInterface asset : assets) {
			if (asset instanceof Photo) {
				photoIds.put(asset.getAssetId());
			} else if (asset instanceof Video) {
				videoIds.put(asset.getAssetId());
			}
		}
		SyncAPI syncAPI = SyncAPI.getInstance();
		RequestParams requestParams = new RequestParams();
		requestParams.put("envelope_id", envelope.envelopeId);
		requestParams.put("started_at", TimeUtil.getISODate());
		requestParams.put("photo_ids", photoIds);
		requestParams.put("video_ids", videoIds);
		Request request = new Request(SyncAPI.getUserUrlV2("/envelope_submissions"), "");
		String stringResponse = syncAPI.post(request, requestParams, context);
		if (syncAPI.getSuccess()) {
			LogUtil.controlledLog("POKE QUEEN", "API success");
			success = true;
			String updatedAt = "";
			Map<String, Object> response = JsonUtil.convertJson(JsonUtil.safeJsonObject(stringResponse));
			// The envelope's updatedAt changes only when the response contains a non-empty
			// "updated_at"; otherwise it keeps its old value.
			if (response.containsKey("updated_at"))
				updatedAt = (String) response.get("updated_at");

			AnalyticsLib.submittedEvent(envelope.envelopeId, assets.size());
			if (!TextUtils.isEmpty(updatedAt))
				envelope.updatedAt = updatedAt;
			// The submitted ids are added to the envelope locally, so it shows the new assets
			// without another fetch.
			envelope.addPhotoIds(photoIds);
			envelope.addVideoIds(videoIds);

			try {
				// The stored object keeps a "data" array of local ids. Those just submitted are
				// removed from it, so with data [p1, p2, p3] and p2 submitted the stored array
				// becomes [p1, p3].
				JSONObject jsonObject = PreferencesUtil.getEventOBPhotosSubmitted();
				if (jsonObject != null) {
					JSONArray array = JsonUtil.safeJsonArray(jsonObject, "data");
					Set<Object> photosSubmitted = JsonUtil.toSet(array);

					Set<Object> assetPaths = new HashSet<>();
					for (AssetInterface asset : assets) {
						assetPaths.add(asset.getLocalId());
					}

					photosSubmitted.removeAll(assetPaths);
					jsonObject.put("data", JsonUtil.toArray(photosSubmitted));
					PreferencesUtil.setEventOBPhotosSubmitted(jsonObject);
				}

			} catch (JSONException e) {
				// A JSON error here is reported but does not undo success, since the server
				// already accepted the submission.
				ExceptionHandler.sendException(e);
			}
		}

		// The timestamp in the tag gives each submission its own upload tag.
		final String UPLOAD_TAG = "ENVELOPE_UPLOAD" + TimeUtil.getISODate();
		// The upload starts even when the POST failed, and it gets a new list holding the selected
		// assets.
		EnvelopeDataHolder.INSTANCE.startUploading(UPLOAD_TAG, new ArrayList<>(assets), null, true);

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		// Looks up the envelope through the controller again, so the event carries its envelopeId
		// along with the success flag.
		EventBus.getDefault().post(new EnvelopeSubmittedEvent(controller.getEnvelope().envelopeId, success));
	}
}

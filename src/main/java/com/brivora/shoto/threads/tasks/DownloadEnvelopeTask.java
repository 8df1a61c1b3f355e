/*
 * Adapts DownloadTask to download assets from an envelope instead of an album or trip. It passes a
 * null albumInterface to the base class and overrides every hook that reads it: asset listing and
 * counting, notification, analytics, the /downloads report, the job id and getId. The base
 * doInBackground therefore runs unchanged but uses the envelope throughout.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEnvelopeTask extends DownloadTask {
	Envelope envelope;

	public DownloadEnvelopeTask(Envelope envelope, List<AssetInterface> assets) {
		// The base class gets null for albumInterface; this is workable only because every base
		// method that would cast it is overridden here.
		super(null, assets);
		this.envelope = envelope;
	}

	public DownloadEnvelopeTask(Envelope envelope, Boolean downloadAll) {
		this(envelope, new ArrayList<AssetInterface>());
		// The flag is set after the chained constructor returns, and doInBackground later reads it
		// to replace the empty list with all of the envelope's assets.
		this.downloadAll = downloadAll;
	}

	@Override
	protected void getAllAssets() {
		this.assets = new ArrayList<>();
		this.assets.addAll(this.envelope.getPhotos());
		this.assets.addAll(this.envelope.getVideos());
	}

	@Override
	protected int countAllAssets() {
		return this.envelope.getPhotos().size() + this.envelope.getVideos().size();
	}

	@Override
	protected void createNotification(JSONArray photoIds) {
		Notification.createDownloadNotification(States.targetType.envelope.value(), this.getId(), photoIds);
	}

	@Override
	protected void sendStats(JSONArray photoIds) {
		// A null array is replaced with an empty one, so the analytics event always gets a valid
		// "photo_ids" string.
		if (photoIds == null)
			photoIds = new JSONArray();
		AnalyticsLib.track("Starting download of photos from Event", new EventProperties("target_type", States.targetType.envelope.value(), "target_id", this.getId(), "photo_ids", photoIds.toString()));
	}

	@Override
	protected void sendDownloadDetails(JSONArray photoIds, JSONArray videoIds) {
		try {
			SyncAPI api = SyncAPI.getInstance();
			RequestParams requestParams = new RequestParams();
			requestParams.put("target_type", States.targetType.envelope.value());
			requestParams.put("target_id", this.getId());
			requestParams.put("photo_ids", photoIds);
			requestParams.put("video_ids", videoIds);
			String url = SyncAPI.getUserUrlV2("/downloads");
			api.post(new Request(url, "downloads"), requestParams, null);
			if (api.getSuccess()) {
				LogUtil.controlledLog("NOX", "Downloaded photos from ", States.targetType.envelope.value());
			}
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
	}

	@Override
	protected void setJobId(JSONObject object) throws JSONException {
		// The job stores the envelope id under the envelopeId extra, in place of the album or trip
		// id the base class writes.
		object.put(States.extras.envelopeId.value(), this.getId());
	}

	@Override
	protected String getId() {
		return this.envelope.envelopeId;
	}

	@Override
	protected Boolean canDownloadAsset(AssetInterface asset) {
		// Unlike the base rule there is no isDownloadable check. An active asset qualifies if it
		// is a social-users asset or is not the user's own, so an own, non-social asset is
		// excluded.
		return asset.status(States.status.active) && (asset.isSocialUsers() || !asset.isUsers());
	}
}

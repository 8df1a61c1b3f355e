/*
 * Starts downloading an album's or trip group's assets as a persisted background job. The
 * constructor posts a UI-thread step that marks the target as in progress and shows a toast with
 * the count. doInBackground then builds the eligible photo and video id lists and saves a Job for
 * DownloadWorker with those ids and the target id. Before enqueueing the job it creates a
 * notification, tracks analytics and reports the download to the server. albumInterface is treated
 * as an Album when it is one and as a TripGroupDecorator otherwise, and the protected hooks let
 * subclasses change the target.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EventUploadingEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.workers.DownloadWorker;
import com.brivora.shoto.threads.workers.PersistedWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends VoidTask {
	AlbumInterface albumInterface;
	List<AssetInterface> assets;
	/**
	 * When true, doInBackground discards the given list and loads every asset the target holds
	 * through getAllAssets.
	 */
	Boolean downloadAll = false;

	public DownloadTask(AlbumInterface albumInterface, List<AssetInterface> assets) {
		this.albumInterface = albumInterface;
		this.assets = assets;
		// The in-progress mark, event and toast run later on the UI thread. The toast count is
		// assets.size() at that moment, or with downloadAll the album's or trip's asset count,
		// since the list is still the empty one from the constructor until doInBackground replaces it.
		ThreadUtil.postToUiThread(new Runnable() {
			@Override
			public void run() {
				GlobalCache.getInstance().getDownloadsInProgress().add(DownloadTask.this.getId());
				EventBus.getDefault().post(new EventUploadingEvent(DownloadTask.this.getId(), true));
				int count = downloadAll ? countAllAssets() : assets.size();
				ToastUtil.makeShortToast((new DynamicLabel("label:toast:download:begin", Util.getString(com.brivora.shoto.R.string.toast_download_begin), new DynamicLabel.Context("count", Util.getPluralPhotos(count)))).getBody());
			}
		});
	}

	public DownloadTask(AlbumInterface albumInterface, Boolean downloadAll) {
		this(albumInterface, new ArrayList<AssetInterface>());
		this.downloadAll = downloadAll;
	}

	/**
	 * Any albumInterface that is not an Album is cast to TripGroupDecorator, so the target must be
	 * one of those two types.
	 */
	protected void getAllAssets() {
		if (this.isAlbum()) {
			this.assets = new ArrayList<AssetInterface>();
			this.assets.addAll(((Album) this.albumInterface).photos());
			this.assets.addAll(((Album) this.albumInterface).videos());

		} else {
			this.assets = new ArrayList<AssetInterface>();
			this.assets.addAll(((TripGroupDecorator) this.albumInterface).photos());
			this.assets.addAll(((TripGroupDecorator) this.albumInterface).videos());
		}
	}

	protected int countAllAssets() {
		if (this.isAlbum()) {
			return ((Album) this.albumInterface).photos().size() + ((Album) this.albumInterface).videos().size();
		}
		return ((TripGroupDecorator) this.albumInterface).photos().size() + ((TripGroupDecorator) this.albumInterface).videos().size();
	}

	protected void setJobId(JSONObject object) throws JSONException {
		if (this.isAlbum()) {
			object.put(States.extras.albumId.value(), this.getId());
		} else {
			object.put(States.extras.tripId.value(), this.getId());
		}
	}

	protected Boolean canDownloadAsset(AssetInterface asset) {
		// An asset qualifies only if it is active, is not the user's own, and is downloadable.
		return asset.status(States.status.active) && !asset.isUsers() && asset.isDownloadable();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			JSONObject params = new JSONObject();
			JSONArray photoIds = new JSONArray();
			JSONArray videoIds = new JSONArray();
			if (this.downloadAll) {
				this.getAllAssets();
			}
			// Only eligible assets are kept. Anything that is not a Photo goes into the video
			// list, so an album with 3 eligible photos and 1 video yields photoIds of 3 and
			// videoIds of 1.
			for (AssetInterface asset : this.assets) {
				if (this.canDownloadAsset(asset)) {
					if (asset instanceof Photo) {
						photoIds.put(asset.getAssetId());
					} else {
						videoIds.put(asset.getAssetId());
					}
				}
			}
			params.put(States.extras.photoIds.value(), photoIds);
			params.put(States.extras.videoIds.value(), videoIds);
			// The job parameters end up holding the photo ids, the video ids and the target's id
			// under the album or trip key chosen by setJobId.
			this.setJobId(params);
			Job job = new Job(DownloadWorker.class.getName(), params);
			// The job is saved before it is enqueued, so it exists as a stored record while it
			// runs.
			job.save();
			this.createNotification(photoIds);
			this.sendStats(photoIds);
			this.sendDownloadDetails(photoIds, videoIds);
			// Enqueued last, after the notification, analytics and server report, so those steps
			// always come before the worker starts.
			PersistedWorker.deserializeAndEnqueue(job);
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		return null;
	}

	protected void createNotification(JSONArray photoIds) {
		Notification.createDownloadNotification((this.isAlbum() ? States.targetType.album : States.targetType.trip).value(), this.getId(), photoIds);
	}

	protected void sendStats(JSONArray photoIds) {
		AnalyticsLib.track("Download Initiated", new EventProperties("target_type", (this.isAlbum() ? States.targetType.album : States.targetType.trip).value(), "target_id", this.getId(), "photo_ids", photoIds.toString()));
	}

	/**
	 * Any error here is reported and swallowed, so a failed /downloads call never keeps the job
	 * from being enqueued.
	 */
	protected void sendDownloadDetails(JSONArray photoIds, JSONArray videoIds) {
		try {
			SyncAPI api = SyncAPI.getInstance();
			RequestParams requestParams = new RequestParams();
			if (this.isAlbum()) {
				requestParams.put("target_type", States.targetType.album.value());
			} else {
				requestParams.put("target_type", States.targetType.trip.value());
			}
			requestParams.put("target_id", this.getId());
			requestParams.put("photo_ids", photoIds);
			requestParams.put("video_ids", videoIds);
			String url = SyncAPI.getUserUrlV2("/downloads");
			api.post(new Request(url, "downloads"), requestParams, null);
			if (api.getSuccess()) {

				LogUtil.controlledLog("NOX", "Downloaded photos from ", (this.isAlbum() ? States.targetType.album : States.targetType.trip).value());
			}
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
	}

	protected Boolean isAlbum() {
		return this.albumInterface instanceof Album;
	}

	/**
	 * Returns the album's albumId for an Album and the trip id for a trip group; the progress
	 * mark, event, job, notification and report all use this id.
	 */
	protected String getId() {
		if (this.isAlbum()) {
			return ((Album) this.albumInterface).albumId;
		}
		return ((TripGroupDecorator) this.albumInterface).getTripId();
	}
}

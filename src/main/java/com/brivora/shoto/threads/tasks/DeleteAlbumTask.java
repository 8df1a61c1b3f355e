/*
 * Marks each selected album, trip or album wrapper as deleted on the server, then cleans up the
 * matching local data. The task follows the VoidTask lifecycle: onPreExecute shows a progress
 * dialog, doInBackground sends one PATCH with status "deleted" for each item, and onPostExecute
 * dismisses the dialog and reports the result. For each accepted PATCH, the server response is
 * stored through Album.updateOrCreate. Then changeAlbumStatus deletes the album's photo and video
 * files and marks its shares deleted. For a trip, changeTripStatus does the same for each active
 * album listed in the trip. A single success flag is shared by all items, so one accepted request
 * is enough to show the success toast.
 */
package com.brivora.shoto.threads.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SharedAlbumData;
import com.brivora.shoto.pojo.SmartAlbumData;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteAlbumTask extends VoidTask {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so both must run on the same task
	 * instance.
	 */
	ProgressDialog progressDialog;
	private Context context;
	/**
	 * Items may be SharedAlbumData, SmartAlbumData, Album or Trip; the loop skips any other type.
	 */
	private SetNotifier<Object> albums;
	/**
	 * Once any single item succeeds this becomes true, and nothing sets it back, so a batch where
	 * some items fail still reports success.
	 */
	private boolean success = false;

	public DeleteAlbumTask(Context context, SetNotifier<Object> albums) {
		this.albums = albums;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.deleting_files));
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Each item gets its own request, and a failed item does not stop the loop, so the
		// remaining items are still tried.
		for (Object object : albums) {
			if (object instanceof SharedAlbumData) {
				SyncAPI api = SyncAPI.getInstance();
				RequestParams requestParams = new RequestParams();
				requestParams.put("status", "deleted");
				String response = "";
				SharedAlbumData data = (SharedAlbumData) object;
				// An open trip that has a Trip attached is deleted through the trips endpoint. An
				// open trip without a Trip, or any other wrapper, falls back to deleting the
				// wrapped Album by its album id.
				if (data.isOpenTrip()) {
					if (data.getTrip() != null) {
						response = api.patch(new Request(SyncAPI.getUserUrlV2("/trips/" + data.getTrip().tripId)), requestParams);
					} else {
						response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + ((Album) data.getModel()).getAlbumId())), requestParams);
					}
				} else {
					response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + ((Album) data.getModel()).getAlbumId())), requestParams);
				}
				// Files and shares are cleaned up only when the server accepted the PATCH; on
				// failure the local data stays as it was.
				if (api.getSuccess()) {
					success = true;
					Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
					Album.updateOrCreate(result);

					// Repeats the branch choice made for the request, so the local cleanup matches
					// the record that was deleted: a trip's albums or the single album.
					if (data.isOpenTrip()) {
						if (data.getTrip() != null) {
							changeTripStatus(data.getTrip());
						} else {
							changeAlbumStatus((Album) data.getModel());
						}
					} else {
						changeAlbumStatus((Album) data.getModel());
					}
				}
			} else if (object instanceof SmartAlbumData) {
				SyncAPI api = SyncAPI.getInstance();
				RequestParams requestParams = new RequestParams();
				requestParams.put("status", "deleted");
				String response = "";
				SmartAlbumData data = (SmartAlbumData) object;
				// Same routing as the SharedAlbumData branch: trips endpoint only for an open trip
				// with a Trip attached.
				if (data.isOpenTrip()) {
					if (data.getTrip() != null) {
						response = api.patch(new Request(SyncAPI.getUserUrlV2("/trips/" + data.getTrip().tripId)), requestParams);
					} else {
						response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + ((Album) data.getModel()).getAlbumId())), requestParams);
					}
				} else {
					response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + ((Album) data.getModel()).getAlbumId())), requestParams);
				}
				if (api.getSuccess()) {
					success = true;
					Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
					Album.updateOrCreate(result);
					if (data.isOpenTrip()) {
						if (data.getTrip() != null) {
							changeTripStatus(data.getTrip());
						} else {
							changeAlbumStatus((Album) data.getModel());
						}
					} else {
						changeAlbumStatus((Album) data.getModel());
					}
				}
			} else if (object instanceof Album) {
				SyncAPI api = SyncAPI.getInstance();
				RequestParams requestParams = new RequestParams();
				requestParams.put("status", "deleted");
				String response = "";
				Album album = (Album) object;
				response = api.patch(new Request(SyncAPI.getUserUrlV2("/albums/" + album.getAlbumId())), requestParams);
				if (api.getSuccess()) {
					success = true;
					Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
					Album.updateOrCreate(result);
					changeAlbumStatus((Album) object);
				}
			} else if (object instanceof Trip) {
				SyncAPI api = SyncAPI.getInstance();
				RequestParams requestParams = new RequestParams();
				requestParams.put("status", "deleted");
				String response = "";
				Trip trip = (Trip) object;
				response = api.patch(new Request(SyncAPI.getUserUrlV2("/trips/" + trip.getId())), requestParams);
				if (api.getSuccess()) {
					success = true;
					Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
					Album.updateOrCreate(result);
					changeTripStatus((Trip) object);
				}
			}
		}

		return null;
	}

	/**
	 * Collects the album's photos and videos into one set and hands them to
	 * SupportUtil.deleteFiles_i. It then sets Status to "deleted" on every Share row carrying this
	 * album's AlbumId.
	 */
	private void changeAlbumStatus(Album album) {
		SetNotifier<AssetInterface> notifier = new SetNotifier<>();
		if (album.getPhotos().size() > 0) {
			notifier.addAll(album.getPhotos());
		}
		if (album.getVideos().size() > 0) {
			notifier.addAll(album.getVideos());
		}
		// Skips the file deletion call entirely when the album has no photos or videos.
		if (notifier.size() > 0) {
			SupportUtil.deleteFiles_i(false, context, notifier, null);
		}
		List<Share>sharesList=album.getAllShares();
		if (sharesList.size()>0){
			for (int i = 0; i <album.getAllShares().size() ; i++) {
				// The update filters on AlbumId only, so each execution covers every share of the
				// album at once.
				new Update(Share.class).set("Status = ?", "deleted").where("AlbumId = ?", album.albumId).execute();
			}
		}
	}

	/**
	 * Reads trip.albumIds as a JSON array and runs changeAlbumStatus for each id that matches a
	 * locally active album. For example, ["a1","a2"] with only a1 active cleans a1 and skips a2.
	 * If the array text cannot be parsed, no album is changed.
	 */
	private void changeTripStatus(Trip trip) {
		try {
			JSONArray albumIds = new JSONArray(trip.albumIds);
			if (albumIds.length() > 0) {
				for (int i = 0; i < albumIds.length(); i++) {
					// Calling toString lets both numeric and string ids be used as the AlbumId
					// query value.
					String id = albumIds.get(i).toString();
					Log.e("changeTripStatus: ", id);
					Album album = new Select().from(Album.class).where("Status = 'active' AND AlbumId = ?", id).executeSingle();
					if (album != null) {
						changeAlbumStatus(album);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		progressDialog.dismiss();
		// Shows the success toast and posts AlbumDeletedEvent, with an empty id, when at least one
		// item was deleted; otherwise it shows the failure toast.
		if (success) {
			ToastUtil.makeShortToast(context.getString(R.string.item_deleted_successfully));
			EventBus.getDefault().post(new AlbumDeletedEvent(""));
		} else {
			ToastUtil.makeShortToast(context.getString(R.string.unable_to_delete));
		}
	}
}

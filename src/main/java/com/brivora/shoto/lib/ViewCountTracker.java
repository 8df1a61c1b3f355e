/*
 * Records views of albums and assets. Each view bumps a persisted view counter and queues one JSON
 * record, and sendViews posts the queue as a single batch. Album ids are remembered until a
 * successful send, so each album counts once per cycle. Every asset view is counted. A one-permit
 * semaphore guards batchArray between addToBatch and sendViews. After a successful post, only
 * records that were not in the sent snapshot stay queued.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ResponseHandler;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCountTracker {

	private static ViewCountTracker instance;
	/**
	 * Has a single permit, so only one holder at a time may touch batchArray through addToBatch or
	 * sendViews.
	 */
	Semaphore				 	 semaphore	= new Semaphore(1);
	private Set<String>			albumIds   = new HashSet<String>();	
	private List<String>				 assetIds   = new ArrayList<String>();	
	private Set<String>			readAtShares = new HashSet<String>();
	JSONArray batchArray  = new JSONArray();

	private ViewCountTracker() {

	}

	public static ViewCountTracker getInstance() {
		if (instance == null) {
			instance = new ViewCountTracker();
		}
		return instance;
	}

	public void addAlbum(Album album) {
		try {
			if (album != null && !album.isJustTaken()){
				// Set.add returns false for an id already seen, so a repeat swipe before the next
				// successful send is ignored.
				if (albumIds.add(album.albumId)) {
					AnalyticsLib.albumSwiped(album.albumId);
					album.views++;
					album.save();
					JSONObject properties = new JSONObject();
					properties.put("item_type", "Album");
					properties.put("started_at", TimeUtil.getISODate());
					properties.put("item_id", album.albumId);
					addToBatch(properties);
				}
			}
		}catch (Exception ex) {
			ExceptionHandler.sendException(ex);
		}
	}


	public void addAsset(AssetInterface asset) {
		if(asset != null && !asset.isJustTaken()){
			boolean isPhoto = asset instanceof Photo;
			// The list is only appended to and cleared, so it does not stop an asset from being
			// counted again.
			assetIds.add(asset.getAssetId());
			if(isPhoto){
				Photo photo = (Photo) asset;
				// A null counter starts at 1, and any other value is incremented.
				photo.views = photo.views != null ? photo.views + 1 : 1;
				photo.save();
			}else{
				// Every asset that is not a Photo takes this branch as a Video.
				Video video = (Video) asset;
				video.views = video.views != null ? video.views + 1 : 1;
				video.save();
			}
			try {
				JSONObject properties = new JSONObject();
				properties.put("item_type", isPhoto ? "Photo" : "Video");
				properties.put("started_at", TimeUtil.getISODate());
				properties.put("item_id", asset.getAssetId());
				addToBatch(properties);
			} catch (JSONException e) {
				ExceptionHandler.sendException(e);
			}
		}
	}

	private void addToBatch(JSONObject jSon){
		semaphore.acquireUninterruptibly();
		batchArray.put(jSon);
		semaphore.release();
	}


	public void sendViews(){
		semaphore.acquireUninterruptibly();
		// With an empty queue, no request is made and the permit is simply released.
		if(batchArray.length() > 0){
			RequestParams params = new RequestParams();
			// A copy of what is being sent, so the response handler can tell sent records apart
			// from ones queued afterwards.
			final JSONArray localBatchArray = new JSONArray();
			for(int i=0;i<batchArray.length();i++){
				localBatchArray.put(batchArray.opt(i));
			}
			params.put("batch", localBatchArray.toString());
			SyncAPI.asyncPost(new Request(SyncAPI.getUserUrl("/item_views/batch")), params, new ResponseHandler() {
				@Override
				public void onSuccess(String body) {
					try{
						albumIds.clear();
						assetIds.clear();

						// keep only the views queued that were not part of the sent batch
						Set<String> currentData = new HashSet<String>();
						// Records are compared by their JSON text. For example, if A and B were
						// sent and C was queued meanwhile, {A,B,C} minus {A,B} leaves {C}.
						for(int i=0;i<batchArray.length();i++){
							currentData.add(batchArray.getJSONObject(i).toString());
						}
						Set<String> batchSent = new HashSet<String>();
						for(int i=0;i<localBatchArray.length();i++){
							batchSent.add(localBatchArray.getJSONObject(i).toString());
						}
						currentData.removeAll(batchSent);

						// The queue is rebuilt from the leftovers, and each record goes back in
						// through the semaphore.
						batchArray = new JSONArray();
						for(String jSon : currentData){
							addToBatch(new JSONObject(jSon));
						}

					}catch(JSONException ex){
						ExceptionHandler.sendException(ex);
					}


				}

				@Override
				public void onFailure() {
					// On failure nothing is cleared, so the same records and ids remain for the
					// next sendViews.
					super.onFailure();
				}

			});
		}
		semaphore.release();
	}
}

/*
 * Loads, on a background executor, the rows of a removed-items list: albums holding any hidden
 * photo or video, and envelopes that include any hidden asset. Both are merged into one cursor
 * ordered by SortColumn. A single shared instance keeps a weak reference to the adapter. getData
 * starts a fetch only when none is running, and the finished cursor goes to the adapter's
 * changeCursor, or is closed and dropped if no adapter is set by then.
 */
package com.brivora.shoto.adapters.lists.data;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.adapters.lists.RemovedAlbumsAdapter;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SortCursor;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class RemovedTimelineData {
	/**
	 * Created lazily on the first getInstance call and never replaced afterwards.
	 */
	private static RemovedTimelineData instance;
	/**
	 * Held weakly, so this long-lived singleton does not keep an adapter alive.
	 */
	WeakReference<RemovedAlbumsAdapter> adapterReference;

	/**
	 * Set before a fetch task starts and cleared in onPostExecute, after the cursor has been
	 * handed over.
	 */
	AtomicBoolean currentlyFetching = new AtomicBoolean(false);

	private RemovedTimelineData(){
		//dont init adapter
	}


	public static RemovedTimelineData getInstance(){
		if(instance==null){
			instance = new RemovedTimelineData();
		}
		return instance;
	}

	protected Boolean shouldRefresh(){
		if(getCurrentlyFetching()){
			return false;
		}else{
			return true;
		}
	}

	protected synchronized Boolean getCurrentlyFetching(){
		return currentlyFetching.get();
	}

	protected synchronized void setCurrentlyFetching(Boolean b){
		currentlyFetching.set(b);
	}

	protected SQLiteDatabase getDatabase(){
		return ActiveAndroid.getDatabase();
	}

	protected void setAdapterData(Cursor cursor){
		// When an adapter is present it takes over the cursor; otherwise the cursor is closed here
		// so it is not leaked.
		if (adapterReference != null && adapterReference.get() != null) {
			adapterReference.get().changeCursor(cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public void setAdapter(WeakReference<RemovedAlbumsAdapter> weakReference){
		adapterReference = weakReference;
	}

	protected String getQuery(){
		StringBuilder query = new StringBuilder();
		// The _id alias supplies the column Android cursor adapters require. SortColumn gives
		// SortCursor a key shared with the envelope query, which aliases its own StartedAt the
		// same way.
		query.append("SELECT *, Id as _id, Album.StartedAt AS SortColumn FROM Album ")
				.append("WHERE EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'hidden')")
				.append("OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'hidden')")
				;
		query.append(" ORDER BY SortColumn DESC");
		return query.toString();
	}

	public void getData(){
		if(shouldRefresh()){
			setCurrentlyFetching(true);
			VoidTask removedTimelineTask = new VoidTask() {
				SortCursor cursor;
				int count = 0;
				List<Cursor> cursors = new ArrayList<Cursor>();
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = getDatabase();
					Cursor c = db.rawQuery(getQuery(), null);
					cursors.add(c);

					// Reads every envelope's JSON id arrays; the row index i keys both maps built
					// below.
					Cursor envelopeCursor = db.rawQuery("SELECT PhotoIds, VideoIds, EnvelopeId FROM Envelope", null);
					int count = envelopeCursor.getCount();
					HashArrayList<Integer, String> photosHashedByEnvelope = new HashArrayList<Integer, String>();
					HashMap<Integer, String> envelopeIdHashById = new HashMap<Integer, String>();
					Set<String> allEnvelopeAssetIds = new SetNotifier<String>();
					for(int i=0; i < count; i++){
						envelopeCursor.moveToPosition(i);
						List<String> photoIds = JsonUtil.toList(JsonUtil.safeJsonArray(envelopeCursor.getString(0)));
						List<String> videoIds = JsonUtil.toList(JsonUtil.safeJsonArray(envelopeCursor.getString(1)));
						// Video ids are extended with the photo ids, so each envelope's list holds
						// all of its asset ids.
						videoIds.addAll(photoIds);
						photosHashedByEnvelope.put(i, videoIds);
						envelopeIdHashById.put(i, envelopeCursor.getString(2));
						allEnvelopeAssetIds.addAll(videoIds);
					}
					if(envelopeCursor!=null){
						envelopeCursor.close();
					}

					// The hidden-asset lookup is skipped when no envelope lists any asset, which
					// leaves only the album cursor.
					if(!allEnvelopeAssetIds.isEmpty()) {
						List<String> photoIds = ModelUtil.search(Photo.class, "PhotoId", "Status = 'hidden'");
						List<String> videoIds = ModelUtil.search(Video.class, "VideoId", "Status = 'hidden'");
						photoIds.addAll(videoIds);
						int size = photoIds.size();

						Set<String> hiddenEnvelopeIds = new SetNotifier<String>();
						// Each hidden id marks every envelope that contains it.
						for (int i = 0; i < size; i++) {
							String photoId = photoIds.get(i);
							// Example: envelope row 0 lists [v1, p1] and row 1 lists [p2]; hidden
							// ids [p1] give hiddenEnvelopeIds = {row 0's EnvelopeId}.
							for(int j=0; j<photosHashedByEnvelope.size(); j++) {
								List<String> eids = photosHashedByEnvelope.get(j);
								if (eids != null) {
									if (eids.contains(photoId)) {
										hiddenEnvelopeIds.add(envelopeIdHashById.get(j));
									}
								}
							}
						}

						if(!hiddenEnvelopeIds.isEmpty()){
							String query = "SELECT *, StartedAt AS SortColumn FROM Envelope WHERE EnvelopeId IN (";
							query += ModelUtil.makeQuery(hiddenEnvelopeIds.toArray(new String[hiddenEnvelopeIds.size()]));
							query += ")";
							query += " ORDER BY Title ASC";
							Cursor envCur = db.rawQuery(query, null);
							cursors.add(envCur);
						}
					}

					// Merges the cursors by SortColumn; with no hidden envelopes it wraps only the
					// album cursor.
					cursor = new SortCursor(cursors.toArray(new Cursor[cursors.size()]), "SortColumn");
					// Stores the merged row count in the task's field; the local count above only
					// shadows the field inside doInBackground.
					this.count = cursor.getCount();
					return null;
				}

				@Override
				protected void onPostExecute(Void v){
					super.onPostExecute(v);
					setAdapterData(cursor);
					setCurrentlyFetching(false);
				}
			};

			removedTimelineTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
		}
	}
}

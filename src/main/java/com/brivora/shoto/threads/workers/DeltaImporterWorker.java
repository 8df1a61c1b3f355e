/*
 * Fetches deltas from the /deltas endpoint and stores them as Delta rows, updating stored ones by
 * id and creating the rest. Normally it resumes from the last stored delta index. While a backup
 * is being restored, and once the first delta set has been fetched, it instead requests a window
 * of older deltas. That window starts at the old last index and reaches up to the last index
 * before OB, at most 1000 deltas per run. The fetchedFirstDeltaSet flag in GlobalCache carries
 * this mode between runs.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Delta;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaImporterWorker extends Worker {

	@Override
	public void run() {
		String result = "";
		try{
			SyncAPI api = SyncAPI.getInstance();
			String r = SyncAPI.getUserUrlV2("/deltas");
			RequestParams params = new RequestParams();
			int index = getFetchIndex();
			int lastOBDelta = getOldFetchIndex();
			boolean restoringBackup = PreferencesUtil.restoringBackup();
			boolean bundled = false;
			// Check if eligible for bundled delta
			if (restoringBackup && GlobalCache.getInstance().getFetchedFirstDeltaSet() && lastOBDelta < PreferencesUtil.getLastDeltaIndexBeforeOB()) {
				int startIndex = lastOBDelta;
				bundled = true;
				int numDeltaInstalled = PreferencesUtil.getLastDeltaIndexBeforeOB() - startIndex;
				if (numDeltaInstalled > 1000) {
					numDeltaInstalled = 1000;
					bundled = false;
				}
				params.put("limit", numDeltaInstalled);
				// Tell server to only return older deltas
				params.put("index", startIndex);
			}
			else {
				// Cleared so that the next run can use the bundled window only after this normal
				// fetch succeeds.
				GlobalCache.getInstance().setFetchedFirstDeltaSet(false);
				// An index of 0 is not sent, so the server starts from its beginning.
				if (index > 0){
					params.put("index", index);
				}
			}
			params.put("v3", true);
			result = api.get(new Request(r,"users/deltas"), params);

			HashMap<String, JSONObject> deltaMap = new HashMap<String, JSONObject>();
			if (api.getSuccess()) {
				// Flag that I fetched delta set from server
				if (bundled && !PreferencesUtil.getFetchedAllRestoreState()) {
					PreferencesUtil.setFetchedAllRestoreState(true);
				}
				GlobalCache.getInstance().setFetchedFirstDeltaSet(true);
				JSONArray deltas = JsonUtil.safeJsonArray(result);
				// The first entry that fails to parse stops the loop, and only the entries before
				// it are kept. Duplicate ids collapse, with the last one winning.
				for(int i=0,len=deltas.length();i<len;i++){
					try {
						JSONObject obj = deltas.getJSONObject(i);
						deltaMap.put(JsonUtil.safeJsonString(obj, "id"), obj);
					}
					catch(Exception e) {
						ExceptionHandler.sendException(e);
						break;
					}
				}
			}
			// After a failed request the map is empty, so the transaction below writes nothing.
			Set<String> deltaIds = deltaMap.keySet();
			HashMap<String, Delta> idDeltaMap = getExistingDelta(deltaIds);
			ActiveAndroid.getDatabase().beginTransactionNonExclusive();
			try {
				for(String id : deltaIds){
					JSONObject obj = deltaMap.get(id);
					Delta existing = idDeltaMap.get(id);
					if(existing == null){
						new Delta(JsonUtil.convertJson(obj));
					}else{
						Delta.update(existing, JsonUtil.convertJson(obj));
					}
				}
				ActiveAndroid.setTransactionSuccessful();
			}catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.getDatabase().endTransaction();
			}
		} catch(Exception e) {
			ExceptionHandler.sendException(e);
		}

	}

	private int getFetchIndex(){
		return Delta.getLastIndex();
	}

	private int getOldFetchIndex() {
		return Delta.getOldLastIndex();
	}
	// Database Queries

	private HashMap<String, Delta> getExistingDelta(Set<String> deltaIds){
		// Loads the stored deltas for all the ids in one query and keys them by deltaId, so run
		// can choose between update and create.
		HashMap<String, Delta> ret = new HashMap<String, Delta>();
		for(Delta delta : ModelUtil.searchIn(Delta.class, "DeltaId", new ModelUtil.ParamsList(deltaIds))) {
			ret.put(delta.deltaId, delta);
		}
		return ret;
	}

}

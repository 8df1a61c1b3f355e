/*
 * Converts multi-album share state to and from its Gson form. build() looks up the incoming album
 * ids in both the Album and Trip tables, wrapping trips in TripGroupDecorator, and resolves each
 * key's asset ids against both Photo and Video. getJson() goes the other way, collecting target
 * ids and asset ids and nesting them in the parent ShareController JSON. getJson reads assetsHash
 * without a null check, so build or setAssetsHash must run first.
 */
package com.brivora.shoto.lib.controllers;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.controllers.gson.MultiAlbumShareControllerGson;
import com.brivora.shoto.lib.controllers.gson.ShareControllerGson;
import com.brivora.shoto.lib.util.ExceptionHandler;

import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiAlbumShareController extends ShareController {
	List<AlbumInterface> albums;
	HashArrayList<String, AssetInterface> assetsHash;
	boolean isTrip = false;
	
	public MultiAlbumShareController() {
		super(null);
	}
	
	public List<AlbumInterface> getAlbums() {
		return albums;
	}
	
	public void setAlbums(List<AlbumInterface> albums) {
		this.albums = albums;
	}
	
	public HashArrayList<String, AssetInterface> getAssetsHash() {
		return assetsHash;
	}
	
	public void setAssetsHash(HashArrayList<String, AssetInterface> assetsHash) {
		this.assetsHash = assetsHash;
	}
	
	public boolean isTrip() {
		return this.isTrip;
	}
	
	public void setTrip(boolean isTrip) {
		this.isTrip = isTrip;
	}
	
	
	public MultiAlbumShareController build(MultiAlbumShareControllerGson gson, ShareControllerGson sGson) {
		super.build(sGson);
		
		// The same id list is queried against both tables, so an id can match an album, a trip, or
		// both.
		List<String> albums = gson.getAlbumInterfaceList();
		
		if (albums != null) {
			// Ids are bound as parameters rather than joined into the SQL; three ids give " (?, ?,
			// ?) " with albumArgs supplying the values.
			String imploded = placeholders(albums.size());
			Object[] albumArgs = albums.toArray();
			
			// Get the regular albums that match.
			List<Album> regAlbums = new Select().from(Album.class).where("AlbumId IN " + imploded, albumArgs).execute();
			
			// Set up the albums.
			this.albums = new ArrayList<AlbumInterface>();
			
			// Regular albums come first in the list, followed by the trips.
			if (regAlbums != null) {
				this.albums.addAll(regAlbums);
			}
			
			// Get up the trips that match.
			List<Trip> tripAlbums = new Select().from(Trip.class).where("TripId IN " + imploded, albumArgs).execute();
			
			if (tripAlbums != null) {
				for (Trip t : tripAlbums) {
					this.albums.add(new TripGroupDecorator(t));
				}
			}
		}
		
		// Get up the assets.
		assetsHash = new HashArrayList<String, AssetInterface>();
		// Each list of asset ids is resolved under its own key, and the result holds photos first
		// and then videos, not the original id order.
		HashArrayList<String, String> assetsMap = gson.getAlbumInterfaceAssetIdHashList();
		
		if (assetsMap != null) {
			for (String l : assetsMap.keySet()) {
				List<String> assets = assetsMap.get(l);
				
				if (assets != null) {
					String imploded = placeholders(assets.size());
					Object[] assetArgs = assets.toArray();
					List<Photo> photos = new Select().from(Photo.class).where("PhotoId IN " + imploded, assetArgs).execute();
					
					List<Video> videos = new Select().from(Video.class).where("VideoId IN " + imploded, assetArgs).execute();
					List<AssetInterface> retAssets = new ArrayList<AssetInterface>();
					
					if (photos != null) {
						retAssets.addAll(photos);
					}
					
					if (videos != null) {
						retAssets.addAll(videos);
					}
					
					// Keys whose id list is null are skipped, so they are absent from assetsHash.
					assetsHash.put(l, retAssets);
				}
			}
		}
		
		this.isTrip = gson.isTrip();
		
		return this;
	}
	
	/**
	 * Builds a parenthesised list of count question marks; for example, 2 gives " (?, ?) ".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder(" (");
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append('?');
		}
		return sb.append(") ").toString();
	}

	
	@Override
	public JSONObject getJson() {
		ArrayList<String> albumIds = new ArrayList<String>();
		
		// Get the albums.
		if (this.albums != null && ! this.albums.isEmpty()) {			
			for (AlbumInterface a : this.albums) {
				// Albums with a null or empty target id are left out of the output.
				String target = a.getTargetId();
				
				if (!TextUtils.isEmpty(target)) {
					albumIds.add(target);
				}
			}
		}

		// Make up the assets.
		HashArrayList<String, String> assetIds = new HashArrayList<String, String>();
		
		for (String key : this.assetsHash.keySet()) {
			List<AssetInterface> assets = this.assetsHash.get(key);
			
			// Keys mapped to a null list are skipped and do not appear in assetIds.
			if (assets != null) {
				List<String> ids = new ArrayList<String>();
				
				for (AssetInterface asset : assets) {
					ids.add(asset.getAssetId());
				}
				
				assetIds.put(key, ids);
			}
		}
		
		// The parent JSON is built first, and this class's data is added under its own key.
		JSONObject parent = super.getJson();
		
		Gson gs = new Gson();
		MultiAlbumShareControllerGson child = new MultiAlbumShareControllerGson();
		child.setAlbumInterfaceList(albumIds);
		child.setAlbumInterfaceAssetIdHashList(assetIds);
		child.setTrip(isTrip);
		
		try {
			// The child is serialised with Gson and then parsed into a JSONObject; if that throws,
			// the exception is reported and the parent is returned without this key.
			parent.put("multiAlbumShareController", new JSONObject(gs.toJson(child)));
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		
		return parent;
	}

}

/*
 * Base for sources that load album and photo data into a library adapter. A subclass supplies
 * getData, which returns a task run on the given executor. The currentlyFetching flag, read
 * through shouldRefresh, keeps a new load from starting while one is in progress. The helpers
 * build query strings and group photos by album, then collect the albums into one list.
 */
package com.brivora.shoto.adapters.lists.data;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.adapters.lists.AlbumLibraryAdapter;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class Data 
{
	
	protected Data(){}
	
	public abstract VoidTask getData(Executor executor);
	
	/**
	 * Held weakly so this object does not keep the adapter or loading screen alive; either may
	 * read as null once collected.
	 */
	WeakReference<AlbumLibraryAdapter> adapterReference;
	WeakReference<CenteredLoadingScreen> loadingScreen;
	
	/**
	 * Read and written only through the synchronized getter and setter below.
	 */
	AtomicBoolean currentlyFetching = new AtomicBoolean(false);
	
	/**
	 * True only while no fetch is marked as running.
	 */
	protected Boolean shouldRefresh(){
		return !getCurrentlyFetching();
	}
	
	synchronized protected Boolean getCurrentlyFetching(){
		return currentlyFetching.get();
	}

	synchronized protected void setCurrentlyFetching(Boolean fetching){
		currentlyFetching.set(fetching);
	}
	
	protected SQLiteDatabase getDatabase(){
		return ActiveAndroid.getDatabase();
	}
	
	/**
	 * Checks both the reference and its referent, since the screen may already be collected.
	 */
	protected void stopLoading(){
		if (loadingScreen != null && loadingScreen.get() != null)
			loadingScreen.get().stopLoading();
	}
	
	public void setAdapter(WeakReference<AlbumLibraryAdapter> adapter, WeakReference<CenteredLoadingScreen> loadingScreen){
		this.adapterReference = adapter;
		this.loadingScreen = loadingScreen;
	}
	
	/**
	 * An empty query gets " AND (" before the first clause; later clauses are joined with OR or
	 * AND. Example: addQuery("", true, "a=1") gives " AND (a=1", then adding "b=2" with useOr true
	 * gives " AND (a=1 OR b=2".
	 */
	protected String addQuery(String query, Boolean useOr, String subquery){
		return ((query.length() == 0) ? 
				query + " AND (" :
				query + (useOr ? " OR " : " AND ")) + subquery;
	}
	
	/**
	 * Creates the album's list on its first photo and inserts at index 0, so the most recently
	 * added photo is first in the list.
	 */
	protected void addPhoto(Album album, Photo photo, Map<Album, List<Photo>> albums){
		List<Photo> photoList = albums.get(album);
		if (photoList == null)
			photoList = new ArrayList<Photo>();
		photoList.add(0, photo);
		albums.put(album, photoList);
	}
	
	/**
	 * Appends each map key to albumList without clearing it, then hands the list to
	 * Album.sortedAlbums.
	 */
	protected void sortAlbums(Map<Album, List<Photo>> albums, List<Album> albumList){
		for (Map.Entry<Album, List<Photo>> entry : albums.entrySet())
			albumList.add(entry.getKey());
		Album.sortedAlbums(albumList);
	}
	
}

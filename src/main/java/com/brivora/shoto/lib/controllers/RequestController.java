/*
 * Holds what a request needs (selected assets, selected people, album) plus a download flag and a
 * close-on-save flag. submit() runs a RequestTask on the shared share-and-request executor,
 * passing this controller. It extends DialogController, so submitting can dismiss the dialogs
 * registered with it.
 */
package com.brivora.shoto.lib.controllers;

import android.content.Context;

import com.activeandroid.Model;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.RequestTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public class RequestController extends DialogController {
	List<AssetInterface> selectedAssets;
	Set<Model> selectedPeople;
	
	Album album;
	
	/**
	 * The false default is overwritten in the constructor by the stored allow-download preference.
	 */
	Boolean canDownload = false;
	
	Boolean closeOnSave = true;
	
	/**
	 * Subclasses that call this constructor also get the download flag from preferences and a null
	 * album.
	 */
	protected RequestController() {
		this.canDownload = PreferencesUtil.getAllowDownloadSetting();
	}
	
	public RequestController(Album album) {
		this();
		this.album = album;
	}

	public Set<Model> getSelectedPeople() {
		return selectedPeople;
	}

	public void setSelectedPeople(Set<Model> selectedPeople) {
		this.selectedPeople = selectedPeople;
	}

	public List<AssetInterface> getSelectedAssets() {
		return selectedAssets;
	}

	public void setSelectedAssets(List<AssetInterface> selectedAssets) {
		this.selectedAssets = selectedAssets;
	}

	public Album getAlbum() {
		return album;
	}
	
	public void submit(Context ctx) {
		// The context is held only weakly, and the task receives this controller to read the
		// selection from it.
		new RequestTask(new WeakReference<Context>(ctx), this).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
		
		// Dialogs are dismissed right after the task is queued, not when it finishes.
		if (closeOnSave) { close(); }
	}
	
	public Boolean getDownloadable() {
		return this.canDownload;
	}
	
	
	/***
	 * Should this be featured in any downloads?
	 * 
	 * @param canDownload whether downloading is allowed
	 */
	public void setDownloadable(Boolean canDownload) {
		this.canDownload = canDownload;
	}

	public void setCloseOnSave(Boolean close) {
		this.closeOnSave = close;
	}
}

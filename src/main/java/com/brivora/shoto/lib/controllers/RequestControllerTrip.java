/*
 * A request controller for one trip, given either as a Trip object or only as its id. Each
 * constructor sets just one of trip and tripId, so callers must check which is present. submit()
 * wraps this controller in a one-element list and runs RequestTripsTask on the shared executor.
 */
package com.brivora.shoto.lib.controllers;

import android.content.Context;

import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.RequestTripsTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RequestControllerTrip extends RequestController {
	boolean shouldShare = false;
	ShareController controller;
	Trip trip;

	String tripId;

	/**
	 * The implicit super() call reads the download preference and leaves album null.
	 */
	public RequestControllerTrip(Trip trip) {
		this.trip = trip;
	}
	
	public RequestControllerTrip(String trip) {
		this.tripId = trip;
	}
	
	public void setShouldShare(boolean should) {
		this.shouldShare = should;
	}
	
	public boolean shouldShare() {
		return shouldShare;
	}
	
	public ShareController getShareController() {
		return controller;
	}
	
	public void setShareController(ShareController controller) {
		this.controller = controller;
	}
	
	public Trip getTrip() {
		return trip;
	}
	
	public String getTripId() {
		return tripId;
	}
	
	@Override 
	public void submit(Context ctx) {
		List<RequestControllerTrip> list = new ArrayList<RequestControllerTrip>();
		list.add(this);
		
		// Unlike the parent's submit, this version never calls close(), so registered dialogs stay
		// open.
		new RequestTripsTask(list, false, new WeakReference<Context>(ctx)).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
	}
}

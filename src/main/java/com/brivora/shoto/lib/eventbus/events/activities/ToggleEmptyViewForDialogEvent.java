/*
 * Event carrying two flags: whether to show a view, given at construction, and a quick-dismiss
 * flag that defaults to false.
 */
package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

public class ToggleEmptyViewForDialogEvent extends Event {
	boolean showView = false;

	public void setQuickDismiss(boolean quickDismiss) {
		this.quickDismiss = quickDismiss;
	}

	/**
	 * Declared after its setter, which Java allows, so the field still starts false until
	 * setQuickDismiss is called.
	 */
	boolean quickDismiss = false;

	public ToggleEmptyViewForDialogEvent(boolean showView) {
		this.showView = showView;
	}

	public void setShowView(boolean showView) {
		this.showView = showView;
	}

	public boolean isQuickDismiss() {
		return quickDismiss;
	}

	public boolean isShowView() {
		return showView;
	}
}

/*
 * Keeps weak references to registered dialogs so that close() can dismiss the ones still alive
 * without keeping any dialog from being garbage collected.
 */
package com.brivora.shoto.lib.controllers;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogController {
	List<WeakReference<Dialog>> dialogs = new ArrayList<WeakReference<Dialog>>();
	
	protected DialogController() { }

	
	public void addDialog(Dialog d) {
		dialogs.add(new WeakReference<Dialog>(d));
	}
	
	/**
	 * The list is never cleared, so calling close() again dismisses the same live dialogs again.
	 */
	public void close() {
		for (WeakReference<Dialog> d : dialogs) {
			Dialog dialog = d.get();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}

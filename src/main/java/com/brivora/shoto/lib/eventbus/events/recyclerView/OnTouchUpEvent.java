/*
 * Event wrapping an Android MotionEvent, given at construction and replaceable through the setter.
 * It holds the exact reference passed in, including null.
 */
package com.brivora.shoto.lib.eventbus.events.recyclerView;

import android.view.MotionEvent;

import com.brivora.shoto.lib.eventbus.events.Event;

public class OnTouchUpEvent extends Event {

	MotionEvent motionEvent;

	public OnTouchUpEvent(MotionEvent motionEvent) {
		this.motionEvent = motionEvent;
	}

	public MotionEvent getMotionEvent() {
		return motionEvent;
	}

	public void setMotionEvent(MotionEvent motionEvent) {
		this.motionEvent = motionEvent;
	}
}

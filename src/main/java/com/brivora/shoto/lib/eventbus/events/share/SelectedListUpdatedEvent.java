package com.brivora.shoto.lib.eventbus.events.share;

import com.activeandroid.Model;
import com.brivora.shoto.lib.eventbus.events.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Event with an add flag, a model list and a model, readable only directly by code in this
 * package.
 */
public class SelectedListUpdatedEvent extends Event {
	boolean onItemAdd = false;
	List<Model> selectedList = new ArrayList<>();
	Model model;
}

/*
 * Event holding a list of ActiveAndroid models, which starts as an empty list and is replaced
 * wholesale by the setter.
 */
package com.brivora.shoto.lib.eventbus.events.addMember;

import com.activeandroid.Model;
import com.brivora.shoto.lib.eventbus.events.Event;

import java.util.ArrayList;
import java.util.List;

public class AddMemberEvent extends Event {
	List<Model> selectedList = new ArrayList<>();

	public List<Model> getSelectedList() {
		return selectedList;
	}

	/**
	 * Keeps the passed reference as is, so passing null makes getSelectedList return null.
	 */
	public void setSelectedList(List<Model> selectedList) {
		this.selectedList = selectedList;
	}
}

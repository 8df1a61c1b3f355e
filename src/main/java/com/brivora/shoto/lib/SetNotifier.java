/*
 * A HashSet that calls its registered ListDataChangedInterface after each add, remove, addAll,
 * clear and removeAll.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.interfaces.ListDataChangedInterface;

import java.util.Collection;
import java.util.HashSet;

public class SetNotifier<T> extends HashSet<T> {

	private static final long serialVersionUID = -5024744406713321676L;

	ListDataChangedInterface callback;
	
	public SetNotifier(){
		super();
	}
	
	public SetNotifier(SetNotifier<T> list) {
		// Copies the elements only; the callback is not carried over, so the copy notifies no one
		// until setCallback is called.
		super.addAll(list);
	}
	
	@Override
	public boolean add(T object) {
		boolean re = super.add(object);
		// Fires even when the set did not change, e.g. when adding an element already present.
		triggerCallback();
		return re;
	}

	@Override
	public boolean remove(Object object) {
		boolean re = super.remove(object);
		triggerCallback();
		return re;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean re = super.addAll(collection);
		triggerCallback();
		return re;
	}

	@Override
	public void clear() {
		super.clear();
		triggerCallback();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean re = super.removeAll(collection);
		triggerCallback();
		return re;
	}

	private void triggerCallback() {
		// Without a callback, changes go unreported.
		if (callback != null) {			
			callback.dataChanged();						
		}
	}

	public ListDataChangedInterface getCallback() {
		return callback;
	}

	public void setCallback(ListDataChangedInterface callback) {
		this.callback = callback;
	}
}

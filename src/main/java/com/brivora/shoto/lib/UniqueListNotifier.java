/*
 * An ArrayList that skips duplicate adds and calls an optional listener after each change made
 * through add, remove, addAll, clear or removeAll.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.interfaces.ListDataChangedInterface;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueListNotifier<T> extends ArrayList<T>{

	private static final long serialVersionUID = -5024744406713321676L;

	ListDataChangedInterface callback;

	public UniqueListNotifier() {

	}

	public UniqueListNotifier(UniqueListNotifier<T> uniqueListNotifier) {
		// Calls super.addAll directly, so copying fires no callback, and the copy starts with no
		// callback set.
		super.addAll(uniqueListNotifier);
	}

	@Override
	public boolean add(T item) {
		// The check uses equals. A duplicate returns false and fires no callback.
		if (!super.contains(item)) {
			boolean superState = super.add(item);
			triggerCallback();
			return superState;
		}
		return false;
	}

	@Override
	public boolean remove(Object item) {
		boolean superState = super.remove(item);
		// The callback fires even when the item was absent and nothing was removed.
		triggerCallback();
		return superState;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		// drop items already in this list so entries stay unique
		ArrayList<T> items = new ArrayList<T>(collection);
		// Removes every incoming element that equals one already held. For example, adding [b, c]
		// to [a, b] appends only c.
		items.removeAll(this);
		boolean superState = super.addAll(items);
		triggerCallback();
		return superState;
	}
	
	@Override
	public void clear() {
		super.clear();
		triggerCallback();
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean superState = super.removeAll(collection);
		triggerCallback();
		return superState;
	}

	private void triggerCallback() {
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

/*
 * Pools views per key object in an LRU of at most 16 keys, each holding soft references so the
 * collector can reclaim idle views; get hands out one live view and keeps the rest pooled.
 */
package com.brivora.shoto.lib.cache;

import android.view.View;

import androidx.collection.LruCache;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ViewCache
{
	private static ViewCache viewCache;

	LruCache<Object, List<SoftReference<View>>> lruCache;

	public ViewCache()
	{
		lruCache = new LruCache<Object, List<SoftReference<View>>>(16);
	}

	public static ViewCache getInstance()
	{
		if (viewCache == null)
			viewCache = new ViewCache();
		return viewCache;
	}

	public void put(Object context, View view){
		// The lookup marks the key as recently used before the grown list is stored back.
		List<SoftReference<View>> list = lruCache.get(context);
		if(list == null)
			list = new ArrayList<SoftReference<View>>();
		list.add(new SoftReference<View>(view));
		lruCache.put(context, list);
	}

	/**
	 * The list is removed first; if no reference still yields a view, it stays out of the cache,
	 * which drops a list of cleared references.
	 */
	public View get(Object context){
		List<SoftReference<View>> newList = new ArrayList<SoftReference<View>>();
		List<SoftReference<View>> list = lruCache.remove(context);

		if(list != null && !list.isEmpty())
		{
			for(SoftReference<View> ref: list)
			{
				if(ref != null)
				{
					View view = ref.get();
					if(view != null)
					{
						// keep the remaining references cached, minus the one handed out
						newList.addAll(list);
						newList.remove(ref);
						lruCache.put(context, newList);
						return view;
					}
				}
			}
		}

		return null;
	}
	
	public void clear()
	{
		if(lruCache != null)
			lruCache.evictAll();
	}
}

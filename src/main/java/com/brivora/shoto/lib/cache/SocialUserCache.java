/*
 * Caches SocialUser objects in an LruCache and records each key's insert time beside it, so get
 * can drop entries older than three days before the lookup. Users are flagged cached when put and
 * unflagged when the LRU removes or replaces them.
 */
package com.brivora.shoto.lib.cache;

import android.util.LruCache;

import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.SocialUser;

import java.util.Calendar;
import java.util.HashMap;

public class SocialUserCache
{
	private static SocialUserCache instance;

	protected LruCache<String, SocialUser> localCache;
	HashMap<String, Long> insertTimes;

	private int MAX_CACHE_ITEM_COUNT = 0;

	public SocialUserCache()
	{
		setupCache();
	}

	public static SocialUserCache getInstance()
	{
		if (instance == null)
			instance = new SocialUserCache();
		return instance;
	}

	protected int getCacheSize()
	{
		return 5 * 1024 * 1024;
	}

	protected void setupCache()
	{
		// There is no sizeOf override, so the limit counts entries: up to 5*1024*1024 users.
		localCache = new LruCache<String, SocialUser>(getCacheSize())
		{

			@Override
			protected void entryRemoved(boolean evicted, String key, SocialUser oldValue, SocialUser newValue)
			{
				super.entryRemoved(evicted, key, oldValue, newValue);
				if (SocialUser.class.isInstance(oldValue))
					oldValue.setCached(false);
			}
		};

		insertTimes = new HashMap<String, Long>();
	}

	public void put(String key, SocialUser item)
	{
		localCache.put(key, item);
		// Set after put, because replacing a key first calls entryRemoved on the old value, which
		// unflags it even when it is this same object.
		item.setCached(true);

		insertTimes.put(key, Calendar.getInstance().getTimeInMillis());
	}

	public SocialUser get(String key)
	{
		SocialUser user = null;

		// LruCache rejects null keys, so a null key just returns null.
		if (key != null)
		{
			Long lastTimeInserted = insertTimes.get(key);

			if (lastTimeInserted != null)
			{
				long now = Calendar.getInstance().getTimeInMillis();
				long timeElapsed = now - lastTimeInserted;

				// entries expire after three days
				if (timeElapsed > 3 * TimeUtil.ONE_DAY)
				{
					localCache.remove(key);
					insertTimes.remove(key);
				}
			}

			user = localCache.get(key);
		}

		return user;
	}

	public void remove(String key, String orderNumber)
	{
		String cacheKey = key + orderNumber;

		localCache.remove(cacheKey);
	}

	public void evictAll()
	{
	}

	public int getItemCount()
	{
		return insertTimes.size();
	}

}

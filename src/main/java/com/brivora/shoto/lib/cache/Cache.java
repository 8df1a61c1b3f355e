/*
 * Wraps an LruCache of bitmap drawables, sized in kilobytes, with a map of insert times so that
 * get can drop entries past an age limit. Subclasses set the capacity and turn their two key parts
 * into one string key, which both put and get use.
 */
package com.brivora.shoto.lib.cache;

import android.util.LruCache;

import com.brivora.shoto.threads.runnables.RecyclingBitmapDrawable;

import java.util.Calendar;
import java.util.HashMap;

public abstract class Cache<T, V>  {
    protected LruCache<String, RecyclingBitmapDrawable> localCache;
    HashMap<String, Long> insertTimes;

    public Cache() {
        setupCache();
    }

    protected void setupCache() {
        localCache = new LruCache<String, RecyclingBitmapDrawable>(getCacheSize()) {
            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Marks a drawable as uncached when it leaves the cache through eviction, removal
                // or replacement by put.
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    oldValue.setIsCached(false);
                }
            }
        };
        insertTimes = new HashMap<String, Long>();
    }

    protected abstract int getCacheSize();

    protected abstract String makeKey(T fst, V snd);

    public void put(T fst, V snd, RecyclingBitmapDrawable wrapper) {
        String key = makeKey(fst, snd);
        localCache.put(key, wrapper);
        // This is set after localCache.put because putting the same drawable again under its key
        // clears its flag through entryRemoved.
        wrapper.setIsCached(true);
        insertTimes.put(key, Calendar.getInstance().getTimeInMillis());
    }

    public RecyclingBitmapDrawable get(T fst, V snd) {
        String key = makeKey(fst, snd);
        Long insertTime = insertTimes.get(key);
        // entries older than three days are dropped
        if (insertTime != null && (Calendar.getInstance().getTimeInMillis() - insertTime) > 259200000) {
            localCache.remove(key);
            insertTimes.remove(key);
        }
        return localCache.get(key);
    }

    public void remove(String fst, String snd) {
        String key = fst + snd;
        localCache.remove(key);
        insertTimes.remove(key);
    }

    public void evictAll() {

    }
}

/*
 * Keeps avatar drawables in one shared cache that is created on first use, keyed by avatar id and
 * size, with a capacity that grows with the heap.
 */
package com.brivora.shoto.lib.cache;

import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.images.AvatarIconView;

public class AvatarCache extends Cache<String, AvatarIconView.size> {

    private static AvatarCache instance;
    final int MAX_CACHE_SIZE = 5000;

    public static AvatarCache getInstance() {
        if(instance == null) {
            instance = new AvatarCache();
        }
        return instance;
    }

    @Override
    protected int getCacheSize() {
        // Capacity is in kilobytes, to match sizeOf: a 256 MB heap gives 262144 / 50 = 5242, which
        // is capped to 5000.
        return Math.min(MAX_CACHE_SIZE, ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 50);
    }

    @Override
    public String makeKey(String params, AvatarIconView.size size) {
        if(params != null) {
            return params + "_" + size.value();
        } else {
            // A null id falls back to the stored avatar id.
            return PreferencesUtil.getAvatarId() + "_" + size.value();
        }
    }
}

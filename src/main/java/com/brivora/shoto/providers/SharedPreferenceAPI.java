package com.brivora.shoto.providers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's settings from its background workers.
 */
public final class SharedPreferenceAPI {

    private SharedPreferenceAPI() {
    }

    /**
     * Reads the default settings of the named package, the ones PreferencesUtil writes; each read
     * loads the file again, so a value written by another process is seen.
     */
    public static class SharedPreferenceAPIClient {
        private final Context context;
        private final String preferencesName;

        public SharedPreferenceAPIClient(Context context, String packageName) {
            this.context = context;
            this.preferencesName = packageName + "_preferences";
        }

        @SuppressWarnings("deprecation")
        public boolean getBoolean(String key, boolean defaultValue) {
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
            return preferences.getBoolean(key, defaultValue);
        }
    }
}

// Stand-in for com.activeandroid.util.ReflectionUtils (ActiveAndroid ORM): manifest meta-data of the
// application, and the check that a class is a stored model.
package com.activeandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.activeandroid.Model;

import java.lang.reflect.Modifier;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** The application's <meta-data> value of that name, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? (T) info.metaData.get(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Couldn't find meta-data: " + name, e);
            return null;
        }
    }

    public static boolean isModel(Class<?> type) {
        return Model.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers());
    }
}

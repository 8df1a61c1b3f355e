// Stand-in for com.activeandroid.util.SQLiteUtils (ActiveAndroid ORM): runs statements and queries on
// the models' database and turns result rows into models.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /** The first column of the first row as an int; 0 when there is no row or it is NULL. */
    public static int intQuery(String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Query values as text: booleans as 1/0, a model as its id, null stays null. */
    public static String[] toStringArgs(List<Object> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object arg = toSqlValue(args.get(i));
            result[i] = arg == null ? null : arg.toString();
        }
        return result;
    }

    private static Object toSqlValue(Object arg) {
        if (arg instanceof Boolean) return (Boolean) arg ? 1 : 0;
        if (arg instanceof Model) return ((Model) arg).getId();
        return arg;
    }

    public static void execSql(String sql, Object[] bindArgs) {
        Object[] args = new Object[bindArgs.length];
        for (int i = 0; i < args.length; i++) args[i] = toSqlValue(bindArgs[i]);
        Cache.openDatabase().execSQL(sql, args);
    }

    /**
     * Rows of a query on a model's table as models. A row whose model is already loaded refreshes
     * and returns that same instance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs);
        List<T> entities = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndex(TableInfo.ID_NAME);
            while (cursor.moveToNext()) {
                Model entity = idIndex >= 0 && !cursor.isNull(idIndex) ? Cache.getEntity(type, cursor.getLong(idIndex)) : null;
                if (entity == null) entity = constructor.newInstance();
                entity.loadFromCursor(cursor);
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return entities;
    }
}

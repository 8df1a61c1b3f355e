// Stand-in for com.activeandroid.Cache (ActiveAndroid ORM): holds the open database (Android's own
// SQLite through the org.sqlite.database.sqlite stand-in), the table info of each Model class
// (creating its table when the class is first used), and the loaded entities by table and id.
package com.activeandroid;

import android.content.Context;
import android.util.LruCache;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Cache {

    private static SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();
    private static final Set<String> sCreatedTables = new HashSet<>();
    private static final LruCache<String, Model> sEntities = new LruCache<>(1024);

    private Cache() {
    }

    /** Opens the configured database and creates the tables of the configured model classes. */
    static synchronized void initialize(Configuration configuration) {
        if (sDatabase != null) sDatabase.close();
        sCreatedTables.clear();
        sEntities.evictAll();
        android.database.sqlite.SQLiteDatabase db = configuration.context.openOrCreateDatabase(
                configuration.databaseName, Context.MODE_PRIVATE, null);
        db.setVersion(configuration.databaseVersion);
        sDatabase = new SQLiteDatabase(db);
        for (Class<? extends Model> type : configuration.modelClasses) getTableInfo(type);
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) throw new IllegalStateException("ActiveAndroid.initialize was not called");
        return sDatabase;
    }

    /** The table info of a model class; its table is created if the database lacks it. */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTables.put(type, info);
        }
        if (sDatabase != null && sCreatedTables.add(info.getTableName())) info.createTable(sDatabase);
        return info;
    }

    private static String key(String tableName, Long id) {
        return tableName + "@" + id;
    }

    public static void addEntity(Model entity) {
        if (entity.getId() != null) sEntities.put(key(entity.tableInfo().getTableName(), entity.getId()), entity);
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(key(getTableInfo(type).getTableName(), id));
    }

    static void removeEntity(Model entity) {
        if (entity.getId() != null) sEntities.remove(key(entity.tableInfo().getTableName(), entity.getId()));
    }
}

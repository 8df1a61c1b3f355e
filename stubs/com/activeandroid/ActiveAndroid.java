// Stand-in for com.activeandroid.ActiveAndroid (ActiveAndroid ORM, the build on the sqlite.org
// bindings): set-up and transactions of the one database the models are stored in.
package com.activeandroid;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /** Opens the configured database; tables of models not configured are made on first use. */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}

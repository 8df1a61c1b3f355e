// Stand-in for org.sqlite.database.sqlite.SQLiteException (SQLite Android bindings from sqlite.org):
// the error thrown by this package's SQLiteDatabase, carrying the android.database.sqlite error.
package org.sqlite.database.sqlite;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}

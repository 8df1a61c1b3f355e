// Stand-in for org.sqlite.database.sqlite.SQLiteDatabase (SQLite Android bindings from sqlite.org):
// hands every call on to Android's own android.database.sqlite.SQLiteDatabase, the same database
// the ActiveAndroid stand-in stores its rows in. Errors come out as this package's SQLiteException.
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Runs a query; a null value in selectionArgs is bound as SQL NULL. */
    public Cursor rawQuery(String sql, final String[] selectionArgs) {
        try {
            return db.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(android.database.sqlite.SQLiteDatabase database, SQLiteCursorDriver driver,
                                        String editTable, SQLiteQuery query) {
                    if (selectionArgs != null) {
                        for (int i = 0; i < selectionArgs.length; i++) {
                            if (selectionArgs[i] == null) query.bindNull(i + 1);
                            else query.bindString(i + 1, selectionArgs[i]);
                        }
                    }
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Returns the new row id, or -1 when the row could not be inserted. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        db.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}

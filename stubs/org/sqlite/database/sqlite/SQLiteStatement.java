// Stand-in for org.sqlite.database.sqlite.SQLiteStatement (SQLite Android bindings from sqlite.org):
// a compiled statement handed on to android.database.sqlite.SQLiteStatement.
package org.sqlite.database.sqlite;

public final class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    /** Binds each value as text; a null value is bound as SQL NULL. */
    public void bindAllArgsAsStrings(String[] bindArgs) {
        statement.clearBindings();
        if (bindArgs == null) return;
        for (int i = 0; i < bindArgs.length; i++) {
            if (bindArgs[i] == null) statement.bindNull(i + 1);
            else statement.bindString(i + 1, bindArgs[i]);
        }
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        statement.close();
    }
}

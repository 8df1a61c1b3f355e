// Stand-in for com.activeandroid.query.Select (ActiveAndroid ORM): start of a SELECT chain.
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {

    private final String[] mColumns;
    private boolean mDistinct;
    private boolean mAll;

    /** No columns selects every column of the model's table. */
    public Select(String... columns) {
        mColumns = columns;
    }

    public Select all() {
        mAll = true;
        return this;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    String toSql(String allColumns) {
        String columns = mColumns != null && mColumns.length > 0 ? TextUtils.join(", ", mColumns) : allColumns;
        return "SELECT " + (mDistinct ? "DISTINCT " : mAll ? "ALL " : "") + columns + " ";
    }
}

// Stand-in for com.activeandroid.query.Set (ActiveAndroid ORM): the SET and WHERE parts of an
// UPDATE chain; all values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {

    private final Class<? extends Model> mType;
    private final String mSet;
    private final List<Object> mArguments = new ArrayList<>();
    private String mWhere;

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        if (args != null) mArguments.addAll(Arrays.asList(args));
    }

    /** A second where is joined to the first with AND. */
    public Set where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        if (args != null) mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        String sql = "UPDATE \"" + Cache.getTableInfo(mType).getTableName() + "\" SET " + mSet
                + (mWhere != null ? " WHERE " + mWhere : "");
        SQLiteUtils.execSql(sql, mArguments.toArray());
    }
}

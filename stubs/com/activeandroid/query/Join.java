// Stand-in for com.activeandroid.query.Join (ActiveAndroid ORM): a JOIN clause of a From chain.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join {

    private final From mFrom;
    private final String mSql;

    Join(From from, Class<? extends Model> table, String kind) {
        mFrom = from;
        mSql = kind + " JOIN \"" + Cache.getTableInfo(table).getTableName() + "\"";
    }

    public From on(String on) {
        mFrom.addJoin(mSql + " ON " + on);
        return mFrom;
    }
}

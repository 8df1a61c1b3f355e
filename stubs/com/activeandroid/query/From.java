// Stand-in for com.activeandroid.query.From (ActiveAndroid ORM): the FROM part of a Select or Delete
// chain with its clauses. Values given to where(...) are bound as parameters, never pasted into the
// SQL; execute runs the statement on the models' database.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final Object mQueryBase;
    private final List<String> mJoins = new ArrayList<>();
    private final List<Object> mArguments = new ArrayList<>();
    private String mWhere;
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, Object queryBase) {
        mType = type;
        mQueryBase = queryBase;
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join(this, table, "LEFT");
    }

    void addJoin(String join) {
        mJoins.add(join);
    }

    /** A second where is joined to the first with AND. */
    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        if (args != null) {
            for (Object arg : args) mArguments.add(arg);
        }
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public String toSql() {
        String table = "\"" + Cache.getTableInfo(mType).getTableName() + "\"";
        StringBuilder sql = new StringBuilder();
        if (mQueryBase instanceof Select) {
            // With a join, "*" would mix in the joined table's columns (and its Id).
            sql.append(((Select) mQueryBase).toSql(mJoins.isEmpty() ? "*" : table + ".*"));
        } else {
            sql.append("DELETE ");
        }
        sql.append("FROM ").append(table);
        for (String join : mJoins) sql.append(' ').append(join);
        if (mWhere != null) sql.append(" WHERE ").append(mWhere);
        if (mGroupBy != null) sql.append(" GROUP BY ").append(mGroupBy);
        if (mOrderBy != null) sql.append(" ORDER BY ").append(mOrderBy);
        if (mLimit != null) sql.append(" LIMIT ").append(mLimit);
        return sql.toString();
    }

    public String[] getArguments() {
        return SQLiteUtils.toStringArgs(mArguments);
    }

    /** The rows as models for a Select; a Delete runs and returns an empty list. */
    public <T extends Model> List<T> execute() {
        if (mQueryBase instanceof Select) {
            return SQLiteUtils.rawQuery(mType, toSql(), getArguments());
        }
        SQLiteUtils.execSql(toSql(), mArguments.toArray());
        return new ArrayList<>();
    }

    public <T extends Model> T executeSingle() {
        if (mQueryBase instanceof Select) limit(1);
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Number of rows the query gives. */
    public int count() {
        return SQLiteUtils.intQuery("SELECT COUNT(*) FROM (" + toSql() + ")", getArguments());
    }

    public boolean exists() {
        return SQLiteUtils.intQuery("SELECT EXISTS(" + toSql() + ")", getArguments()) != 0;
    }
}

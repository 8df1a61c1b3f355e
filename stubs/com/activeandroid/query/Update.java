// Stand-in for com.activeandroid.query.Update (ActiveAndroid ORM): start of an UPDATE chain.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    /** The SET clause, e.g. "Status = ?", with its values bound as parameters. */
    public Set set(String set, Object... args) {
        return new Set(mType, set, args);
    }
}

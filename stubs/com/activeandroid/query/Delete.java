// Stand-in for com.activeandroid.query.Delete (ActiveAndroid ORM): start of a DELETE chain.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }
}

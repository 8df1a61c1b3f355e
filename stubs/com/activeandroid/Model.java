// Stand-in for com.activeandroid.Model (ActiveAndroid ORM, the build on the sqlite.org bindings): base
// class of the stored models. A model's @Column fields are one row of its table in SQLite; save
// inserts or updates the row, delete removes it, and loadFromCursor fills the fields from a row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import java.lang.reflect.Field;

public abstract class Model {

    private Long mId = null;

    public Model() {
    }

    TableInfo tableInfo() {
        return Cache.getTableInfo(getClass());
    }

    public final Long getId() {
        return mId;
    }

    protected final void setInternalId(long id) {
        mId = id;
    }

    /** Inserts the row (a UNIQUE ... ON CONFLICT REPLACE column replaces a clashing row) or updates it. */
    public Long save() {
        TableInfo info = tableInfo();
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                String name = TableInfo.getColumnName(field);
                Object value = field.get(this);
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Integer) values.put(name, (Integer) value);
                else if (value instanceof Long) values.put(name, (Long) value);
                else if (value instanceof Double) values.put(name, (Double) value);
                else if (value instanceof Float) values.put(name, (Float) value);
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = Cache.openDatabase().insert(info.getTableName(), null, values);
        } else {
            Cache.openDatabase().update(info.getTableName(), values, TableInfo.ID_NAME + "=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public void delete() {
        if (mId == null) return;
        Cache.openDatabase().delete(tableInfo().getTableName(), TableInfo.ID_NAME + "=?", new String[]{mId.toString()});
        Cache.removeEntity(this);
    }

    /** Column index to column name, for every column of the cursor. */
    public SparseArray<String> getColumnHash(Cursor cursor) {
        SparseArray<String> hash = new SparseArray<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            hash.put(i, cursor.getColumnName(i));
        }
        return hash;
    }

    /** Fills the @Column fields found in the cursor's current row; NULL leaves a primitive unchanged. */
    public void loadFromCursor(Cursor cursor) {
        try {
            for (Field field : tableInfo().getFields()) {
                int index = cursor.getColumnIndex(TableInfo.getColumnName(field));
                if (index < 0) continue;
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) field.set(this, null);
                } else if (type == Integer.class || type == int.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == Long.class || type == long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (type == Double.class || type == double.class) {
                    field.set(this, cursor.getDouble(index));
                } else if (type == Float.class || type == float.class) {
                    field.set(this, cursor.getFloat(index));
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        int idIndex = cursor.getColumnIndex(TableInfo.ID_NAME);
        if (idIndex >= 0) mId = cursor.getLong(idIndex);
        Cache.addEntity(this);
    }

    /** As the cursor reads it: a NULL column reads as 0. */
    protected final Integer getInteger(Cursor cursor, int index) {
        return cursor.getInt(index);
    }

    protected final Boolean getBoolean(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    @Override
    public String toString() {
        return tableInfo().getTableName() + "@" + mId;
    }

    /** Two models are equal when they are rows of the same table with the same id. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId) && tableInfo().getTableName().equals(other.tableInfo().getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return 31 * (mId == null ? super.hashCode() : mId.hashCode()) + tableInfo().getTableName().hashCode();
    }
}

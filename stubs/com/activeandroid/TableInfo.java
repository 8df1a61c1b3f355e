// Stand-in for com.activeandroid.TableInfo (ActiveAndroid ORM): the table name and @Column fields of
// a Model class, read by reflection, and the CREATE TABLE / CREATE INDEX statements built from them.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    public static final String ID_NAME = "Id";

    private final String tableName;
    private final List<Field> fields = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static String getColumnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /** SQLite type of a field: INTEGER for whole numbers and booleans, REAL, or TEXT. */
    private static String sqlType(Class<?> type) {
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(ID_NAME).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<>();
        List<String> indexed = new ArrayList<>();
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            String name = getColumnName(field);
            sql.append(", ").append(quote(name)).append(' ').append(sqlType(field.getType()));
            if (column.notNull()) sql.append(" NOT NULL");
            if (column.unique()) sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            if (column.index()) indexed.add(name);
            for (String group : column.indexGroups()) {
                if (!groups.containsKey(group)) groups.put(group, new ArrayList<String>());
                groups.get(group).add(quote(name));
            }
        }
        db.execSQL(sql.append(')').toString());
        for (String name : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + tableName + "_" + name)
                    + " ON " + quote(tableName) + " (" + quote(name) + ")");
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + tableName + "_" + group.getKey())
                    + " ON " + quote(tableName) + " (" + android.text.TextUtils.join(", ", group.getValue()) + ")");
        }
    }
}

package com.brivora.shoto.lib;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the rows of several cursors as one list, newest first: ordered by the sort column's value
 * (ISO dates compare as text) from high to low, rows without a value last. Each row keeps the
 * columns of the cursor it comes from, so columnExists tells those sources apart.
 */
public class SortCursor extends AbstractCursor {
    private final Cursor[] cursors;
    private final List<int[]> rows = new ArrayList<>();
    private Cursor current;

    public SortCursor(Cursor[] cursors, String sortColumn) {
        this.cursors = cursors;
        final List<String> keys = new ArrayList<>();
        for (int i = 0; i < cursors.length; i++) {
            Cursor cursor = cursors[i];
            if (cursor == null) {
                continue;
            }
            if (current == null) {
                current = cursor;
            }
            int column = cursor.getColumnIndex(sortColumn);
            for (int position = 0; cursor.moveToPosition(position); position++) {
                rows.add(new int[]{i, position, keys.size()});
                keys.add(column >= 0 ? cursor.getString(column) : null);
            }
        }
        Collections.sort(rows, (a, b) -> {
            String first = keys.get(a[2]);
            String second = keys.get(b[2]);
            if (first == null || second == null) {
                return first == null ? (second == null ? 0 : 1) : -1;
            }
            return second.compareTo(first);
        });
    }

    public boolean columnExists(String column) {
        return current != null && current.getColumnIndex(column) >= 0;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        int[] row = rows.get(newPosition);
        current = cursors[row[0]];
        return current.moveToPosition(row[1]);
    }

    @Override
    public String[] getColumnNames() {
        return current != null ? current.getColumnNames() : new String[0];
    }

    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public void close() {
        super.close();
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

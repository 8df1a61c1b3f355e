package com.brivora.shoto.adapters.lists;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.interfaces.ListDataChangedInterface;

public abstract class RecyclerCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    Cursor dataCursor;
    ListDataChangedInterface callback;

    /**
     * The previous cursor is closed here. swapCursor returns null for the same cursor, so a cursor
     * that is still in use is never closed. The callback fires even when nothing changed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        if (callback != null) {
            callback.dataChanged();
        }
    }

    public int getItemCount() {
        return (dataCursor == null) ? 0 : dataCursor.getCount();
    }

    /**
     * Returns the previous cursor without closing it, and the caller owns it. A new cursor, or
     * null to clear the list, triggers a refresh.
     */
    protected Cursor swapCursor(Cursor cursor) {
        if (dataCursor == cursor) {
            return null;
        }
        Cursor oldCursor = dataCursor;
        dataCursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public void setDataChangedCallback(ListDataChangedInterface callback) {
        this.callback = callback;
    }

}

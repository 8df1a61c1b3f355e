package com.brivora.shoto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortCursorTest {

    @Test
    public void mergesAlbumsAndEnvelopesNewestFirst() {
        MatrixCursor albums = new MatrixCursor(new String[]{"_id", "AlbumId", "SortColumn"});
        albums.addRow(new Object[]{1, "a1", "2021-05-01T10:00:00Z"});
        albums.addRow(new Object[]{2, "a2", "2019-01-01T10:00:00Z"});
        MatrixCursor envelopes = new MatrixCursor(new String[]{"EnvelopeId", "SortColumn"});
        envelopes.addRow(new Object[]{"e1", null});
        envelopes.addRow(new Object[]{"e2", "2020-03-01T10:00:00Z"});

        SortCursor cursor = new SortCursor(new Cursor[]{albums, envelopes}, "SortColumn");

        assertEquals(4, cursor.getCount());
        String[] expected = {"a1", "e2", "a2", "e1"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(cursor.moveToPosition(i));
            boolean album = cursor.columnExists("AlbumId");
            assertEquals(expected[i].startsWith("a"), album);
            assertEquals(expected[i], cursor.getString(cursor.getColumnIndex(album ? "AlbumId" : "EnvelopeId")));
        }
        assertFalse(cursor.moveToPosition(4));
        cursor.close();
        assertTrue(albums.isClosed());
    }
}

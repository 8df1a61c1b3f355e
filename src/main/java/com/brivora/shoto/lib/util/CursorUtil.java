/*
 * Queries the Android media store for photo and video rows. Each method asks for the same six
 * columns (id, date taken, file path, latitude, longitude, size) sorted by date taken, oldest
 * first. Storage permission is checked before each query, and without it the method returns null
 * instead of a cursor. The photo and video methods query the external content URI of their media
 * type, while the video-file method queries whatever URI the caller passes.
 */
package com.brivora.shoto.lib.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivora.shoto.lib.CustomApplication;

public class CursorUtil {
    public CursorUtil() {

    }

    /**
     * Returns null if storage permissions are not granted.
     *
     * @param selection  sql query
     * @param selectArgs arguments for query
     * @return Cursor
     */
    public Cursor getPhotoCursor(String selection, String[] selectArgs) {
        // The order of this array fixes the cursor column indices 0 to 5, so callers can read
        // columns by position.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.SIZE,
        };

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";

        Uri neededUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // When permission is granted, the cursor comes straight from ContentResolver.query, which
        // can itself return null, and the caller owns it and must close it.
        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
            return CustomApplication.getContext().getContentResolver().query(
                    neededUri,
                    projection,
                    selection,
                    selectArgs,
                    sortOrder);
        }

        return null;
    }

    public Cursor getVideoCursor(String selection, String[] selectArgs) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.SIZE,
        };

        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " ASC";

        Uri neededUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
            return CustomApplication.getContext().getContentResolver().query(
                    neededUri,
                    projection,
                    selection,
                    selectArgs,
                    sortOrder);
        }

        return null;
    }

    /**
     * The video column names and sort order are used whatever URI is given, so neededUri must
     * point at a provider that exposes those columns.
     */
    public Cursor getVideoFileCursor(String selection, String[] selectArgs, Uri neededUri) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.SIZE,
        };

        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " ASC";

        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
            return CustomApplication.getContext().getContentResolver().query(
                    neededUri,
                    projection,
                    selection,
                    selectArgs,
                    sortOrder);
        }

        return null;
    }
}

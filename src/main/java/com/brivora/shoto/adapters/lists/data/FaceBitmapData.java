/*
 * Holds a face bitmap with its local id and a coordinate string; only the coordinate can change
 * after construction.
 */
package com.brivora.shoto.adapters.lists.data;

import android.graphics.Bitmap;

public class FaceBitmapData {
    Bitmap bitmap;
    String localId;
    String coord;

    public FaceBitmapData(Bitmap bitmap, String localId, String coord) {
        this.bitmap = bitmap;
        this.localId = localId;
        this.coord = coord;
    }

    public String getLocalId() {
        return localId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCoord() {
        return coord;
    }

    public void setCoord(String coord) {
        this.coord = coord;
    }
}

// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage (Firebase ML Kit vision): the
// image given to a detector.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public final class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

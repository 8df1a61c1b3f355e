// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFace (Firebase ML Kit vision): one
// detected face, by its bounding box in image pixels.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public final class FirebaseVisionFace {

    private final Rect boundingBox;

    FirebaseVisionFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}

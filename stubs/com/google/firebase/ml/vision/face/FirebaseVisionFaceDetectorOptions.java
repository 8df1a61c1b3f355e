// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions (Firebase ML Kit
// vision): detector settings. Only the smallest face size changes what the stand-in detector reports;
// it finds no contours, landmarks or classifications.
package com.google.firebase.ml.vision.face;

public final class FirebaseVisionFaceDetectorOptions {

    public static final int ACCURATE = 2;
    public static final int ALL_LANDMARKS = 2;
    public static final int ALL_CLASSIFICATIONS = 2;
    public static final int ALL_CONTOURS = 2;

    private final float minFaceSize;

    private FirebaseVisionFaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    /** Smallest face width reported, as a fraction of the image width. */
    float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {

        private float minFaceSize = 0.1f;

        public Builder setContourMode(int contourMode) {
            return this;
        }

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(minFaceSize);
        }
    }
}

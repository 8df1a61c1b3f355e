// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector (Firebase ML Kit vision
// face detection): finds faces with Android's own android.media.FaceDetector, in the calling thread,
// and answers with a completed Task.
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseVisionFaceDetector implements Closeable {

    private static final int MAX_FACES = 32;

    private final FirebaseVisionFaceDetectorOptions options;
    private boolean closed;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("detector is closed"));
        try {
            return Tasks.forResult(findFaces(image.getBitmap()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        } catch (LinkageError e) {
            return Tasks.forException(new IllegalStateException("face detection is not available", e));
        }
    }

    private List<FirebaseVisionFace> findFaces(Bitmap bitmap) {
        // android.media.FaceDetector takes an RGB_565 bitmap of even width.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight();
        List<FirebaseVisionFace> faces = new ArrayList<>();
        if (width == 0 || height == 0) return faces;
        Bitmap rgb = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new android.graphics.Canvas(rgb).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, height, MAX_FACES).findFaces(rgb, found);
        rgb.recycle();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            // The face spans about one eye distance each side of the eyes' midpoint, and further
            // down to the chin.
            Rect box = new Rect(Math.round(mid.x - eyes), Math.round(mid.y - eyes),
                    Math.round(mid.x + eyes), Math.round(mid.y + 1.5f * eyes));
            if (box.width() >= options.getMinFaceSize() * width) faces.add(new FirebaseVisionFace(box));
        }
        return faces;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}

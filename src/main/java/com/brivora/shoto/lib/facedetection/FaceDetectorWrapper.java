/*
 * Finds faces in a Bitmap with a Firebase Vision detector and cuts each face out as its own
 * Bitmap. The constructor builds one detector in accurate mode, with all contours, landmarks and
 * classifications, and a minimum face size of 0.1 of the image. getFaceBitmaps runs detection into
 * the shared faces field, and getCroppedFaces then reads that field. Both calls must therefore run
 * in that order on the same instance, one image at a time. release closes the detector, and after
 * that isOperational returns false.
 */
package com.brivora.shoto.lib.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.brivora.shoto.adapters.lists.data.FaceBitmapData;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class FaceDetectorWrapper {

    FirebaseVisionFaceDetector detector;
    FirebaseVisionFaceDetectorOptions options;
    List<FirebaseVisionFace> faces;
    Context context;

    public FaceDetectorWrapper(Context context) {
        this.context = context;
        options = new FirebaseVisionFaceDetectorOptions.Builder()
                .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                .setPerformanceMode(FirebaseVisionFaceDetectorOptions.ACCURATE)
                .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                .setMinFaceSize(0.1f)
                .build();
        detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
    }

    /**
     * Tasks.await blocks until detection finishes, so this must not run on the main thread. faces
     * is reset to null first, so a failed or interrupted run leaves null rather than the previous
     * image's faces.
     */
    private void detectFaces(Bitmap bitmap) {
        faces = null;
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        Task<List<FirebaseVisionFace>> task = detector.detectInImage(image);
        try {
            faces = Tasks.await(task);
        } catch (ExecutionException e) {
            ExceptionHandler.sendException(e);
        } catch (InterruptedException e) {
            ExceptionHandler.sendException(e);
        }
    }

    public boolean isOperational() {
        return detector != null;
    }

    /**
     * Nulling the detector after close makes isOperational report false. If close throws, the
     * detector is left set.
     */
    public void release() {
        try {
            detector.close();
            detector = null;
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Returns an empty list when detection failed and faces is null; otherwise it returns the
     * crops.
     */
    public List<FaceBitmapData> getFaceBitmaps(Bitmap bitmap, String gallery_identifier) {
        detectFaces(bitmap);
        List<FaceBitmapData> faceBitmaps = new ArrayList<>();
        if (faces != null) {
            LogUtil.controlledLog("ZEUS", "FaceDetectorWrapper : Detected faces internal : " + faces.size());
            faceBitmaps = getCroppedFaces(bitmap, gallery_identifier);
        }
        return faceBitmaps;
    }

    /**
     * Uses faces from the last detection, so run it on the bitmap just detected. Any exception
     * ends the loop and returns the crops made so far.
     */
    public List<FaceBitmapData> getCroppedFaces(Bitmap bitmap, String gallery_identifier) {
        List<FaceBitmapData> faceBitmaps = new ArrayList<>();
        try {
            for (int i = 0; i < faces.size(); i++) {
                FirebaseVisionFace face = faces.get(i);
                Rect myRect = face.getBoundingBox();
                int left = myRect.left;
                int top = myRect.top;
                int width = myRect.width();
                int height = myRect.height();
                LogUtil.controlledLog("ZEUS", "FaceDetectorWrapper : Cropping face number: " + i);
                // Clamps the box to the bitmap so that createBitmap gets an in-range area. For
                // example, left -10 with width 100 becomes left 0 with width 90. On a 500-wide
                // bitmap, left 450 with width 100 becomes width 50.
                if( left < 0) { width += left; left =0; }
                if( top < 0 ) { height += top; top = 0; }
                if( left + width > bitmap.getWidth()) width = bitmap.getWidth() - left;
                if( top + height > bitmap.getHeight()) height = bitmap.getHeight() - top;
                Bitmap faceBitmap = Bitmap.createBitmap(bitmap, left,top, width,height);
                if(faceBitmap != null) {
                    // Stores the clamped crop rectangle as a JSON string of the form [left, top,
                    // width, height].
                    JSONArray arr = new JSONArray();
                    arr.put(left);
                    arr.put(top);
                    arr.put(width);
                    arr.put(height);
                    // The index i is the face's position in the detector's list.
                    String face_name = "face_" + gallery_identifier + "_" + i;
                    faceBitmaps.add(new FaceBitmapData(faceBitmap, face_name,arr.toString()));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return faceBitmaps;
    }
}

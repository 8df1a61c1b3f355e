/*
 * Uploads locally stored face images that are not yet marked external, at most 100 per run. seed
 * selects the batch, and upload tries each face up to three times. Each try reads the image from
 * the path held in the face's name field and sends it to the face's upload URL, then flags the
 * face as external through a background model update. A face with no upload URL is marked external
 * locally and skipped without uploading.
 */
package com.brivora.shoto.threads.workers;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UploadFacesWorker extends BatchWorker {

    String name = "UPLOADFACESWORKER";

    /**
     * Caps the rows taken per run; the same query on a later run selects faces still not marked
     * external.
     */
    private int BATCH_SIZE = 100;

    List<Face> faces = new ArrayList<Face>();

    public UploadFacesWorker() {
    }

    @Override
    public void seed() {
        // A face leaves this selection only after its External column becomes 1, either by the
        // local save for a missing URL or by the background update.
        faces = new Select().from(Face.class).where("External IS NULL OR External = 0").limit(BATCH_SIZE).execute();
    }

    protected Boolean uploadFace(String url, String backupUrl) throws Exception {
        Boolean uploaded = false;
        // An empty path means there is nothing to read, so the result is a failed attempt and the
        // caller retries.
        if (TextUtils.isEmpty(url)) {
            return uploaded;
        }
        FileBarrier.checkWriting(url);
        File file = new File(url);
        // Unlike the contact image upload, the local face file is kept after a successful upload.
        if (file.exists() && file.isFile() && file.length() != 0) {
            InputStream istream = new FileInputStream(file);
            try {
                byte[] bytes = IOUtils.toByteArray(istream);
                SyncAPI sync = SyncAPI.getInstance();
                sync.uploadImage(backupUrl, bytes);
                uploaded = sync.getSuccess();
            } finally {
                istream.close();
            }
        }
        return uploaded;
    }

    /**
     * Same loop as upload, but over a list the caller supplies instead of the seeded batch.
     */
    public void uploadFaces(List<Face> faces) {
        for (Face face : faces) {
            tryUploadFace(face, 0);
        }
    }

    public void upload() {
        // try to upload for each
        for (Face face : faces) {
            tryUploadFace(face, 0);
        }
    }

    public void tryUploadFace(Face face, int attempts) {
        attempts += 1;
        // A face whose external value is already 1 counts as done, and nothing is sent.
        if (face.external != 1) {
            Boolean uploaded = false;
            try {
                String uploadUrl = face.getUploadUrl();
                if (TextUtils.isEmpty(uploadUrl)) {
                    // With no upload URL the face is marked external and saved locally, so later
                    // seeds stop selecting it; no server update is made.
                    face.external = 1;
                    face.save();
                    return;
                }
                uploaded = uploadFace(face.name, uploadUrl);
                markAsUploaded(face, uploaded);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                uploaded = false;
            }
            // At most three calls: attempts 1 and 2 recurse, and attempt 3 stops.
            if (!uploaded && (attempts != 3)) {
                tryUploadFace(face, attempts);
            }
        }
    }

    public void markAsUploaded(Face face, Boolean uploaded) {
        if (face != null && uploaded) {
            RequestParams params = new RequestParams();
            params.put("external", true);
            params.put("ignore_errors", true);
            ModelUpdaterTask updaterTask = new ModelUpdaterTask(face, params);
            updaterTask.executeBackground();
        }
    }

    @Override
    public void run() {
        seed();
        upload();
    }

}

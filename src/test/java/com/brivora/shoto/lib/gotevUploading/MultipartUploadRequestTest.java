package com.brivora.shoto.lib.gotevUploading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivora.shoto.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploadRequestTest {

    /** Records what the upload reported; ended is set by whichever callback ends it. */
    static class Recorder implements UploadStatusDelegate {
        int progress = -1;
        String ended;
        ServerResponse response;
        Exception error;

        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            progress = uploadInfo.getProgressPercent();
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            ended = "error";
            response = serverResponse;
            error = exception;
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            ended = "completed";
            response = serverResponse;
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            ended = "cancelled";
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 200 && ended == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void uploadDeliversTheFileBytesAndFields() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        Context context = RuntimeEnvironment.getApplication();
        byte[] image = new byte[70000];
        new Random(3).nextBytes(image);
        File file = new File(context.getFilesDir(), "medium.jpg");
        Files.write(file.toPath(), image);

        Recorder recorder = new Recorder();
        String uploadId = new MultipartUploadRequest(context, server.baseUrl() + "s3/")
                .addFileToUpload(file.getAbsolutePath(), "file")
                .addParameter("key", "uploads/photo-1/medium")
                .setMaxRetries(2)
                .setDelegate(recorder)
                .startUpload(context);
        recorder.await();

        assertNotNull(uploadId);
        assertEquals("completed", recorder.ended);
        assertEquals(100, recorder.progress);
        StandInServer.Call call = server.callsTo("s3").get(0);
        assertEquals("uploads/photo-1/medium", call.fields.get("key"));
        assertArrayEquals(image, call.files.get("file"));
    }

    @Test
    public void refusedUploadIsRetriedThenReportedAsError() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "thumbnail.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        Recorder recorder = new Recorder();
        new MultipartUploadRequest(context, server.baseUrl() + "no-such-bucket/")
                .addFileToUpload(file.getAbsolutePath(), "file")
                .setMaxRetries(2)
                .setDelegate(recorder)
                .startUpload(context);
        recorder.await();

        assertEquals("error", recorder.ended);
        assertNotNull(recorder.response);
        assertNotNull(recorder.error);
        assertEquals(3, server.callsTo("no-such-bucket").size());
    }
}

package com.brivora.shoto.lib.gotevUploading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivora.shoto.feature.upload.AssetUploadDataProvider;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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

    /** Signs up with the texted code, registers one photo and asks for its signed upload fields. */
    private static JSONObject uploadInfo(StandInServer server) throws Exception {
        new DeviceCreatorWorker(false).run();
        SyncAPI api = SyncAPI.getInstance();
        RequestParams text = new RequestParams();
        text.put("phone", "+14155550920");
        String codeId = new JSONObject(api.post(new Request(SyncAPI.getDeviceUrlV2("/text_mes")), text)).getString("id");
        RequestParams check = new RequestParams();
        check.put("code", server.backend.lastCode("+14155550920"));
        Device.getDevice().setUserId(new JSONObject(api.put(new Request(SyncAPI.getDeviceUrlV2("/text_mes/" + codeId)), check)).getString("user_id"));

        RequestParams assets = new RequestParams();
        assets.put("photos", new JSONArray().put(new JSONObject().put("i", 1).put("sa", "2021-01-02T10:00:00Z").put("b", 70000)));
        String photoId = new JSONObject(api.post(new Request(SyncAPI.getUserUrlV2("/data/assets")), assets))
                .getJSONArray("photos").getJSONObject(0).getString("id");
        RequestParams uploads = new RequestParams();
        uploads.put("photo_ids", new JSONArray().put(photoId));
        return new JSONObject(api.post(new Request(SyncAPI.getUserUrlV2("/uploads")), uploads)).getJSONObject(photoId);
    }

    @Test
    public void uploadsDeliverTheFileBytes() throws Exception {
        StandInServer server = StandInServer.shared();
        JSONObject info = uploadInfo(server);
        Context context = RuntimeEnvironment.getApplication();
        byte[] image = new byte[70000];
        new Random(3).nextBytes(image);
        File medium = new File(context.getFilesDir(), "medium.jpg");
        Files.write(medium.toPath(), image);
        File thumbnail = new File(context.getFilesDir(), "thumbnail.jpg");
        Files.write(thumbnail.toPath(), Arrays.copyOf(image, 900));

        Recorder recorder = new Recorder();
        String uploadId = AssetUploadDataProvider.INSTANCE
                .provideUploadRequest(info.getString("medium_key"), info.getJSONObject("upload_params"), medium)
                .setDelegate(recorder)
                .startUpload(context);
        recorder.await();
        boolean synced = SyncAPI.getInstance().uploadMultipart(info.getString("thumbnail_key"), info.getJSONObject("upload_params"), thumbnail);

        assertNotNull(uploadId);
        assertEquals("completed", recorder.ended);
        assertEquals(100, recorder.progress);
        assertArrayEquals(image, server.backend.object(info.getString("medium_key")));
        assertTrue(synced);
        assertArrayEquals(Arrays.copyOf(image, 900), server.backend.object(info.getString("thumbnail_key")));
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

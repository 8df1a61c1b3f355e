package com.brivora.shoto.lib.gotevUploading;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Runs multipart uploads on background threads and reports each one to its delegate on the main
 * thread.
 */
public class UploadService {
    private static final String CHANNEL = "uploads";
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Map<String, Upload> running = new ConcurrentHashMap<>();
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cancels a running upload; its delegate then hears onCancelled. Unknown or finished ids are
     * ignored.
     */
    public static void stopUpload(String uploadId) {
        Upload upload = running.get(uploadId);
        if (upload != null) {
            upload.cancel();
        }
    }

    static void start(Context context, MultipartUploadRequest request) {
        Upload upload = new Upload(context, request);
        running.put(request.uploadId, upload);
        executor.execute(upload);
    }

    private static class Upload implements Runnable {
        final Context context;
        final MultipartUploadRequest request;
        final NotificationManager notifications;
        final int notificationId;
        volatile boolean cancelled;
        volatile Call call;
        int progressPercent = -1;

        Upload(Context context, MultipartUploadRequest request) {
            this.context = context;
            this.request = request;
            notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationId = request.uploadId.hashCode();
        }

        void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }

        @Override
        public void run() {
            try {
                for (int attempt = 0; ; attempt++) {
                    ServerResponse serverResponse = null;
                    Exception error;
                    try {
                        call = client.newCall(new Request.Builder().url(request.serverUrl).post(body()).build());
                        try (Response response = call.execute()) {
                            final ServerResponse answered = new ServerResponse(response.code(), response.body().bytes());
                            serverResponse = answered;
                            if (response.isSuccessful()) {
                                progress(100, true);
                                finish(true);
                                deliver(d -> d.onCompleted(context, info(), answered));
                                return;
                            }
                            error = new IOException("Upload answered HTTP " + response.code());
                        }
                    } catch (IOException e) {
                        error = e;
                    }
                    if (cancelled) {
                        finish(false);
                        deliver(d -> d.onCancelled(context, info()));
                        return;
                    }
                    if (attempt >= request.maxRetries) {
                        finish(false);
                        Exception failure = error;
                        ServerResponse failedResponse = serverResponse;
                        deliver(d -> d.onError(context, info(), failedResponse, failure));
                        return;
                    }
                }
            } finally {
                running.remove(request.uploadId);
            }
        }

        private RequestBody body() {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] parameter : request.parameters) {
                builder.addFormDataPart(parameter[0], parameter[1]);
            }
            String type = URLConnection.guessContentTypeFromName(request.file.getName());
            RequestBody file = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), request.file);
            return builder.addFormDataPart(request.fileParameterName, request.file.getName(), counting(file)).build();
        }

        /**
         * Reports progress as the file's bytes are written, and stops the write once cancelled.
         */
        private RequestBody counting(final RequestBody file) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return file.contentType();
                }

                @Override
                public long contentLength() throws IOException {
                    return file.contentLength();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    final long total = Math.max(1, file.contentLength());
                    BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                        long written;

                        @Override
                        public void write(Buffer source, long byteCount) throws IOException {
                            if (cancelled) {
                                throw new IOException("Upload cancelled");
                            }
                            super.write(source, byteCount);
                            written += byteCount;
                            progress((int) (written * 100 / total), false);
                        }
                    });
                    file.writeTo(counted);
                    counted.flush();
                }
            };
        }

        private void progress(int percent, boolean done) {
            if (percent == progressPercent && !done) {
                return;
            }
            progressPercent = percent;
            showNotification(percent, done);
            if (!done) {
                UploadInfo info = info();
                deliver(d -> d.onProgress(context, info));
            }
        }

        private void finish(boolean completed) {
            if (!completed || request.notificationConfig == null || request.notificationConfig.completed.autoClear) {
                notifications.cancel(notificationId);
            }
        }

        private void showNotification(int percent, boolean done) {
            if (request.notificationConfig == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
            }
            notifications.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(done ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_sys_upload)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(request.file.getName())
                    .setProgress(100, percent, false)
                    .setOngoing(!done)
                    .build());
        }

        private UploadInfo info() {
            return new UploadInfo(request.uploadId, Math.max(progressPercent, 0));
        }

        private void deliver(final Delivery delivery) {
            final UploadStatusDelegate delegate = request.delegate;
            if (delegate != null) {
                mainHandler.post(() -> delivery.to(delegate));
            }
        }
    }

    private interface Delivery {
        void to(UploadStatusDelegate delegate);
    }
}

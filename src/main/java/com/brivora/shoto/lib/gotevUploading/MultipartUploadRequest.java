package com.brivora.shoto.lib.gotevUploading;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data POST of one file and text fields, built step by step and handed to
 * UploadService by startUpload. A failed attempt (no answer, or a status outside 2xx) is repeated
 * up to maxRetries more times before the delegate hears onError.
 */
public class MultipartUploadRequest {
    final String uploadId = UUID.randomUUID().toString();
    final String serverUrl;
    final List<String[]> parameters = new ArrayList<>();
    File file;
    String fileParameterName;
    UploadNotificationConfig notificationConfig;
    int maxRetries;
    UploadStatusDelegate delegate;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        new URL(serverUrl);
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File candidate = new File(path);
        if (!candidate.isFile()) {
            throw new FileNotFoundException(path);
        }
        file = candidate;
        fileParameterName = parameterName;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * Starts the upload in the background and returns its id, the one UploadService.stopUpload
     * takes.
     */
    public String startUpload(Context context) {
        UploadService.start(context.getApplicationContext(), this);
        return uploadId;
    }
}

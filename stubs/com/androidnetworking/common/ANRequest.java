// Stand-in for com.androidnetworking.common.ANRequest (Fast Android Networking): a download request.
// executeForDownload runs the GET on OkHttp in the calling thread and writes the body to the file;
// a failed or unsuccessful (non-2xx) response leaves no file.
package com.androidnetworking.common;

import com.androidnetworking.AndroidNetworking;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public final class ANRequest {

    private final DownloadBuilder builder;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public ANResponse executeForDownload() {
        Request request = new Request.Builder().url(builder.url).headers(builder.headers.build())
                .tag(builder.tag).get().build();
        File file = new File(builder.dirPath, builder.fileName);
        File partial = new File(builder.dirPath, builder.fileName + ".part");
        try (Response response = AndroidNetworking.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + builder.url);
            File dir = new File(builder.dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            try (BufferedSink sink = Okio.buffer(Okio.sink(partial))) {
                sink.writeAll(response.body().source());
            }
            if (!partial.renameTo(file)) throw new IOException("Cannot write " + file);
            return new ANResponse(null);
        } catch (IOException | RuntimeException e) {
            partial.delete();
            return new ANResponse(e);
        }
    }

    public static class DownloadBuilder {

        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Headers.Builder headers = new Headers.Builder();
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}

/*
 * Downloads a video file over HTTP to the video download path, using the same gating, envelope
 * parameter, headers and client settings as the image download task. Release of resources is
 * gathered in one finally block. writingPath records that FileBarrier was marked and is reset
 * after a normal finish, so the finally clears the barrier only when the normal path did not.
 * Success is judged by a non-empty file at the video path.
 */
package com.brivora.shoto.threads.runnables;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.GzipRequestInterceptor;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadVideoRunnable extends BaseImageRunnable {
    public static final int DOWNLOAD_CHUNK_SIZE = 2048;
    int retryCount = 0;
    String url;
    Boolean forceDownload = false;

    public DownloadVideoRunnable(final AssetInterface asset, final WeakReference<BaseImageView> image, final BaseImageView.size assetSize, String url){
        this.asset = asset;
        this.image = image;
        assetId = asset.getAssetId();
        size = assetSize;

        // The envelope id is added as a query parameter only for URLs containing the API base URL.
        String envelopeId = GlobalCache.getInstance().getEnvelopePhotoIds().get(assetId);
        if(envelopeId != null &&
               url.contains(Constants.getAPIUrl())) {
            RequestParams p = new RequestParams();
            p.put("envelope_id", envelopeId);

            url += "?" + p.getParamString();
        }
        this.url = url;
    }

    public DownloadVideoRunnable(final AssetInterface asset, final BaseImageView.size assetSize, String url, Boolean force){
        // Without a view, the base next() is false, so only force lets the download run.
        this(asset, null, assetSize, url);
        forceDownload = force;
    }

    @Override
    public void run() {
        if(next())
            performDownload();
        // Always reached, so the callback fires whether the download ran, failed or was skipped.
        cleanup();
    }

    public void performDownload(){
        LogUtil.controlledLog(getClass().getSimpleName(), "Beginning");
        if(next()){
            downloadAsset();
            // Failures only increment retryCount and log; after three failures, a later one logs
            // Finished, and no fetch is repeated here.
            if(!validBitmap() && retryCount != 3){
                retryCount++;
                LogUtil.controlledLog(getClass().getSimpleName(), "Failed");
                return;
            }
        }
        LogUtil.controlledLog(getClass().getSimpleName(), "Finished");
    }

    public Headers getHeaders(){
        Headers headers = null;
        // Headers are built only when a device token exists, and the backgrounded header is added
        // only while the app is in the background.
        if(Constants.device_token() != null) {
            Headers.Builder headerBuilder = new Headers.Builder()
                    .add("X-Device-Token", Constants.device_token())
                    .add("X-App-Platform", "android")
                    .add("X-App-Version", Constants.getAppVersion());

            if(Util.inBackground()){
                headerBuilder.add(
                        "X-App-Backgrounded",
                        PreferencesUtil.getAppLastBackgrounded()
                );
            }
            headers = headerBuilder.build();
        }
        return headers;
    }

    /**
     * New client per call: 10 s connect, 60 s read, and a write timeout of 0, which OkHttp treats
     * as unlimited.
     */
    protected OkHttpClient getClient(){
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

        clientBuilder.connectTimeout(10000, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(60000, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(0, TimeUnit.MILLISECONDS);
        clientBuilder.interceptors().add(new GzipRequestInterceptor());

        return clientBuilder.build();
    }

    protected void downloadAsset(){
        // Declared outside the try so that the finally can release whatever was opened before a
        // failure.
        Response response = null;
        BufferedSink sink = null;
        String writingPath = null;
        try {
            //Create the request
            Headers headers = getHeaders();
            // When no token exists an empty header set is passed, so the request carries no custom
            // headers.
            Request request = new Request.Builder()
                    .headers(headers != null ? headers : new Headers.Builder().build())
                    .url(url)
                    .build();

            //Get the body
            response = getClient().newCall(request).execute();
            // Status is checked before the body is touched; the finally still closes the body on
            // this early return.
            if(!response.isSuccessful())
                return;
            ResponseBody body = response.body();

            //Create the file source
            BufferedSource source = body.source();
            File outputLocation = new File(FileUtil.getVideoDownloadPath(asset.getAssetId(), asset.getUserId()));
            sink = Okio.buffer(Okio.sink(outputLocation));

            // Marked only after the sink has opened, so a failure to open the file leaves no
            // barrier to clear.
            FileBarrier.setWriting(outputLocation.getPath());
            // Recorded right after setWriting, so the finally clears exactly the barrier this call
            // set.
            writingPath = outputLocation.getPath();

            //Read all the data
            while(source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE) != -1);

            //Write to the file sink
            sink.writeAll(source);
            sink.close();

            FileBarrier.finishedWriting(outputLocation.getPath());
            // Reset after the normal finishedWriting so that the finally does not call it a second
            // time.
            writingPath = null;

        }catch (IOException e){
            ExceptionHandler.sendException(e);
        } finally {
            if(sink != null){
                try {
                    // Okio ignores a close on an already closed sink; this close covers exceptions
                    // thrown mid-download, and its own errors are dropped so the releases below
                    // still run.
                    sink.close();
                } catch (IOException ignored) {
                }
            }
            if(writingPath != null)
                FileBarrier.finishedWriting(writingPath);
            // The null checks cover a failure before execute returned and a response without a
            // body.
            if(response != null && response.body() != null)
                response.body().close();
        }
    }

    /**
     * Success means the video file exists with at least one byte, including a file left by an
     * earlier download.
     */
    protected Boolean validBitmap(){
        File cachedFile = new File(FileUtil.getVideoDownloadPath(asset.getAssetId(), asset.getUserId()));
        return cachedFile.exists() && cachedFile.length() > 0;
    }

    public Boolean next() {
        // With force set, both the cancel flag and the view check are skipped.
        return forceDownload || super.next();
    }
}

package com.brivora.shoto.lib;

import android.content.Context;

import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves one hidden (encrypted) video, decrypted, to the local player: a small HTTP server bound
 * to the loopback address, started at construction, answering every path with the video and
 * honouring the start of a Range header.
 */
public class DecryptVideoServer extends NanoHTTPD {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Context context;
    private final String videoName;

    public DecryptVideoServer(int port, Context context, String videoName) throws IOException {
        super("localhost", port);
        this.context = context.getApplicationContext();
        this.videoName = videoName;
        start(5000, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            InputStream video = HideUtil.getDecryptedFileStream(context, videoName);
            long length = video.available();
            String range = session.getHeaders().get("range");
            Matcher matcher = range != null ? RANGE.matcher(range) : null;
            if (matcher == null || !matcher.find()) {
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", video, length);
            }
            long start = Long.parseLong(matcher.group(1));
            video.skip(start);
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4", video, length - start);
            response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            return response;
        } catch (IOException | RuntimeException e) {
            ExceptionHandler.sendException(e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
        }
    }
}

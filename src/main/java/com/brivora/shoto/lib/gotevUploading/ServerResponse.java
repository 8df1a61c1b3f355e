package com.brivora.shoto.lib.gotevUploading;

/**
 * What the server answered to an upload.
 */
public class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }
}

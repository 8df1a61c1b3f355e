// Stand-in for com.androidnetworking.common.ANResponse (Fast Android Networking): the outcome of a
// request run in the calling thread.
package com.androidnetworking.common;

public final class ANResponse {

    private final Exception error;

    ANResponse(Exception error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}

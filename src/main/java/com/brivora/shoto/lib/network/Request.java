package com.brivora.shoto.lib.network;

/**
 * One call to the backend: the URL, a route label for logs (such as "v2/settings") and the HTTP
 * method, which SyncAPI records when it sends the call.
 */
public class Request {
    private final String url;
    private final String name;
    private String method;

    public Request(String url) {
        this(url, null);
    }

    public Request(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return method + " " + url + (name != null ? " (" + name + ")" : "");
    }
}

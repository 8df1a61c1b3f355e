// Stand-in for the app's own backend server (Constants.getAPIUrl(), getDeepLinkUrl(), getWebBaseUrl():
// the paths api/, link/ and web/ under one base URL), which can't be had. A small working server on the
// JDK's HTTP server, keeping its state in memory (Backend). It accepts gzip request bodies
// (Content-Encoding: gzip), treats PATCH as PUT, takes the multipart S3-style uploads under s3/ and
// records every call it receives, for tests.
//
// In a test:   StandInServer server = StandInServer.shared();   (before the app's SyncAPI loads)
//              or StandInServer.start(0) for a server of one's own on a free port.
// As a process: java -cp <classes:gson.jar> com.brivora.shoto.stubs.server.StandInServer [port]
package com.brivora.shoto.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class StandInServer {

    /** One call as the server received it. */
    public static final class Call {
        public final String method;
        /** The path without the leading "/", for example "api/v2/devices.json". */
        public final String path;
        /** The raw query, or "" when there is none. */
        public final String query;
        /** X-Device-Token header, or null. */
        public final String deviceToken;
        /** The body as text after gzip decoding ("" for none or for multipart). */
        public final String body;
        /** Multipart text fields and file parts (by field name). */
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;
        public volatile int status;

        Call(String method, String path, String query, String deviceToken, String body,
             Map<String, String> fields, Map<String, byte[]> files) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.deviceToken = deviceToken;
            this.body = body;
            this.fields = fields;
            this.files = files;
        }

        /** The body parsed as JSON, or null when it is not JSON. */
        public JsonElement json() {
            try {
                return body.isEmpty() ? null : JsonParser.parseString(body);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " /" + path + (query.isEmpty() ? "" : "?" + query) + " -> " + status;
        }
    }

    private static StandInServer shared;

    private final HttpServer http;
    private final String baseUrl;
    public final Backend backend;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private StandInServer(HttpServer http) {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.backend = new Backend(baseUrl);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * One server for this class loader: on the port of the "shoto.server" setting (default 8089) when that
     * is free, else on a free port, and the setting then names it. Call it before the app's SyncAPI loads,
     * since SyncAPI reads the address once.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            URI setting = URI.create(System.getProperty("shoto.server", "http://127.0.0.1:8089/"));
            try {
                shared = start(setting.getPort());
            } catch (BindException e) {
                shared = start(0);
            }
        }
        // Each Robolectric sandbox has its own class loader, hence its own server: point the setting at this one.
        System.setProperty("shoto.server", shared.baseUrl());
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stand-in server at " + server.baseUrl());
    }

    /** For example "http://127.0.0.1:8089/"; the app's setting "shoto.server" takes this value. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the calls received so far, oldest first. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls whose path contains the given text, oldest first. */
    public List<Call> callsTo(String pathPart) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.path.contains(pathPart)) found.add(call);
        }
        return found;
    }

    public void clearCalls() {
        calls.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Backend.Res res;
        Call call = null;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath().replaceAll("/{2,}", "/").replaceFirst("^/", "");
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String method = exchange.getRequestMethod().toUpperCase();
            byte[] raw = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            String body = "";
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), fields, files);
            } else {
                body = new String(raw, StandardCharsets.UTF_8);
            }
            String token = exchange.getRequestHeaders().getFirst("X-Device-Token");
            call = new Call(method, path, query, token, body, fields, files);
            calls.add(call);
            Backend.Req req = new Backend.Req("PATCH".equals(method) ? "PUT" : method, path, parseQuery(query),
                    call.json(), token, fields, files, raw);
            res = backend.handle(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Backend.Res.json(500, Backend.o("error", String.valueOf(e)));
        }
        if (call != null) call.status = res.status;
        exchange.getResponseHeaders().set("Content-Type", res.type);
        if (res.body.length == 0) {
            exchange.sendResponseHeaders(res.status, -1);
        } else {
            exchange.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body);
            }
        }
        exchange.close();
    }

    /** "ids%5B%5D=a&ids%5B%5D=b&v3=true" gives {ids:[a,b], v3:[true]}. */
    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)).replace("[]", "");
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its text fields and its file parts (those with a filename). */
    private static void parseMultipart(byte[] raw, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(raw, delimiter, headersStart);
            if (next < 0 || headersStart >= raw.length) break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(raw, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(raw, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                files.put(name, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

package com.brivora.shoto.lib.network;

import com.brivora.shoto.lib.util.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Parameters of a backend call, kept in insertion order. getBody gives them as JSON; collections,
 * arrays and maps become JSON arrays and objects, other objects their text. getParamString gives
 * the URL query form, with arrays written name%5B%5D=v once per item as SyncAPI.parameterize does.
 */
public class RequestParams {
    private final JSONObject params = new JSONObject();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            params.remove(key);
            return;
        }
        Object wrapped = JSONObject.wrap(value);
        try {
            params.put(key, wrapped != null || value == null ? wrapped : value.toString());
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    public void remove(String key) {
        params.remove(key);
    }

    public boolean has(String key) {
        return params.has(key);
    }

    public String getBody() {
        return params.toString();
    }

    public String getParamString() {
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    append(query, encode(key) + "%5B%5D", array.opt(i));
                }
            } else {
                append(query, encode(key), value);
            }
        }
        return query.toString();
    }

    private static void append(StringBuilder query, String encodedKey, Object value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encodedKey).append('=').append(encode(String.valueOf(value)));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getBody();
    }
}

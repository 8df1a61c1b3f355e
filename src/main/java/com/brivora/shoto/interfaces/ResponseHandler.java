/*
 * Base response handler whose success and failure hooks do nothing until a subclass overrides
 * them. Subclasses parse the raw response string through JsonUtil.safeJsonObject or safeJsonArray.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.lib.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseHandler {
    public void onSuccess(String response) {

    }

    public void onFailure() {

    }

    protected JSONObject parseResponseObject(String response) {
        return JsonUtil.safeJsonObject(response);
    }

    protected JSONArray parseResponseArray(String response) {
        return JsonUtil.safeJsonArray(response);
    }
}

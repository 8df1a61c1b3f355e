/*
 * Receives an invite response as a JSONObject, or a bare failure notice.
 */
package com.brivora.shoto.interfaces;

import org.json.JSONObject;

public interface InviteUserCallback {
    void gotResponse(JSONObject response);
    void onFailure();
}

/*
 * Marks a photo as external on the server with a PATCH, unless it is already the stored avatar,
 * and after a successful reply sets external to 1 and saves the photo locally.
 */
package com.brivora.shoto.threads.tasks;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;

public class PatchAvatarTask extends VoidTask {

    Photo photo;
    boolean success;

    public PatchAvatarTask(Photo photo) {
        this.success = false;
        this.photo = photo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // When the photo already is the stored avatar no request is sent and success stays false.
        if (!PreferencesUtil.getAvatarId().equals(photo.photoId)) {
            SyncAPI api = SyncAPI.getInstance();
            String patchApi = SyncAPI.getUserUrlV2("/photos/" + photo.photoId);
            RequestParams patchParams = new RequestParams();
            patchParams.put("external", true);

            Request patchRequest = new Request(patchApi, "");
            api.patch(patchRequest, patchParams);
            success = false;
            if (api.getSuccess()) {
                success = true;
                photo.external = 1;
                photo.save();
            }
        }
        return null;
    }

}

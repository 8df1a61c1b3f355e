/*
 * Uploads the assets of a Facebook share and, once every asset reports uploaded, tells the server
 * to start the Facebook album for that share. If any asset is still not uploaded after the pass, a
 * new worker with the same list and share id goes onto the upload queue, so the cycle repeats
 * until all succeed.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.threads.queues.UploadQueue;

import java.util.List;

public class UploadFacebookWorker extends UploadWorker {

    String shareId;

    public UploadFacebookWorker(List<AssetInterface> uploadList, String shareId) {
        this.uploadList = uploadList;
        this.shareId = shareId;
    }

    @Override
    public void run() {
        upload();
        Boolean finalized = true;
        for (int i = 0; i < uploadList.size(); i++) {
            if (!uploadList.get(i).uploaded()) {
                finalized = false;
                break;
            }
        }
        if (finalized) {
            SyncAPI sync = SyncAPI.getInstance();
            String url = SyncAPI.getUserUrl("/social/facebook_albums/" + shareId);
            Request request = new Request(url, "users/social/facebook_albums");
            RequestParams params = new RequestParams();
            params.put("state", "started");
            // The album id comes from the first asset, so the list must be non-empty, and all
            // assets are treated as belonging to that one album.
            params.put("album_id", uploadList.get(0).getAlbumId());
            sync.put(request, params);
        } else {
            UploadQueue.getInstance().enqueueTask(new UploadFacebookWorker(uploadList, shareId));
        }
    }

}

/*
 * Uploads a list of assets oldest first by start time, with full uploads rather than thumbnails
 * only. The list is sorted in place before uploading, so the caller's list object is reordered
 * too.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.util.ExceptionHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadAssetsWorker extends UploadWorker {

    public UploadAssetsWorker(List<AssetInterface> uploadList) {
        this.uploadList = uploadList;
    }

    /**
     * Null or empty lists are left unsorted; every asset must return a non-null getStartedAt or
     * compareTo throws.
     */
    private void sortUploadList() {
        if (uploadList != null && !uploadList.isEmpty()) {
            Collections.sort(uploadList, new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface asset, AssetInterface another) {
                    return asset.getStartedAt().compareTo(another.getStartedAt());
                }
            });
        }
    }

    @Override
    public void upload() {
        // uploadList must be non-null here, because unlike sortUploadList this loop has no null
        // check; each asset is passed 0 as its attempt count.
        int size = uploadList.size();
        for (int i = 0; i < size; i++) {
            uploadPhoto(uploadList.get(i), 0);
        }
    }

    @Override
    public void run() {
        sortUploadList();
        Boolean profile = true;
        if (profile) {
            thumbnailOnly = false;
            try {
                upload();
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

}

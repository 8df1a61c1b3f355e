/*
 * Uploads resized contact avatar images to per-contact upload URLs and flags each uploaded contact
 * as having an external avatar. seed collects the contact ids that have upload URLs, and upload
 * walks them. For each contact without an external avatar that has a source image, it makes sure
 * the resized files exist, uploads the thumbnail (and the medium image when thumbnailOnly is
 * false), and tries at most three times. Resized files live in a per-user, per-contact directory
 * that the path helpers create on demand, and the whole run is skipped in background.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class UploadContactImageWorker extends BatchWorker {

    String name = "UPLOADCONTACTIMAGEWORKER";

    /**
     * Nothing in this class sets it false, so here only the thumbnail is checked and uploaded.
     */
    Boolean thumbnailOnly = true;

    /**
     * Contact id to the path of the source image that resizing reads from.
     */
    Map<String, String> contactImageMap;

    /**
     * Contact id to a JSON object holding the thumbnail and medium upload URLs; its keys decide
     * which contacts are processed.
     */
    Map<String, JSONObject> contactUploadMap;

    List<String> uploadContactIds;

    public UploadContactImageWorker(Map<String, String> contactImageMap, Map<String, JSONObject> contactUploadMap) {
        this.contactImageMap = contactImageMap;
        this.contactUploadMap = contactUploadMap;
    }

    /**
     * Builds the directory path and creates the directories if they are missing; if building the
     * path throws, the error is reported and the initial empty string is returned.
     */
    public static String getResizedBasePath(String contactId) {
        String imagePath = "";
        try {
            imagePath = FileUtil.getBasePath() + "/Users/" + Constants.user_id() + "/Contacts/" + contactId;
            File file = new File(imagePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return imagePath;
    }

    public static String getThumbnailPath(String contactId) {
        return getResizedBasePath(contactId) + "/thumbnail.jpg";
    }

    public static String getMediumPath(String contactId) {
        return getResizedBasePath(contactId) + "/medium.jpg";
    }

    public static String getLargePath(String contactId) {
        return getResizedBasePath(contactId) + "/large.jpg";
    }

    @Override
    public void seed() {
        uploadContactIds = new ArrayList<String>();
        if (contactUploadMap != null && !contactUploadMap.isEmpty()) {
            uploadContactIds.addAll(contactUploadMap.keySet());
        }
    }

    protected void checkPhoto(String contactId, String path) {
        File thumbnailFile = new File(getThumbnailPath(contactId));
        File mediumFile = new File(getMediumPath(contactId));
        // Resizing runs, synchronously on this thread, when the thumbnail is missing, or when
        // medium uploads are wanted and the medium file is missing.
        if (!thumbnailFile.exists() || (!thumbnailOnly && !mediumFile.exists())) {
            ContactImageResizeWorker resizeWorker = new ContactImageResizeWorker(contactId, path);
            resizeWorker.run();
        }
    }

    protected Boolean uploadThumbnail(String contactId, String url) throws Exception {
        String photo = getThumbnailPath(contactId);
        FileBarrier.checkWriting(photo);
        File file = new File(photo);
        Boolean uploaded = false;
        // A missing, non-regular or empty file is skipped and counts as not uploaded. The local
        // file is deleted only after a successful upload, so a later checkPhoto call regenerates
        // it.
        if (file.exists() && file.isFile() && file.length() != 0) {
            InputStream istream = new FileInputStream(file);
            try {
                byte[] bytes = IOUtils.toByteArray(istream);
                SyncAPI sync = SyncAPI.getInstance();
                sync.uploadImage(url, bytes);
                uploaded = sync.getSuccess();
                if (uploaded) {
                    file.delete();
                }
            } finally {
                istream.close();
            }
        }
        return uploaded;
    }

    protected Boolean uploadMedium(String contactId, String url) throws IOException {
        String photo = getMediumPath(contactId);
        FileBarrier.checkWriting(photo);
        File file = new File(photo);
        Boolean uploaded = false;
        if (file.exists() && file.isFile() && file.length() != 0) {
            InputStream istream = new FileInputStream(file);
            try {
                byte[] bytes = IOUtils.toByteArray(istream);
                SyncAPI sync = SyncAPI.getInstance();
                sync.uploadImage(url, bytes);
                uploaded = sync.getSuccess();
                if (uploaded) {
                    file.delete();
                }
            } finally {
                istream.close();
            }
        }
        return uploaded;
    }

    public void upload() {
        for (int i = 0; i < uploadContactIds.size(); i++) {
            uploadContactImage(uploadContactIds.get(i), 0);
        }
    }

    /**
     * attempts counts this call: starting from 0, the attempts != 3 check allows calls 1, 2 and 3,
     * so each contact gets at most three tries.
     */
    public void uploadContactImage(String id, int attempts) {
        attempts += 1;
        Contact contact = Contact.searchById(id);
        // Contacts already flagged as having an external avatar are skipped without any upload.
        if (contact.avatarExternal != 1) {
            if (contactImageMap.containsKey(id)) {
                if (checkUrl(id)) {
                    Boolean uploaded = false;
                    try {
                        // getString throws if either URL key is absent; that is caught below,
                        // counts as a failed attempt and leads to a retry.
                        String thumbnailUrl = contactUploadMap.get(id).getString("thumbnail");
                        String mediumUrl = contactUploadMap.get(id).getString("medium");
                        checkPhoto(id, contactImageMap.get(id));
                        uploaded = uploadThumbnail(id, thumbnailUrl);
                        if (!thumbnailOnly) {
                            Boolean secondUploaded = uploadMedium(id, mediumUrl);
                            // When both images are required, success needs both; if only the
                            // thumbnail succeeded, its file was already deleted and is regenerated
                            // on the retry.
                            uploaded = uploaded && secondUploaded;
                        }
                        markAsUploaded(contact, uploaded);
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                        uploaded = false;
                    }
                    if (!uploaded && (attempts != 3)) {
                        uploadContactImage(id, attempts);
                    }
                }
            }
        }
    }

    /**
     * The avatar_external flag is sent through a background model update, and this method does not
     * wait for it to finish.
     */
    public void markAsUploaded(Contact contact, Boolean uploaded) {
        if (contact != null && uploaded) {
            RequestParams params = new RequestParams();
            params.put("avatar_external", true);
            ModelUpdaterTask updaterTask = new ModelUpdaterTask(contact, params);
            updaterTask.executeBackground();
        }
    }

    public boolean checkUrl(String id) {
        return contactUploadMap.containsKey(id) ? true : false;
    }

    @Override
    public void run() {
        // In background nothing runs, not even seeding, and this worker does not reschedule
        // itself.
        if (!Util.inBackground()) {
            seed();
            upload();
        }
    }

}

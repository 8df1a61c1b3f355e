/*
 * Variant of the all-photos grid that shows only the current user's active photos and videos whose
 * ids appear in wallpaper-downloaded notifications. It registers with the host as its themes
 * listener, not its all-photos listener. Its view registers on the default EventBus when created,
 * and the fragment unregisters in onDestroy.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.brivora.shoto.UserProfileSharePhotosActivity;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FriendProfileSharePhotosThemesFragment extends FriendProfileSharePhotosAllPhotosFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        EventBus.getDefault().register(this);
        // rootView is set by the superclass call, so it can be returned after registering.
        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    protected void setPhotosListener(Context context) {
        if (context instanceof UserProfileSharePhotosActivity) {
            ((UserProfileSharePhotosActivity) context).setThemesListener(this);
        }
    }

    @Override
    protected void loadAssets() {
        // Every notification of the wallpaper-downloaded kind is read, with no filter on user.
        List<Notification> notifications = new Select().from(Notification.class)
                                                       .where("Kind = ?", States.notificationType.wallpaper_downloaded.value())
                                                       .execute();
        Set<String> wallpaperPhotoId = new HashSet<>();

        for (Notification n : notifications) {
            try {
                JSONObject obj = JsonUtil.safeJsonObject(n.message);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String curr = iterator.next();
                    // Every value in the message JSON is collected as an id, whatever its key. A
                    // message with two keys adds two ids, and the set drops duplicates across
                    // notifications.
                    wallpaperPhotoId.add(obj.getString(curr));
                }
            } catch (Exception e) {
                // A message that fails to parse or read is reported and skipped, and the remaining
                // notifications still contribute ids.
                ExceptionHandler.sendException(e);
            }
        }
        // The same id set is matched against PhotoId and against VideoId, limited to the current
        // user's active rows. The results are appended to assetsData, which getData has already
        // cleared.
        List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", "UserId = '" + Constants.user_id() + "' AND " + "Status = '" + States.status.active.value() + "'",
                                                        new ModelUtil.ParamsList(wallpaperPhotoId));
        List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", "UserId = '" + Constants.user_id() + "' AND " + "Status = '" + States.status.active.value() + "'",
                                                    new ModelUtil.ParamsList(wallpaperPhotoId));
        assetsData.addAll(photos);
        assetsData.addAll(videos);
    }
}

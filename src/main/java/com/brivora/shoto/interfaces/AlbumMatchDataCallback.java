/*
 * Reports one of three outcomes of an album-match load: a data set, an empty result, or a wait for
 * refresh.
 */
package com.brivora.shoto.interfaces;

import com.activeandroid.Model;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;

import java.util.List;

public interface AlbumMatchDataCallback {
    /**
     * Seven lists arrive in one call, and several share a type (two Model lists, two Notification
     * lists, two Album lists). Argument order is therefore the only thing that tells them apart.
     */
    void onDataSet(List<Model> models, List<Model> modelList, List<Notification> notifications,
                   List<Album> recentlySwapPhotos, List<Album> swapPhotos, List<Notification> unreadNotifications, List<String> headerTitle);
    void onEmptyDataSet();
    void onRefreshAwaited();
}

/*
 * Looks up active likes and comments for a batch of photos and groups them by photo id. It also
 * hides albums or trips by running status-change tasks on an immediate executor. Both photo
 * queries follow one pattern: gather each photo's id, search the model table for rows whose
 * PhotoId is among them and whose Status is 'active', then put each row into a HashArrayList keyed
 * by its photoId.
 */
package com.brivora.shoto.lib.util;

import android.content.Context;

import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.tasks.AlbumStatusImmediateTask;
import com.brivora.shoto.threads.tasks.TripStatusImmediateTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumUtil {
    /**
     * The context is passed as a WeakReference, so the queued task doesn't keep it alive. The task
     * is given the hidden status to apply to the album.
     */
    public static void hideAlbum(Context ctx, Album album){
        AlbumStatusImmediateTask task = new AlbumStatusImmediateTask(new WeakReference<Context>(ctx), album, States.status.hidden);
        task.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
    }

    /**
     * Same as hideAlbum, but builds a trip status task.
     */
    public static void hideTrip(Context ctx, Trip trip){
        TripStatusImmediateTask task = new TripStatusImmediateTask(new WeakReference<Context>(ctx), trip, States.status.hidden);
        task.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
    }

    public static HashArrayList<String, Like> getLikes(List<Photo> photos){
        String[] s = new String[photos.size()];
        for (int i=0; i<photos.size(); i++){
            s[i] = photos.get(i).photoId;
        }

        HashArrayList<String, Like> likes = new HashArrayList<>();
        // One search covers all the ids gathered above, rather than one query per photo.
        for(Like l: ModelUtil.searchIn(Like.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(s))){
            likes.put(l.photoId, l);
        }
        return likes;
    }

    public static HashArrayList<String, PhotoComment> getComments(List<Photo> photos){
        String[] s = new String[photos.size()];
        for (int i=0; i<photos.size(); i++){
            s[i] = photos.get(i).photoId;
        }

        HashArrayList<String, PhotoComment> comments = new HashArrayList<>();
        List<PhotoComment> commentList = ModelUtil.searchIn(PhotoComment.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(s));

        // sort by start date, newest first
        Collections.sort(commentList, new Comparator<PhotoComment>() {
            @Override
            public int compare(PhotoComment lhs, PhotoComment rhs) {
                // The arguments are swapped, comparing rhs against lhs, which reverses natural
                // order. Later startedAt values therefore come first, and comments are put into
                // the map newest first.
                return rhs.startedAt.compareTo(lhs.startedAt);
            }
        });


        for(PhotoComment c: commentList){
            comments.put(c.photoId, c);
        }
        return comments;
    }
}

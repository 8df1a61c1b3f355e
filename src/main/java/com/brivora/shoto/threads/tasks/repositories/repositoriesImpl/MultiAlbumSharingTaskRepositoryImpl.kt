/*
 * Fetches the current user's active photos and videos whose AlbumId is in the given set. It passes
 * ModelUtil.searchIn the column, a fixed status and user filter, and the ids.
 */
package com.brivora.shoto.threads.tasks.repositories.repositoriesImpl

import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video
import com.brivora.shoto.threads.tasks.repositories.MultiAlbumSharingTaskRepository

class MultiAlbumSharingTaskRepositoryImpl : MultiAlbumSharingTaskRepository {

    override fun getPhotos(albumIds: Set<String>): List<Photo> {
        // Status and user id are concatenated into the filter text; only the album ids go in as a
        // parameter list.
        return ModelUtil.searchIn(Photo::class.java, "AlbumId", "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", ModelUtil.ParamsList(albumIds))
    }

    override fun getVideos(albumIds: Set<String>): List<Video> {
        return ModelUtil.searchIn(Video::class.java, "AlbumId", "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", ModelUtil.ParamsList(albumIds))
    }

}

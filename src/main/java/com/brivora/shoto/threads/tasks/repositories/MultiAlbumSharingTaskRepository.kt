/*
 * Declares lookups of photos and videos whose AlbumId is in a given set of album ids.
 */
package com.brivora.shoto.threads.tasks.repositories

import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video

interface MultiAlbumSharingTaskRepository {

    fun getPhotos(albumIds: Set<String>): List<Photo>
    fun getVideos(albumIds: Set<String>): List<Video>
}

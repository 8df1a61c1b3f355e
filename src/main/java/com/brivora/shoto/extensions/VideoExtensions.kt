/*
 * Wraps Video.searchById in an RxJava Observable, so the lookup runs again at each subscription.
 */
package com.brivora.shoto.extensions

import com.brivora.shoto.models.Video
import io.reactivex.Observable

object VideoExtensions {
    fun getRxVideoById(videoId:String): Observable<Video?> {
        return Observable.fromCallable {
            Video.searchById(videoId)
        }
    }
}

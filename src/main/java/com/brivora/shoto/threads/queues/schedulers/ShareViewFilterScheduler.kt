/*
 * Exposes an RxJava Scheduler that runs work on the executor from
 * MapThumbnailParallelExecutor.getExecutor().
 */
package com.brivora.shoto.threads.queues.schedulers

import com.brivora.shoto.threads.queues.executors.MapThumbnailParallelExecutor

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object ShareViewFilterScheduler {
    val scheduler: Scheduler = Schedulers.from(MapThumbnailParallelExecutor.getExecutor())
}

package com.brivora.shoto.demo

import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import java.util.concurrent.Executors

object TestShareProgressView {
    val shareIdList = arrayListOf("1", "2", "3")
    private var currentId = 0

    // Max number of threads
    private var executor = Executors.newFixedThreadPool(5)

    /**
     * Runs start on the pool, which takes the id at currentId and moves currentId forward so the
     * next run uses the next id in shareIdList.
     */
    fun runTest() {
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg params: Any?): Any? {
                start()
                return null
            }
        }.executeOnExecutor(executor)
    }

    private fun start() {
        val shareId = synchronized(this) { shareIdList[currentId++] }
        ShotoSnackBarUtil.enqueueShareProgress(shareId)
        Thread.sleep(1000)
        val totalCount = 5
        // Sends five progress updates one second apart. Each is (totalCount - i) of
        // totalCount, rounded to a whole percent.
        for (i in 4 downTo 0) {
            ShotoSnackBarUtil.enqueueSharingPercentage(
                shareId,
                Math.round((totalCount - i).toFloat() / totalCount * 100f),
                (totalCount - i),
                totalCount
            )
            Thread.sleep(1000)
        }
        ShotoSnackBarUtil.enqueueSharingSuccess(shareId, true)
        Thread.sleep(1000)
    }
}

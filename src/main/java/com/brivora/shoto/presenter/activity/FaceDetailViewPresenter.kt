/*
 * Loads face data off the main thread with RxJava and delivers results on the main thread. One
 * path passes a group's faces to a caller-supplied callback, and the other posts the data
 * provider's result into mainAsyncLiveData for observers. Each subscription is kept in the
 * inherited disposableList, tying it to the base presenter.
 */
package com.brivora.shoto.presenter.activity

import androidx.lifecycle.MutableLiveData
import com.activeandroid.query.Select
import com.brivora.shoto.models.Face
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.pojo.faceDetailView.AsyncInputLoaderData
import com.brivora.shoto.pojo.faceDetailView.AsyncOutputLoaderData
import com.brivora.shoto.presenter.BaseLifecyclePresenter
import com.brivora.shoto.presenter.FaceDetailViewDataProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FaceDetailViewPresenter : BaseLifecyclePresenter() {
    private val mainDataProvider: FaceDetailViewDataProvider = FaceDetailViewDataProvider()

    val mainAsyncLiveData = MutableLiveData<ResultData<AsyncOutputLoaderData>>()


    /**
     * On error the callback receives null, so a caller can tell a failed query from an empty list;
     * the default callback ignores the result.
     */
    fun getAllFacesAsync(groupId: String, onFacesLoaded: (List<Face>?) -> Unit = {}) {
        val listDisposable = Single.fromCallable { getAllFaces(groupId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ faces ->
                    onFacesLoaded(faces)
                }, {
                    onFacesLoaded(null)
                })
        disposableList.add(listDisposable)
    }

    private fun getAllFaces(groupId: String): List<Face> {
        // Returns Face rows whose GroupId column equals groupId, passed as a bound argument rather
        // than joined into the SQL.
        return Select().from(Face::class.java).where("GroupId = ?", groupId).execute()
    }

    fun getDataAsync(inputLoaderData: AsyncInputLoaderData) {
        val listDisposable = Single.fromCallable { mainDataProvider.getData(inputLoaderData) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: ResultData<AsyncOutputLoaderData> ->
                    mainAsyncLiveData.value = result
                }, {
                    // A failure still posts a ResultData, with null content, so observers get an
                    // update either way; assigning value directly works because observeOn puts
                    // this on the main thread.
                    mainAsyncLiveData.value = ResultData(null);
                })
        disposableList.add(listDisposable)
    }
}

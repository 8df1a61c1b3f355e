/*
 * Gives the video player a playable Uri through uriLiveData and decides when hidden content must
 * be verified again. Encrypted videos are served by a DecryptVideoServer and played from a local
 * http address. Other videos are looked up by id on an io thread and mapped to a Uri on the main
 * thread. The screen calls getData, then passes on onPause, onResume and back presses, which set
 * the shared GlobalCache authentication flag.
 */
package com.brivora.shoto.viewModels

import android.content.Context
import android.net.Uri

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.brivora.shoto.extensions.VideoExtensions.getRxVideoById
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback
import com.brivora.shoto.lib.DecryptVideoServer
import com.brivora.shoto.lib.VideoActivityData
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.repository.VideoPlayerRepository
import com.brivora.shoto.views.hidephoto.VerifyHiddenPatternDialog
import com.brivora.shoto.views.hidephoto.VerifyHiddenPinDialog
import com.brivora.shoto.views.images.BaseImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

class ExoplayerViewModel : ViewModel() {
    /**
     * On failure a ResultData holding null is posted, so observers must handle an empty result.
     */
    val uriLiveData = MutableLiveData<ResultData<Uri>>()
    private val repository = VideoPlayerRepository()
    private val disposables = ArrayList<Disposable>()
    private var encryptServer: DecryptVideoServer? = null
    private var videoActivityData: VideoActivityData? = null
    private var wasPaused: Boolean = false

    fun getData(context: Context, videoActivityData: VideoActivityData) {
        this.videoActivityData = videoActivityData

        if (videoActivityData.isEncrypted) {
            playEncryptedVideo(context, videoActivityData)
        } else {
            // videoId must be non-null for unencrypted videos; the !! throws before any
            // subscription starts.
            val disposable = getRxVideoById(videoActivityData.videoId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ video ->
                    if (video == null) {
                        // No stored video matches the id, so the Uri is built from the file name
                        // alone.
                        uriLiveData.value = ResultData(
                            repository.getVideoUriPath(
                                videoActivityData.videoName
                            )
                        )
                    } else {
                        uriLiveData.value = ResultData(
                            repository.getVideoUri(
                                video,
                                BaseImageView.size.medium
                            )
                        )
                    }
                }, {
                    uriLiveData.value = ResultData(null)
                })
            // Held so onCleared can dispose it if the ViewModel ends before the lookup finishes.
            disposables.add(disposable)
        }
    }

    private fun playEncryptedVideo(context: Context, videoActivityData: VideoActivityData) {
        try {
            // The server is created once per ViewModel and reused on later getData calls.
            if (encryptServer == null) {
                encryptServer = DecryptVideoServer(
                    9990, context,
                    videoActivityData.videoName
                )
            }
            val uri = Uri.parse("http://localhost:" + encryptServer?.listeningPort)
            uriLiveData.value = ResultData(uri)
        } catch (e: IOException) {
            // If the server fails to start, the exception is reported and an empty result is
            // posted instead of crashing.
            ExceptionHandler.sendException(e)
            uriLiveData.value = ResultData(null)
        }
    }

    override fun onCleared() {
        super.onCleared()

        disposables.forEach {
            it.dispose()
        }
        // The decrypting server holds its fixed port until stopped; the next hidden video needs it.
        encryptServer?.stop()
    }

    fun onResume(context: Context, callback: HiddenPhotosVerificationCallback) {

        // wasPaused is false only until the first onResume, so the first resume never prompts.
        // Every later resume prompts when not authenticated and no verification is already
        // showing.
        if (wasPaused) {
            if (!GlobalCache.getInstance().isAuthenticated && !GlobalCache.getInstance().isShowingHiddenVerification) {
                // Type 1 asks for a PIN and type 2 for a pattern; any other value shows no dialog.
                if (PreferencesUtil.getHiddenProtectedType() == 1) {
                    VerifyHiddenPinDialog(context, callback, false).slideUp()
                } else if (PreferencesUtil.getHiddenProtectedType() == 2) {
                    VerifyHiddenPatternDialog(context, callback, false).slideUp()
                }
            }
        }
        wasPaused = true
    }

    fun onPause() {
        wasPaused = true
        if (videoActivityData != null) {
            if (videoActivityData!!.isEncrypted) {
                // Leaving an encrypted video drops authentication, which makes the next onResume
                // ask for verification.
                GlobalCache.getInstance().isAuthenticated = false
            }
        }
    }

    fun handleOnBackPress(videoActivityData: VideoActivityData?) {
        if (videoActivityData != null) {
            if (videoActivityData.isEncrypted) {
                // Backing out keeps authentication and stops the decrypting server at once.
                GlobalCache.getInstance().isAuthenticated = true
                encryptServer?.stop()
            }
        }
    }
}

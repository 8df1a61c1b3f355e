/*
 * Plays one video whose Uri is resolved asynchronously by ExoplayerViewModel. onCreate unwraps
 * VideoActivityData from the intent extras, builds the player and data source factory, registers
 * the observers and only then asks the view model for data. When uriLiveData delivers a Uri it is
 * wrapped in a progressive media source and played. A null Uri shows a toast and closes the
 * screen. The playback position goes into the saved state bundle and is sought back on restore,
 * and the player is released in onDestroy.
 */
package com.brivora.shoto

import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback
import com.brivora.shoto.lib.BundleUnwrapper
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.VideoActivityData
import com.brivora.shoto.lib.util.ToastUtil
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.viewModels.ExoplayerViewModel
import com.brivora.shoto.viewModels.ShotoViewModelFactory

class ExoPlayerActivity : AbstractAppCompatActivity() {

    /**
     * These lateinit fields are assigned in onCreate; touching them earlier throws.
     */
    private lateinit var exoPlayer: SimpleExoPlayer
    private lateinit var viewModel: ExoplayerViewModel
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    private lateinit var hiddenPhotosCallback: HiddenPhotosVerificationCallback
    /**
     * Null when the extras carry no usable data, in which case getData closes the screen.
     */
    private var videoActivityData: VideoActivityData? = null
    private lateinit var exoplayerListener: Player.EventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        videoActivityData = BundleUnwrapper.getDataForExoplayer(intent.extras)
        viewModel = ViewModelProviders.of(this, ShotoViewModelFactory(application)).get(
            ExoplayerViewModel::class.java
        )
        // Must precede setListeners, which adds a listener to exoPlayer and whose observer uses
        // dataSourceFactory.
        preparePlayer()
        setListeners()
        getData(videoActivityData)

    }

    private fun preparePlayer() {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        val playerView = findViewById<SimpleExoPlayerView>(R.id.playerView)
        playerView.setPlayer(exoPlayer)
        // The package name serves as the user-agent string for the data sources.
        dataSourceFactory = DefaultDataSourceFactory(this, packageName)
    }

    private fun setListeners() {
        // Tied to this activity's lifecycle, so results reach the observer only while it is
        // active.
        viewModel.uriLiveData.observe(this, Observer<ResultData<Uri>> {
            val uri = it.data
            uri?.let {
                val mediaSource =
                    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                // Keeps the position a restored screen has already sought to.
                exoPlayer.prepare(mediaSource, false, false)
                exoPlayer.playWhenReady = true
            } ?: run {
                ToastUtil.makeShortToast(Util.getString(R.string.unable_to_open))
                finish()
            }
        })

        // Handed to the view model on every resume; only an exited verification acts, closing the
        // player.
        hiddenPhotosCallback = object : HiddenPhotosVerificationCallback{
            override fun onVerificationSuccess() {}

            override fun onVerificationExited() {
                finish()
            }

            override fun onVerificationError() {}
        }

        // Kept in a field so the same instance can be removed in onDestroy.
        exoplayerListener = object : Player.EventListener {
            override fun onPlayerError(error: ExoPlaybackException) {

            }
        }

        exoPlayer.addListener(exoplayerListener)
    }

    private fun getData(videoActivityData: VideoActivityData?) {
        videoActivityData?.let {
            viewModel.getData(this, it)
        } ?: run {
            finish()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Saved in milliseconds under "Position", the key onRestoreInstanceState reads back;
        // playback pauses after saving.
        savedInstanceState.putLong("Position", exoPlayer.contentPosition)
        exoPlayer.playWhenReady = false
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, so exoPlayer exists; a missing key yields 0, restarting from the
        // beginning.
        exoPlayer.playWhenReady = true
        val time = savedInstanceState.getLong("Position")
        exoPlayer.seekTo(time)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume(this, hiddenPhotosCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detach the listener before release so no callbacks reach a released player.
        exoPlayer.removeListener(exoplayerListener)
        exoPlayer.release()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and may pass null data.
        viewModel.handleOnBackPress(videoActivityData)
    }

    fun getLayout(): Int {
        return R.layout.activity_exoplayer
    }
}

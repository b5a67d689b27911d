// Stand-in for the dueeeke video player (com.dueeeke), a renderer that no registry serves: no video
// is decoded or drawn. It keeps the URL, the state and the position, which runs on while playing;
// start resumes from the ProgressManager and release hands the position back to it. See README.md.
package com.dueeeke.videoplayer.player

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.dueeeke.videoplayer.controller.MediaPlayerControl

class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), MediaPlayerControl {

    enum class State { IDLE, PLAYING, PAUSED }

    var state = State.IDLE
        private set
    var url: String? = null
        private set
    private var progressManager: ProgressManager? = null
    private var position = 0L
    private var playingSince = 0L

    /** The position in milliseconds. */
    val currentPosition: Long
        get() = if (state == State.PLAYING) position + SystemClock.uptimeMillis() - playingSince else position

    fun setVideoController(controller: View) {
        addView(controller)
    }

    fun setProgressManager(progressManager: ProgressManager) {
        this.progressManager = progressManager
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun start() {
        position = progressManager?.getSavedProgress(url) ?: 0
        play()
    }

    fun pause() {
        if (state == State.PLAYING) {
            position = currentPosition
            state = State.PAUSED
        }
    }

    fun resume() {
        if (state == State.PAUSED) play()
    }

    fun release() {
        if (state != State.IDLE) {
            progressManager?.saveProgress(url, currentPosition)
            state = State.IDLE
        }
    }

    /** Not full screen, so back is left to the activity. */
    fun onBackPressed() = false

    private fun play() {
        playingSince = SystemClock.uptimeMillis()
        state = State.PLAYING
    }
}

// Stand-in for the dueeeke video player (com.dueeeke): the controller over the player, here only
// the title of what plays.
package com.dueeeke.videocontroller

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.dueeeke.videoplayer.controller.MediaPlayerControl

class StandardVideoController<T : MediaPlayerControl>(context: Context) : FrameLayout(context) {
    private val title = TextView(context).apply {
        setTextColor(Color.WHITE)
        setPadding(24, 24, 24, 24)
    }

    init {
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun setTitle(title: String) {
        this.title.text = title
    }
}

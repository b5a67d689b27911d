// Stand-in for the DToast library (com.dovar.dtoast), which no registry serves: it hands on to
// android.widget.Toast. See README.md.
package com.dovar.dtoast

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import me.leefeng.beida.R

class DToast private constructor(private val context: Context) {
    /** The default view is a text view, tv_content_default. */
    var view: View = TextView(context).apply {
        id = R.id.tv_content_default
        setPadding(32, 16, 32, 16)
    }
        private set
    private var gravity = Gravity.BOTTOM
    private var xOffset = 0
    private var yOffset = 0

    fun setView(view: View): DToast {
        this.view = view
        return this
    }

    fun setGravity(gravity: Int): DToast = setGravity(gravity, 0, 0)

    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int): DToast {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
        return this
    }

    @Suppress("DEPRECATION")
    fun show() {
        Toast(context).also {
            it.view = view
            it.duration = Toast.LENGTH_SHORT
            it.setGravity(gravity, xOffset, yOffset)
        }.show()
    }

    companion object {
        fun make(context: Context) = DToast(context)
    }
}

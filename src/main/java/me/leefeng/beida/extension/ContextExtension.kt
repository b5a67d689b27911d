package me.leefeng.beida.extension

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dovar.dtoast.DToast
import me.leefeng.beida.R

fun Context.showSuccess(msg: String) {
    showToast(msg)
}

fun Context.showInfo(msg: String) {
    // Replaces the icon with the info drawable. showSuccess keeps the layout's own icon.
    showToast(msg, R.drawable.toast_info)
}

/**
 * The app's toast: the toast layout with msg, and icon in place of its own icon when given. Each
 * call inflates a new view, so toasts never share a view.
 */
fun Context.showToast(msg: String, icon: Int? = null) {
    val toast = DToast.make(this).setView(View.inflate(this, R.layout.toast, null))
    icon?.let { toast.view.findViewById<ImageView>(R.id.toast_iv).setImageResource(it) }
    toast.view.findViewById<TextView>(R.id.taost_tv).text = msg
    toast.setGravity(Gravity.CENTER_VERTICAL)
        .show()
}

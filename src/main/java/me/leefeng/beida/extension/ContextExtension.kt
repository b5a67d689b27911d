package me.leefeng.beida.extension

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dovar.dtoast.DToast
import me.leefeng.beida.R

fun Context.showSuccess(msg: String) {
    // Each call inflates a new view, so toasts never share a view.
    val toast = DToast.make(this).setView(View.inflate(this, R.layout.toast, null))
    toast.view.findViewById<TextView>(R.id.taost_tv).text = msg
        toast.setGravity(Gravity.CENTER_VERTICAL)
        .show()
}

fun Context.showInfo(msg: String) {
    val toast = DToast.make(this).setView(View.inflate(this, R.layout.toast, null))
    // Replaces the icon with the info drawable. showSuccess keeps the layout's own icon.
    toast.view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
    toast.view.findViewById<TextView>(R.id.taost_tv).text = msg
    toast.setGravity(Gravity.CENTER_VERTICAL)
        .show()
}

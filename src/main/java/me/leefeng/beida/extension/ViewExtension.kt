/*
 * View helpers: Glide image loading with a placeholder and cross-fade, visibility toggles that
 * skip the assignment when the state already matches, a silent RadioGroup check, and hiding the
 * soft keyboard from an EditText.
 */
package me.leefeng.beida.extension

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import me.leefeng.beida.R

fun ImageView.load(url: String, holder: Int = R.drawable.home_holder) {
    Glide.with(context).load(url).placeholder(holder).transition(
        DrawableTransitionOptions.withCrossFade()
    ).into(this)
}

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.visibleOrGone(visible: Boolean): Boolean {
    if (visible && visibility != View.VISIBLE) {
        visible()
    } else if (!visible && visibility != View.GONE) {
        gone()
    }
    // Returns the requested flag so callers can branch on it in the same expression.
    return visible
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * Unlike gone and visible, this assigns even when the view is already invisible.
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}


/**
 *  Checks the given button without notifying the listener, then restores the listener
 * */
fun RadioGroup.checkChange(resId: Int, listener: RadioGroup.OnCheckedChangeListener) {
    // Detaching first keeps check() from firing the listener; the listener passed in is installed
    // afterwards, replacing whatever was set before.
    setOnCheckedChangeListener(null)
    check(resId)
    setOnCheckedChangeListener(listener)
}

/**
 *  EditText取消 输入法
 * */
 fun EditText.dismissInputBoard() {
    this.requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)

}

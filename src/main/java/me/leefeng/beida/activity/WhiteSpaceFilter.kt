package me.leefeng.beida.activity

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils

/**
 * Rejects input that is only whitespace unless spaces are enabled. Other text passes through
 * untrimmed.
 */
class WhiteSpaceFilter : InputFilter {
    private var enable = false

    var isAddText = false

    fun setSpaceEnable(enbale: Boolean) {
        enable = enbale
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        // A deletion has an empty source (start == end), so this is false.
        isAddText = start != end
        // Code points up to 32 (space and control characters) count as blank, as in String.trim.
        // For example, "  " becomes "" when disabled, while " a " is kept as it is.
        if (TextUtils.isEmpty(source.toString().trim { it <= ' ' }) && !enable) {
            return ""
        }
        return source
    }
}

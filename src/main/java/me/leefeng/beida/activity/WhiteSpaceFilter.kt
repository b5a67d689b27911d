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
        var i = 0
        var i2 = source.toString().length - 1
        var z = false
        while (i <= i2) {
            val charSequence = source.toString()
            val c = charSequence[if (z) i2 else i]

            val z2: Boolean
            // Code points up to 32 (space and control characters) count as blank, as in
            // String.trim.
            z2 = c.toInt() <= 32
            if (!z) {
                if (!z2) {
                    z = true
                } else {
                    i++
                }
            } else if (!z2) {
                break
            } else {
                i2--
            }
        }
        // For example, "  " becomes "" when disabled, while " a " is kept as it is.
        if (TextUtils.isEmpty(source.toString().subSequence(i, i2 + 1).toString()) && !enable) {
            return ""
        }
        return source
    }
}

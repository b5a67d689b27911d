/*
 * Formats a phone EditText into groups of 3, 4 and 4 separated by spaces, as in "138 1234 5678",
 * while keeping the cursor in the right place. Each afterTextChanged strips the spaces, rebuilds
 * the spaced text according to how many characters remain, then writes it back with setText and
 * restores the selection. Because setText triggers the watcher again, shouldStopChange makes that
 * nested pass do nothing. The filter is switched on around the rewrite, and its isAddText flag
 * separates typing from deleting, which decides how the cursor shifts. changed learns whether the
 * text is a complete 13-character number.
 */
package me.leefeng.beida.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MyTextWatcher(val filter: WhiteSpaceFilter, val editText: EditText, val changed: (Boolean) -> Unit) : TextWatcher {
    /**
     * Set just before each setText; the nested call that setText causes sees it, clears it and
     * skips formatting.
     */
    var shouldStopChange = false
    var whiteSpace = " "
    override fun afterTextChanged(s: Editable) {
        // 13 characters means 11 digits plus two spaces; this is reported on every pass, including
        // the nested one.
        changed.invoke(s.toString().length == 13)
        if (shouldStopChange) {
            shouldStopChange = false
        } else {
            filter.setSpaceEnable(true)
            // Length counts characters without spaces, so the grouping below depends on digits
            // alone.
            val digits = s.toString().trim { it <= ' ' }.replace(whiteSpace.toRegex(), "")
            val length = digits.length
            var selectionStart = editText.selectionStart
            val sb = StringBuilder()
            when (length) {
                in 0..3 -> {
                    // Up to three characters need no space, and the cursor is only clamped.
                    shouldStopChange = true
                    if (selectionStart > digits.length) {
                        selectionStart = digits.length
                    }
                    editText.setText(digits)
                    editText.setSelection(selectionStart)
                }
                in 4..7 -> {
                    // A space follows the third character, so "1381" becomes "138 1".
                    digits.forEachIndexed { i, char ->
                        sb.append(char)
                        if (i == 2) {
                            sb.append(whiteSpace)
                        }
                    }
                    shouldStopChange = true
                    //这里是为了产生正确的光标而创造的
                    when {
                        length == 4 -> {
                            if (filter.isAddText) {
                                // Typing the fourth digit adds a space before the cursor, so the
                                // cursor moves from 4 to 5 in "138 1".
                                selectionStart++
                            }
                        }
                        length == 7 -> {
                            if (filter.isAddText) {
                            } else {
                            }
                        }

                    }
                    // The cursor is clamped so setSelection stays within the new text.
                    if (selectionStart > sb.length) {
                        selectionStart = sb.length
                    }
                    editText.setText(sb.toString())
                    editText.setSelection(selectionStart)
                }
                in 8..11 -> {
                    // Spaces follow the third and seventh characters, so "13812345" becomes "138
                    // 1234 5".
                    digits.forEachIndexed { i, char ->
                        sb.append(char)
                        if (i == 2 || i == 6) {
                            sb.append(whiteSpace)
                        }
                    }
                    when {
                        length == 8 -> {
                            if (filter.isAddText) {
                                // Typing the eighth digit at the end turns "138 12345" into "138
                                // 1234 5", so the cursor moves from 9 to 10.
                                when (selectionStart) {
                                    4 -> selectionStart++
                                    9 -> selectionStart++
                                }
                            }
                        }
                        length == 11 -> {
                            if (filter.isAddText) {

                            } else {
                                // A cursor inside the first group has no space before it and stays
                                // where it is.
                                if (selectionStart > 3) {
                                    when {
                                        // Two spaces lie before positions past 8, so the cursor
                                        // moves by two there and by one before that. At 8 it moves
                                        // only if the text had no spaces: a deleted space leaves it.
                                        selectionStart < 8 -> selectionStart++
                                        selectionStart > 8 || !s.contains(whiteSpace) -> selectionStart += 2
                                    }
                                }
                            }
                        }
                    }
                    if (selectionStart > sb.length) {
                        selectionStart = sb.length
                    }
                    // Set before the setText call below so the nested pass is skipped.
                    shouldStopChange = true
                    editText.setText(sb.toString())
                    editText.setSelection(selectionStart)
                }
                else -> {
                    // Past 11 characters all spaces are removed and the raw characters are shown.
                    if (length > 11) {
                        shouldStopChange = true
                        if (length == 12) {
                            if (filter.isAddText) {
                                // Each removed space before the cursor moves it back by one, so a
                                // cursor at 14 ends at 12.
                                if (selectionStart >= 5) {
                                    selectionStart--
                                }
                                if (selectionStart >= 9) {
                                    selectionStart--
                                }
                            } else {

                            }
                        }
                        // The cursor is clamped to the unspaced length.
                        if (selectionStart > digits.length) {
                            selectionStart = digits.length
                        }
                        editText.setText(digits)
                        editText.setSelection(selectionStart)
                    }
                }
            }
            // Turned off again only after the rewrite; the nested pass returns earlier and never
            // reaches this line.
            filter.setSpaceEnable(false)
        }
    }

    /**
     * Left empty; all the work happens in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}

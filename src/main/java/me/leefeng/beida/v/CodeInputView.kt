/*
 * Makes a centred numeric field capped at CODE_LENGTH characters. It reports each text change to
 * the single listener given to setListener, with a flag for a complete code.
 */
package me.leefeng.beida.v

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText

/**
 * The field of the 4-digit SMS code. The listener hears every change, with isFinish once all four
 * digits are in.
 */
class CodeInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private var listener: ((String, Boolean) -> Unit)? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Because input can never exceed four characters, the length check in afterTextChanged is
        // true only for a full code.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        gravity = Gravity.CENTER
        letterSpacing = 1f
        textSize = 24f
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Fires on every change, clear() included, which reports an empty code with
                // isFinish false. Before setListener is called, changes are ignored.
                listener?.invoke(s.toString(), s.length == CODE_LENGTH)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    fun setListener(listener: (code: String, isFinish: Boolean) -> Unit) {
        this.listener = listener
    }

    fun clear() {
        setText("")
    }

    companion object {
        const val CODE_LENGTH = 4
    }
}

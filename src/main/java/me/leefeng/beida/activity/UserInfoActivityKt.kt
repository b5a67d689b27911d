@file:JvmName("UserInfoActivityKt")

package me.leefeng.beida.activity

import android.widget.EditText

internal fun EditText.setTextAndToEnd(str:String){
    setText(str)
    // Puts the cursor after the last character, e.g. "abc" gives position 3.
    setSelection(str.length)
}

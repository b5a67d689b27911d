/*
 * Stores and reads values in a private preferences file named "app", opened once from the
 * application instance when the object first loads. Each call goes through the nullable sp, so if
 * no application instance existed then, saves do nothing and reads return null or an empty string.
 */
package me.leefeng.beida.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import me.leefeng.beida.MyApplication

object SPUtils {
    private val sp: SharedPreferences? = MyApplication.instance?.getSharedPreferences("app", Context.MODE_PRIVATE)

    @SuppressLint("ApplySharedPref")
    fun saveString(key: String, string: String) {
        sp?.edit()?.putString(key, string)?.apply()
    }

    fun getString(key: String, defValue: String = ""): String {
        // Returns "" rather than defValue when sp is null.
        return sp?.getString(key, defValue) ?: ""
    }

    fun saveInt(key: String, i: Int) {
        sp?.edit()?.putInt(key, i)?.apply()
    }

    fun getInt(key: String, defValue: Int = 0): Int? {
        return sp?.getInt(key, defValue)
    }

    fun saveLong(key: String, value: Long) {
        sp?.edit()?.putLong(key, value)?.apply()
    }

    fun getLong(key: String, defValue: Long = 0): Long? {
        return sp?.getLong(key, defValue)
    }

    fun saveBoolean(key: String, value: Boolean) {
        sp?.edit()?.putBoolean(key, value)?.apply()
    }

    fun getBoolean(key: String, defValue: Boolean = true): Boolean? {
        return sp?.getBoolean(key, defValue)
    }
}

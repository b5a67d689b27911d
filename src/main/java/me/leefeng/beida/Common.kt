/*
 * Process-wide state: the current template and user, a shared Gson and OkHttp client, and a token
 * saved through SPUtils on every assignment.
 */
package me.leefeng.beida

import com.google.gson.Gson
import me.leefeng.beida.bean.Template
import me.leefeng.beida.bean.User
import me.leefeng.beida.utils.SPUtils
import okhttp3.OkHttpClient

private var isLogin = false
var template: Template? = null
var user: User? = null
val gson = Gson()
var token :String = SPUtils.getString("token")
set(value) {
    field = value
    SPUtils.saveString("token",value)
}

/**
 * Login depends only on the token being non-empty, not on the flag that setLogin writes.
 */
fun isLogin(): Boolean {
    return token.isNotEmpty()
}

fun setLogin(isLogin: Boolean) {
    me.leefeng.beida.isLogin = isLogin
}

val httpClient = OkHttpClient.Builder().build()
val AD_APPID = "YOUR_AD_APPID"


val USE_PROTOCOL: String = "file:////android_asset/useprotocol.html"

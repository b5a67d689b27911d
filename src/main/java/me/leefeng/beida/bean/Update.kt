package me.leefeng.beida.bean

import cn.bmob.v3.BmobObject

/** An app release offered by the backend: its versionCode, HTML notes and apk address. */
class Update : BmobObject() {
    var version: Int = 0
    var content: String? = null
    var url: String? = null
}

package me.leefeng.beida.bean

import cn.bmob.v3.BmobObject

/**
 * A row of the backend's User table. Every field starts null, so an update sends only what is set;
 * a null bdAccount means no student account is bound.
 */
class User : BmobObject() {
    var username: String? = null
    var phone: String? = null
    var realName: String? = null
    var subject: String? = null
    var headPic: String? = null
    var bdAccount: String? = null
    /** The student site's password, AES-encrypted with SecUtil. */
    var bdPassword: String? = null

    override fun toString() = "User(objectId=$objectId, username=$username, phone=$phone, bdAccount=$bdAccount)"
}

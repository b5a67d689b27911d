package me.leefeng.beida.bean

import cn.bmob.v3.BmobObject

/**
 * A course row. Its episodes come from videoUrl (prefix, suffix, first and last number) or, when
 * that is empty, from the JSON file of Videos at the videos address.
 */
class Course : BmobObject() {
    var name: String? = null
    var teacher: String? = null
    var pic: String? = null
    var type: Int = 0
    var version: Int = 0
    var videos: String? = null
    var videoUrl: List<String>? = null
    /** Section titles; Video.catelogue indexes them. */
    var catelogue: List<String> = listOf()
}

package me.leefeng.beida.bean

/**
 * One episode. catelogue is the index of its section in Course.catelogue.
 */
class Video(val pic: String, val catelogue: Int, val name: String, val url: String)

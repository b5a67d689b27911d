package me.leefeng.beida.bean

import cn.bmob.v3.BmobObject

/** A feedback row: the text and the user who sent it. */
class Advice(val content: String, val user: User) : BmobObject()

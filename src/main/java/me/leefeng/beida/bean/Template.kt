package me.leefeng.beida.bean

import cn.bmob.v3.BmobObject

/** A row of the backend's Template table; the app keeps the first one. */
class Template : BmobObject()

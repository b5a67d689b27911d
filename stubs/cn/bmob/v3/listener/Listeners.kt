// Stand-in for the Bmob backend SDK (cn.bmob.v3): the callbacks of its requests. See Bmob.kt.
package cn.bmob.v3.listener

import cn.bmob.v3.exception.BmobException

abstract class FindListener<T> {
    abstract fun done(list: MutableList<T>?, e: BmobException?)
}

abstract class QueryListener<T> {
    abstract fun done(result: T?, e: BmobException?)
}

abstract class SaveListener<T> {
    abstract fun done(result: T?, e: BmobException?)
}

abstract class UpdateListener {
    abstract fun done(e: BmobException?)
}

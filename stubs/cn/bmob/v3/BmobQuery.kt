// Stand-in for the Bmob backend SDK (cn.bmob.v3): equality queries over a table. See Bmob.kt.
package cn.bmob.v3

import cn.bmob.v3.BmobObject.Companion.gson
import cn.bmob.v3.BmobObject.Companion.request
import cn.bmob.v3.BmobObject.Companion.toBmob
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.lang.reflect.ParameterizedType

class BmobQuery<T> {
    private val where = mutableMapOf<String, Any?>()

    fun addWhereEqualTo(key: String, value: Any?): BmobQuery<T> {
        where[key] = value
        return this
    }

    fun findObjectsObservable(type: Class<T>): Observable<MutableList<T>> = Observable.fromCallable {
        // Rows come from a local JSON file and are filtered here, whereas the Bmob SDK sends the
        // query to Bmob's cloud server.
        Bmob.rows(type.simpleName)
            .filter { row -> where.all { row.get(it.key) == gson.toJsonTree(it.value) } }
            .mapTo(mutableListOf()) { gson.fromJson(it, type) }
    }.request()

    fun findObjects(listener: FindListener<T>): Disposable =
        findObjectsObservable(rowType(listener)).subscribe({ listener.done(it, null) }, { listener.done(null, it.toBmob()) })

    fun getObject(objectId: String, listener: QueryListener<T>): Disposable =
        addWhereEqualTo("objectId", objectId).findObjectsObservable(rowType(listener))
            .map { it.firstOrNull() ?: throw BmobException(101, "object not found for $objectId.") }
            .subscribe({ listener.done(it, null) }, { listener.done(null, it.toBmob()) })

    /** The row class is the type argument of the listener's class, e.g. FindListener<Course>. */
    @Suppress("UNCHECKED_CAST")
    private fun rowType(listener: Any) =
        (listener.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
}

// Stand-in for the Bmob backend SDK (cn.bmob.v3): a row of the table named by its class. See Bmob.kt.
package cn.bmob.v3

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener
import cn.bmob.v3.listener.UpdateListener
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

open class BmobObject {
    var objectId: String? = null

    private fun json() = gson.toJsonTree(this).asJsonObject

    /** Adds this as a new row; the new objectId is set on this object and emitted. */
    fun saveObservable(): Observable<String> =
        Observable.fromCallable { Bmob.insert(javaClass.simpleName, json()).also { objectId = it } }.request()

    /** Writes the fields this object sets into the row with that objectId, and emits it. */
    fun updateObservable(objectId: String): Observable<String> =
        Observable.fromCallable { Bmob.update(javaClass.simpleName, objectId, json()); objectId }.request()

    fun save(listener: SaveListener<String>): Disposable =
        saveObservable().subscribe({ listener.done(it, null) }, { listener.done(null, it.toBmob()) })

    fun update(objectId: String, listener: UpdateListener): Disposable =
        updateObservable(objectId).subscribe({ listener.done(null) }, { listener.done(it.toBmob()) })

    companion object {
        internal val gson = Gson()

        /**
         * Like a network client: the request goes out after the caller's current main-thread work,
         * runs in the background and answers on the main thread.
         */
        internal fun <T> Observable<T>.request(): Observable<T> =
            subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())

        internal fun Throwable.toBmob() = this as? BmobException ?: BmobException(9015, toString())
    }
}

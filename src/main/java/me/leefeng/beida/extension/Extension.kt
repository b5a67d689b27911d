/*
 * Extension helpers with no shared state: a callback adapter for Bmob queries, a bottom-aligned
 * toast, a button-only alert dialog, RxJava disposal bagging, and a GET request wrapped as an
 * Observable that runs on the IO scheduler through the shared httpClient.
 */
package me.leefeng.beida.extension

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.bmob.v3.BmobObject
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.dovar.dtoast.DToast
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.leefeng.beida.R
import me.leefeng.beida.httpClient
import okhttp3.Request

fun <T : BmobObject> BmobQuery<T>.find(
    data: (List<T>) -> Unit, error: (() -> Unit)? = null
) {
    this.findObjects(object : FindListener<T>() {
        // The two branches are independent: a non-null list goes to data and a non-null exception
        // to error, so when both are null neither callback runs.
        override fun done(lists: MutableList<T>?, e: BmobException?) {
            lists?.let {
                data(it)
            }
            e?.let {
                error?.invoke()
            }
        }
    })
}

fun Context.toast(msg: String) {
    DToast.make(this).run {
        val tv = view.findViewById<TextView>(R.id.tv_content_default)
        tv.text = msg
        // Lifts the toast 80dp above the bottom edge, converted to pixels; at density 3.0 that is
        // 240px.
        setGravity(Gravity.BOTTOM, 0, (80 * this@toast.resources.displayMetrics.density).toInt()).show()
    }
}


fun Context.showAlert(
    msg: String,
    confirm: String,
    title: String? = null,
    cancle: String? = null,
    cancleClick: (() -> Unit)? = null,
    confirmClick: () -> Unit
) {
    val dialog = AlertDialog.Builder(this)
    dialog.setMessage(msg)
    title?.let {
        dialog.setTitle(it)
    }
    dialog.setPositiveButton(confirm) { d, _ ->
        d.dismiss()
        confirmClick()
    }
    // The dialog can close only through its buttons; without cancle text only the confirm button
    // exists.
    dialog.setCancelable(false)
    cancle?.let {
        dialog.setNegativeButton(it) { d, _ ->
            d.dismiss()
            cancleClick?.invoke()
        }
    }
    dialog.create().show()
}



fun Disposable.addTo(bag: CompositeDisposable) {
    bag.add(this)
}


fun String.simpleNet(): Observable<String?> {

    return Observable.fromCallable {
        val request = Request.Builder().url(this).build()
        httpClient.newCall(request).execute().use { response ->
            if (response.code != 200 && response.code != 466)
                throw Throwable("网络错误(${response.code})")
            response.body?.use {
                it.string()
            }
        }
    }.subscribeOn(Schedulers.io())
}

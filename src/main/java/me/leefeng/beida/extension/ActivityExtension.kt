/*
 * Extensions on FragmentActivity for status bar icon colour, running an action only once the user
 * is logged in, and showing or hiding dialogs built with SuperDialog.Builder. showLoading and
 * dismissLoading both look up the fragment tagged with the loading layout id as a string, so at
 * most one loading dialog is started through showLoading at a time. showDialog fills the normal
 * dialog layout inside its init-view callback and makes each button dismiss the dialog before
 * running its own callback. checkToLogin runs its action at once when logged in, and otherwise
 * passes it as the result callback of LoginActivity.
 */
package me.leefeng.beida.extension

import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import me.leefeng.beida.R
import me.leefeng.beida.activity.LoginActivity
import me.leefeng.beida.dialog.SuperDialog
import me.leefeng.beida.isLogin
import me.leefeng.beida.utils.StatusBarUtil

fun FragmentActivity.statusBarBlack() {
    // From API 23 the light status bar flag is assigned to systemUiVisibility, which replaces any
    // other flags held there; older versions go through StatusBarUtil instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        //设置statusBar上icon及字体颜色
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    } else {
        StatusBarUtil.setStatusBarLightMode(this)
    }
}

fun FragmentActivity.checkToLogin(success: () -> Unit) {
    if (isLogin()) {
        success()
    } else {
        // success is not run here; it only runs if the callback given to startActivityForResult is
        // invoked once LoginActivity returns.
        startActivityForResult<LoginActivity>(
            anim = R.anim.slide_in_bottom to R.anim.empty,
            callback = {
                success()
            }
        )
    }
}

/**
 * 加载框
 *
 * @param msg 提示消息
 * @param netApi api调用模型
 * @param callBack 网络请求回调
 * @param cancleAble 是否可手动取消，默认不可取消
 * @param dismiss 消失回调
 */
fun  FragmentActivity.showLoading(
    msg: String = "加载中...",
    netApi: Observable<*>? = null,
    callBack: ((Any?, Throwable?) -> Unit)? = null,
    cancleAble: Boolean = false,
    dismiss: (() -> Unit)? = null
): SuperDialog.Builder? {
    // Returning null when the tag is found keeps a second loading dialog from stacking on the
    // first, and tells the caller nothing new was shown.
    if (supportFragmentManager.findFragmentByTag(R.layout.dialog_loading_common.toString()) != null) return null
    return SuperDialog.Builder(this)
        .setLayout(R.layout.dialog_loading_common)
        .setInitView { dialog, _ ->
            dialog.view!!.findViewById<TextView>(R.id.loading_message).text = msg
        }
        .setApi(netApi, callBack)
        .dismissListener(
            dismissListener = {
                dismiss?.invoke()
            }
        )
        .setIsCanclable(cancleAble)
        .show()
}

/**
 * 隐藏loading
 */
fun FragmentActivity.dismissLoading() {
    (supportFragmentManager.findFragmentByTag(R.layout.dialog_loading_common.toString())
            as? DialogFragment)?.dismissAllowingStateLoss()
}

/**
 * 常用dialog
 *
 * @param msg 提示消息
 * @param confirmClick 确认回调
 * @param title 标题
 * @param confirmTitle 确认按钮文本
 * @param cancleTitle 取消按钮文本
 * @param cancleClick 取消回调
 */
fun FragmentActivity.showDialog(
    msg: String,
    confirmTitle: String,
    title: String? = null,
    cancleTitle: String? = null,
    cancleClick: (() -> Unit)? = null,
    confirmClick: (() -> Unit)? = null
) {
    SuperDialog.Builder(this)
        .setLayout(R.layout.dialog_normal)
        .setIsCanclable(false)
        .setInitView { dialog, builder ->
            if (cancleTitle == null) {
                // With no cancel text, gone() is called on the group and no cancel listener is
                // set, so cancleClick is never invoked.
                dialog.view!!.findViewById<Group>(R.id.dialog_normal_group).gone()
            } else {
                dialog.view!!.findViewById<TextView>(R.id.dialog_normal_cancle).text = cancleTitle
                dialog.view!!.findViewById<TextView>(R.id.dialog_normal_cancle).setOnClickListener {
                    // The dialog is dismissed before cancleClick runs, so the callback can open
                    // another dialog.
                    builder.dismiss()
                    cancleClick?.invoke()
                }
            }
            dialog.view!!.findViewById<TextView>(R.id.dialog_normal_confirm).text = confirmTitle
            dialog.view!!.findViewById<TextView>(R.id.dialog_normal_confirm).setOnClickListener {
                builder.dismiss()
                confirmClick?.invoke()
            }
            // A null title gets gone() on the title view rather than an empty text.
            if (title == null)
                dialog.view!!.findViewById<TextView>(R.id.dialog_normal_title).gone()
            else
                dialog.view!!.findViewById<TextView>(R.id.dialog_normal_title).text = title
            dialog.view!!.findViewById<TextView>(R.id.dialog_normal_msg).text = msg
        }
        .show()
}

/*
 * Lets the user change their nickname. The edit field starts with the current username, and the
 * title bar's right-hand text works as the submit button. On submit the input is trimmed and
 * checked: an empty name shows a hint toast, and an unchanged name shows a success toast without
 * any network call. A different name is sent as a User update through showLoading. Its callback
 * updates the shared user, sets RESULT_OK and finishes on success, or shows the exception message
 * on error.
 */
package me.leefeng.beida.activity

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.dovar.dtoast.DToast
import com.orhanobut.logger.Logger

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.User
import me.leefeng.beida.extension.showLoading
import me.leefeng.beida.extension.visible
import me.leefeng.beida.token
import me.leefeng.beida.user

class UserInfoActivity : BaseActivity<IPresenter>() {
    override fun initView() {
        findViewById<TextView>(R.id.title_name).text = "修改昵称"
        findViewById<TextView>(R.id.title_right_text).visible()
        findViewById<TextView>(R.id.title_right_text).setOnClickListener {
            val nickname = findViewById<EditText>(R.id.userNameEdit).text.toString().trim()
            // Whitespace-only input such as "   " is trimmed to "" here, so it never reaches the
            // server.
            if (nickname.isEmpty()) {
                DToast.make(this)
                        .setView(View.inflate(this, R.layout.toast, null))
                        .apply {
                            view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                            view.findViewById<TextView>(R.id.taost_tv).text = "请输入昵称"
                        }
                        .setGravity(Gravity.CENTER_VERTICAL)
                        .show()
                return@setOnClickListener
            }
            // With no user, user?.username is null and can never equal the non-empty nickname, so
            // the update path runs.
            if (user?.username == nickname) {
                DToast.make(this)
                        .setView(View.inflate(this, R.layout.toast, null))
                        .apply {
                            view.findViewById<TextView>(R.id.taost_tv).text = "修改成功"
                        }
                        .setGravity(Gravity.CENTER_VERTICAL)
                        .show()
            } else {
                // The new User carries only the username, and token is passed to updateObservable
                // as the id of the record to change.
                showLoading("正在修改...", User().apply {
                    username = nickname
                }.updateObservable(token), callBack = { o, e ->
                    Logger.i((o as? String).toString())
                    if (o != null) {
                        DToast.make(this)
                                .setView(View.inflate(this, R.layout.toast, null))
                                .apply {
                                    view.findViewById<TextView>(R.id.taost_tv).text = "修改成功"
                                }
                                .setGravity(Gravity.CENTER_VERTICAL)
                                .show()
                        // The local copy changes only after the server reports success, so a
                        // failed update leaves the old name in place.
                        user?.username = nickname
                        // A caller that started this screen for a result learns the name changed;
                        // the unchanged-name path sets no result and stays open.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    if (e != null) {
                        DToast.make(this)
                                .setView(View.inflate(this, R.layout.toast, null))
                                .apply {
                                    view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                                    view.findViewById<TextView>(R.id.taost_tv).text = "修改失败，${e.localizedMessage}"
                                }
                                .setGravity(Gravity.CENTER_VERTICAL)
                                .show()
                    }
                }, dismiss = {})
            }

        }
        // With no user the field starts empty.
        findViewById<EditText>(R.id.userNameEdit).setTextAndToEnd(user?.username ?: "")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user
    }

}

/**
 * Putting the cursor at str.length places it after the last character, for example index 3 for
 * "abc", so typing continues at the end.
 */
internal fun EditText.setTextAndToEnd(str:String){
    setText(str)
    setSelection(str.length)
}

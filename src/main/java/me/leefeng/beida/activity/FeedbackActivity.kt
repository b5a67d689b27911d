/*
 * Feedback screen. The title's right-hand text submits the trimmed input, showing a toast when it
 * is empty. Otherwise it saves an Advice tied to the current user behind a loading indicator and
 * reports the outcome by toast.
 */
package me.leefeng.beida.activity

import android.view.Gravity
import android.view.View
import com.dovar.dtoast.DToast
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_feed_back.*
import kotlinx.android.synthetic.main.toast.view.*
import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.Advice
import me.leefeng.beida.extension.showLoading
import me.leefeng.beida.extension.visible
import me.leefeng.beida.user

class FeedbackActivity : BaseActivity<IPresenter>() {
    override fun initView() {
        title_name.text = "建议反馈"
        title_right_text.visible()
        title_right_text.text = "提交"
        title_right_text.setOnClickListener {
            feedbackEdittext.clearFocus()
            // Trimming means input of only whitespace counts as empty.
            var feedbackstr = feedbackEdittext.text.toString().trim()
            if (feedbackstr.isNullOrEmpty()) {
                // Each toast inflates the shared toast layout, then sets its icon and message.
                var dtoast = DToast.make(this).setView(View.inflate(this, R.layout.toast, null))
                dtoast.view.toast_iv.setImageResource(R.drawable.toast_info)
                dtoast.view.taost_tv.text = "请输入内容"
                dtoast.setGravity(Gravity.CENTER_VERTICAL).show()
            } else {
                // delay holds a successful save result back by one second, while errors pass
                // through without delay. user!! throws if no user has been loaded.
                showLoading(
                    "提交中",
                    Advice(feedbackstr, user!!).saveObservable().delay(1, TimeUnit.SECONDS),
                    { result, throwable ->
                        Logger.i("提交成功：$result")
                        // Success and failure are checked separately; a successful save shows its
                        // toast and then closes the screen.
                        if (null != result) {
                            var dtoast = DToast.make(this)
                                .setView(View.inflate(this, R.layout.toast, null))
                            dtoast.view.taost_tv.text = "提交成功，感谢您的反馈！"
                            dtoast.setGravity(Gravity.CENTER_VERTICAL).show()
                            finish()
                        }
                        if (null != throwable) {
                            var dtoast = DToast.make(this)
                                .setView(View.inflate(this, R.layout.toast, null))
                            dtoast.view.toast_iv.setImageResource(R.drawable.toast_info)
                            dtoast.view.taost_tv.text = "提交失败，" + throwable.localizedMessage
                            dtoast.setGravity(Gravity.CENTER_VERTICAL).show()
                        }
                    }) {}
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feed_back
    }
}

/*
 * Runs the splash screen. It hides the navigation bar and, in the background, loads the current
 * user (only when logged in) and the first Template into shared top-level values. MainActivity
 * opens two seconds after the window gains focus. Losing focus cancels the countdown, and
 * regaining focus starts a new one. The back key is ignored, so the timer is the only way this
 * screen moves on.
 */
package me.leefeng.beida.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener

import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.Template
import me.leefeng.beida.bean.User
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.isLogin
import me.leefeng.beida.template
import me.leefeng.beida.token
import me.leefeng.beida.user

class WelcomeActivity : BaseActivity<IPresenter>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun getStatusStyle(): Int {
        return 6
    }

    @SuppressLint("InlinedApi")
    override fun initCreat() {
        if (window != null) {
            val attributes = window.attributes
            // The flags are ORed in, so any visibility flags already set are kept.
            attributes.systemUiVisibility = attributes.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.attributes = attributes
        }
        // When the launch only brought an existing task to the front, the splash closes at once
        // instead of running again.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
        }
    }

    override fun initView() {
        initWelcome()
        if (isLogin()) {
            // token serves as the object id. A null result leaves user unchanged, and the error is
            // not reported.
            BmobQuery<User>().getObject(token, object :QueryListener<User>() {
                override fun done(found: User?, e: BmobException?) {
                    if (found != null) {
                        user = found
                        Logger.i(user.toString())
                    }
                }
            }).addTo(disposeBag)

        }
        // Only the first template is kept. A null or empty list leaves template as it was, and the
        // list and error are logged either way.
        BmobQuery<Template>().findObjects(object : FindListener<Template>() {
            override fun done(templates: MutableList<Template>?, e: BmobException?) {
                Logger.i("$templates $e")
                if (templates != null && templates.isNotEmpty()) {
                    template = templates[0]
                }
            }
        }).addTo(disposeBag)

    }

    /**
     * The empty body swallows the back key.
     */
    override fun onBackPressed() {
    }

    private var disposed: Disposable? = null
    /**
     * For example, a dialog that takes focus after one second cancels the countdown, and
     * MainActivity then opens two seconds after focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            disposed?.dispose()
        } else {
            // The empty error handler keeps a timer failure from crashing the app.
            disposed = Observable.timer(2, TimeUnit.SECONDS)
                .subscribe({
                    openHome()
                }, {
                })
        }
    }

    /**
     * Finishing the splash means back from MainActivity does not return to it.
     */
    private fun openHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun initWelcome(){
    }

}

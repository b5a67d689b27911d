/*
 * Runs a phone login by SMS code. The activity shows a phone-number fragment and asks SMSSDK for a
 * code, then adds a code-entry fragment once the code is sent and submits the entered code. When
 * the code is accepted, it looks up the Bmob User row for that phone or creates one. SMSSDK
 * results reach smsListener and are handled on the UI thread, where they pick the next step.
 * toGetSMSCode sets currentPhone and every later step reads it, so it must run first. On success
 * the shared user and token are set, RESULT_OK is returned and the activity closes.
 */
package me.leefeng.beida.activity

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener
import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK

import com.orhanobut.logger.Logger

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.User
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.extension.gone
import me.leefeng.beida.extension.invisible
import me.leefeng.beida.extension.showToast
import me.leefeng.beida.extension.visible
import me.leefeng.beida.fragment.LoginCodeFragment
import me.leefeng.beida.fragment.LoginPhoneFragment
import me.leefeng.beida.token
import me.leefeng.beida.user
import me.leefeng.beida.v.LoadingView

class LoginActivity : BaseActivity<IPresenter>() {
    /**
     * Empty until toGetSMSCode stores the number the code was requested for.
     */
    private var currentPhone = ""
    /**
     * Callbacks are posted to the UI thread because they touch views and fragments.
     */
    val smsListener = object : EventHandler() {
        override fun afterEvent(event: Int, result: Int, data: Any?) {
            Logger.i("$event $result $data")
            runOnUiThread {
                val loadingView = findViewById<LoadingView>(R.id.login_loading)
                // Hidden on every event, including events the when below does not match.
                loadingView.gone()
                when (event) {
                    SMSSDK.EVENT_GET_VERIFICATION_CODE -> {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            toInputCodeFragment()
                        } else {
                            this@LoginActivity.showToast(
                                "验证码获取失败，请重试",
                                R.drawable.toast_info
                            )
                        }
                    }

                    SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE -> {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            checkAndAdd()
                        } else {
                            // A rejected code keeps the user on the code fragment, which reports
                            // the error.
                            loginCodeFragment.codeError()
                        }
                    }
                }

            }
        }
    }
    private val loginInputNumber = LoginPhoneFragment()
    internal val loginCodeFragment = LoginCodeFragment()
    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    internal fun checkAndAdd() {
        // Asynchronous lookup by phone; the outcome is handled in done, and the request is added
        // to disposeBag.
        BmobQuery<User>()
            .addWhereEqualTo("phone", currentPhone)
            .findObjects(object : FindListener<User>() {
                override fun done(users: MutableList<User>?, e: BmobException?) {
                    // A failed lookup is shown and creates nothing. No row for this phone is
                    // treated as a new user and an account is created.
                    if (e != null) {
                        showToast("登录失败${e.message}")
                    } else if (users.isNullOrEmpty()) {
                        userAdd()
                    } else {
                        // If several rows share the phone, the first one is used.
                        user = users[0]
                        // The token falls back to an empty string when the row has no objectId.
                        token = user?.objectId ?: ""
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                }
            }).addTo(disposeBag)
    }

    private fun userAdd() {
        user = User()
        // The first seven characters are dropped, so 13812345678 gives "phone_5678".
        user?.username = "phone_" + currentPhone.drop(7)
        user?.phone = currentPhone
        user?.save(object : SaveListener<String>() {
            override fun done(objectId: String?, e: BmobException?) {
                // Failure is decided by a missing objectId, not by e.
                if (objectId == null) {
                    showToast("登录失败${e?.message}")
                } else {
                    // On success objectId is the new object's id, used as the token as in checkAndAdd.
                    token = objectId
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

        })?.addTo(disposeBag)
    }

    internal fun toInputCodeFragment() {
        // The phone is handed over before the fragment is added on top of the phone fragment in
        // the same container.
        loginCodeFragment.phone = currentPhone
        supportFragmentManager.beginTransaction()
            .add(R.id.login_cotainer, loginCodeFragment).commitNowAllowingStateLoss()
    }

    override fun initView() {
        val titleView = findViewById<TextView>(R.id.title_name)
        titleView.invisible()
        val closeView = findViewById<ImageView>(R.id.title_back)
        closeView.setOnClickListener {
            finish()
        }

        supportFragmentManager.beginTransaction()
            .add(R.id.login_cotainer, loginInputNumber).commitNowAllowingStateLoss()
        // Registered here and released in onDestroy, so results only arrive while the activity
        // exists.
        SMSSDK.registerEventHandler(smsListener)
        closeView.setImageResource(R.drawable.close)
    }

    override fun finish() {
        super.finish()
        // The slide-out animation applies to every exit, both the close button and a successful
        // login.
        overridePendingTransition(R.anim.empty, R.anim.slide_out_bottom)
    }

    fun toGetSMSCode(phone: String) {
        val loadingView = findViewById<LoadingView>(R.id.login_loading)
        loadingView.visible()
        currentPhone = phone
        // The code is requested for country code 86, and the result comes back to smsListener as
        // EVENT_GET_VERIFICATION_CODE.
        SMSSDK.getVerificationCode("86", phone)
    }

    override fun onDestroy() {
        super.onDestroy()
        SMSSDK.unregisterAllEventHandler()
    }

    fun toLogin(code: String) {
        val loadingView = findViewById<LoadingView>(R.id.login_loading)
        loadingView.visible()
        // Uses currentPhone from toGetSMSCode, so the code is checked against the number it was
        // sent to.
        SMSSDK.submitVerificationCode("86", currentPhone, code)
    }

}

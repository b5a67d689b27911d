/*
 * Drives a student-verification screen that checks an account and password against a remote
 * learning site, then hands the returned page to the presenter. Both typed and stored credentials
 * end up in getBeidaInfo, which posts them as a form under a loading indicator and picks a toast
 * from the outcome. The shared user object decides the flow: with no bdAccount the input form is
 * shown, otherwise the stored password is decrypted and the lookup starts at once. The presenter
 * reports back through the BindBeidaView callbacks setInfoContent, approveSuccess and
 * approveError.
 */
package me.leefeng.beida.activity

import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.dovar.dtoast.DToast
import com.orhanobut.logger.Logger

import io.reactivex.Observable

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.R
import me.leefeng.beida.user
import me.leefeng.beida.extension.gone
import me.leefeng.beida.extension.showLoading
import me.leefeng.beida.extension.statusView
import me.leefeng.beida.extension.visibleOrGone
import me.leefeng.beida.presenter.BindBeidaPresenter
import me.leefeng.beida.utils.SecUtil
import me.leefeng.beida.view.BindBeidaView

/**
 * Acts as the BindBeidaView for BindBeidaPresenter, which it builds in initPresenter.
 */
class BindBeidaActivity : BaseActivity<BindBeidaPresenter>(), BindBeidaView {
    /**
     * Both strings are parsed as HTML, so markup in them is rendered rather than shown as text.
     */
    override fun setInfoContent(info: String, info2: String) {
        findViewById<TextView>(R.id.user_info_content).text = Html.fromHtml(info)
        findViewById<TextView>(R.id.user_info_content2).text = Html.fromHtml(info2)

        // The avatar is loaded only when the user and headPic are non-null, fading in over the
        // placeholder.
        user?.headPic?.run {
            // 加载头像
            val user_img = findViewById<ImageView>(R.id.user_img)
            Glide.with(user_img.context)
                .load(this)
                .placeholder(R.drawable.home_holder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(user_img)
        }
    }

    /**
     * Shows a toast without setting its icon, so the icon stays as the toast layout gives it, then
     * hides the form group.
     */
    override fun approveSuccess() {
        val msg = "认证成功，欢迎您${user?.realName}"
        val inflate = View.inflate(this, R.layout.toast, null)
        DToast.make(this)
            .setView(inflate)
            .apply {
                view.findViewById<TextView>(R.id.taost_tv).text = msg
            }
            .setGravity(Gravity.CENTER_VERTICAL)
            .show()
        // Hiding the group keeps the form from being submitted again once verification has
        // succeeded.
        findViewById<Group>(R.id.renzheng_group).gone()
    }

    override fun initPresenter(): BindBeidaPresenter? {
        return BindBeidaPresenter(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_bind_beida

    override fun initView() {
        statusView(findViewById(R.id.topView))
        findViewById<ImageView>(R.id.title_back).setImageResource(R.drawable.title_back)
        findViewById<ImageView>(R.id.title_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_name).text = "学员认证"

        // Account is checked before password; the first empty field shows a toast and ends the
        // click, so no request is sent.
        findViewById<TextView>(R.id.bind_commit).setOnClickListener {
            val account = findViewById<EditText>(R.id.bind_number).text.toString().trim()
            if (account.isEmpty()) {
                val msg = "请输入报名号或学号"
                val inflate = View.inflate(this, R.layout.toast, null)
                DToast.make(this)
                    .setView(inflate)
                    .apply {
                        view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                        view.findViewById<TextView>(R.id.taost_tv).text = msg
                    }
                    .setGravity(Gravity.CENTER_VERTICAL)
                    .show()
                return@setOnClickListener
            }
            val psd = findViewById<EditText>(R.id.bind_password).text.toString().trim()
            if (psd.isEmpty()) {
                val msg = "请输入密码"
                val inflate = View.inflate(this, R.layout.toast, null)
                DToast.make(this)
                    .setView(inflate)
                    .apply {
                        view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                        view.findViewById<TextView>(R.id.taost_tv).text = msg
                    }
                    .setGravity(Gravity.CENTER_VERTICAL)
                    .show()
                return@setOnClickListener
            }
            getBeidaInfo("正在验证...", account, psd)
        }
        // 已绑定账号时自动获取信息
        findViewById<Group>(R.id.renzheng_group).visibleOrGone(user?.bdAccount.isNullOrEmpty())
        // When bdAccount is null the second value logs as false.
        Logger.i("${user?.bdAccount} ${user?.bdAccount?.isEmpty() ?: false}")
        user?.bdAccount?.run {
            if (this.isNotEmpty()) {
                val id = user?.bdAccount ?: "" // 进入此方法说明已经绑定不可能为空
                // A null stored password is passed to decryption as an empty string.
                val psd = SecUtil.AESDecrypt(user?.bdPassword ?: "", SecUtil.getRawKey())
                getBeidaInfo("正在加载...", id, psd)
            }
        }
    }

    /**
     * Builds the form request inside Observable.fromCallable and passes it to showLoading with msg
     * as the label; the second lambda receives the result as res and any failure as e.
     */
    private fun getBeidaInfo(msg: String, account: String, psd: String) {
        Logger.i("获取用户信息:$account")
        showLoading(msg, Observable.fromCallable {

            // The posted field names and the usersf value of "1" are sent as fixed literals.
            val builder =
                FormBody.Builder()
                    .add("myID", account)
                    .add("myPW", psd)
                    .add("usersf", "1")
            val form = builder.build()

            val request = Request.Builder()
                .url(System.getProperty("beida.learn.url") ?: "https://learn.pkudl.cn")
                .post(form)
                .build()

            val client = OkHttpClient.Builder().build()
            // The call runs synchronously. A missing body throws, and that failure arrives in the
            // callback as e, while use closes both the response and the body.
            client.newCall(request).execute().use { response -> response.body?.use { res -> res.string() } ?: throw Throwable("error") }
        }, { res, e ->
            val s = res as? String
            // The wording depends on whether an account is already stored: unbound means a failed
            // verification, bound means a failed reload.
            if (e != null) {
                // 获取失败
                val msg = if (user?.bdAccount.isNullOrEmpty()) {
                    "验证失败，请重试"
                } else {
                    "获取失败，请重试"
                }
                val inflate = View.inflate(this, R.layout.toast, null)
                DToast.make(this)
                    .setView(inflate)
                    .apply {
                        view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                        view.findViewById<TextView>(R.id.taost_tv).text = msg
                    }
                    .setGravity(Gravity.CENTER_VERTICAL)
                    .show()
            }
            // This check is separate from the error branch above, so it depends only on whether a
            // String result arrived.
            if (s != null) {
                // The username check runs first, so a page containing both phrases gets the
                // username message.
                if (s.contains("用户名错误")) {
                    val msg = "验证失败，用户名错误"
                    val inflate = View.inflate(this, R.layout.toast, null)
                    DToast.make(this)
                        .setView(inflate)
                        .apply {
                            view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                            view.findViewById<TextView>(R.id.taost_tv).text = msg
                        }
                        .setGravity(Gravity.CENTER_VERTICAL)
                        .show()
                } else if (s.contains("密码错误")) {
                    val msg = "验证失败，密码错误"
                    val inflate = View.inflate(this, R.layout.toast, null)
                    DToast.make(this)
                        .setView(inflate)
                        .apply {
                            view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                            view.findViewById<TextView>(R.id.taost_tv).text = msg
                        }
                        .setGravity(Gravity.CENTER_VERTICAL)
                        .show()
                } else {
                    // 认证
                    mPresenter?.renzheng(s, account, psd)
                }
            }
        }) {}
    }

    /**
     * Shows a fixed failure message; the text passed in is not displayed.
     */
    override fun approveError(localizedMessage: String?) {
        val msg = "认证失败，请重试"
        val inflate = View.inflate(this, R.layout.toast, null)
        DToast.make(this)
            .setView(inflate)
            .apply {
                view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                view.findViewById<TextView>(R.id.taost_tv).text = msg
            }
            .setGravity(Gravity.CENTER_VERTICAL)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}

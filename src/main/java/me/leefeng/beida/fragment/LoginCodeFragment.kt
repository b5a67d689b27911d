/*
 * Shows the login code-entry step for the number in phone and hands the completed code to
 * LoginActivity.toLogin. phone must be set before initView runs, because it is formatted into the
 * description text. codeError shows an error toast and clears the input so the code can be typed
 * again. No presenter is used.
 */
package me.leefeng.beida.fragment

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dovar.dtoast.DToast
import kotlinx.android.synthetic.main.fragment_login_code.view.*
import me.leefeng.beida.BaseFragment
import me.leefeng.beida.BasePresenter
import me.leefeng.beida.R
import me.leefeng.beida.activity.LoginActivity

class LoginCodeFragment : BaseFragment<LoginActivity,BasePresenter<*>>() {

    var phone: String = ""

    override fun getLayoutId() = R.layout.fragment_login_code

    override fun initPresenter(): BasePresenter<*>? = null
    override fun initView() {
        // The phone is inserted into login_code_des, then characters 8 up to 23 are coloured
        // #171717. The formatted text must be at least 23 characters long, or setSpan throws.
        SpannableString(String.format(getString(R.string.login_code_des), phone)).run {
            setSpan(ForegroundColorSpan(Color.parseColor("#171717")), 8, 23, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            view!!.login_code_des.text = this
        }
        // Posted so the relayout runs later from the view's message queue rather than during
        // initView.
        view!!.login_et_phone.post {
            view!!.login_et_phone.requestLayout()
        }
        // The listener gets the current text plus a finished flag; only a finished code triggers
        // login.
        view!!.login_et_phone.setListener { str, isFinish ->
            if (isFinish) {
                //验证码输完了
                mActivity?.toLogin(str)
            }
        }
    }

    fun codeError() {
        context?.run {
            val view = View.inflate(this, R.layout.toast, null)
            val dialog = DToast.make(this).setView(view)
            dialog.view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
            dialog.view.findViewById<TextView>(R.id.taost_tv).text = "验证码错误"
            dialog.setGravity(Gravity.CENTER_VERTICAL).show()
        }
        // Clearing after the toast leaves the field empty for a new attempt.
        view!!.login_et_phone.clear()
    }
}

/*
 * Sets up the phone page of the login. The phone field filters blanks, and through MyTextWatcher
 * it enables the code button. The button hands the number, spaces removed, to the host
 * LoginActivity, and the protocol link opens WebActivity with the protocol address and a title.
 */
package me.leefeng.beida.fragment

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import me.leefeng.beida.BaseFragment
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.USE_PROTOCOL
import me.leefeng.beida.activity.LoginActivity
import me.leefeng.beida.activity.MyTextWatcher
import me.leefeng.beida.activity.WebActivity
import me.leefeng.beida.activity.WhiteSpaceFilter
import me.leefeng.beida.extension.startActivity

/**
 * The phone number page of the login: the code can be asked for once the field holds 11 digits.
 */
class LoginPhoneFragment : BaseFragment<LoginActivity, IPresenter>() {

    override fun getLayoutId() = R.layout.fragment_login_phone

    override fun initView() {
        val phone = requireView().findViewById<EditText>(R.id.login_phone_edit)
        val getCode = requireView().findViewById<Button>(R.id.login_get_code)
        val filter = WhiteSpaceFilter()
        phone.filters = arrayOf(filter)
        phone.addTextChangedListener(MyTextWatcher(filter, phone) { getCode.isEnabled = it })
        getCode.setOnClickListener {
            // The field shows the number grouped, so spaces are stripped first: "138 1234 5678"
            // becomes "13812345678". If mActivity is null, the tap does nothing.
            mActivity?.toGetSMSCode(phone.text.toString().replace(" ", ""))
        }
        requireView().findViewById<TextView>(R.id.login_protocol).setOnClickListener {
            startActivity<WebActivity>("url" to USE_PROTOCOL, "title" to "用户协议")
        }
    }
}

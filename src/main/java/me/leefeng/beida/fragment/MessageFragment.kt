/*
 * Inflates the message layout inside MainActivity and does no setup of its own, since initView is
 * empty.
 */
package me.leefeng.beida.fragment

import me.leefeng.beida.BaseFragment
import me.leefeng.beida.BasePresenter
import me.leefeng.beida.R
import me.leefeng.beida.activity.MainActivity

class MessageFragment : BaseFragment<MainActivity,BasePresenter<*>>() {

    override fun getLayoutId() = R.layout.fragment_message

    override fun initView() {


    }
}

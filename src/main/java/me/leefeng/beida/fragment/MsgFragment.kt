/*
 * Supplies the message tab's layout and prepares its title bar: the title text is set, the back
 * button is hidden and the top view is handed to the context's statusView extension.
 */
package me.leefeng.beida.fragment

import android.widget.ImageView
import android.widget.TextView

import me.leefeng.beida.BaseFragment
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.extension.gone
import me.leefeng.beida.extension.statusView

class MsgFragment:BaseFragment<MainActivity,IPresenter>(){
    override fun getLayoutId(): Int {
        return R.layout.fragment_msg
    }

    override fun initView() {
        view!!.findViewById<TextView>(R.id.title_name).text = "消息"
        requireView().findViewById<ImageView>(R.id.title_back).gone()
        // context is null when the fragment is detached, and the safe call then skips the status
        // view step.
        context?.statusView(requireView().findViewById(R.id.topView))
    }

}

/*
 * Builds the home screen from three pages switched by a bottom radio group. initView adds the
 * course list fragment (given COURSE_TYPE under "type") and the message fragment into their
 * containers, wires the search, mine-page and tab clicks, then starts an update check against the
 * backend. The mine-page actions go through checkToLogin. showUserName refreshes the mine page's
 * name when that tab is shown or when a login or profile edit returns. The update query is added
 * to disposeBag.
 */
package me.leefeng.beida.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.Update
import me.leefeng.beida.dialog.DialogUpdate
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.extension.checkChange
import me.leefeng.beida.extension.checkToLogin
import me.leefeng.beida.extension.startActivityForResult
import me.leefeng.beida.extension.statusView
import me.leefeng.beida.extension.visibleOrGone
import me.leefeng.beida.fragment.CourseListFragment
import me.leefeng.beida.fragment.MsgFragment
import me.leefeng.beida.user

/**
 * The home screen: the course page, the messages page and the mine page behind the bottom tabs.
 */
class MainActivity : BaseActivity<IPresenter>() {

    private val tabListener = RadioGroup.OnCheckedChangeListener { _, checkedId -> showPage(checkedId) }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        // commitAllowingStateLoss lets the add go through even if the activity's state was already
        // saved.
        supportFragmentManager.beginTransaction()
            .add(R.id.main_course_list, CourseListFragment().apply {
                arguments = Bundle().apply { putInt("type", COURSE_TYPE) }
            })
            .add(R.id.main_msg_page, MsgFragment())
            .commitAllowingStateLoss()
        findViewById<TextView>(R.id.main_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        statusView(findViewById(R.id.main_mine_top))
        findViewById<TextView>(R.id.main_user_name).setOnClickListener { checkToLogin { showUserName() } }
        findViewById<View>(R.id.main_nickname).setOnClickListener {
            checkToLogin { startActivityForResult<UserInfoActivity> { showUserName() } }
        }
        findViewById<View>(R.id.main_bind).setOnClickListener {
            checkToLogin { startActivity(Intent(this, BindBeidaActivity::class.java)) }
        }
        findViewById<View>(R.id.main_feedback).setOnClickListener {
            checkToLogin { startActivity(Intent(this, FeedbackActivity::class.java)) }
        }
        // The course tab is passed as the tab to check, and tabListener is the listener; showPage
        // then shows exactly one of the three pages for the checked id.
        findViewById<RadioGroup>(R.id.main_tabs).checkChange(R.id.main_tab_course, tabListener)
        checkUpdate()
    }

    private fun showPage(tabId: Int) {
        findViewById<View>(R.id.main_course_page).visibleOrGone(tabId == R.id.main_tab_course)
        findViewById<View>(R.id.main_msg_page).visibleOrGone(tabId == R.id.main_tab_msg)
        // The Boolean that visibleOrGone returns decides whether to reload the name, so
        // showUserName runs only when the mine tab is the checked one.
        if (findViewById<View>(R.id.main_mine_page).visibleOrGone(tabId == R.id.main_tab_mine)) showUserName()
    }

    private fun showUserName() {
        // Falls back to the login prompt text when no user is logged in or the user has no
        // username.
        findViewById<TextView>(R.id.main_user_name).text = user?.username ?: "点击登录"
    }

    /** Offers the newest Update row whose version is above this app's versionCode. */
    @Suppress("DEPRECATION")
    private fun checkUpdate() {
        // versionCode is deprecated but gives an Int that is compared directly with
        // Update.version.
        val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        BmobQuery<Update>().findObjects(object : FindListener<Update>() {
            override fun done(updates: MutableList<Update>?, e: BmobException?) {
                // Only a non-null list is read, and the error e is ignored. The highest version is
                // offered only if it is above this app's. For example, rows 3 and 5 with
                // versionCode 4 show 5, and with versionCode 5 nothing is shown. An empty list
                // shows nothing.
                updates?.maxByOrNull { it.version }?.takeIf { it.version > versionCode }?.let {
                    DialogUpdate().setData(it).show(supportFragmentManager)
                }
            }
        }).addTo(disposeBag)
    }

    companion object {
        /** The type of the courses that the course page lists. */
        const val COURSE_TYPE = 1
    }
}

/*
 * Exercises the profile screens: nickname editing, feedback and student binding. Each test first
 * saves a logged-in user and makes it the current user and token. Binding tests also start a local
 * StudentSite serving stubs/data/students.json and pass its address through the beida.learn.url
 * system property before the screen opens. Screens are built with Robolectric, filled through
 * their EditText fields and submitted with the title bar's right text. Outcomes are checked by
 * toast, by the screen's result or finishing, and by reading the single saved user row back from
 * the backend.
 */
package me.leefeng.beida

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.Group
import me.leefeng.beida.activity.BindBeidaActivity
import me.leefeng.beida.activity.FeedbackActivity
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.activity.UserInfoActivity
import me.leefeng.beida.bean.Advice
import me.leefeng.beida.bean.User
import me.leefeng.beida.utils.SecUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import site.StudentSite
import java.io.File
import java.util.concurrent.TimeUnit

/** The nickname, feedback and student binding, reached from the mine page. */
class ProfileTest : AppTest() {
    /**
     * There is one site per test instance, stopped after every test; only the binding tests start
     * it.
     */
    private val site = StudentSite(File("stubs/data/students.json"))

    @After
    fun stopSite() = site.stop()

    /**
     * Saves a user with a default username, letting init add fields before the save. It then makes
     * the saved copy the current user and uses its backend objectId as the token.
     */
    private fun loggedIn(init: User.() -> Unit = {}) = User().apply { username = "lee"; init() }.saved()
        .also { user = it; token = it.objectId!! }

    /**
     * single fails unless exactly one user row exists, so no step may create a second user.
     */
    private fun backendUser() = rows<User>().single()

    /**
     * Builds the activity this one last started from its recorded intent, so the caller's extras
     * reach it. nextStartedActivity consumes that intent, so each start can be opened once.
     */
    private inline fun <reified T : Activity> Activity.opened() =
        Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup().get().also { idle() }

    /**
     * Fills one field and presses the title bar's right text, which acts as the submit button on
     * these screens.
     */
    private fun Activity.submit(id: Int, text: String) {
        findViewById<EditText>(id).setText(text)
        findViewById<View>(R.id.title_right_text).performClick()
    }

    @Test
    fun aNewNicknameIsSavedAndShownOnTheMinePage() {
        loggedIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.main_tab_mine).performClick()
        assertEquals("lee", home.text(R.id.main_user_name))
        home.findViewById<View>(R.id.main_nickname).performClick()
        idle()
        // peek leaves the intent queued for opened. The kept copy is what receiveResult needs
        // later to answer the mine page's request.
        val request = shadowOf(home).peekNextStartedActivity()
        val edit = home.opened<UserInfoActivity>()
        assertEquals("lee", edit.text(R.id.userNameEdit))
        // The cursor must start after the three letters of the current nickname.
        assertEquals(3, edit.findViewById<EditText>(R.id.userNameEdit).selectionStart)

        edit.submit(R.id.userNameEdit, "李雷")
        idle()
        idleFor()
        assertEquals("李雷", backendUser().username)
        assertEquals("李雷", user?.username)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertTrue(edit.isFinishing)
        // Only after RESULT_OK is delivered to the original request does the mine page show the
        // new name.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        idle()
        assertEquals("李雷", home.text(R.id.main_user_name))
    }

    @Test
    fun aBlankOrUnchangedNicknameSendsNothingAndABackendErrorToasts() {
        loggedIn()
        val edit = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        idle()
        // Whitespace-only input counts as blank. The unchanged name is answered with the success
        // toast, yet the screen stays open.
        edit.submit(R.id.userNameEdit, "  ")
        assertEquals("请输入昵称", toastText())
        edit.submit(R.id.userNameEdit, "lee")
        assertEquals("修改成功", toastText())
        assertFalse(edit.isFinishing)

        // With a token the backend does not know, the update fails with a toast carrying the
        // failure prefix. The screen stays open and the stored name is unchanged.
        token = "gone"
        edit.submit(R.id.userNameEdit, "李雷")
        idle()
        idleFor()
        assertTrue(toastText()!!.startsWith("修改失败，"))
        assertFalse(edit.isFinishing)
        assertEquals("lee", backendUser().username)
    }

    @Test
    fun feedbackIsSavedWithItsUser() {
        loggedIn()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        idle()
        feedback.submit(R.id.feedbackEdittext, " ")
        assertEquals("请输入内容", toastText())

        feedback.submit(R.id.feedbackEdittext, "希望增加离线下载")
        idle()
        // Virtual time is moved one second between idles before the success toast and the saved
        // Advice row, linked by the current user's objectId, are checked.
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        idleFor()
        assertEquals("提交成功，感谢您的反馈！", toastText())
        assertTrue(feedback.isFinishing)
        val advice = rows<Advice>().single()
        assertEquals("希望增加离线下载", advice.content)
        assertEquals(user?.objectId, advice.user.objectId)
    }

    /**
     * Each call builds a fresh binding screen, fills number and password, commits, and waits for
     * the site's answer before the caller reads the toast.
     */
    private fun bind(number: String, password: String) = Robolectric.buildActivity(BindBeidaActivity::class.java).setup().get().apply {
        idle()
        findViewById<EditText>(R.id.bind_number).setText(number)
        findViewById<EditText>(R.id.bind_password).setText(password)
        findViewById<View>(R.id.bind_commit).performClick()
        idle()
        idleFor()
    }

    @Test
    fun theRightNumberAndPasswordBindTheStudentAccount() {
        System.setProperty("beida.learn.url", site.start())
        loggedIn()
        val bind = bind("2018001", "pku2018")
        assertEquals("认证成功，欢迎您张三", toastText())
        assertEquals(View.GONE, bind.findViewById<Group>(R.id.renzheng_group).visibility)
        assertTrue(bind.text(R.id.user_info_content).contains("报名号：2018001"))
        assertTrue(bind.text(R.id.user_info_content).contains("学号：1801100001"))
        assertTrue(bind.text(R.id.user_info_content2).contains("zhangsan@example.com"))
        val saved = backendUser()
        assertEquals("2018001", saved.bdAccount)
        assertEquals("张三", saved.realName)
        assertEquals("计算机科学与技术", saved.subject)
        assertEquals("http://127.0.0.1/avatar/2018001.jpg", saved.headPic)
        // The stored password must differ from the typed one and decrypt back to it with SecUtil's
        // AES key.
        assertNotEquals("pku2018", saved.bdPassword)
        assertEquals("pku2018", SecUtil.AESDecrypt(saved.bdPassword!!, SecUtil.getRawKey()))
    }

    @Test
    fun blankOrWrongInputIsRefused() {
        System.setProperty("beida.learn.url", site.start())
        loggedIn()
        bind("", "x")
        assertEquals("请输入报名号或学号", toastText())
        bind("2018001", " ")
        assertEquals("请输入密码", toastText())
        // An unknown number and a known number with a wrong password give different toasts.
        // Neither saves bdAccount, and the form stays visible.
        bind("2099999", "pku2018")
        assertEquals("验证失败，用户名错误", toastText())
        val wrong = bind("2018001", "nope")
        assertEquals("验证失败，密码错误", toastText())
        assertEquals(View.VISIBLE, wrong.findViewById<Group>(R.id.renzheng_group).visibility)
        assertEquals(null, backendUser().bdAccount)
    }

    @Test
    fun aBoundUserSeesTheInfoFetchedOnOpenAndNoForm() {
        System.setProperty("beida.learn.url", site.start())
        // An already bound user, with the password stored encrypted the same way binding saves it,
        // gets the info fetched on open and never sees the form.
        loggedIn { bdAccount = "2018001"; bdPassword = SecUtil.AESEncrypt("pku2018", SecUtil.getRawKey()) }
        val bind = Robolectric.buildActivity(BindBeidaActivity::class.java).setup().get()
        idle()
        idleFor()
        assertEquals(View.GONE, bind.findViewById<Group>(R.id.renzheng_group).visibility)
        assertTrue(bind.text(R.id.user_info_content).contains("张三"))
    }
}

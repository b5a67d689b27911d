/*
 * Drives LoginActivity through the code request and code entry under Robolectric.
 * tapCourseLoggedOut gets the home to ask for a login by tapping a course. requestCode types a
 * number, taps the button and reads the code from the last log line tagged SMSSDK, and enter types
 * that code in. The tests check token, user, the saved token and the activity result, and that the
 * home starts the player only on RESULT_OK. They also cover a wrong code, an existing user's row,
 * a broken User table and the phone field's formatting.
 */
package me.leefeng.beida

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import me.leefeng.beida.activity.LoginActivity
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.activity.PlayerActivity
import me.leefeng.beida.bean.Course
import me.leefeng.beida.bean.User
import me.leefeng.beida.fragment.LoginCodeFragment
import me.leefeng.beida.utils.SPUtils
import me.leefeng.beida.v.CodeInputView
import me.leefeng.beida.v.LoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Login by SMS code, and the action that waited for it. */
class LoginTest : AppTest() {

    /** The home with one course, and the login that tapping it asked for. */
    private fun tapCourseLoggedOut(): Pair<MainActivity, Intent> {
        // token is empty after resetApp, so tapping this course must start LoginActivity rather
        // than the player.
        Course().apply { name = "高等数学"; type = 1; videoUrl = listOf("http://h/v", ".mp4", "1", "2") }.saved()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = home.findViewById<RecyclerView>(R.id.homeRecyclerView)
        list.rowTexts()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val login = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        return home to login
    }

    private fun ActivityController<LoginActivity>.phone() = get().findViewById<EditText>(R.id.login_phone_edit)

    /** Types the number, asks for the code and gives the text message's code. */
    private fun ActivityController<LoginActivity>.requestCode(number: String): String {
        phone().setText(number)
        get().findViewById<Button>(R.id.login_get_code).performClick()
        // The loading view must show while the code request is in flight; idleUntil then waits for
        // the code page.
        assertTrue(get().findViewById<LoadingView>(R.id.login_loading).isShown)
        idleUntil { get().supportFragmentManager.fragments.any { it is LoginCodeFragment } }
        // Takes the last four characters of the newest SMSSDK log line as the code, matching
        // CodeInputView's four digits.
        return ShadowLog.getLogsForTag("SMSSDK").last().msg.takeLast(4)
    }

    private fun ActivityController<LoginActivity>.enter(code: String) {
        get().findViewById<CodeInputView>(R.id.login_et_phone).setText(code)
    }

    @Test
    fun theRightCodeCreatesTheUserAndRunsTheWaitingAction() {
        val (home, intent) = tapCourseLoggedOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        idle()
        val code = login.requestCode("13812345678")
        // The field shows the number grouped 3-4-4, while the code page text holds it without
        // spaces.
        assertEquals("138 1234 5678", login.phone().text.toString())
        assertTrue(login.get().text(R.id.login_code_des).contains("13812345678"))

        login.enter(code)
        idleUntil { login.get().isFinishing }
        assertTrue(token.isNotEmpty())
        assertEquals(token, SPUtils.getString("token"))
        // A new user is named phone_ plus the number's last four digits, so 13812345678 gives
        // phone_5678.
        assertEquals("phone_5678", user?.username)
        assertEquals("13812345678", user?.phone)
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).resultCode)

        // Feeding RESULT_OK back to the home runs the action that waited for the login, which
        // opens the player.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    @Test
    fun aWrongCodeToastsAndClearsTheBoxes() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        val code = login.requestCode("13812345678")
        // Enters whichever of 0000 and 1111 differs from the real code, so the entry is always
        // wrong.
        login.enter(if (code == "0000") "1111" else "0000")
        idleUntil { toastText() == "验证码错误" }
        assertEquals("", login.get().findViewById<CodeInputView>(R.id.login_et_phone).text.toString())
        assertFalse(login.get().isFinishing)
        assertEquals("", token)
    }

    @Test
    fun aPhoneWithARowLogsInAsThatUser() {
        val existing = User().apply { username = "lee"; phone = "13900001111" }.saved()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        login.enter(login.requestCode("13900001111"))
        idleUntil { login.get().isFinishing }
        // An existing row with this phone is reused: its objectId becomes the token, and no new
        // user is made.
        assertEquals(existing.objectId, token)
        assertEquals("lee", user?.username)
    }

    @Test
    fun aFailedLookupToastsAndCreatesNoSecondAccount() {
        val table = File(app.filesDir, "bmob/User.json")
        table.parentFile!!.mkdirs()
        // username is a JSON object instead of a string, so reading the row fails. The file must
        // still hold one row afterwards, which shows no account was added.
        table.writeText("""[{"objectId":"u1","phone":"13900001111","username":{}}]""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        login.enter(login.requestCode("13900001111"))
        idleUntil { toastText()?.startsWith("登录失败") == true }
        assertFalse(login.get().isFinishing)
        assertEquals("", token)
        assertEquals(1, JsonParser.parseString(table.readText()).asJsonArray.size())
    }

    @Test
    fun closingTheLoginRunsNothing() {
        val (home, intent) = tapCourseLoggedOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        idle()
        login.get().findViewById<android.view.View>(R.id.title_back).performClick()
        assertTrue(login.get().isFinishing)
        // The back button finishes the login, and a RESULT_CANCELED result must make the home
        // start nothing.
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun thePhoneFieldFormatsTheNumberAndFiltersBlanks() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        val phone = login.phone()
        val request = login.get().findViewById<Button>(R.id.login_get_code)
        // A lone blank is filtered away.
        phone.setText(" ")
        assertEquals("", phone.text.toString())
        phone.setText("1381234")
        assertEquals("138 1234", phone.text.toString())
        assertFalse(request.isEnabled)
        phone.setText("13812345678")
        assertEquals("138 1234 5678", phone.text.toString())
        assertTrue(request.isEnabled)
        // Deleting the 2 at index 5 leaves the digits 1381345678, re-grouped as 138 1345 678. That
        // is ten digits, so the button stays off.
        phone.text.delete(5, 6)
        assertEquals("138 1345 678", phone.text.toString())
        assertFalse(request.isEnabled)
        // Twelve digits are left ungrouped and keep the button off.
        phone.setText("138123456789")
        assertEquals("138123456789", phone.text.toString())
        assertFalse(request.isEnabled)
    }
}

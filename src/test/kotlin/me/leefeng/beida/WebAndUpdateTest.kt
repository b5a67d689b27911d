/*
 * Covers the web screen, the messages tab on home, and the in-app update offered when home opens.
 * WebActivity is opened with intent extras and checked through the platform WebView inside its
 * wrapping web view. An update is offered by saving an Update row before MainActivity opens; its
 * dialog fragment is tagged DialogUpdate. The dialog downloads the apk from a MockWebServer into
 * cacheDir as app_ plus the version, then starts an install intent through the app's file
 * provider.
 */
package me.leefeng.beida

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import me.leefeng.beida.activity.LoginActivity
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.activity.WebActivity
import me.leefeng.beida.bean.Update
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit
import com.tencent.smtt.sdk.WebView as X5WebView

/** The web page, the messages tab and the app update. */
class WebAndUpdateTest : AppTest() {
    /**
     * One server per test instance, shut down after each test. Tests enqueue its responses before
     * pressing download.
     */
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    private fun web(intent: Intent) = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Unwraps the wrapper to the platform WebView, so Robolectric's shadow can report what was
     * loaded and how back behaves.
     */
    private val WebActivity.page get() = findViewById<X5WebView>(R.id.web).view as WebView

    @Test
    fun theUserAgreementLinkOpensItsAssetWithTheGivenTitleUntilThePageTitleComes() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        login.findViewById<View>(R.id.login_protocol).performClick()
        val web = web(shadowOf(login).nextStartedActivity)
        // The link loads USE_PROTOCOL and shows the given title until the page reports its own.
        // The asset file must exist in the source tree.
        assertEquals(USE_PROTOCOL, shadowOf(web.page).lastLoadedUrl)
        assertEquals("用户协议", web.text(R.id.title_name))
        shadowOf(web.page).webChromeClient.onReceivedTitle(web.page, "协议全文")
        assertEquals("协议全文", web.text(R.id.title_name))
        assertTrue(File("src/main/assets/useprotocol.html").exists())
    }

    @Test
    fun inlineDataLoadsAndBackStepsThroughHistoryThenCloses() {
        // The data extra is loaded as inline HTML rather than fetched as a URL.
        val web = web(Intent().putExtra("data", "<p>你好</p>"))
        assertEquals("<p>你好</p>", shadowOf(web.page).lastLoadDataWithBaseURL.data)
        shadowOf(web.page).pushEntryToHistory("http://127.0.0.1/a")
        shadowOf(web.page).pushEntryToHistory("http://127.0.0.1/b")
        // With two pages in history, back goes back one step and the screen stays; the next press
        // closes it.
        web.findViewById<View>(R.id.title_back).performClick()
        assertEquals(1, shadowOf(web.page).goBackInvocations)
        assertFalse(web.isFinishing)
        web.findViewById<View>(R.id.title_back).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun theMessagesTabShowsItsTitleWithoutBackArrow() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.main_tab_msg).performClick()
        val page = home.findViewById<View>(R.id.main_msg_page)
        assertTrue(page.isShown)
        assertEquals("消息", page.findViewById<TextView>(R.id.title_name).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.title_back).visibility)
    }

    /**
     * The default address is never fetched: one caller expects no dialog, and the other has the
     * apk in cacheDir already.
     */
    private fun offer(version: Int, address: String = "http://127.0.0.1:1/app.apk"): MainActivity {
        Update().apply { this.version = version; content = "<b>新版本</b>"; url = address }.saved()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun MainActivity.dialog() = supportFragmentManager.findFragmentByTag("DialogUpdate")?.view

    private fun MainActivity.installIntent() = shadowOf(this).nextStartedActivity

    @Test
    fun aNewerVersionDownloadsAndInstalls() {
        // Version 2 gets a dialog here, while version 1 in anOlderVersionOffersNothing gets none.
        server.enqueue(MockResponse().setBody("apk bytes"))
        val home = offer(2, server.url("/app.apk").toString())
        val dialog = home.dialog()!!
        // The HTML content is rendered, so only its text remains.
        assertEquals("新版本", dialog.findViewById<TextView>(R.id.update_content).text.toString())
        dialog.findViewById<View>(R.id.downloadProgressButton).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.number_progress_bar).visibility)
        // The test keeps idling until the install intent appears, since the download finishes only
        // after the click returns.
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val install = home.installIntent()
        // The install views a content URI from the app's file provider with read permission
        // granted, and the saved file holds the server's body unchanged.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        assertEquals("me.leefeng.beida.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("apk bytes", File(home.cacheDir, "app_2.apk").readText())
    }

    @Test
    fun anOlderVersionOffersNothing() {
        assertNull(offer(1).dialog())
    }

    @Test
    fun aDownloadedApkInstallsAtOnceAndCloseDismisses() {
        val home = offer(3)
        // An apk already at app_3.apk is installed on click without any download.
        File(home.cacheDir, "app_3.apk").writeText("apk")
        home.dialog()!!.findViewById<View>(R.id.downloadProgressButton).performClick()
        assertEquals(Intent.ACTION_VIEW, home.installIntent().action)
        home.dialog()!!.findViewById<View>(R.id.btn_close).performClick()
        idle()
        assertNull(home.dialog())
    }

    @Test
    fun aFailedDownloadToastsAndBringsTheButtonBack() {
        // A 404 toasts with its status code and leaves the button visible and enabled, with no
        // install started.
        server.enqueue(MockResponse().setResponseCode(404))
        val home = offer(2, server.url("/app.apk").toString())
        val button = home.dialog()!!.findViewById<View>(R.id.downloadProgressButton)
        button.performClick()
        idleUntil { toastText() != null }
        assertEquals("下载出错(404)，请重试", toastText())
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(button.isEnabled)
        assertNull(home.installIntent())

        // A body cut off mid-stream must leave no partial apk and no install.
        server.enqueue(MockResponse().setBody("apk bytes".repeat(100)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        button.performClick()
        // The wait ends when the toast changes from the 404 one, that is, at the second failure.
        idleUntil { toastText() != "下载出错(404)，请重试" }
        assertFalse(File(home.cacheDir, "app_2.apk").exists())
        assertNull(home.installIntent())
    }

    @Test
    fun aDownloadThatBreaksAfterTheDialogClosedIsQuiet() {
        // The dialog closes while the throttled body is still streaming. The file appears, then is
        // removed when the connection drops.
        val lost = lostErrors()
        server.enqueue(MockResponse().setBody("apk bytes".repeat(100)).throttleBody(100, 50, TimeUnit.MILLISECONDS)
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val home = offer(2, server.url("/app.apk").toString())
        home.dialog()!!.findViewById<View>(R.id.downloadProgressButton).performClick()
        home.dialog()!!.findViewById<View>(R.id.btn_close).performClick()
        val apk = File(home.cacheDir, "app_2.apk")
        idleUntil { apk.exists() }
        idleUntil { !apk.exists() }
        // The pause gives any late error from the broken download time to arrive before the lost
        // list is checked for emptiness.
        Thread.sleep(100)
        assertEquals(listOf<Throwable>(), lost)
    }
}

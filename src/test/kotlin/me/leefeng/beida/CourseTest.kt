/*
 * Drives MainActivity and SearchActivity under Robolectric. course() saves a Course row, home()
 * starts the home and runs the main queue, and rowTexts lays the list out to read its rows. A
 * tapped row must start PlayerActivity with the course as JSON when it has a videoUrl or a cached
 * file; otherwise the videos address is downloaded first and saved as objectId_version in
 * filesDir. Backend failures are made by writing non-JSON text into filesDir/bmob/Course.json.
 */
package me.leefeng.beida

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.plugins.RxJavaPlugins
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.activity.PlayerActivity
import me.leefeng.beida.activity.SearchActivity
import me.leefeng.beida.bean.Course
import me.leefeng.beida.fragment.CourseListFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** The home course list, opening a course, and search. */
class CourseTest : AppTest() {
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * By default the course gets a four-part videoUrl (prefix, suffix, episodes 1 to 3), so
     * tapping it opens the player without a download. init runs last, so a test can clear videoUrl
     * and set videos instead.
     */
    private fun course(name: String, type: Int = 1, init: Course.() -> Unit = {}) = Course().apply {
        this.name = name
        this.type = type
        teacher = "王老师"
        videoUrl = listOf("http://127.0.0.1/v", ".mp4", "1", "3")
        init()
    }.saved()

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.courses() = findViewById<RecyclerView>(R.id.homeRecyclerView)

    /**
     * rowTexts runs first to measure and lay out the list, because
     * findViewHolderForAdapterPosition finds only rows that are already laid out.
     */
    private fun MainActivity.tap(row: Int) {
        courses().rowTexts()
        courses().findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    /**
     * Consumes the next started activity. Returns the name parsed from its "course" extra only
     * when that activity is PlayerActivity, and null otherwise.
     */
    private fun MainActivity.openedCourse(): String? =
        shadowOf(this).nextStartedActivity?.takeIf { it.component?.className == PlayerActivity::class.java.name }
            ?.getStringExtra("course")?.let { gson.fromJson(it, Course::class.java).name }

    @Test
    fun homeListsCoursesOfItsTypeAndRefreshes() {
        course("高等数学")
        // The type-2 course must not appear, since the home lists only type 1.
        course("美术", type = 2)
        val home = home()
        assertEquals(listOf("高等数学", "讲师：王老师"), home.courses().rowTexts())

        course("大学英语")
        // Calls the refresh directly instead of swiping; after idle() the new row must be listed
        // and the spinner must be off.
        home.supportFragmentManager.fragments.filterIsInstance<CourseListFragment>().single().onRefresh()
        idle()
        assertEquals(listOf("高等数学", "讲师：王老师", "大学英语", "讲师：王老师"), home.courses().rowTexts())
        assertTrue(!home.findViewById<SwipeRefreshLayout>(R.id.homeRefresh).isRefreshing)
    }

    @Test
    fun backendErrorStopsTheSpinnerAndToasts() {
        File(app.filesDir, "bmob").mkdirs()
        // A table file that is not JSON makes the course query fail; the expected toast carries
        // code 9015.
        File(app.filesDir, "bmob/Course.json").writeText("not a table")
        val home = home()
        assertEquals("请求失败，9015", toastText())
        assertTrue(!home.findViewById<SwipeRefreshLayout>(R.id.homeRefresh).isRefreshing)
    }

    @Test
    fun tappingACourseDownloadsItsVideosThenOpensThePlayer() {
        // The body is one Video in JSON; the course has no videoUrl, so the tap has to fetch it.
        server.enqueue(MockResponse().setBody("""[{"pic":"","catelogue":0,"name":"第1讲","url":"http://h/1.mp4"}]"""))
        val saved = course("高等数学") { videoUrl = null; videos = server.url("/videos").toString() }
        token = "u1"
        val home = home()
        home.tap(0)
        // The main queue has not run yet, so once pending transactions execute, the loading dialog
        // added by the tap (tagged by its layout id) must be present.
        home.supportFragmentManager.executePendingTransactions()
        assertNotNull(home.supportFragmentManager.findFragmentByTag(R.layout.dialog_loading_common.toString()))
        idle()
        assertEquals("/videos", server.takeRequest().path)
        // The download is cached under objectId_version, for example abc_0 for row abc at version
        // 0.
        assertTrue(File(app.filesDir, "${saved.objectId}_${saved.version}").readText().contains("第1讲"))
        assertEquals("高等数学", home.openedCourse())
        assertNull(home.supportFragmentManager.findFragmentByTag(R.layout.dialog_loading_common.toString()))
    }

    @Test
    fun failedDownloadToastsAndOpensNothing() {
        // Starting and then stopping the server yields an address that no longer accepts
        // connections, so the download fails.
        server.start()
        val address = server.url("/videos").toString()
        server.shutdown()
        course("高等数学") { videoUrl = null; videos = address }
        token = "u1"
        val home = home()
        home.tap(0)
        idle()
        assertEquals("加载失败，请重试！", toastText())
        assertNull(home.openedCourse())
    }

    @Test
    fun anErrorStatusOrABrokenBodyLeavesNoFileSoTheNextTapLoadsAgain() {
        // The first tap gets status 500 and the second a body cut off mid-stream. Neither may
        // leave a cache file, so each tap sends a new request: two in all.
        server.enqueue(MockResponse().setResponseCode(500).setBody("[]"))
        server.enqueue(MockResponse().setBody("[]".repeat(100)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val saved = course("高等数学") { videoUrl = null; videos = server.url("/videos").toString() }
        token = "u1"
        val home = home()
        repeat(2) {
            home.tap(0)
            idle()
            assertEquals("加载失败，请重试！", toastText())
            assertNull(home.openedCourse())
            assertFalse(File(app.filesDir, "${saved.objectId}_${saved.version}").exists())
        }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun leavingTheHomeBeforeItsListArrivesIsQuiet() {
        course("高等数学")
        val lost = lostErrors()
        // Here io work waits on the test scheduler, so the query is still pending when the
        // activity is destroyed. Triggering it afterwards must leave no undelivered error.
        RxJavaPlugins.setIoSchedulerHandler { time }
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        time.triggerActions()
        idle()
        assertEquals(listOf<Throwable>(), lost)
    }

    @Test
    fun aCourseListWhoseViewCameBackStillOpensCourses() {
        course("高等数学")
        token = "u1"
        val home = home()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<CourseListFragment>().single()
        // Detach and attach give the fragment a new view; taps on the new list must still open
        // courses.
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        home.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
        home.tap(0)
        assertEquals("高等数学", home.openedCourse())
    }

    @Test
    fun aCachedFileOrAVideoUrlOpensThePlayerAtOnce() {
        val cached = course("高等数学") { videoUrl = null; videos = "http://127.0.0.1:1/none" }
        // A cached file with an empty list lets the first course open without requesting its
        // videos address.
        File(app.filesDir, "${cached.objectId}_${cached.version}").writeText("[]")
        course("大学英语")
        token = "u1"
        val home = home()
        home.tap(0)
        // There is no idle() between tap and check, so both courses must start the player
        // synchronously.
        assertEquals("高等数学", home.openedCourse())
        home.tap(1)
        assertEquals("大学英语", home.openedCourse())
    }

    @Test
    fun searchListsTheCourseOfThatExactNameAndOpensIt() {
        course("高等数学")
        token = "u1"
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        idle()
        val list = search.findViewById<RecyclerView>(R.id.homeRecyclerView)
        val edit = search.findViewById<EditText>(R.id.searchEditText)
        // Sets each text in turn, then advances the test clock one second and runs the main queue;
        // only the last text's results are expected.
        fun type(vararg texts: String) {
            texts.forEach { edit.setText(it) }
            time.advanceTimeBy(1, TimeUnit.SECONDS)
            idle()
        }
        val table = File(app.filesDir, "bmob/Course.json")
        val rows = table.readText()
        // The first search runs against a broken table and fails. Restoring the table then shows
        // that a failed search does not stop later ones.
        table.writeText("not a table")
        type("高等数学")
        table.writeText(rows)
        type("高等")
        // A prefix of the name finds nothing, because only the exact name matches.
        assertEquals(listOf<String>(), list.rowTexts())
        type("高", "高等数学")
        assertEquals(listOf("高等数学", "讲师：王老师"), list.rowTexts())
        // Pull-to-refresh is disabled on the search screen.
        assertTrue(!search.findViewById<SwipeRefreshLayout>(R.id.homeRefresh).isEnabled)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, opened.component?.className)

        search.findViewById<android.view.View>(R.id.searchCancle).performClick()
        assertTrue(search.isFinishing)
    }
}

/*
 * Drives the player screen through Robolectric, opening it with a course serialised to JSON under
 * the "course" extra and checking which episodes it lists and which one plays. Episodes come
 * either from a four-part videoUrl or from a file in the app's files directory named after the
 * course's objectId and version. The first test closes the screen and opens the same course again.
 * That relies on the stored episode index and progress outliving the first activity instance
 * within one test.
 */
package me.leefeng.beida

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dueeeke.videoplayer.player.VideoView
import me.leefeng.beida.activity.PlayerActivity
import me.leefeng.beida.bean.Course
import me.leefeng.beida.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID

/** The player's episodes, the playing one, and what is kept between opens. */
class PlayerTest : AppTest() {

    /**
     * Each course gets a fresh random objectId, so cache-file names and stored keys never collide
     * between tests. init runs last, so it can override the default name and single-entry
     * catalogue.
     */
    private fun course(init: Course.() -> Unit) = Course().apply {
        objectId = UUID.randomUUID().toString()
        name = "高等数学"
        catelogue = listOf("第一章")
        init()
    }

    /**
     * The course travels as JSON under the "course" extra. The screen is set up and idled before
     * it is returned, so it is already playing when a test looks at it.
     */
    private fun open(course: Course) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("course", gson.toJson(course))).setup()
        .also { idle() }

    private val PlayerActivity.player get() = findViewById<VideoView>(R.id.player)
    private val PlayerActivity.list get() = findViewById<RecyclerView>(R.id.list)
    private val PlayerActivity.adapter get() = list.adapter as PlayerActivity.PlayerAdapter

    @Test
    fun episodesComeFromVideoUrlAndTheIndexAndProgressAreKept() {
        val course = course { videoUrl = listOf("http://h/v", ".mp4", "1", "12") }
        val first = open(course)
        val player = first.get()
        assertEquals(12, player.adapter.itemCount)
        assertEquals("http://h/v01.mp4", player.player.url)
        assertEquals(VideoView.State.PLAYING, player.player.state)

        // rowTexts is called first because findViewHolderForAdapterPosition returns null for a row
        // that has not been laid out.
        player.list.rowTexts()
        player.list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertEquals("http://h/v06.mp4", player.player.url)
        assertEquals(5, player.adapter.checkedPosition)
        // Three seconds of play before teardown must leave at least 3000 ms stored, keyed by the
        // playing episode's URL.
        idleFor(Duration.ofSeconds(3))
        first.pause().stop().destroy()
        val progress = SPUtils.getLong("http://h/v06.mp4")!!
        assertTrue(progress >= 3000L)

        // Reopening the same course must resume the sixth episode at or past the saved position
        // and mark its row title as selected.
        val again = open(course).get()
        assertEquals("http://h/v06.mp4", again.player.url)
        assertTrue(again.player.currentPosition >= progress)
        again.list.rowTexts()
        assertTrue(again.list.findViewHolderForAdapterPosition(5)!!.itemView
            .findViewById<View>(R.id.player_item_title).isSelected)
        // There is no section decoration here, unlike the cached-file course below, whose rows
        // span two catalogue entries.
        assertEquals(0, again.list.itemDecorationCount)
    }

    @Test
    fun episodesComeFromTheCachedFileWithSectionHeaders() {
        val course = course { catelogue = listOf("第一章", "第二章") }
        // The cache file is named objectId_version. Each entry's catelogue field points at one of
        // the course's two catalogue entries, which yields one item decoration.
        File(app.filesDir, "${course.objectId}_${course.version}").writeText(
            """[{"pic":"","catelogue":0,"name":"一","url":"http://h/1.mp4"},
                {"pic":"","catelogue":1,"name":"二","url":"http://h/2.mp4"}]""")
        val player = open(course).get()
        assertEquals(2, player.adapter.itemCount)
        assertEquals("http://h/1.mp4", player.player.url)
        assertEquals(1, player.list.itemDecorationCount)
    }

    @Test
    fun aBrokenFileIsDeletedAndTheScreenCloses() {
        val course = course {}
        // Content that does not parse must make the screen delete the file, show the failure toast
        // and finish.
        val file = File(app.filesDir, "${course.objectId}_${course.version}").apply { writeText("broken") }
        val player = open(course).get()
        assertFalse(file.exists())
        assertEquals("加载失败，请重试", toastText())
        assertTrue(player.isFinishing)
    }

    @Test
    fun theLocateButtonShowsOnlyWhileThePlayingRowIsOffScreen() {
        val player = open(course { videoUrl = listOf("http://h/v", ".mp4", "1", "30") }).get()
        val locate = player.findViewById<View>(R.id.list_position)
        player.list.rowTexts()
        // Two 2000-pixel scrolls move the playing first row out of view; scrolling back twice by
        // 4000 returns it. Each check waits a second before reading the locate button.
        repeat(2) { player.list.scrollBy(0, 2000) }
        idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, locate.visibility)

        repeat(2) { player.list.scrollBy(0, -4000) }
        idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, locate.visibility)
    }
}

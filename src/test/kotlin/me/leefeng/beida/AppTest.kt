package me.leefeng.beida

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cn.bmob.v3.BmobObject
import cn.bmob.v3.BmobQuery
import cn.smssdk.SMSSDK
import org.robolectric.RuntimeEnvironment
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Base of the app's tests: background work runs at once on the calling thread, the main thread's
 * queue runs on idle(), and time-based operators wait for the test scheduler.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val time = TestScheduler()
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun resetApp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { time }
        token = ""
        user = null
        template = null
        SMSSDK.unregisterAllEventHandler()
        // FileProvider keeps the folders of the first app it saw; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun resetRx() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Adds this row to the backend. */
    fun <T : BmobObject> T.saved(): T = apply {
        saveObservable().subscribe()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Collects from now on the errors that reach no one, which would crash the app. */
    fun lostErrors() = mutableListOf<Throwable>().also { lost -> RxJavaPlugins.setErrorHandler { lost += it } }

    /** Runs the main thread for that much of its time, e.g. for a loading dialog's late callback. */
    fun idleFor(duration: Duration = Duration.ofMillis(200)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The backend's rows of T. */
    inline fun <reified T> rows(): List<T> =
        BmobQuery<T>().findObjectsObservable(T::class.java).test().also { idle() }.values().single()

    /** Runs the main thread's queue until condition holds, for work on other threads. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /** The text of the newest toast. */
    fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.taost_tv)?.text?.toString()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Lays the list out at the screen's size and gives the texts of its rows. */
    fun RecyclerView.rowTexts(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return (0 until childCount).flatMap { texts(getChildAt(it)) }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> listOf()
    }
}

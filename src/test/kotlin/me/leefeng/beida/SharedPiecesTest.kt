/*
 * Checks the shared extension helpers and custom views: the loading dialog, the normal and alert
 * dialogs, result and permission callbacks, LoadingView, SettingView drawing, window styles and
 * saved preferences. Dialog fragments are looked up by a tag equal to their layout id as text, so
 * a null view means that dialog is gone. Most checks host the pieces in a UserInfoActivity; the
 * result and permission checks use a bare FragmentActivity. SettingView is measured at 400 by 100
 * pixels and drawn onto a recording Canvas, and its private icon and arrow drawables are read by
 * reflection to check their bounds.
 */
package me.leefeng.beida

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import me.leefeng.beida.activity.UserInfoActivity
import me.leefeng.beida.activity.WebActivity
import me.leefeng.beida.extension.dismissLoading
import me.leefeng.beida.extension.emptyFragment
import me.leefeng.beida.extension.showAlert
import me.leefeng.beida.extension.showDialog
import me.leefeng.beida.extension.showLoading
import me.leefeng.beida.extension.startActivityForResult
import me.leefeng.beida.extension.statusTextModel
import me.leefeng.beida.extension.statusView
import me.leefeng.beida.extension.style
import me.leefeng.beida.utils.SPUtils
import me.leefeng.beida.v.LoadingView
import me.leefeng.beida.v.SettingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The shared pieces that the screens rest on. */
class SharedPiecesTest : AppTest() {

    /**
     * UserInfoActivity serves only as a host for the dialogs and views under test; it is idled
     * after setup so its start work is finished.
     */
    private fun screen() = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get().also { idle() }

    /**
     * The tag is the layout id turned to text, matching how these dialogs are looked up throughout
     * the file.
     */
    private fun FragmentActivity.dialogView(layout: Int) = supportFragmentManager.findFragmentByTag(layout.toString())?.view

    @Test
    fun loadingHandsOnTheResultOrErrorAfterClosingAndAllowsOneAtATime() {
        val screen = screen()
        val got = mutableListOf<Any?>()
        // A shown loading dialog returns non-null. The trailing block and the callback run only
        // after it closes, so got ends as closed, then the result, then a null error.
        assertNotNull(screen.showLoading("加载中", Observable.just("ok"), { r, e -> got.addAll(listOf(r, e)) }) { got += "closed" })
        // Executing the pending transaction attaches the first dialog, so the second call sees it
        // and returns null: one loading dialog at a time.
        screen.supportFragmentManager.executePendingTransactions()
        assertNull(screen.showLoading("又一个"))
        idle()
        // idle alone delivers nothing; the callbacks arrive only after idleFor, by which time the
        // dialog view is gone.
        assertEquals(listOf<Any?>(), got)
        idleFor()
        assertEquals(listOf("closed", "ok", null), got)
        assertNull(screen.dialogView(R.layout.dialog_loading_common))

        val error = Throwable("断网")
        // A failing Observable reaches the callback as a null result paired with the same
        // Throwable.
        screen.showLoading(netApi = Observable.error<String>(error), callBack = { r, e -> got.addAll(listOf(r, e)) })
        idleFor()
        assertEquals(listOf(null, error), got.takeLast(2))

        // Without a source the dialog just shows its message and stays up until dismissLoading.
        screen.showLoading("稍候")
        idle()
        assertEquals("稍候", screen.dialogView(R.layout.dialog_loading_common)!!.findViewById<TextView>(R.id.loading_message).text)
        screen.dismissLoading()
        idle()
        assertNull(screen.dialogView(R.layout.dialog_loading_common))
        // A second dismissLoading with nothing showing must not throw.
        screen.dismissLoading()
    }

    @Test
    fun aDialogShowingWhenItsScreenIsRecreatedCloses() {
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java).setup()
        screen.get().showDialog("退出？", "退出")
        idle()
        // After recreate, the new activity instance must not bring back the dialog shown before.
        screen.recreate()
        idle()
        assertNull(screen.get().dialogView(R.layout.dialog_normal))
    }

    @Test
    fun dialogsRunTheirButtonAfterClosingAndHideWhatIsNotGiven() {
        val screen = screen()
        val clicks = mutableListOf<String>()
        // With no title and no cancel text, both the group view and the title are hidden. Confirm
        // runs its action and closes the dialog.
        screen.showDialog("确定删除？", "确定", confirmClick = { clicks += "confirm" })
        idle()
        var view = screen.dialogView(R.layout.dialog_normal)!!
        assertEquals(View.GONE, view.findViewById<View>(R.id.dialog_normal_group).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.dialog_normal_title).visibility)
        assertEquals("确定删除？", view.findViewById<TextView>(R.id.dialog_normal_msg).text)
        view.findViewById<View>(R.id.dialog_normal_confirm).performClick()
        idle()
        assertEquals(listOf("confirm"), clicks)
        assertNull(screen.dialogView(R.layout.dialog_normal))

        // Once a title and cancel text are given, the title shows and the cancel button runs
        // cancleClick.
        screen.showDialog("退出？", "退出", title = "提示", cancleTitle = "取消", cancleClick = { clicks += "cancel" })
        idle()
        view = screen.dialogView(R.layout.dialog_normal)!!
        assertEquals("提示", view.findViewById<TextView>(R.id.dialog_normal_title).text)
        view.findViewById<View>(R.id.dialog_normal_cancle).performClick()
        idle()
        assertEquals(listOf("confirm", "cancel"), clicks)

        // showAlert wraps a platform AlertDialog, whose negative button runs cancleClick.
        screen.showAlert("确定？", "好", cancle = "不", cancleClick = { clicks += "no" }) { clicks += "yes" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // With no cancel text the negative button is hidden, and the positive button runs the
        // trailing block and dismisses the alert.
        screen.showAlert("确定？", "好") { clicks += "yes" }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("confirm", "cancel", "no", "yes"), clicks)
        assertFalse(alert.isShowing)
    }

    @Test
    fun aResultReachesItsHolderOnce() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val results = mutableListOf<String>()
        // The block receives the result Intent's extras, null here since no data was sent.
        activity.startActivityForResult<WebActivity> { results += "ok:${it.extras}" }
        var request = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // The same request is delivered twice, but the holder must react only once.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(listOf("ok:null"), results)

        // A cancelled result goes to onCanceled instead of the success block.
        activity.startActivityForResult<WebActivity> { results += "ok" }.onCanceled = { results += "canceled" }
        request = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf("ok:null", "canceled"), results)
    }

    @Test
    fun permissionsGrantedAtOnceSucceedAndDenialsAreNamed() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = activity.emptyFragment()
        val events = mutableListOf<Any>()
        // CAMERA is granted beforehand, so the success block runs at once, without waiting for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fragment.requestPermissions(1, arrayOf(Manifest.permission.CAMERA)) { events += "granted" }
        assertEquals(listOf("granted"), events)

        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO still missing, the request waits; events stays at one item until the
        // result arrives.
        fragment.requestPermissions(2, permissions) { events += "granted" }.onDenied = { events.add(it) }
        assertEquals(1, events.size)
        // The mixed result reports only the denied names to onDenied, and the success block does
        // not run again.
        fragment.onRequestPermissionsResult(2, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("granted", listOf(Manifest.permission.RECORD_AUDIO)), events)
    }

    @Test
    fun loadingViewLoadsFailsWithRetryAndHides() {
        // Children 0 and 1 are read as the image and the retry text. load shows the image,
        // loadError swaps to retry and wires its click, loadSucess hides the whole view, and load
        // shows it again.
        val view = LoadingView(screen())
        val image = view.getChildAt(0)
        val retry = view.getChildAt(1) as TextView
        view.load()
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals(View.GONE, retry.visibility)
        var retried = 0
        view.loadError { retried++ }
        assertEquals(View.GONE, image.visibility)
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        assertEquals(1, retried)
        view.loadSucess()
        assertEquals(View.GONE, view.visibility)
        view.load()
        assertEquals(View.VISIBLE, view.visibility)
    }

    /** Records what a SettingView draws. */
    private class Recorder : Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
        /**
         * Each drawn text with its x position; y is not kept.
         */
        val texts = mutableListOf<Pair<String, Float>>()
        /**
         * Each line as start x, start y, end x, end y, then the paint colour as a float, so the
         * colour is compared along with the position.
         */
        val lines = mutableListOf<List<Float>>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text to x
        }
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lines += listOf(startX, startY, stopX, stopY, paint.color.toFloat())
        }
    }

    /** What the cell drew, and where it put its icon and arrow. */
    private fun drawn(vararg attributes: Pair<Int, String>): Pair<Recorder, List<Rect?>> {
        // Each pair is an attribute id and the string an XML layout would hold, such as 20px or a
        // drawable reference.
        val set = Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build()
        val view = SettingView(screen(), set)
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        val recorder = Recorder().also { view.draw(it) }
        // A drawable that was not set gives null in place of its bounds.
        return recorder to listOf("icon", "arrow").map { name ->
            (SettingView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as Drawable?)?.bounds
        }
    }

    @Test
    fun settingViewDrawsItsTitleIconArrowAndLine() {
        // Expected positions are dp multiplied by density. At density 1 the title is drawn at x
        // 72.
        val d = app.resources.displayMetrics.density
        val (cell, bounds) = drawn(R.attr.cellTitle to "修改昵称", R.attr.cellIcon to "@drawable/close",
            R.attr.cellIconWidth to "20px", R.attr.cellIconHeight to "20px", R.attr.cellArrow to "@drawable/title_back")
        assertEquals(listOf("修改昵称" to 72 * d), cell.texts)
        // The icon is centred at x 42dp and sized by its 20px attributes, spanning y 40 to 60 in
        // the 100px cell; at density 1 that is Rect(32, 40, 52, 60).
        val icon = Rect((42 * d - 10).toInt(), 40, (42 * d + 10).toInt(), 60)
        // The arrow is 8dp by 15dp, its right edge 23dp from the cell's right, centred vertically.
        // At density 1: left 369, top 42 (42.5 truncated), right 377, bottom 57.
        val arrow = Rect((400 - 23 * d - 8 * d).toInt(), ((100 - 15 * d) / 2).toInt(), (400 - 23 * d).toInt(), ((100 + 15 * d) / 2).toInt())
        assertEquals(listOf(icon, arrow), bounds)
        // The dividing line runs from 12dp in to 12dp before the right edge, half a dp above the
        // bottom, in #F6F6F6.
        assertEquals(listOf(listOf(12 * d, 100 - d / 2, 400 - 12 * d, 100 - d / 2, Color.parseColor("#F6F6F6").toFloat())), cell.lines)

        // With no attributes and the line turned off, no text or line is drawn and both drawables
        // are null. The concatenation is therefore exactly null, null.
        val (plain, none) = drawn(R.attr.cellShowDividingLine to "false")
        assertEquals(listOf<Any?>(null, null), plain.texts + plain.lines + none)
    }

    @Test
    fun windowStylesSetTheirFlagsAndTheStatusViewTakesTheBarsHeight() {
        val screen = screen()
        val window = screen.window
        fun flags() = window.attributes.flags
        // Each style number is checked against the flags it leaves: 3 fullscreen, 4 translucent
        // status, 2 no translucent status plus the three UI flags below, 5 a black bar, 1 a white
        // bar, 6 a transparent bar.
        window.style(screen, 3)
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        window.style(screen, 4)
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0)
        window.style(screen, 2)
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.decorView.systemUiVisibility)
        window.style(screen, 5)
        assertEquals(Color.BLACK, window.statusBarColor)
        window.style(screen, 1)
        assertEquals(Color.WHITE, window.statusBarColor)
        // After statusTextModel(true) the visibility holds exactly the light-status flag. false
        // leaves exactly the two layout flags.
        window.statusTextModel(true)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.decorView.systemUiVisibility)
        window.statusTextModel(false)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, window.decorView.systemUiVisibility)
        window.style(screen, 6)
        assertEquals(Color.TRANSPARENT, window.statusBarColor)

        // The view starts at height 0. statusView must set it to the platform status_bar_height
        // dimension, which is checked to be positive so the comparison means something.
        val top = View(screen).apply { layoutParams = ViewGroup.LayoutParams(10, 0) }
        screen.statusView(top)
        val bar = screen.resources.getDimensionPixelSize(screen.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(bar > 0)
        assertEquals(bar, top.layoutParams.height)
    }

    @Test
    fun savedValuesReadBackAndLoginFollowsTheToken() {
        // The three typed values must read back as written.
        SPUtils.saveInt("index", 7)
        SPUtils.saveLong("progress", 9L)
        SPUtils.saveBoolean("first", false)
        assertEquals(7, SPUtils.getInt("index"))
        assertEquals(9L, SPUtils.getLong("progress"))
        assertEquals(false, SPUtils.getBoolean("first"))
        // A boolean key never saved reads as true.
        assertEquals(true, SPUtils.getBoolean("unset"))
        // isLogin follows whatever token holds: false before one is set and false again once it is
        // set to an empty string.
        assertFalse(isLogin())
        token = "abc"
        assertTrue(isLogin())
        assertEquals("abc", SPUtils.getString("token"))
        token = ""
        assertFalse(isLogin())
    }
}

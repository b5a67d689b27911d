/*
 * Adjusts how a Window draws its status bar: color, translucency, fullscreen and dark or light
 * text. style maps an integer code to fixed combinations of statusModel, statusTextModel and
 * window flags; statusTextModel uses system UI flags on Android 6.0+ and vendor reflection on
 * Meizu and Xiaomi below that. statusView sizes a spacer to the status bar height.
 */
package me.leefeng.beida.extension

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi
import java.lang.reflect.Field

/**
 * Dark status bar text; combined with the layout flags below when content should draw behind the
 * bar.
 */
@RequiresApi(Build.VERSION_CODES.M)
private const val blackSystemUiVisibility =
    android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

private const val defaultSystemUiVisibility =
    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

private fun miuiTextModel(window: Window, isBlack: Boolean) {
    try {
        val layoutParams =
            Class.forName("android.view.MiuiWindowManager${'$'}LayoutParams")
        val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
        val darkModelFlag = field.getInt(layoutParams)
        val extraFlags = window.javaClass.getMethod(
            "setExtraFlags",
            Integer.TYPE,
            Integer.TYPE
        )
        if (isBlack) {
            extraFlags.invoke(window, darkModelFlag, darkModelFlag)//状态栏透明且黑色字体
        } else {
            extraFlags.invoke(window, 0, darkModelFlag)//清除黑色字体
        }
    } catch (_: Throwable) {

    }
}

private fun flymeTextModel(window: Window, isBlack: Boolean) {
    try {
        val lp = window.attributes
        var value: Int
        val darkFlag: Field = WindowManager.LayoutParams::class.java
            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
        val meizuFlags: Field = WindowManager.LayoutParams::class.java
            .getDeclaredField("meizuFlags")
        darkFlag.isAccessible = true
        meizuFlags.isAccessible = true
        value = darkFlag.getInt(null)
        // Sets or clears only the dark-icon bit and keeps the other bits; e.g. flags 0b0100 with
        // value 0b0001 gives 0b0101 when dark and back to 0b0100 when light.
        var flags = meizuFlags.getInt(lp)
        if (isBlack) {
            flags = flags or value
        } else {
            flags = flags and value.inv()
        }
        meizuFlags.setInt(lp, flags)
        window.attributes = lp
    } catch (_: Throwable) {
    }
}


fun Window.statusTextModel(isBlack: Boolean, isTranslucent: Boolean = false): Window {
    if (isBlack) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //android6.0后可以对状态栏文字颜色和图标进行修改
            decorView.systemUiVisibility =
                if (isTranslucent) defaultSystemUiVisibility or blackSystemUiVisibility else blackSystemUiVisibility
        } else {
            // Below 6.0 only these two manufacturers are handled; on any other device dark text is
            // not applied.
            val mobile = Build.MANUFACTURER.toLowerCase()
            when (mobile) {
                "meizu" -> flymeTextModel(this, isBlack)
                "xiaomi" -> miuiTextModel(this, isBlack)
            }
        }
    } else {
        // Light text resets to the layout-stable fullscreen flags on every API level, dropping any
        // light-status-bar bit.
        decorView.systemUiVisibility = defaultSystemUiVisibility
    }
    return this
}

fun Window.statusModel(): Window {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On 5.0+ the translucent flag is removed again; the layout flags and transparent
            // color draw content behind the bar instead.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }
    return this
}

fun Window.style(context: Context, style: Int) {
    // Below 4.4 nothing changes, and codes not listed in the when are ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        return
    }
    when (style) {
        6 -> statusModel()
        2 -> {
            statusModel()
            statusTextModel(true, true)
        }
        1 -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.WHITE
                // Dark text is needed on the white bar; codes 1 and 5 act only on 5.0 and later.
                statusTextModel(true)
            }
        }
        5 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.BLACK
        }
        3 -> addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        4 -> {
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}

fun Context.statusView(topView: View?) {
    // A null view is skipped; the height comes from the platform's status_bar_height dimension,
    // and reassigning layoutParams triggers a relayout.
    topView?.layoutParams = topView?.layoutParams?.apply {
        height =
            resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height","dimen","android"))

    }
}

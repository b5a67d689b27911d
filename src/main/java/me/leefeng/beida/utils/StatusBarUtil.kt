/*
 * Sets the status bar's dark-mode flag through vendor-specific window APIs reached by reflection.
 * setStatusBarLightMode tries both vendor paths in turn. Each path catches its own exception,
 * prints it and returns false, so on a device that lacks one API only the other takes effect. The
 * results are not used.
 */
package me.leefeng.beida.utils

import android.app.Activity
import android.view.WindowManager

/**
 * Description:状态栏白色处理
 */
object StatusBarUtil {

    fun setStatusBarLightMode(activity: Activity, darkmode: Boolean = true) {
        MIUISetStatusBarLightMode(activity, darkmode)
        FlymeSetStatusBarLightMode(activity, darkmode)
    }

    private fun MIUISetStatusBarLightMode(activity: Activity, darkmode: Boolean): Boolean {
        var result: Boolean
        val clazz = activity.window.javaClass
        try {
            var darkModeFlag: Int
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            darkModeFlag = field.getInt(layoutParams)
            val extraFlagField = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
            // setExtraFlags takes a value and a mask. Passing darkModeFlag as the mask changes
            // only that bit: it is set when darkmode is true and cleared by passing 0 otherwise.
            extraFlagField.invoke(activity.window, if (darkmode) darkModeFlag else 0, darkModeFlag)
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        return result
    }

    private fun FlymeSetStatusBarLightMode(activity: Activity, darkmode: Boolean): Boolean {
        var result = false
        try {
            val window = activity.window
            val winParams: WindowManager.LayoutParams = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(winParams)
            // For example, with flags 0b0110 and bit 0b0001, dark mode gives 0b0111 and the other
            // case gives 0b0110 and not 0b0001, which is 0b0110, so other bits are left as they
            // were.
            value = if (darkmode) {
                value or bit
            } else {
                value and bit.inv()
            }
            meizuFlags.setInt(winParams, value)
            // Assigning the attributes back notifies the window of the changed flags; editing
            // winParams alone does not.
            activity.window.attributes = winParams
            result = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }
}

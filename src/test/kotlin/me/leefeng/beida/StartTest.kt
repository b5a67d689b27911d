/*
 * Opens the splash screen from the app's launcher intent after saving a user, a template and that
 * user's token. It checks that the splash loads both into the app's current user and template.
 * Back is ignored while the splash shows. After it gains window focus, 1900 ms of virtual time
 * starts nothing, and 100 ms more starts the home screen and finishes the splash.
 */
package me.leefeng.beida

import android.content.Intent
import me.leefeng.beida.activity.MainActivity
import me.leefeng.beida.activity.WelcomeActivity
import me.leefeng.beida.bean.Template
import me.leefeng.beida.bean.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {

    @Test
    fun launcherShowsSplashThenHomeAfterTwoSeconds() {
        val saved = User().apply { username = "lee" }.saved()
        Template().saved()
        token = saved.objectId!!
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup()
        idle()
        assertEquals("lee", user?.username)
        assertTrue(template != null)

        // Back during the splash must not finish it.
        splash.get().onBackPressed()
        assertFalse(splash.get().isFinishing)
        // Window focus is given before the clock moves, and the two seconds are counted from there
        // in the checks below.
        splash.windowFocusChanged(true)
        time.advanceTimeBy(1900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        time.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        val next: Intent = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.get().isFinishing)
    }
}

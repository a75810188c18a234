/*
 * Robolectric tests for the web navigation bar and the idle screensaver. They drive MainActivity
 * and ScreensaverActivity directly and advance the main looper's clock instead of waiting in real
 * time. The nav bar test passes an UPDATE_SETTINGS command straight to handleRemoteCommand, then
 * checks the bar's visibility, title and colour and its buttons against the shadow WebView's
 * history. The screensaver timer counts from the last interaction, so each idleFor step is sized
 * against the five-second timeout.
 */
package com.landavio.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NavBarAndScreensaverTest {
    private val dashboard = TestDashboard()

    @After
    fun tearDown() = dashboard.close()

    @Test
    fun theNavBarFollowsTheSettingsAndItsButtonsActOnTheWebView() {
        val activity = launchMain()
        val bar = activity.binding
        // With default settings the bar starts hidden.
        assertEquals(View.GONE, bar.navBarLayout.visibility)
        // The text colour value can't be parsed, and the line after the title check expects it to
        // fall back to opaque white rather than make the update fail.
        activity.handleRemoteCommand("UPDATE_SETTINGS", JsonParser.parseString("{\"navbarEnabled\":true,\"navbarTitle\":\"Lobby\",\"navbarTextColor\":\"not a colour\"}").asJsonObject)
        assertEquals(View.VISIBLE, bar.navBarLayout.visibility)
        assertEquals("Lobby", bar.tvNavTitle.text.toString())
        assertEquals(0xFFFFFFFF.toInt(), bar.tvNavTitle.currentTextColor)

        val web = shadowOf(bar.webView)
        // Two pushed history entries give back and forward something to move between, and b is the
        // current entry.
        web.pushEntryToHistory("https://example.org/a")
        web.pushEntryToHistory("https://example.org/b")
        bar.btnNavBack.performClick()
        assertEquals("https://example.org/a", bar.webView.url)
        bar.btnNavForward.performClick()
        assertEquals("https://example.org/b", bar.webView.url)
        bar.btnNavRefresh.performClick()
        assertEquals(1, web.reloadInvocations)
        bar.btnNavHome.performClick()
        // Home loads the default target URL rather than the first history entry.
        assertEquals("https://www.familysearch.org/en/global", web.lastLoadedUrl)
    }

    /**
     * Drains every activity start the shadow has recorded and reports whether any of them was the
     * screensaver. Because the queue is consumed, each call sees only the starts since the
     * previous call.
     */
    private fun startedScreensaver(activity: MainActivity): Boolean =
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == ScreensaverActivity::class.java.name }

    @Test
    fun idlingPastTheTimeoutStartsTheScreensaverAndAnInteractionPutsItOff() {
        // With a five-second timeout, 4 s idle, then an interaction, then another 4 s stays under
        // the limit, because the count restarts at the interaction.
        KioskPreferences(app).screensaverTimeoutSec = 5
        val activity = launchMain()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(4))
        activity.onUserInteraction()
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(startedScreensaver(activity))
        // A touch in the open first-run prompt counts too; the prompt left untouched then gives way.
        val time = SystemClock.uptimeMillis()
        // The touch goes to the open prompt's window rather than the activity, and it must still
        // restart the idle count.
        ShadowDialog.getLatestDialog().window!!.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(startedScreensaver(activity))
        // Four seconds after the dialog touch plus these 2 s makes 6 s, past the 5 s timeout, so
        // the screensaver must start even though the prompt is open.
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(startedScreensaver(activity))
    }

    @Test
    fun theScreensaverClosesOnATouchAfterItsGraceTimeOnly() {
        // The video URL points at the dashboard's mock server, so the screensaver has a local
        // address to load.
        KioskPreferences(app).screensaverVideoUrl = dashboard.server.url("/video.mp4").toString()
        val screensaver = Robolectric.buildActivity(ScreensaverActivity::class.java).setup().get()
        val touch = { MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0) }
        // The grace time counts from the launch; set-up time on a busy machine must not use it up.
        ReflectionHelpers.setField(screensaver, "launchTime", System.currentTimeMillis())
        // A touch right after launch falls inside the grace time and must not finish the activity.
        screensaver.dispatchTouchEvent(touch())
        assertFalse(screensaver.isFinishing)
        // launchTime holds wall-clock time, so the wait has to be a real sleep; looper time would
        // not move it.
        Thread.sleep(700)
        screensaver.dispatchTouchEvent(touch())
        assertTrue(screensaver.isFinishing)
    }
}

/*
 * Robolectric tests that launch MainActivity against a TestDashboard and check its kiosk behaviour
 * through the views, dialogs, preferences and system services it touches. Each test instance
 * builds a fresh dashboard as a field, so cloudServerUrl already points at that MockWebServer when
 * launchMain runs, and tearDown shuts the server down and clears the real-service binding
 * property. Key presses go through press, which sends a down event and then an up event. The PIN
 * pad and admin menu are reached by chaining openPinPad into openAdminMenu. Most checks read the
 * newest dialog from ShadowDialog, so they depend on the order in which dialogs are shown.
 */
package com.landavio.app

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.os.UserManager
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Its init enqueues one WebSocket upgrade and stores this server's URL as cloudServerUrl, so
     * the dashboard has to exist before any launchMain call.
     */
    private val dashboard = TestDashboard()

    @After
    fun tearDown() = dashboard.close()

    @Test
    fun startLoadsTargetUrlAndHandsTheServiceTheCommandListener() {
        val activity = launchMain()
        assertEquals("https://www.familysearch.org/en/global", shadowOf(activity.binding.webView).lastLoadedUrl)
        // The service bind completes on the main looper, so idleUntil runs the looper until
        // syncService is set instead of asserting right after launch.
        idleUntil("the service binding") { activity.syncService != null }
        assertTrue(activity.syncService!!.commandListener is ServiceCommandCallback)
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP for one key to the given dispatcher, so a handler that
     * acts on either edge sees a whole press.
     */
    private fun press(target: (KeyEvent) -> Boolean, keyCode: Int) {
        target(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        target(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun openPinPad(activity: MainActivity): AlertDialog {
        // The test opens the PIN pad with five volume-up presses and then takes the newest dialog
        // ShadowDialog has recorded.
        repeat(5) { press(activity::dispatchKeyEvent, KeyEvent.KEYCODE_VOLUME_UP) }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun openAdminMenu(activity: MainActivity): AlertDialog {
        // After the pad opens, the next line types 1894 as hardware digit keys, and each keycode
        // is KEYCODE_0 plus the digit's value, so '8' gives KEYCODE_0 + 8, which is KEYCODE_8.
        val pin = openPinPad(activity)
        "1894".forEach { press(pin::dispatchKeyEvent, KeyEvent.KEYCODE_0 + (it - '0')) }
        // Once the right PIN is accepted, the admin menu replaces the pad as the newest dialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun wrongPinShowsTheErrorAndClearsAndTheRightPinOpensTheMenu() {
        val activity = launchMain()
        val pin = openPinPad(activity)
        // Four clicks on key 1 fill all four places with a wrong PIN, and that must show the error
        // text.
        listOf(R.id.btnKey1, R.id.btnKey1, R.id.btnKey1, R.id.btnKey1).forEach { pin.findViewById<TextView>(it)!!.performClick() }
        assertEquals("Incorrect PIN", pin.findViewById<TextView>(R.id.tvPinError)!!.text.toString())
        // The entry is expected to clear after a delay, and 700 ms of looper time lets that
        // delayed work run before the dots are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val dots = pin.findViewById<android.view.ViewGroup>(R.id.pinDotsContainer)!!
        // After the reset, each of the four dot ImageViews must have been created from the
        // empty-dot drawable.
        assertTrue((0 until 4).all { shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.pin_dot_empty })

        // Clicking 1, 8 and then backspace leaves only 1 entered, so the 894 typed next completes
        // 1894. This checks that backspace removes only the last digit.
        listOf(R.id.btnKey1, R.id.btnKey8, R.id.btnKeyBackspace).forEach { pin.findViewById<TextView>(it)!!.performClick() }
        "894".forEach { press(pin::dispatchKeyEvent, KeyEvent.KEYCODE_0 + (it - '0')) }
        // The pad must be dismissed, and the newest dialog must hold rowToggleLock, which marks it
        // as the admin menu.
        assertFalse(pin.isShowing)
        assertNotNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById(R.id.rowToggleLock))
    }

    @Test
    fun menuTogglesChangeTheirPreferenceBadgeAndLock() {
        val activity = launchMain()
        val am = app.getSystemService(ActivityManager::class.java)!!
        // launchMain alone must put the activity into locked task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        val menu = openAdminMenu(activity)
        // Each row flips a preference and rewrites its badge, and the test reads both badges from
        // the same menu dialog after each click.
        menu.findViewById<android.view.View>(R.id.rowAutoRunOnBoot)!!.performClick()
        assertFalse(KioskPreferences(app).autoRunOnBoot)
        assertEquals("OFF", menu.findViewById<TextView>(R.id.tvAutoRunBadge)!!.text.toString())

        menu.findViewById<android.view.View>(R.id.rowToggleLock)!!.performClick()
        assertFalse(KioskPreferences(app).kioskLocked)
        assertEquals("UNLOCKED", menu.findViewById<TextView>(R.id.tvKioskLockBadge)!!.text.toString())
        // Unlocking must leave lock task mode as well as store kioskLocked as false.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
    }

    @Test
    fun theLockComesBackOnReturnFromTheInstallPermissionScreen() {
        val activity = launchMain()
        val am = app.getSystemService(ActivityManager::class.java)!!
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // A pause followed by a resume is how the test returns from the permission screen, and
        // onResume must bring the lock back.
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnResume(activity)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }

    @Test
    fun aBlankTargetUrlStoresTheDefault() {
        // A non-default URL is stored first, so the default can only come back from the blank
        // entry being replaced.
        KioskPreferences(app).targetUrl = "https://example.org/old"
        val activity = launchMain()
        openAdminMenu(activity).findViewById<android.view.View>(R.id.rowTargetUrl)!!.performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // The prompt's EditText has no id the test knows, so findEditText searches the dialog's
        // view tree for it.
        findEditText(prompt.window!!.decorView)!!.setText("")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://www.familysearch.org/en/global", KioskPreferences(app).targetUrl)
        // Saving must also reload the WebView with the stored default.
        assertEquals("https://www.familysearch.org/en/global", shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    /**
     * Returns the first EditText in depth-first order, or null when the tree holds none.
     */
    private fun findEditText(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun securityHardeningAsDeviceOwnerSetsAndClearsRestrictions() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // AdminReceiver is made device owner before launch, so the activity can apply user
        // restrictions at startup.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        val users = app.getSystemService(UserManager::class.java)!!
        val activity = launchMain()
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))

        // Turning hardening off from the menu must store the flag as false and clear a restriction
        // it had set.
        openAdminMenu(activity).findViewById<android.view.View>(R.id.rowSecurityHardening)!!.performClick()
        assertFalse(KioskPreferences(app).securityHardeningEnabled)
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
    }

    @Test
    fun fiveVolumeDownPressesShowTheDeviceInfo() {
        val activity = launchMain()
        // Five volume-down presses open a device-info dialog.
        repeat(5) { press(activity::dispatchKeyEvent, KeyEvent.KEYCODE_VOLUME_DOWN) }
        val info = ShadowDialog.getLatestDialog()
        assertEquals(KioskPreferences(app).effectiveDeviceName, info.findViewById<TextView>(R.id.tvQuickDeviceName)!!.text.toString())
        // The device-name field exists only in that dialog, not in the activity's own layout.
        assertNull(activity.binding.root.findViewById<TextView>(R.id.tvQuickDeviceName))
    }

    @Test
    fun eachFirstRunPromptIsShownOnceInTurn() {
        // Every launchMain creates a new activity on the same preferences, and each launch shows
        // the next prompt not yet recorded: install permission, then battery optimization, then
        // device-owner setup.
        val prefs = KioskPreferences(app)
        launchMain()
        assertTrue(prefs.hasPromptedInstallPermission)
        assertFalse(prefs.hasPromptedBatteryOptimization)
        // The second launch starts the battery-optimization settings intent directly and leaves
        // lock task mode while doing so.
        val battery = launchMain()
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(battery).nextStartedActivity.action)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState)
        // The app is already the only home app here, so it needs no default-launcher prompt.
        assertFalse(prefs.hasPromptedDefaultLauncher)
        // The third launch shows the device-owner instructions, and their message contains the dpm
        // command.
        launchMain()
        assertTrue(prefs.hasPromptedDeviceOwnerSetup)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains("dpm set-device-owner"))
        // Once every prompt has been recorded, one more launch starts no activity.
        assertNull(shadowOf(launchMain()).nextStartedActivity)
    }
}

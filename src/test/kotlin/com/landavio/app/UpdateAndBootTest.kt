/*
 * Tests the app update path and the boot receiver. serve points cloudServerUrl at a MockWebServer
 * whose dispatcher answers the version check with versionCode 2 and the given sha256, serves a
 * fixed 40,000-byte APK, and returns 404 for any other path. The update tests send UPDATE_APP to a
 * fresh MainActivity and read the outcome from toasts and the package installer's sessions.
 * PackageInstallReceiver is fed hand-built status intents, and BootReceiver is called with boot
 * intents under different autorun and user-lock states.
 */
package com.landavio.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.UserManager
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateAndBootTest {
    /**
     * Each byte is its index mod 251, which gives a fixed APK whose digest the tests compute
     * themselves.
     */
    private val apk = ByteArray(40_000) { (it % 251).toByte() }
    private val server = MockWebServer()
    private val prefs = KioskPreferences(app)

    @After
    fun tearDown() {
        // Turns off the install permission that the update tests enable, then stops the server.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        server.shutdown()
    }

    private fun serve(sha256: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/app/version" -> MockResponse().setBody("{\"success\":true,\"versionCode\":2,\"versionName\":\"1.5.0\",\"apkUrl\":\"/app.apk\",\"sha256\":\"$sha256\"}")
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        prefs.cloudServerUrl = server.url("/").toString().trimEnd('/')
    }

    private fun sessions() = app.packageManager.packageInstaller.allSessions

    @Test
    fun aNewerVerifiedVersionIsCommittedToAnInstallSession() {
        // The APK's real digest as lower-case hex, two digits per byte.
        serve(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.handleRemoteCommand("UPDATE_APP", null)
        idleUntil("the install session") { ShadowToast.showedToast("Installing update in background...") }
        // The verified APK must have produced exactly one install session.
        assertEquals(1, sessions().size)
        // The session's result comes back to PackageInstallReceiver.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == PackageInstallReceiver.ACTION_INSTALL_COMPLETE })
    }

    @Test
    fun aWrongChecksumNeverReachesTheInstaller() {
        // This digest differs from the APK's, so verification has to fail.
        serve("00".repeat(32))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.handleRemoteCommand("UPDATE_APP", null)
        idleUntil("the corruption report") { ShadowToast.getTextOfLatestToast()?.contains("corrupted") == true }
        // The server must have received exactly three requests by the time the corruption message
        // shows.
        assertEquals(3, server.requestCount)
        assertTrue(sessions().isEmpty())
        // A failed check must leave updateInProgress cleared.
        assertFalse(prefs.updateInProgress)
    }

    /**
     * Builds a result intent with the completion action, a status, a fixed message and, only when
     * one is given, a confirmation intent in EXTRA_INTENT.
     */
    private fun installResult(status: Int, confirm: Intent? = null) = Intent(PackageInstallReceiver.ACTION_INSTALL_COMPLETE)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "msg")
        .apply { if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm) }

    @Test
    fun installResultsRelaunchAskTheUserOrReportTheFailure() {
        val receiver = PackageInstallReceiver()
        // Each call takes the next recorded activity start, or null when there is none.
        val started = { shadowOf(app).nextStartedActivity }
        prefs.updateInProgress = true
        // Success must relaunch MainActivity and end the update.
        receiver.onReceive(app, installResult(PackageInstaller.STATUS_SUCCESS))
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertFalse(prefs.updateInProgress)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action with a confirmation intent starts that intent and keeps the update
        // marked in progress.
        receiver.onReceive(app, installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started().action)
        assertTrue(prefs.updateInProgress)

        // A pending user action without an intent has nothing to start, so the update flag is
        // cleared.
        receiver.onReceive(app, installResult(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertNull(started())
        assertFalse(prefs.updateInProgress)

        // Any other status shows its code and message in a toast and starts nothing.
        receiver.onReceive(app, installResult(PackageInstaller.STATUS_FAILURE_STORAGE))
        assertEquals("Update install failed (${PackageInstaller.STATUS_FAILURE_STORAGE}): msg", ShadowToast.getTextOfLatestToast())
        assertNull(started())
    }

    @Test
    fun bootStartsTheKioskOnlyWhenAutorunIsOnAndTheUserIsUnlocked() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // An in-progress flag left over from before the reboot must be cleared by the boot.
        prefs.updateInProgress = true
        BootReceiver().onReceive(app, boot)
        assertEquals(RemoteSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(prefs.updateInProgress)

        // With autorun off, boot starts no activity.
        prefs.autoRunOnBoot = false
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)

        prefs.autoRunOnBoot = true
        // While the user is still locked, LOCKED_BOOT_COMPLETED must start neither the service nor
        // the activity.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

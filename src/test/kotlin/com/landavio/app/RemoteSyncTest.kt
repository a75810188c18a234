/*
 * Tests the device's socket link to the dashboard: registration and pairing, reconnect rules,
 * settings updates, remote commands and screenshots. connect launches MainActivity and waits for
 * register_device, so every later send reaches a socket that has joined. The reconnect test runs
 * RemoteSyncService without an activity. It counts logged socket closes and the server's recorded
 * requests to show that no new connection follows.
 */
package com.landavio.app

import android.os.Looper
import android.view.View
import java.time.Duration
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    private val dashboard = TestDashboard()

    @After
    fun tearDown() = dashboard.close()

    private fun connect(): MainActivity = launchMain().also { dashboard.await("register_device") }

    @Test
    fun handshakeRegistersTheDeviceAndPairingHidesTheOverlay() {
        val activity = launchMain()
        // After the handshake the device's first event is its registration, and at this point it
        // reports itself as unpaired.
        val registration = dashboard.await("register_device")
        val prefs = KioskPreferences(app)
        assertEquals(prefs.deviceId, registration["deviceId"].asString)
        assertFalse(registration["isPaired"].asBoolean)
        assertEquals(View.VISIBLE, activity.binding.pairingOverlay.visibility)
        // The pairing code is the last six characters of deviceId in upper case, so an id ending
        // in a1b2c3 shows A1B2C3.
        assertEquals(prefs.deviceId.takeLast(6).uppercase(), activity.binding.tvPairingCode.text.toString())

        dashboard.send("device_paired", "{\"deviceId\":\"${prefs.deviceId}\"}")
        idleUntil("the overlay to hide") { activity.binding.pairingOverlay.visibility == View.GONE }
        assertTrue(prefs.isPaired)
    }

    @Test
    fun aReplacedSocketOrADestroyedServiceDoesNotReconnect() {
        // Counts RemoteSyncService log lines that start with "WebSocket Closed". These lines are
        // the test's only sign that a close was handled.
        fun closes() = ShadowLog.getLogsForTag("RemoteSyncService").count { it.msg.startsWith("WebSocket Closed") }
        // A second upgrade is queued because two sockets get opened, one when the service is
        // created and one from reconnectWebSocket.
        dashboard.accept()
        val service = Robolectric.buildService(RemoteSyncService::class.java).create()
        // A device_logs_dump event shows that the service's socket is open and sending.
        dashboard.await("device_logs_dump")
        val replaced = dashboard.socket!!
        // reconnectWebSocket opens a new socket, which makes the first one the replaced socket.
        service.get().reconnectWebSocket()
        dashboard.await("device_logs_dump")
        replaced.close(1000, "bye")
        idleUntil("the replaced socket's close") { closes() == 1 }
        // Six seconds of looper time leave room for any delayed reconnect. After that, the two
        // upgrade requests taken next must be all the server received within the following second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        repeat(2) { dashboard.server.takeRequest() }
        assertNull(dashboard.server.takeRequest(1, TimeUnit.SECONDS))

        // After destroy the service has cleared KioskLog's listener, and it must not reconnect
        // when its socket closes.
        service.destroy()
        assertNull(KioskLog.onLogListener)
        dashboard.socket!!.close(1000, "bye")
        idleUntil("the close") { closes() == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(dashboard.server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun settingsUpdateChangesTheTargetUrlTheWebViewLoads() {
        val activity = connect()
        dashboard.send("settings_updated", "{\"targetUrl\":\"example.org/lobby\",\"navbarEnabled\":true,\"navbarTitle\":\"Lobby\"}")
        idleUntil("the new page") { shadowOf(activity.binding.webView).lastLoadedUrl == "https://example.org/lobby" }
        assertEquals(View.VISIBLE, activity.binding.navBarLayout.visibility)
        assertEquals("Lobby", activity.binding.tvNavTitle.text.toString())
    }

    @Test
    fun aCommandForAnotherDeviceIsIgnoredAndGetLogsSendsTheLogs() {
        val activity = connect()
        // A command whose deviceId names another device must be dropped. The GET_LOGS that follows
        // carries no deviceId and is still answered.
        dashboard.send("device_remote_command", "{\"deviceId\":\"android_other\",\"command\":\"UPDATE_SETTINGS\",\"payload\":{\"targetUrl\":\"https://example.org/no\"}}")
        // An entry logged between the two commands must show up in the dump.
        KioskLog.i("RemoteSyncTest", "marker entry")
        dashboard.send("device_remote_command", "{\"command\":\"GET_LOGS\"}")
        val dump = dashboard.await("device_logs_dump")
        assertTrue(dump["logs"].asJsonArray.any { it.asJsonObject["message"].asString == "marker entry" })
        // The ignored UPDATE_SETTINGS must leave the default page loaded.
        assertEquals("https://www.familysearch.org/en/global", shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun screenshotCommandUploadsAJpegDataUrl() {
        connect()
        // The screenshot reply must carry its image as a base64 JPEG data URL.
        dashboard.send("remote_command", "{\"command\":\"webview_screenshot\"}")
        assertTrue(dashboard.await("upload_screenshot")["imageData"].asString.startsWith("data:image/jpeg;base64,"))
    }
}

/*
 * Tests that drive profile switching and signage mode through socket events sent from a
 * TestDashboard. Each test waits for the device's register_device event before sending anything.
 * Events are then sent back to back, and the test waits either for the device's reply or for the
 * WebView's last load to change, so their order on the one socket is what sequences them.
 */
package com.landavio.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilesAndSignageTest {
    private val dashboard = TestDashboard()

    @After
    fun tearDown() = dashboard.close()

    @Test
    fun anActivatedProfileChangesThePageAndIsReportedAndAnUnknownOneChangesNothing() {
        // A non-default timeout is stored first, so the profile's reset to 30 can be seen.
        KioskPreferences(app).screensaverTimeoutSec = 99
        val activity = launchMain().also { dashboard.await("register_device") }
        val webView = shadowOf(activity.binding.webView)
        dashboard.send("preload_profiles", "{\"profiles\":[{\"id\":\"lobby\",\"name\":\"Lobby\",\"targetUrl\":\"https://example.org/lobby\",\"navbarEnabled\":true}]}")
        // Activating an id that was never preloaded must change nothing, so only the lobby
        // activation that follows may produce device_profile_switched.
        dashboard.send("activate_profile", "{\"profileId\":\"nope\"}")
        dashboard.send("activate_profile", "{\"profileId\":\"lobby\"}")
        val switched = dashboard.await("device_profile_switched")
        assertEquals("lobby", switched["profileId"].asString)
        assertEquals("https://example.org/lobby", switched["targetUrl"].asString)
        assertEquals("https://example.org/lobby", webView.lastLoadedUrl)
        val prefs = KioskPreferences(app)
        assertEquals("Lobby", prefs.activeProfileName)
        assertTrue(prefs.navbarEnabled)
        // Settings the profile leaves out take the profile defaults.
        assertTrue(prefs.kioskLocked)
        assertEquals(30, prefs.screensaverTimeoutSec)
    }

    @Test
    fun signageModeShowsTheCachedRuntimeAndPlaylistAndOffLoadsTheTargetAgain() {
        val activity = launchMain().also { dashboard.await("register_device") }
        val webView = shadowOf(activity.binding.webView)
        // The signage libraries arrive as a mix of plain strings and objects with a code field.
        // The page must join both, in order, with a newline between them.
        dashboard.send("libraries_updated", "{\"stamp\":\"s1\",\"signage\":[\"var first = 1;\",{\"code\":\"startPlayer();\"}]}")
        dashboard.send("settings_updated", "{\"signageMode\":true,\"targetUrl\":\"https://example.org/after\",\"signagePlaylistId\":\"p7\",\"signagePlaylist\":{\"items\":[\"a.mp4\"]}}")
        // Signage content is loaded as data with a base URL rather than by URL, so the test waits
        // on lastLoadDataWithBaseURL.
        idleUntil("the signage page") { webView.lastLoadDataWithBaseURL != null }
        val page = webView.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("var first = 1;\nstartPlayer();"))
        assertTrue(page.contains("playlist: {\"items\":[\"a.mp4\"]}"))
        assertEquals("s1", KioskPreferences(app).signageLibrariesStamp)
        // The targetUrl in the same update is stored but not loaded while signage mode is on.
        assertEquals("https://www.familysearch.org/en/global", webView.lastLoadedUrl)

        dashboard.send("settings_updated", "{\"signageMode\":false}")
        // Turning signage mode off must load the stored target.
        idleUntil("the target page") { webView.lastLoadedUrl == "https://example.org/after" }
    }
}

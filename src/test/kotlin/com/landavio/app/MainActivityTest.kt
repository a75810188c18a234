package com.landavio.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        KioskPreferences(RuntimeEnvironment.getApplication()).cloudServerUrl = server.url("/").toString().trimEnd('/')
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.bindRealServices")
        server.shutdown()
    }

    @Test
    fun startLoadsTargetUrlAndHandsTheServiceTheCommandListener() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("https://www.familysearch.org/en/global", shadowOf(activity.binding.webView).lastLoadedUrl)
        assertTrue(activity.syncService!!.commandListener is ServiceCommandCallback)
    }
}

package com.landavio.app

import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, as the device would while work arrives. */
fun idleUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts MainActivity from the manifest's launcher intent, with its service really bound. */
fun launchMain(): MainActivity {
    System.setProperty("robolectric.bindRealServices", "true")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** A dashboard that speaks Engine.IO v4 on a MockWebServer WebSocket and records the device's events. */
class TestDashboard {
    val server = MockWebServer()
    val events = LinkedBlockingQueue<JsonArray>()
    @Volatile var socket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send("0{\"sid\":\"test\",\"pingInterval\":25000}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.startsWith("40")) webSocket.send("40{\"sid\":\"s\"}")
            if (text.startsWith("42")) events.put(JsonParser.parseString(text.substring(2)).asJsonArray)
        }
    }

    init {
        accept()
        KioskPreferences(app).cloudServerUrl = server.url("/").toString().trimEnd('/')
    }

    /** Takes one more connection from the device. */
    fun accept() = server.enqueue(MockResponse().withWebSocketUpgrade(listener))

    fun close() {
        System.clearProperty("robolectric.bindRealServices")
        server.shutdown()
    }

    fun send(event: String, payload: String) = socket!!.send("42[\"$event\",$payload]")

    /** The payload of the next event with this name, running the main looper while waiting. */
    fun await(name: String): JsonObject {
        var found: JsonObject? = null
        idleUntil(name) {
            generateSequence { events.poll(10, TimeUnit.MILLISECONDS) }.forEach { if (found == null && it[0].asString == name) found = it[1].asJsonObject }
            found != null
        }
        return found!!
    }
}

/*
 * Stand-in for the cloud dashboard (not part of the app): a server on 127.0.0.1 that speaks what
 * RemoteSyncService speaks, Engine.IO v4 / Socket.IO over a WebSocket at /socket.io/. It prints every
 * event a device sends and sends each line typed on its input, `name {json}`, as an event to the
 * connected devices. Given an APK file, version code and version name, it also serves
 * /api/app/version (with the file's SHA-256) and the file at /app.apk for self-update.
 *   usage: Dashboard PORT [APK VERSION_CODE VERSION_NAME]
 */
package com.landavio.app.host

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val apk = args.getOrNull(1)?.let { File(it) }
    val gson = Gson()
    val devices = CopyOnWriteArrayList<WebSocket>()

    val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            devices.add(webSocket)
            webSocket.send("0" + gson.toJson(mapOf("sid" to "sid${devices.size}", "upgrades" to emptyList<String>(), "pingInterval" to 25000, "pingTimeout" to 20000)))
            println("DASHBOARD device connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when {
                text.startsWith("40") -> webSocket.send("40{\"sid\":\"socket${devices.indexOf(webSocket)}\"}")
                text == "2" -> webSocket.send("3")
                text.startsWith("42") -> {
                    val event = JsonParser.parseString(text.substring(2)).asJsonArray
                    println("DASHBOARD <- ${event[0].asString} ${summary(event.drop(1).firstOrNull())}")
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            devices.remove(webSocket)
            println("DASHBOARD device disconnected: $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            devices.remove(webSocket)
        }
    }

    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path ?: ""
            return when {
                path.startsWith("/socket.io/") -> MockResponse().withWebSocketUpgrade(socketListener)
                path.startsWith("/api/app/version") && apk != null -> {
                    println("DASHBOARD version check from a device")
                    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
                    MockResponse().setBody(gson.toJson(mapOf(
                        "success" to true, "versionCode" to args[2].toLong(), "versionName" to args[3],
                        "apkUrl" to "/app.apk", "sha256" to sha256, "releaseNotes" to "Served by the dashboard stand-in."
                    )))
                }
                path.startsWith("/app.apk") && apk != null -> {
                    println("DASHBOARD serving ${apk.name}")
                    MockResponse().setBody(Buffer().write(apk.readBytes()))
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("DASHBOARD listening on http://127.0.0.1:$port")

    generateSequence { readLine() }.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        val name = line.substringBefore(' ')
        val payload = line.substringAfter(' ', "{}")
        devices.forEach { it.send("42[${gson.toJson(name)},$payload]") }
        println("DASHBOARD -> $name to ${devices.size} device(s)")
    }
    Thread.currentThread().join()
}

/** An event's payload, with long values shortened. */
private fun summary(payload: JsonElement?): String {
    if (payload !is JsonObject) return payload.toString()
    return payload.entrySet().joinToString(", ", "{", "}") { (key, value) ->
        val text = value.toString()
        "$key=" + if (text.length > 120) text.take(100) + "…(${text.length} chars)" else text
    }
}

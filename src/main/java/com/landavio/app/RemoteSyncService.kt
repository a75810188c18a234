/*
 * Keeps a foreground Android service connected to a cloud server over a Socket.IO (Engine.IO v4)
 * WebSocket, speaking the text protocol by hand on top of OkHttp, and relays server events to a
 * bound client. handleMessage answers the handshake and pings. Once the namespace connect is
 * acknowledged, it registers the device, starts a 10-second heartbeat and streams log entries.
 * Incoming event packets are parsed, filtered by device id and handed to commandListener as
 * command strings with JSON payloads. When the current socket fails or closes, a reconnect is
 * scheduled 5 seconds later, and onDestroy stops both timers and the socket. Device identity,
 * pairing state and settings are read from and written back to KioskPreferences.
 */
package com.landavio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RemoteSyncService : Service() {

    private lateinit var prefs: KioskPreferences
    
    /**
     * A read timeout of zero disables OkHttp's read deadline, so a socket that sits quiet between
     * events is not dropped. The 15-second ping interval adds WebSocket-level pings, separate from
     * the Engine.IO "2"/"3" exchange handled in handleMessage.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * This always holds the most recently created socket. Listener callbacks compare their own
     * socket against it so that callbacks from a replaced socket are ignored. It is written in
     * connectWebSocket and read from the main thread and from OkHttp's listener thread.
     */
    @Volatile private var webSocket: WebSocket? = null
    private val gson = Gson()
    /**
     * Becomes true only after the server acknowledges the Socket.IO namespace connect ("40"), and
     * is cleared by scheduleReconnect. It gates the heartbeat loop, log streaming and the logs
     * dump. Registration, profile-switch and screenshot sends are not gated by it.
     */
    private var isConnected = false
    private var destroyed = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending reconnect, so repeated failures replace the pending reconnect
     * instead of stacking several.
     */
    private var reconnectRunnable: Runnable? = null

    /**
     * Set by the bound client. While it is empty, registration and heartbeats report
     * prefs.targetUrl as the current URL instead.
     */
    private var activePageUrl = ""
    fun getActivePageUrl(): String = activePageUrl
    fun setActivePageUrl(url: String) { activePageUrl = url }

    // Local service binding
    private val binder = LocalBinder()
    /**
     * Set by the bound client through LocalBinder. It is called from handleMessage, so it runs on
     * the thread that delivers WebSocket messages, not on the main thread.
     */
    var commandListener: ((String, JsonObject?) -> Unit)? = null

    inner class LocalBinder : Binder() {
        fun getService(): RemoteSyncService = this@RemoteSyncService
    }

    override fun onCreate() {
        super.onCreate()
        prefs = KioskPreferences(this)
        // Foreground status is requested before the first connection attempt is made.
        startForegroundServiceNotification()
        
        // Initial connection
        connectWebSocket()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    private fun scheduleReconnect() {
        isConnected = false
        // A destroyed service stays closed: its own close in onDestroy ends here too.
        if (destroyed) return
        // Any earlier pending reconnect is cancelled first, so only one connectWebSocket call
        // fires 5 seconds after the most recent failure or close.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = Runnable {
            connectWebSocket()
        }
        mainHandler.postDelayed(reconnectRunnable!!, 5000L)
    }

    fun reconnectWebSocket() {
        try {
            // Closing with code 1000 and then replacing webSocket means the old socket's later
            // onClosed sees a different current socket and does not schedule a second reconnect.
            // Exceptions from the close are swallowed so the new connection is still made.
            webSocket?.close(1000, "Reconnecting")
        } catch (e: Exception) {
            // Ignore
        }
        connectWebSocket()
    }

    fun connectWebSocket() {
        // Socket.IO handshake URL format (Engine.IO v4 over websocket)
        val serverRoot = prefs.cloudServerUrl.trimEnd('/')
            .replace("http://", "ws://")
            .replace("https://", "wss://")
        val finalUrl = "$serverRoot/socket.io/?EIO=4&transport=websocket"

        Log.d("RemoteSyncService", "Connecting to WebSocket: $finalUrl")

        val request = Request.Builder()
            .url(finalUrl)
            .build()

        // No Socket.IO traffic is sent from onOpen. The client waits for the server's Engine.IO
        // open packet ("0…"), which handleMessage answers.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d("RemoteSyncService", "Raw WebSocket Connected to ${prefs.cloudServerUrl}, awaiting Engine.IO handshake")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handleMessage(ws, text)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e("RemoteSyncService", "WebSocket Error: ${t.message}")
                // A socket that reconnectWebSocket replaced ends without touching the new one.
                if (ws === webSocket) scheduleReconnect()
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.d("RemoteSyncService", "WebSocket Closed: $reason ($code)")
                // Only a close of the current socket triggers a reconnect.
                if (ws === webSocket) scheduleReconnect()
            }
        })
    }

    /**
     * Sends the full device description as a Socket.IO event packet, 42["register_device", {...}].
     * It runs on each namespace connect, including every reconnect.
     */
    fun sendRegistration() {
        val payload = JsonObject()
        payload.addProperty("deviceId", prefs.deviceId)
        payload.addProperty("name", prefs.effectiveDeviceName)
        payload.addProperty("currentUrl", if (activePageUrl.isNotEmpty()) activePageUrl else prefs.targetUrl)
        payload.addProperty("kioskLocked", prefs.kioskLocked)
        payload.addProperty("isPaired", prefs.isPaired)
        payload.addProperty("serialNumber", prefs.hardwareSerialNumber)
        payload.addProperty("model", Build.MODEL ?: "Android Kiosk Stand")
        payload.addProperty("platform", "android")
        payload.addProperty("osVersion", "Android ${Build.VERSION.RELEASE}")
        // If the package lookup throws, appVersion and appVersionCode are left out of the payload,
        // and registration still goes out.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            payload.addProperty("appVersion", "v${packageInfo.versionName}")
            // From API 28, longVersionCode is read; older releases fall back to the int
            // versionCode widened to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            payload.addProperty("appVersionCode", versionCode)
        } catch (e: Exception) {}

        // Add battery level on initial registration!
        payload.addProperty("batteryLevel", getBatteryLevel())
        // State sync keys
        payload.addProperty("activeProfileId", prefs.activeProfileId)
        payload.addProperty("activeProfileName", prefs.activeProfileName)
        payload.addProperty("signageMode", prefs.signageMode)
        payload.addProperty("signagePlaylistId", prefs.signagePlaylistId)

        // Nothing is sent when no socket exists. The payload's toString yields compact JSON, which
        // is spliced into the array literal.
        webSocket?.send("42[\"register_device\", ${payload}]")
    }

    private fun startHeartbeatTimer() {
        // Removing the pending heartbeat before posting means a repeated "40" restarts the
        // 10-second countdown instead of running two loops.
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.postDelayed(heartbeatRunnable, 10000L) // 10 seconds between heartbeats
    }

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // The runnable re-posts itself only while connected. Once scheduleReconnect clears
            // isConnected, the loop stops, and it resumes only when the next namespace connect
            // calls startHeartbeatTimer. Heartbeats from this loop always report screensaverActive
            // as false.
            if (isConnected) {
                val currentUrl = if (activePageUrl.isNotEmpty()) activePageUrl else prefs.targetUrl
                val battery = getBatteryLevel()
                sendHeartbeat(battery, currentUrl, false)
                mainHandler.postDelayed(this, 10000L)
            }
        }
    }

    fun getBatteryLevel(): Int {
        try {
            // Returns -1 when the BatteryManager service is unavailable, when the reported
            // capacity falls outside 0–100, or when the query throws. The server therefore
            // receives -1 as "unknown", never an out-of-range percentage.
            val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return -1
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (level < 0 || level > 100) return -1
            return level
        } catch (e: Exception) {
            // Ignore
        }
        return -1
    }

    /**
     * Callers supply battery, URL and screensaver state directly. The lock, profile and signage
     * keys are read fresh from prefs on each call. Heartbeats sent directly through this method
     * skip the isConnected check that the timer applies.
     */
    fun sendHeartbeat(battery: Int, currentUrl: String, screensaverActive: Boolean) {
        val payload = JsonObject()
        payload.addProperty("batteryLevel", battery)
        payload.addProperty("currentUrl", currentUrl)
        payload.addProperty("screensaverActive", screensaverActive)
        payload.addProperty("kioskLocked", prefs.kioskLocked)
        // State sync keys
        payload.addProperty("activeProfileId", prefs.activeProfileId)
        payload.addProperty("activeProfileName", prefs.activeProfileName)
        payload.addProperty("signageMode", prefs.signageMode)
        payload.addProperty("signagePlaylistId", prefs.signagePlaylistId)
        webSocket?.send("42[\"device_heartbeat\", ${payload}]")
    }

    /**
     * Reports a profile change to the server. It is sent only if a socket exists, with no check of
     * isConnected.
     */
    fun notifyProfileSwitched(profileId: String, profileName: String, targetUrl: String) {
        val payload = JsonObject()
        payload.addProperty("deviceId", prefs.deviceId)
        payload.addProperty("profileId", profileId)
        payload.addProperty("profileName", profileName)
        payload.addProperty("targetUrl", targetUrl)
        webSocket?.send("42[\"device_profile_switched\", ${payload}]")
    }

    /**
     * The whole image travels as one base64 string inside a single text frame.
     */
    fun uploadScreenshot(base64Image: String) {
        val payload = JsonObject()
        payload.addProperty("deviceId", prefs.deviceId)
        payload.addProperty("imageData", base64Image)
        webSocket?.send("42[\"upload_screenshot\", ${payload}]")
    }

    private fun setupLogStreaming() {
        // Each log entry is forwarded as its own device_log event while connected. Entries logged
        // while disconnected are not re-sent here, but the dump below and GET_LOGS send the full
        // KioskLog.allLogs list.
        KioskLog.onLogListener = { entry ->
            if (isConnected && webSocket != null) {
                val payload = JsonObject()
                payload.addProperty("deviceId", prefs.deviceId)
                payload.addProperty("timestamp", entry.timestamp)
                payload.addProperty("time", entry.time)
                payload.addProperty("level", entry.level)
                payload.addProperty("tag", entry.tag)
                payload.addProperty("message", entry.message)
                webSocket?.send("42[\"device_log\", ${payload}]")
            }
        }
        sendLogsDump()
    }

    /**
     * Returns without sending unless the namespace connect has completed. Serialisation or send
     * errors are logged rather than thrown, so callers inside handleMessage keep running.
     */
    fun sendLogsDump() {
        if (!isConnected || webSocket == null) return
        try {
            val logs = KioskLog.allLogs
            val logsJsonArray = gson.toJsonTree(logs).asJsonArray
            val payload = JsonObject()
            payload.addProperty("deviceId", prefs.deviceId)
            payload.add("logs", logsJsonArray)
            webSocket?.send("42[\"device_logs_dump\", ${payload}]")
        } catch (e: Exception) {
            Log.e("RemoteSyncService", "Error sending logs dump: ${e.message}")
        }
    }

    /**
     * Dispatches on the Engine.IO/Socket.IO packet prefix. Any exception, such as malformed JSON,
     * a missing "command" field (Gson returns null, so asString fails) or a non-string field, is
     * caught at the bottom. The message is then logged and dropped.
     */
    private fun handleMessage(ws: WebSocket, text: String) {
        try {
            // The branch order matters. "0…" is the Engine.IO open packet, and the namespace
            // acknowledgement "40…" is tested separately. Neither "40" nor "42" can match the
            // startsWith("0") test.
            if (text.startsWith("0")) {
                // Engine.IO handshake message (contains sid, pingInterval, etc.)
                Log.d("RemoteSyncService", "Engine.IO handshake received, sending Socket.IO connect (40)")
                // "40" asks to join the default namespace. The server's own "40…" reply is what
                // marks the connection as ready.
                ws.send("40")
            } else if (text == "2") {
                // Engine.IO ping, reply with pong
                ws.send("3")
            } else if (text.startsWith("40")) {
                // Socket.IO connection established successfully
                Log.d("RemoteSyncService", "Socket.IO connected to namespace /")
                // These steps run only after the namespace acknowledgement, so every send they
                // make goes over a fully connected Socket.IO session.
                isConnected = true
                sendRegistration()
                startHeartbeatTimer()
                setupLogStreaming()
            } else if (text.startsWith("42")) {
                // Socket.IO EVENT packet format: 42[ "event_name", payload_json ]
                val jsonStripped = text.substring(2)
                // The packet text after "42" must be a JSON array whose first element is the event
                // name. A second element is used as the payload only when it is an object;
                // otherwise the payload is null, and every branch below then does nothing.
                val jsonArray = gson.fromJson(jsonStripped, JsonArray::class.java)
                val eventName = jsonArray[0].asString
                val payloadJson = if (jsonArray.size() > 1 && jsonArray[1].isJsonObject) {
                    jsonArray[1].asJsonObject
                } else null

                when (eventName) {
                    "remote_command" -> {
                        if (payloadJson != null) {
                            val command = payloadJson.get("command").asString
                            // GET_LOGS, matched in any case, is answered here with a logs dump and
                            // never reaches commandListener. Other commands are forwarded with
                            // their nested "payload" object, or null when that field is absent or
                            // not an object.
                            if (command.equals("GET_LOGS", ignoreCase = true)) {
                                sendLogsDump()
                            } else {
                                val cmdPayload = if (payloadJson.has("payload") && payloadJson.get("payload").isJsonObject) payloadJson.getAsJsonObject("payload") else null
                                commandListener?.invoke(command, cmdPayload)
                            }
                        }
                    }
                    "device_remote_command" -> {
                        if (payloadJson != null) {
                            // A target matches when it equals the stored id or when either id ends
                            // with the other. For example, stored "AB-1234" accepts "1234" and
                            // "AB-1234". A missing deviceId means the event is for every device,
                            // and an empty string also matches because every string ends with "".
                            val targetId = if (payloadJson.has("deviceId")) payloadJson.get("deviceId").asString else null
                            // If targetId matches our device id, or if targetId is null (broadcast), intercept command
                            if (targetId != null && targetId != prefs.deviceId && !prefs.deviceId.endsWith(targetId) && !targetId.endsWith(prefs.deviceId)) {
                                return // Not for us
                            }
                            val command = payloadJson.get("command").asString
                            if (command.equals("GET_LOGS", ignoreCase = true)) {
                                sendLogsDump()
                            } else {
                                val cmdPayload = if (payloadJson.has("payload") && payloadJson.get("payload").isJsonObject) payloadJson.getAsJsonObject("payload") else null
                                commandListener?.invoke(command, cmdPayload)
                            }
                        }
                    }
                    "settings_updated" -> {
                        if (payloadJson != null) {
                            // The whole event payload is forwarded as the settings object, with no
                            // device filtering.
                            commandListener?.invoke("UPDATE_SETTINGS", payloadJson)
                        }
                    }
                    "device_settings_changed", "device_status_changed" -> {
                        if (payloadJson != null) {
                            val targetId = if (payloadJson.has("deviceId")) payloadJson.get("deviceId").asString else null
                            // This uses the same id matching as device_remote_command. For
                            // device_settings_changed, only the nested "settings" object is
                            // forwarded. For device_status_changed, only the display name is
                            // stored.
                            if (targetId == null || targetId == prefs.deviceId || prefs.deviceId.endsWith(targetId) || targetId.endsWith(prefs.deviceId)) {
                                val settingsPayload = if (payloadJson.has("settings") && payloadJson.get("settings").isJsonObject) payloadJson.getAsJsonObject("settings") else null
                                if (eventName == "device_settings_changed" && settingsPayload != null) {
                                    commandListener?.invoke("UPDATE_SETTINGS", settingsPayload)
                                }
                                if (eventName == "device_status_changed") {
                                    // Status changed may include screen name changes
                                    if (payloadJson.has("name") && !payloadJson.get("name").isJsonNull) {
                                        prefs.deviceName = payloadJson.get("name").asString
                                    }
                                }
                            }
                        }
                    }
                    "registered" -> {
                        if (payloadJson != null) {
                            if (payloadJson.has("name") && !payloadJson.get("name").isJsonNull) {
                                prefs.deviceName = payloadJson.get("name").asString
                            }
                            val wasPaired = prefs.isPaired
                            // Pairing is only ever set here, never cleared. A false or missing
                            // isPaired leaves prefs.isPaired as it was, and DEVICE_PAIRED fires
                            // only on a not-paired to paired transition.
                            val isPairedNow = if (payloadJson.has("isPaired")) payloadJson.get("isPaired").asBoolean else false
                            var triggerPaired = false
                            if (isPairedNow) {
                                prefs.isPaired = true
                                if (!wasPaired) {
                                    triggerPaired = true
                                }
                            }
                            if (triggerPaired) {
                                commandListener?.invoke("DEVICE_PAIRED", payloadJson)
                            }
                            // Pre-load profiles list
                            if (payloadJson.has("profiles") && payloadJson.get("profiles").isJsonArray) {
                                // The whole registration payload, not just the array, is passed
                                // on, so the listener reads "profiles" itself.
                                commandListener?.invoke("PRELOAD_PROFILES", payloadJson)
                            }
                            // Fire UPDATE_SETTINGS when the server-side targetUrl differs or other settings are present
                            if (payloadJson.has("settings") && payloadJson.get("settings").isJsonObject) {
                                val settings = payloadJson.getAsJsonObject("settings")
                                val serverTargetUrl = if (settings.has("targetUrl")) settings.get("targetUrl").asString else null
                                // The settings are applied when the server's targetUrl differs
                                // from the stored one or when any other key is present. For
                                // example, {"targetUrl": same} alone is skipped, while
                                // {"targetUrl": same, "x": 1} is forwarded in full.
                                val shouldApplySettings = serverTargetUrl != null && serverTargetUrl != prefs.targetUrl
                                val hasOtherSettingsKeys = settings.keySet().any { it != "targetUrl" }
                                if (shouldApplySettings || hasOtherSettingsKeys) {
                                    commandListener?.invoke("UPDATE_SETTINGS", settings)
                                }
                            }
                        }
                    }
                    "libraries_updated" -> {
                        // This event is forwarded only when the payload carries a "signage" array.
                        if (payloadJson != null && payloadJson.has("signage") && payloadJson.get("signage").isJsonArray) {
                            commandListener?.invoke("LIBRARIES_UPDATED", payloadJson)
                        }
                    }
                    "fleet_settings_updated" -> {
                        if (payloadJson != null) {
                            commandListener?.invoke("UPDATE_SETTINGS", payloadJson)
                        }
                    }
                    "preload_profiles" -> {
                        if (payloadJson != null) {
                            commandListener?.invoke("PRELOAD_PROFILES", payloadJson)
                        }
                    }
                    "activate_profile" -> {
                        if (payloadJson != null) {
                            commandListener?.invoke("ACTIVATE_PROFILE", payloadJson)
                        }
                    }
                    "device_paired" -> {
                        if (payloadJson != null) {
                            val targetId = if (payloadJson.has("deviceId")) payloadJson.get("deviceId").asString else null
                            val originalId = if (payloadJson.has("originalDeviceId")) payloadJson.get("originalDeviceId").asString else null
                            // An empty or missing target never matches. Matching here is narrower
                            // than elsewhere: the stored id must equal the target or end with it.
                            // Alternatively, originalDeviceId must equal the stored id exactly.
                            val targetMatches = !targetId.isNullOrEmpty() && (targetId == prefs.deviceId || prefs.deviceId.endsWith(targetId))
                            if (targetMatches || originalId == prefs.deviceId) {
                                prefs.isPaired = true
                                // When a different target id was sent, the stored device id is
                                // replaced with it. For example, stored "AB-1234" with target
                                // "1234" becomes "1234", so later id checks compare against the
                                // new value.
                                if (!targetId.isNullOrEmpty() && targetId != prefs.deviceId) {
                                    prefs.deviceId = targetId
                                }
                                commandListener?.invoke("DEVICE_PAIRED", payloadJson)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("RemoteSyncService", "Error handling socket message: ${e.message}")
        }
    }

    private fun startForegroundServiceNotification() {
        // On API 26 and above, the low-importance channel must exist before the notification that
        // references it is posted. Earlier releases ignore the channel id.
        val channelId = "fs_kiosk_service"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "FS Kiosk Remote Sync",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("FS Kiosk Daemon")
            .setContentText("Kiosk Lockdown & Remote Cloud Active")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Runs the service in the foreground under notification id 1001. The same id is used on
        // each onCreate.
        startForeground(1001, notification)
    }

    override fun onDestroy() {
        // Setting this flag first ensures that the close below, and any failure it causes, ends in
        // scheduleReconnect's early return and does not schedule a new connection.
        destroyed = true
        // Passing null removes every pending callback on the main handler, including the heartbeat
        // and any scheduled reconnect.
        mainHandler.removeCallbacksAndMessages(null)
        // The static log listener is detached so that later log entries no longer reference this
        // service.
        KioskLog.onLogListener = null
        webSocket?.close(1000, "Service destroyed")
        super.onDestroy()
    }
}

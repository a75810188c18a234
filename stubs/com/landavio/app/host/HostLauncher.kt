/*
 * Host launcher (not part of the app): plays Android's part for the kiosk app on this machine,
 * with Robolectric as the Android host. It points prefs.cloudServerUrl at -Dkiosk.server, starts
 * MainActivity from the manifest's launcher intent with real services bound (-Dkiosk.boot=true: plays
 * a device boot instead), plugs in the USB card printer stand-in (-Dkiosk.printer=false leaves it out),
 * makes the app device owner as `dpm set-device-owner` does (-Dkiosk.deviceOwner=true), answers the
 * app's install sessions as the system installer does (InstallerSession) and then replaces the app as
 * Android does (its activities end, MY_PACKAGE_REPLACED to its receivers), covers the kiosk with each
 * system screen that the app opens (other than the install-permission one, which the user allows at
 * once) until `back` or `home`, and runs the main looper in real time until its input closes or
 * -Dkiosk.seconds pass. It prints the app's log lines, each page the WebView loads, toasts, dialogs,
 * started activities, lock task and device policy changes and print jobs, and reads a user's actions
 * on its input, delivered through the top window (the top dialog's, else the activity's) as a device
 * delivers them:
 *   key NAME          a key press (key VOLUME_UP, key 1, key DEL)
 *   back              closes the system screen in front, else the Back key
 *   home              the Home button: closes a system screen, starts the home activity again if it finished
 *   tap NAME          touches the view with that id name or text, in the top dialog first
 *   type NAME TEXT    touches an EditText, then sets its text (id name or hint; the only EditText if none matches)
 *   touch             touches the screen of the top activity
 *   popup URL         the page opens URL in a new window (onCreateWindow, then the window's client)
 *   shot FILE         writes a PNG of the screen and the top dialog
 */
package com.landavio.app.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.landavio.app.AdminReceiver
import com.landavio.app.KioskLog
import com.landavio.app.KioskPreferences
import com.landavio.app.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, RecordingUsbManager::class, PrinterUsbConnection::class, InstallerSession::class])
class HostLauncher {
    private val input = LinkedBlockingQueue<String>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var printedLogs: KioskLog.Entry? = null
    private var androidLogs = 0
    private var lockState = ActivityManager.LOCK_TASK_MODE_NONE
    private val policy = mutableMapOf<String, String>()
    private val deviceOwner = System.getProperty("kiosk.deviceOwner", "false").toBoolean()
    private var lastPage: String? = null
    private var lastData: Any? = null
    private var toasts = 0
    private var reloads = 0
    private var lastDialog: Dialog? = null
    private var systemScreen: Intent? = null
    private var shownWebView: WebView? = null

    @Test
    fun run() {
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        KioskPreferences(app).cloudServerUrl = System.getProperty("kiosk.server", "http://127.0.0.1:8090")
        if (System.getProperty("kiosk.printer", "true").toBoolean()) {
            UsbCardPrinter.attach(app) { job -> println("PRINTER $job") }
        }
        if (deviceOwner) {
            val admin = ComponentName(app, AdminReceiver::class.java)
            policyChanges() // the state before: only what the app changes is printed
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
            app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
            println("HOST ${admin.flattenToShortString()} is the device owner")
        }
        if (System.getProperty("kiosk.boot", "false").toBoolean()) {
            println("HOST booting: ${Intent.ACTION_BOOT_COMPLETED} (server ${KioskPreferences(app).cloudServerUrl})")
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(app).peekNextStartedActivity() == null) println("HOST the app started no activity on boot")
        } else {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            println("HOST starting ${launch.component?.className} (server ${KioskPreferences(app).cloudServerUrl})")
            activities.add(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        }

        Thread {
            generateSequence { readLine() }.forEach { input.put(it) }
            input.put(END)
        }.apply { isDaemon = true }.start()

        val deadline = System.currentTimeMillis() + System.getProperty("kiosk.seconds", "600").toLong() * 1000
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            report()
            val line = input.poll() ?: run { Thread.sleep(20); null } ?: continue
            if (line == END) break
            println("> $line")
            runCatching { act(line.trim()) }.onFailure { println("HOST could not do '$line': $it") }
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
        println("HOST stopping")
        exitProcess(0)
    }

    private fun main(): MainActivity? = activities.firstOrNull()?.get() as? MainActivity

    /** The top shown dialog of the activity in front. */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activities.lastOrNull()?.get() }
    }

    private fun act(line: String) {
        val words = line.split(" ", limit = 3)
        when (words[0]) {
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1].uppercase())
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) roots().first().dispatchKeyEvent(KeyEvent(action, code))
            }
            "back" -> if (systemScreen != null) closeSystemScreen() else act("key BACK")
            "home" -> {
                if (systemScreen != null) closeSystemScreen()
                val app = RuntimeEnvironment.getApplication()
                val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                val target = app.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo ?: return println("HOST no home app")
                if (activities.isEmpty()) app.startActivity(home.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            "tap" -> findView(line.removePrefix("tap ").trim())?.let { tap(it) } ?: println("HOST no view '${line.removePrefix("tap ").trim()}'")
            "type" -> {
                val field = findView(words[1]) as? EditText ?: roots().flatMap { views(it) }.filterIsInstance<EditText>().singleOrNull()
                field?.let { tap(it); it.setText(words.getOrElse(2) { "" }) } ?: println("HOST no text field '${words[1]}'")
            }
            "touch" -> {
                val time = SystemClock.uptimeMillis()
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    activities.last().get().dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, 100f, 0))
                }
            }
            "popup" -> popup(words[1])
            "shot" -> shot(File(words[1]))
            else -> println("HOST unknown command: ${words[0]}")
        }
    }

    /** The user leaves the system screen in front: the kiosk is back in front. */
    private fun closeSystemScreen() {
        println("HOST closed the system screen ${systemScreen!!.action}")
        systemScreen = null
        activities.lastOrNull()?.restart()?.resume()
    }

    /** Ends an activity from whatever state it is in, as Android does when it finishes or its process ends. */
    private fun end(activity: ActivityController<out Activity>) {
        val state = (activity.get() as LifecycleOwner).lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED)) activity.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) activity.stop()
        activity.destroy()
    }

    private fun roots(): List<View> = listOfNotNull(topDialog()?.window?.decorView, activities.last().get().window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun findView(name: String): View? {
        for (root in roots()) {
            val all = views(root).filter { it.isShown }
            all.firstOrNull { it.id != View.NO_ID && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == name }
                ?.let { return it }
            all.firstOrNull { (it as? TextView)?.text?.toString().equals(name, ignoreCase = true) || (it as? EditText)?.hint?.toString() == name }
                ?.let { return it }
        }
        return null
    }

    /**
     * Touches the view (a list row through its row) where it is on the screen: a touch down and up
     * at its centre through its window, after scrolling it into sight as a user would.
     */
    private fun tap(view: View) {
        val window = view.rootView
        if (window.width == 0 || window.isLayoutRequested) layOut(window)
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
    }

    /** Lays a window out as the screen does: the activity's at full screen, a dialog's at most 1000 x 780. */
    private fun layOut(window: View) {
        val full = window === activities.last().get().window.decorView
        val mode = if (full) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
        window.measure(View.MeasureSpec.makeMeasureSpec(if (full) 1280 else 1000, mode), View.MeasureSpec.makeMeasureSpec(if (full) 800 else 780, mode))
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
    }

    private fun popup(url: String) {
        if (openInNewWindow(main()!!.binding.webView, url) == null) println("HOST the page refused the new window")
    }

    private fun shot(file: File) {
        val root = activities.last().get().window.decorView
        layOut(root)
        val bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        topDialog()?.window?.decorView?.let { dialog ->
            layOut(dialog)
            canvas.save()
            canvas.translate((1280 - dialog.measuredWidth) / 2f, (800 - dialog.measuredHeight) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("HOST wrote ${file.absolutePath}")
    }

    /** Prints what changed on the device since the last look. */
    private fun report() {
        val logs = KioskLog.allLogs
        val start = printedLogs?.let { last -> logs.indexOfLast { it === last } + 1 } ?: 0
        logs.drop(start).forEach { println("LOG ${it.level} ${it.tag}: ${it.message}") }
        printedLogs = logs.lastOrNull() ?: printedLogs
        // The app's own android.util.Log lines that KioskLog did not write.
        val androidLines = ShadowLog.getLogs().drop(androidLogs)
        if (androidLines.isNotEmpty()) {
            androidLogs += androidLines.size
            val mirrored = logs.map { it.tag to it.message }.toSet()
            androidLines.filter { runCatching { Class.forName("com.landavio.app.${it.tag}") }.isSuccess && (it.tag to it.msg) !in mirrored }
                .forEach { println("LOG ${"VDIWEA"[it.type - Log.VERBOSE]} ${it.tag}: ${it.msg}") }
        }

        if (deviceOwner) policyChanges().forEach { println("POLICY $it") }

        main()?.let { reportPage(it) }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("TOAST ${ShadowToast.getTextOfLatestToast()}")
        }
        val dialog = topDialog()
        if (dialog != null && dialog !== lastDialog) {
            val texts = views(dialog.window!!.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }
            println("DIALOG ${texts.joinToString(" | ")}")
        }
        lastDialog = dialog

        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedActivity
                ?: activities.lastOrNull()?.get()?.let { shadowOf(it).nextStartedActivity } ?: break
            println("START $started")
            if (started.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                // The system screen: the user switches "Allow from this source" on and comes back.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                println("HOST the user allowed installs from this app")
                activities.last().pause().resume()
            } else if (started.component?.packageName != app.packageName) {
                // Another app's screen covers the kiosk until `back` or `home`.
                if (systemScreen == null) activities.lastOrNull()?.pause()?.stop()
                systemScreen = started
            } else if (started.component?.className != MainActivity::class.java.name || activities.isEmpty()) {
                activities.lastOrNull()?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started)
                activities.add(activity.create().start().postCreate(null).resume().also { reportLock() }.visible())
            }
        }
        if (activities.isNotEmpty() && activities.last().get().isFinishing) {
            end(activities.removeAt(activities.size - 1))
            activities.lastOrNull()?.restart()?.resume() ?: println("HOST the app has finished; `home` starts it again")
        }
        if (InstallerSession.installed == app.packageName) {
            // Android replaces the installed app: its process ends, and the new one hears MY_PACKAGE_REPLACED.
            InstallerSession.installed = null
            println("HOST the update replaced ${app.packageName}: its activities and service end with its process, ${Intent.ACTION_MY_PACKAGE_REPLACED} to its receivers")
            systemScreen = null
            while (activities.isNotEmpty()) end(activities.removeAt(activities.size - 1))
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        }
        reportLock()
    }

    private fun reportLock() {
        val lock = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)!!.lockTaskModeState
        if (lock != lockState) println("LOCK ${if (lock == ActivityManager.LOCK_TASK_MODE_NONE) "off" else "on"}")
        lockState = lock
    }

    /** The device policy state that the app sets, as far as Robolectric records it: the entries that changed. */
    private fun policyChanges(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val restrictions = app.getSystemService(UserManager::class.java)!!.userRestrictions
        val filters = mutableListOf<IntentFilter>()
        val preferred = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, preferred, null)
        val state = mapOf(
            "user restrictions" to restrictions.keySet().filter { restrictions.getBoolean(it) }.sorted().toString(),
            "lock task packages" to runCatching { dpm.getLockTaskPackages(ComponentName(app, AdminReceiver::class.java)).toList() }.getOrDefault(emptyList<String>()).toString(),
            "persistent preferred HOME activity" to filters.zip(preferred).filter { it.first.hasCategory(Intent.CATEGORY_HOME) }.map { it.second.flattenToShortString() }.toString(),
            "USB data signalling enabled" to dpm.isUsbDataSignalingEnabled.toString()
        )
        return state.filter { (name, value) -> policy.put(name, value) != value }.map { (name, value) -> "$name: $value" }
    }

    private fun reportPage(main: MainActivity) {
        if (main.binding.webView !== shownWebView) {
            // A new start of the app: its WebView has shown nothing yet.
            shownWebView = main.binding.webView
            lastPage = null
            lastData = null
            reloads = 0
        }
        val web = shadowOf(main.binding.webView)
        val data = web.lastLoadDataWithBaseURL
        if (data != null && data !== lastData) {
            lastData = data
            lastPage = web.lastLoadedUrl
            println("WEBVIEW loaded data (base ${data.baseUrl}): ${data.data.take(400).replace("\n", " ")}")
            web.performSuccessfulPageLoadClientCallbacks()
        } else if (web.lastLoadedUrl != null && web.lastLoadedUrl != lastPage) {
            lastPage = web.lastLoadedUrl
            println("WEBVIEW loaded URL $lastPage")
            web.performSuccessfulPageLoadClientCallbacks()
        }

        if (web.reloadInvocations > reloads) {
            reloads = web.reloadInvocations
            println("WEBVIEW reloaded $lastPage")
        }
    }

    companion object {
        private const val END = "\u0000end"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostLauncher::class.java)
            result.failures.forEach { println("HOST failed: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * Opens URL in a new window the way a browser engine would: the page's WebChromeClient.onCreateWindow
 * supplies the window's WebView, whose client then decides about the URL. Returns that WebView.
 */
fun openInNewWindow(webView: WebView, url: String): WebView? {
    val transport = webView.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
    if (webView.webChromeClient?.onCreateWindow(webView, false, true, message) != true) return null
    shadowOf(Looper.getMainLooper()).idle()
    val window = transport.webView ?: return null
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    if (!window.webViewClient.shouldOverrideUrlLoading(window, request)) {
        window.webViewClient.onPageStarted(window, url, null)
        window.loadUrl(url)
    }
    return window
}

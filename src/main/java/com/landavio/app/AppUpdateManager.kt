/*
 * Checks a configured server for a newer build of the running app, downloads its APK into app
 * storage and hands it to the platform installer, and steers the user to the per-app setting that
 * allows installing unknown apps. checkForUpdate reads a version JSON on a worker thread and
 * compares its versionCode with the installed one. It then either downloads at once (remote push)
 * or shows a dialog whose button starts downloadAndInstall. downloadAndInstall makes up to two
 * attempts, checks length and optional SHA-256, then posts launchInstaller, which tries a
 * PackageInstaller session before an installer intent. The downloadInProgress flag is the only
 * state shared between calls; worker threads reach the UI only through runOnUiThread.
 */
package com.landavio.app

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Every entry point takes the Activity it acts on, because dialogs, toasts, preferences and
 * intents all need it; downloadInProgress is the only field that carries state between calls.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    // Set while a download runs; a concurrent request is ignored until it finishes.
    @Volatile
    private var downloadInProgress = false

    /**
     * Checks if installing unknown apps from this launcher source is permitted.
     * If it is not and the user was never asked, shows the permission prompt once.
     */
    fun checkInstallPermissionOnFirstRun(activity: Activity): Boolean {
        // canRequestPackageInstalls exists only from Android O, so on older releases nothing is
        // prompted and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any exception from the permission query counts as not allowed, so the prompt path is
            // taken.
            val isAllowed = try {
                activity.packageManager.canRequestPackageInstalls()
            } catch (e: Exception) {
                false
            }

            val prefs = KioskPreferences(activity)
            if (!isAllowed && !prefs.hasPromptedInstallPermission) {
                // The flag is stored before the dialog appears, so this method prompts at most
                // once, even if the user taps Later; further prompts need a direct call to
                // promptInstallPermission.
                prefs.hasPromptedInstallPermission = true
                promptInstallPermission(activity)
                // True only when a dialog was shown, e.g. on first run with the permission off;
                // false when the permission is on, was already prompted for, or the release is
                // older than O.
                return true // Prompted
            }
        }
        return false // Not needed or already prompted
    }

    /**
     * Shows a dialog asking the user to turn on "Allow from this source"
     * so remote updates can be installed.
     */
    fun promptInstallPermission(activity: Activity) {
        // Not cancelable, so the user must pick a button; Later only dismisses, while Open
        // Settings leaves for the system page.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enable Remote Updates")
            .setMessage(
                "To allow seamless remote app updates from the Cloud Dashboard, Android requires permission to install updates.\n\n" +
                "Please tap 'Open Settings' and switch 'Allow from this source' to ON."
            )
            .setPositiveButton("Open Settings") { _, _ ->
                openInstallPermissionSettings(activity)
            }
            .setNegativeButton("Later", null)
            .setCancelable(false)
            .create()

        // A MainActivity shows the dialog through its own showImmersiveDialog helper; any other
        // activity uses a plain show().
        if (activity is MainActivity) {
            activity.showImmersiveDialog(dialog)
        } else {
            dialog.show()
        }
    }

    /**
     * Navigates straight to the specific app permission settings page for installing
     * unknown apps (Manage Unknown App Sources).
     */
    fun openInstallPermissionSettings(activity: Activity) {
        // The per-app unknown-sources page only exists from Android O; older releases just get a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Suspend the kiosk before leaving for the settings page.
            if (activity is MainActivity) {
                // The update flag and kiosk suspension are applied before startActivity, so the
                // settings screen can come to the front over the kiosk.
                activity.setUpdateInFlight(true)
                activity.suspendKioskForSystemDialog()
            }
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                // The package: URI opens this app's own toggle instead of the list of all apps.
                intent.data = Uri.parse("package:${activity.packageName}")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Fall back to the general unknown-sources screen, then to security settings
                try {
                    // The same action without data opens the list of apps that can be allowed to
                    // install.
                    val fallback = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(fallback)
                } catch (e2: Exception) {
                    // Last resort if both unknown-sources intents fail: the general security
                    // settings screen.
                    val securityFallback = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    securityFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(securityFallback)
                }
            }
        } else {
            Toast.makeText(activity, "Permission not required on this Android version.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Queries the server for the latest app version.
     * @param activity The active activity context
     * @param manual If true, prompt UI interactions even if device is up to date
     * @param isRemotePush If true, the update was initiated remotely from the Cloud Dashboard
     */
    fun checkForUpdate(activity: Activity, manual: Boolean = true, isRemotePush: Boolean = false) {
        val prefs = KioskPreferences(activity)
        val serverUrl = prefs.cloudServerUrl.trimEnd('/')

        // The manual toast is shown on the calling thread, while the remote-push toast is posted
        // with runOnUiThread, so that branch also works from a non-UI caller.
        if (manual) {
            Toast.makeText(activity, "Checking for updates from $serverUrl...", Toast.LENGTH_SHORT).show()
        } else if (isRemotePush) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Remote update request received. Checking server...", Toast.LENGTH_SHORT).show()
            }
        }

        // Network I/O runs on a new raw Thread for each call; nothing here stops two checks from
        // running at once.
        Thread {
            try {
                // Short 6-second connect and read timeouts keep a dead server from holding the
                // check for long.
                val client = OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .build()
                
                val request = Request.Builder()
                    .url("$serverUrl/api/app/version")
                    .build()

                // execute() blocks this worker thread until headers arrive, and string() then
                // reads the whole body into memory.
                val response = client.newCall(request).execute()
                val responseData = response.body?.string()

                // Needs both a 2xx status and a body; otherwise only a manual check reports the
                // HTTP code.
                if (response.isSuccessful && responseData != null) {
                    val json = Gson().fromJson(responseData, JsonObject::class.java)
                    // A missing or JSON-null "success" counts as false and takes the error-toast
                    // branch, which then shows a 2xx code.
                    val success = json.get("success")?.asBoolean ?: false
                    
                    if (success) {
                        // Missing fields fall back to defaults; a missing versionCode becomes 1,
                        // which is not greater than any installed code of 1 or more, so no update
                        // is offered.
                        val latestVersionCode = json.get("versionCode")?.asLong ?: 1L
                        val latestVersionName = json.get("versionName")?.asString ?: "1.0.0"
                        // The default is a relative path, which is joined with serverUrl further
                        // down.
                        val apkUrl = json.get("apkUrl")?.asString ?: "/app-debug.apk"
                        // sha256 stays null when the key is absent or JSON null;
                        // downloadAndInstall then skips checksum verification.
                        val sha256 = if (json.has("sha256") && !json.get("sha256").isJsonNull) 
                            json.get("sha256").asString 
                        else null
                        val releaseNotes = json.get("releaseNotes")?.asString ?: "Bug fixes and performance enhancements."

                        // The PackageInfoFlags overload only exists from Tiramisu; older releases
                        // use the int-flag form.
                        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
                        } else {
                            @Suppress("DEPRECATION")
                            activity.packageManager.getPackageInfo(activity.packageName, 0)
                        }
                        // longVersionCode exists from P; earlier releases only have the int
                        // versionCode, widened to Long for the comparison.
                        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }
                        val currentVersionName = packageInfo.versionName ?: "1.4.0"

                        // The comparison runs inside the UI-thread block because every outcome
                        // shows a toast or dialog.
                        activity.runOnUiThread {
                            // Only a strictly greater code counts as an update: server 42 against
                            // installed 41 offers it, 41 against 41 goes to the up-to-date
                            // branches.
                            if (latestVersionCode > currentVersionCode) {
                                val fullApkUrl = if (apkUrl.startsWith("http")) apkUrl else "$serverUrl$apkUrl"
                                
                                // A remote push skips the confirmation dialog and downloads
                                // straight away.
                                if (isRemotePush) {
                                    // Automatically proceed with download if triggered remotely
                                    KioskLog.i(TAG, "Remote push update triggered: downloading v$latestVersionName (Build $latestVersionCode)")
                                    Toast.makeText(activity, "Downloading FS Kiosk update v$latestVersionName...", Toast.LENGTH_LONG).show()
                                    // Passing true only changes the progress dialog title inside
                                    // downloadAndInstall.
                                    downloadAndInstall(activity, fullApkUrl, sha256, true)
                                } else {
                                    showUpdateAvailableDialog(
                                        activity,
                                        currentVersionName,
                                        latestVersionName,
                                        latestVersionCode,
                                        releaseNotes,
                                        fullApkUrl,
                                        sha256,
                                        serverUrl
                                    )
                                }
                            } else if (manual) {
                                // User checked manually but is already up to date
                                val dialog = AlertDialog.Builder(activity)
                                    .setTitle("FS Kiosk is Up to Date")
                                    .setMessage("Installed Version: v$currentVersionName (Build $currentVersionCode)\n\nYou are running the latest version available.")
                                    .setPositiveButton("OK", null)
                                    .create()
                                // Same MainActivity routing as the other dialogs, so the
                                // up-to-date notice is shown through showImmersiveDialog.
                                if (activity is MainActivity) {
                                    activity.showImmersiveDialog(dialog)
                                } else {
                                    dialog.show()
                                }
                            } else if (isRemotePush) {
                                // Remote push update initiated but version matches local installation
                                KioskLog.i(TAG, "Remote push update: already up to date (v$currentVersionName, Build $currentVersionCode)")
                                // Only remote pushes get this notice; an automatic non-manual
                                // check that finds no update stays silent.
                                Toast.makeText(activity, "FS Kiosk is already on the latest version (v$currentVersionName).", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // Both failure branches toast only for manual checks; remote-push and
                        // automatic checks fail silently here.
                        if (manual) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Could not fetch version information from server (Code ${response.code}).", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    if (manual) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Could not fetch version information from server (Code ${response.code}).", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception is always logged, but the user sees it only on a manual check.
                KioskLog.e(TAG, "Update check failed: ${e.message}", e)
                if (manual) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Update check failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Called only from the UI-thread block of checkForUpdate when a newer build exists; the
     * positive button starts downloadAndInstall with the default isRemotePush of false.
     */
    private fun showUpdateAvailableDialog(
        activity: Activity,
        currentVer: String,
        newVer: String,
        newBuild: Long,
        notes: String,
        fullApkUrl: String,
        expectedSha256: String?,
        serverUrl: String
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("New App Update Available!")
            .setMessage(
                "A newer release of FS Kiosk is ready to install.\n\n" +
                "• Current Version: v$currentVer\n" +
                "• New Version: v$newVer (Build $newBuild)\n\n" +
                "What's New:\n$notes\n\n" +
                "Download and install update now?"
            )
            .setPositiveButton("Download & Update") { _, _ ->
                downloadAndInstall(activity, fullApkUrl, expectedSha256)
            }
            .setNegativeButton("Later", null)
            .setCancelable(false)
            .create()

        if (activity is MainActivity) {
            activity.showImmersiveDialog(dialog)
        } else {
            dialog.show()
        }
    }

    /**
     * Must be called on the UI thread because it builds and shows the ProgressDialog directly;
     * both callers run there.
     */
    private fun downloadAndInstall(activity: Activity, downloadUrl: String, expectedSha256: String?, isRemotePush: Boolean = false) {
        // A second request while a download runs only shows a toast and returns.
        if (downloadInProgress) {
            KioskLog.i(TAG, "Update download already in progress — ignoring duplicate request")
            activity.runOnUiThread {
                Toast.makeText(activity, "An update is already downloading. Please wait...", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Set before the worker starts; every exit of the worker below clears it again.
        downloadInProgress = true

        // max is 100, so the progress written later is a percentage.
        val progressDialog = ProgressDialog(activity).apply {
            setTitle(if (isRemotePush) "Applying Remote Update" else "Downloading FS Kiosk Update")
            setMessage("Verifying and downloading update package...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setCancelable(false)
        }

        if (activity is MainActivity) {
            activity.showImmersiveDialog(progressDialog)
        } else {
            progressDialog.show()
        }

        Thread {
            // At most two transfers: an incomplete file, a checksum mismatch or an exception uses
            // up an attempt, while an HTTP error, a null body or lack of storage ends the download
            // without retrying.
            val maxAttempts = 2
            var attempt = 1
            var lastError = ""
            while (attempt <= maxAttempts) {
                // Declared per attempt so the finally block closes this attempt's response and the
                // catch deletes this attempt's partial file.
                var apkFile: File? = null
                var response: Response? = null
                try {
                    if (attempt > 1) {
                        // Copied into a val so the posted lambda shows the attempt number as it
                        // was when posted, not a later increment.
                        val attemptNumber = attempt
                        activity.runOnUiThread {
                            progressDialog.setMessage("Download interrupted — retrying (attempt $attemptNumber of $maxAttempts)...")
                            progressDialog.progress = 0
                        }
                    }

                    // Longer timeouts than the version check: 15 s to connect and 60 s between
                    // reads, for a large file.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()
                    val request = Request.Builder().url(downloadUrl).build()
                    val resp = client.newCall(request).execute()
                    response = resp

                    // A non-2xx status dismisses the dialog and ends the worker with no retry.
                    if (!resp.isSuccessful) {
                        activity.runOnUiThread {
                            progressDialog.dismiss()
                            Toast.makeText(activity, "Download failed with HTTP ${resp.code}", Toast.LENGTH_LONG).show()
                        }
                        downloadInProgress = false
                        return@Thread
                    }

                    // A null body also ends the worker without a retry.
                    val body = resp.body ?: run {
                        activity.runOnUiThread {
                            progressDialog.dismiss()
                            Toast.makeText(activity, "Empty response body from server", Toast.LENGTH_LONG).show()
                        }
                        downloadInProgress = false
                        return@Thread
                    }

                    // contentLength is -1 when the server sends no length, which turns off
                    // percentage progress and the size check below.
                    val contentLength = body.contentLength()
                    var totalBytesRead = 0L

                    // Prune stale partial / leftover update APKs older than 10 minutes so
                    // failed attempts don't pile up and eat storage.
                    val staleCutoff = System.currentTimeMillis() - 10 * 60_000
                    // The cutoff is 600,000 ms before now; only update-prefixed .apk files older
                    // than that are removed from both directories, so a download from the last 10
                    // minutes survives.
                    listOf(
                        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        activity.cacheDir
                    ).forEach { dir ->
                        dir?.listFiles()?.forEach { f ->
                            if (f.name.startsWith("LandaVio-Update") && f.name.endsWith(".apk") && f.lastModified() < staleCutoff) {
                                f.delete()
                            }
                        }
                    }

                    // listOfNotNull drops the external downloads dir when getExternalFilesDir
                    // returns null.
                    val dirCandidates = listOfNotNull(
                        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        activity.cacheDir
                    )
                    // Require enough free space for the APK plus a 1 MB safety margin before
                    // we start writing; if the response didn't advertise a content length,
                    // fall back to a conservative 20 MB floor.
                    val requiredBytes = if (contentLength > 0) contentLength + 1_048_576 else 20_971_520L
                    // Example: contentLength 30,000,000 needs 31,048,576 bytes; the first
                    // directory with that much usable space wins, otherwise the first candidate is
                    // used anyway and space is checked again below.
                    val downloadDir = dirCandidates.firstOrNull { it.usableSpace >= requiredBytes }
                        ?: dirCandidates.firstOrNull()
                        ?: activity.cacheDir

                    // The timestamped name matches the prefix that the stale pruning looks for;
                    // the exists check removes any leftover with the same name.
                    val targetFile = File(downloadDir, "LandaVio-Update-${System.currentTimeMillis()}.apk")
                    if (targetFile.exists()) targetFile.delete()
                    apkFile = targetFile

                    // The target file has not been written yet, so clearing the cache contents and
                    // every .apk in external downloads cannot remove it.
                    if (downloadDir.usableSpace < requiredBytes) {
                        // Try to free space by clearing cache and old APKs before giving up
                        try {
                            activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                        } catch (e: Exception) {
                            // Best effort
                        }
                        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles()?.forEach { if (it.name.endsWith(".apk")) it.delete() }
                    }
                    // Checked again after the cleanup; the message uses integer division, so
                    // 31,048,576 required bytes shows as 29 MB.
                    if (downloadDir.usableSpace < requiredBytes) {
                        activity.runOnUiThread {
                            progressDialog.dismiss()
                            AlertDialog.Builder(activity)
                                .setTitle("Not Enough Storage")
                                .setMessage(
                                    "This device does not have enough free space to download the update " +
                                    "(needs ~${requiredBytes / 1_048_576} MB, available ${downloadDir.usableSpace / 1_048_576} MB). " +
                                    "Please free up space (clear app cache / remove unused apps) and try again."
                                )
                                .setPositiveButton("OK", null)
                                .show()
                        }
                        downloadInProgress = false
                        return@Thread
                    }

                    // The body is copied to the file in 8 KB chunks; the response is closed in the
                    // finally block.
                    val input = body.byteStream()
                    FileOutputStream(targetFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesTransferred: Int
                        while (input.read(buffer).also { bytesTransferred = it } != -1) {
                            output.write(buffer, 0, bytesTransferred)
                            totalBytesRead += bytesTransferred

                            if (contentLength > 0) {
                                // The product is computed in Long before toInt: 4,096,000 of
                                // 8,192,000 bytes gives 50. A UI update is posted for each chunk.
                                val progress = (totalBytesRead * 100 / contentLength).toInt()
                                activity.runOnUiThread {
                                    progressDialog.progress = progress
                                }
                            }
                        }
                        // Flushes before use closes the stream, so targetFile.length() below sees
                        // every byte written.
                        output.flush()
                    }
                    try {
                        // Closing the body stream early is best effort; the finally block still
                        // closes the response.
                        input.close()
                    } catch (e: Exception) {
                        // Ignore close failures
                    }

                    // Verify the full APK was actually transferred before trusting it.
                    val downloadedSize = targetFile.length()
                    // Only checked when a length was advertised: 4,800,000 bytes written against
                    // 5,000,000 expected deletes the file and retries; an unknown length skips the
                    // check.
                    if (contentLength > 0 && downloadedSize != contentLength) {
                        lastError = "incomplete download ($downloadedSize of $contentLength bytes)"
                        KioskLog.w(TAG, "Incomplete update download: $lastError")
                        targetFile.delete()
                        attempt++
                        continue
                    }

                    // Verification runs only when the server gave a non-blank hash; the
                    // case-insensitive compare matches the lowercase hex from calculateSha256
                    // against upper- or lowercase input.
                    if (!expectedSha256.isNullOrBlank()) {
                        activity.runOnUiThread { progressDialog.setMessage("Verifying cryptographic signature...") }
                        val actualSha256 = calculateSha256(targetFile)
                        if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                            // Treat a mismatch like a failed transfer and retry.
                            lastError = "checksum mismatch"
                            KioskLog.e(TAG, "SHA-256 Checksum mismatch! Expected: $expectedSha256, Got: $actualSha256")
                            targetFile.delete()
                            attempt++
                            continue
                        }
                        KioskLog.i(TAG, "SHA-256 checksum verified successfully: $actualSha256")
                    }

                    // The installer is started on the UI thread; the flag is cleared as soon as
                    // this is posted, not when installation ends.
                    activity.runOnUiThread {
                        progressDialog.dismiss()
                        launchInstaller(activity, targetFile)
                    }
                    downloadInProgress = false
                    return@Thread
                } catch (e: Exception) {
                    // Falls back to the class name when there is no message, so the friendly
                    // mapping below always has text.
                    lastError = e.message ?: e.javaClass.simpleName
                    KioskLog.e(TAG, "Error downloading update (attempt $attempt): $lastError", e)
                    // Clean up partial file after error so retry starts fresh
                    if (apkFile != null) {
                        try {
                            apkFile.delete()
                        } catch (e2: Exception) {
                            // Ignore
                        }
                    }
                } catch (e: Throwable) {
                    // A Throwable that is not an Exception clears the flag and is rethrown, ending
                    // the worker without the final toast.
                    downloadInProgress = false
                    throw e
                } finally {
                    // finally also runs on continue and return@Thread, so every attempt's response
                    // is closed.
                    try {
                        response?.close()
                    } catch (e: Exception) {
                        // Ignore close failures
                    }
                }
                // The continue paths already incremented attempt and skip this line, so each
                // failure counts once.
                attempt++
            }

            // All attempts exhausted
            activity.runOnUiThread {
                // Reached only after both attempts fail; the worker has already posted nothing
                // else for this download.
                progressDialog.dismiss()
                // The message is chosen by substring of the lowercased last error: "checksum
                // mismatch" gives the corrupted-package text, and an IOException mentioning ENOSPC
                // gives the storage text.
                val lower = lastError.lowercase()
                val friendly = when {
                    lower.contains("enospc") || lower.contains("no space") -> "Download failed: not enough storage on this device. Free up space and retry."
                    lower.contains("incomplete") -> "The update download was incomplete after $maxAttempts attempts. Check the device's storage and network, then retry."
                    lower.contains("checksum") -> "The update package was corrupted during download after $maxAttempts attempts. Free up storage, check the network, then retry."
                    else -> "Download error: $lastError"
                }
                Toast.makeText(activity, friendly, Toast.LENGTH_LONG).show()
            }
            // Cleared here only on the exhausted path; the early returns cleared it themselves.
            downloadInProgress = false
        }.start()
    }


    /**
     * Streams the file through SHA-256 in 8 KB chunks and returns lowercase hex, two digits per
     * byte, so the 32-byte digest becomes 64 characters.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs on the UI thread, posted by downloadAndInstall after the file passed its checks.
     */
    private fun launchInstaller(activity: Activity, apkFile: File) {
        try {
            // Mark the update in flight and disable kiosk mode before any installer UI opens.
            if (activity is MainActivity) {
                // Kiosk mode is turned off and the update flag set before either install route can
                // show system UI.
                activity.setUpdateInFlight(true)
                activity.disableKioskForUpdate()
            }

            // Releases before O have no per-app install permission, so installing is treated as
            // allowed.
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { activity.packageManager.canRequestPackageInstalls() } catch (e: Exception) { false }
            } else true

            val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            // Device-owner status lets the session route be tried even without the install
            // permission.
            val isOwner = dpm?.isDeviceOwnerApp(activity.packageName) == true

            // Try a session install when device owner, or on Android 12+ with install permission;
            // otherwise fall through to the installer intent.
            if (isOwner || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canInstall)) {
                // True means the session was committed and its result goes to
                // PackageInstallReceiver; false falls through to the intent route.
                if (trySessionInstall(activity, apkFile)) {
                    return
                }
            }

            // Without the install permission the installer cannot be launched
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstall) {
                // On O and later without the permission, the user is sent to settings and this
                // attempt ends; the downloaded file is left in place.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Installation Permission Required")
                    .setMessage(
                        "Android requires permission to install APK updates. Please toggle 'Allow from this source' on the next screen, then return here to install."
                    )
                    .setPositiveButton("Open Settings") { _, _ ->
                        openInstallPermissionSettings(activity)
                    }
                    .setNegativeButton("Cancel", null)
                    .create()

                if (activity is MainActivity) {
                    activity.showImmersiveDialog(dialog)
                } else {
                    dialog.show()
                }
                return
            }

            // Use FileProvider to expose the internal app APK securely to the installer
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )

            // Mark the update as in progress before handing off to the installer.
            val prefs = KioskPreferences(activity)
            // Stored before the installer opens, because installing over the running app can end
            // this process.
            prefs.updateInProgress = true

            // Open the system package installer
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The APK MIME type routes the view intent to the package installer.
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Assigning flags replaces any earlier ones; the read grant lets the installer
                // open the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                
                // Suppress local blocking warnings if supported
                putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
            }

            // Grant read access to the known Android package installers
            val installers = arrayOf(
                "com.google.android.packageinstaller",
                "com.android.packageinstaller"
            )
            // Grants are given explicitly to the listed installer packages; failures are ignored
            // for packages a device lacks.
            for (installer in installers) {
                try {
                    activity.grantUriPermission(
                        installer,
                        apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    // Ignore if package is absent on OEM ROM
                }
            }

            try {
                // If no activity takes ACTION_VIEW, ACTION_INSTALL_PACKAGE with the same URI is
                // tried next; a failure there reaches the outer catch.
                activity.startActivity(intent)
            } catch (e: Exception) {
                KioskLog.w(TAG, "Standard ACTION_VIEW failed, attempting ACTION_INSTALL_PACKAGE: ${e.message}")
                val systemIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    data = apkUri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    // Suppress local blocking warnings
                    putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
                }
                activity.startActivity(systemIntent)
            }
        } catch (e: Exception) {
            // Any failure on this route ends with a log entry and a toast.
            KioskLog.e(TAG, "Error launching installer: ${e.message}", e)
            Toast.makeText(activity, "Failed to launch installer: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Attempts an installation via an asynchronous PackageInstaller Session.
     * Returns false if the session could not be set up or committed.
     */
    private fun trySessionInstall(activity: Activity, apkFile: File): Boolean {
        // Declared outside the try so the catch can abandon a session that was opened but not
        // committed.
        var session: PackageInstaller.Session? = null
        return try {
            val packageInstaller = activity.packageManager.packageInstaller
            // A full install of this app's own package, with the session tied to that package
            // name.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(activity.packageName)
            
            // Ask the system not to require user confirmation for this session.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S the session asks for no user confirmation; the platform decides
                // whether that request is honoured.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 the session also requests update ownership of the package.
                params.setRequestUpdateOwnership(true)
            }

            // The session id doubles as the PendingIntent request code, so each session gets its
            // own PendingIntent.
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            // Write APK file directly to the session stream
            apkFile.inputStream().use { input ->
                session.openWrite("package_update", 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    // fsync pushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output)
                }
            }

            // Create commit intent callback pointing to our receiver
            val intent = Intent(activity, PackageInstallReceiver::class.java).apply {
                action = PackageInstallReceiver.ACTION_INSTALL_COMPLETE
                // Setting the package makes the broadcast explicit, so only this app's receiver
                // gets the result.
                `package` = activity.packageName // Explicit broadcast
            }
            
            // FLAG_MUTABLE from S lets the installer add its status extras to the intent; S and
            // later require the mutability to be stated.
            val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.app.PendingIntent.FLAG_MUTABLE else 0)
            
            // The result is delivered as a broadcast to PackageInstallReceiver.
            val pendingIntent = android.app.PendingIntent.getBroadcast(activity, sessionId, intent, flags)

            // Mark the update as in progress
            KioskPreferences(activity).updateInProgress = true

            // Commit the session; the result is delivered to the receiver
            session.commit(pendingIntent.intentSender)
            // Nulled after closing so the catch cannot abandon a session that was already
            // committed.
            session.close()
            session = null
            KioskLog.i(TAG, "Committed package install session $sessionId")
            Toast.makeText(activity, "Installing update in background...", Toast.LENGTH_SHORT).show()
            // True only means the commit was sent; success or failure arrives later at the
            // receiver.
            true
        } catch (e: Exception) {
            KioskLog.w(TAG, "Session install failed, falling back to standard installer: ${e.message}")
            // A session that was opened but not committed is dropped with the data written to it
            session?.abandon()
            false
        }
    }
}

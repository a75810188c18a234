/*
 * Handles package installer status broadcasts and the package-replaced broadcast for app updates.
 * Every broadcast first clears the updateInProgress flag. It then does one of three things:
 * relaunches the app, starts the system confirmation screen while marking the update in progress
 * again, or reports a failure in a toast.
 */
package com.landavio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * Receives installation broadcast callbacks.
 *
 * On STATUS_SUCCESS or MY_PACKAGE_REPLACED the app is relaunched.
 * If STATUS_PENDING_USER_ACTION arrives, the system confirmation screen
 * is launched so the user can approve the install manually.
 */
class PackageInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PackageInstallReceiver"
        const val ACTION_INSTALL_COMPLETE = "com.landavio.app.ACTION_INSTALL_COMPLETE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE. Only the package-replaced check below
        // keeps such a broadcast out of the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Unknown status"

        Log.i(TAG, "PackageInstaller callback received: status=$status, message=$message")
        val prefs = KioskPreferences(context)
        // Cleared for every broadcast; only the pending-user-action branch sets it back to true.
        prefs.updateInProgress = false

        // MY_PACKAGE_REPLACED fires after our package was replaced by an update; relaunch the app.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Log.i(TAG, "MY_PACKAGE_REPLACED received! Relaunching FS Kiosk after update...")
            // NEW_TASK is required to start an activity from a receiver context. If the package
            // has no launch intent, nothing is started.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }?.let { context.startActivity(it) }
            return
        }

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Package installation succeeded! Relaunching FS Kiosk...")
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.i(TAG, "User action required for package installation, launching confirmation activity")
                // runCatching keeps a logging failure from stopping the confirmation flow.
                runCatching {
                    KioskLog.w(
                        TAG,
                        "Update needs on-screen confirmation: FS Kiosk is not this device's installer of record " +
                            "(installed by adb/file manager) and not device owner. Confirm once on the kiosk; " +
                            "later updates install silently."
                    )
                }
                // Set again because the install is still waiting for the user to confirm.
                prefs.updateInProgress = true
                // From Tiramisu on, the typed getParcelableExtra overload is used; older releases
                // need the deprecated untyped call.
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmIntent)
                } else {
                    Log.e(TAG, "STATUS_PENDING_USER_ACTION received but EXTRA_INTENT is null")
                    // Without a confirmation intent the install cannot continue, so the flag set
                    // above is cleared again.
                    prefs.updateInProgress = false
                }
            }
            else -> {
                // Any other status, including the default failure, is logged and shown to the user
                // with its message.
                Log.e(TAG, "Package installation failed ($status): $message")
                Toast.makeText(context, "Update install failed ($status): $message", Toast.LENGTH_LONG).show()
            }
        }
    }
}

package com.landavio.app

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager

/**
 * Handles boot broadcasts, which may arrive twice per boot: once locked and once after unlock.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        KioskLog.i("BootReceiver", "Device boot broadcast received: $action")

        val validActions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )

        // Ignores any other action delivered to this receiver, including vendor-specific boot
        // actions not listed.
        if (action !in validActions) return

        // On Direct Boot aware devices (Android 7+), check if the user has unlocked the device.
        // LOCKED_BOOT_COMPLETED fires before the unlock; assume unlocked if the check fails.
        val isUserUnlocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
                um?.isUserUnlocked ?: true
            } catch (e: Exception) { true }
        } else {
            true
        }

        // Re-apply the persistent preferred home activity on every boot event (locked or not).
        // Does nothing if we are not Device Owner.
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            // addPersistentPreferredActivity is only permitted for a device owner, so other
            // installs skip it.
            if (dpm != null && dpm.isDeviceOwnerApp(context.packageName)) {
                val admin = ComponentName(context, AdminReceiver::class.java)
                val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm.addPersistentPreferredActivity(admin, homeFilter, ComponentName(context, MainActivity::class.java))
            }
        } catch (e: Exception) {
            KioskLog.w("BootReceiver", "Failed to (re)assert default home launcher: ${e.message}")
        }

        // Only the unlocked pass starts the service and activity, so a locked-boot broadcast never
        // launches them.
        if (!isUserUnlocked) {
            KioskLog.i("BootReceiver", "Device not yet unlocked — deferring activity launch until BOOT_COMPLETED.")
            return
        }

        // Read the autorun flag from the kiosk prefs.
        // Falls back to autoRun=true if prefs are unavailable.
        val prefs = try { KioskPreferences(context) } catch (e: Exception) {
            KioskLog.w("BootReceiver", "Could not read prefs (CE storage?): ${e.message}")
            null
        }
        // A null prefs object falls through to autorun, so a storage failure still launches the
        // kiosk.
        val autoRun = prefs?.autoRunOnBoot ?: true

        // If an update was in progress when the device rebooted, clear the flag and proceed
        // with the normal launch flow.
        if (prefs?.updateInProgress == true) {
            KioskLog.i("BootReceiver", "Update was in progress during reboot — clearing flag and proceeding with launch.")
            // Cleared before launching, so a later reboot does not see a stale update flag.
            prefs.updateInProgress = false
        }

        if (autoRun) {
            // Start RemoteSyncService (as a foreground service on Android 8+)
            try {
                val svc = Intent(context, RemoteSyncService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8+ the service must call startForeground soon after starting, or
                    // the system stops it.
                    context.startForegroundService(svc)
                } else {
                    context.startService(svc)
                }
            } catch (e: Exception) {
                KioskLog.w("BootReceiver", "Failed to start RemoteSyncService: ${e.message}")
            }

            KioskLog.i("BootReceiver", "Autorun on boot is enabled, launching FS Kiosk MainActivity...")
            try {
                val kioskStartIntent = Intent(context, MainActivity::class.java)
                // NEW_TASK is required when starting an activity from a receiver context.
                kioskStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // With SINGLE_TOP this reuses an existing MainActivity instead of stacking a
                // second one.
                kioskStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                kioskStartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(kioskStartIntent)
            } catch (e: Exception) {
                KioskLog.e("BootReceiver", "Failed to launch MainActivity: ${e.message}", e)
            }
        } else {
            KioskLog.i("BootReceiver", "Autorun on boot is disabled in kiosk preferences.")
        }
    }
}

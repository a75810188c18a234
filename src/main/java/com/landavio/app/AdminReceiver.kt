package com.landavio.app

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Device admin component; set as device owner it lets the kiosk pin itself (lock task, home). */
class AdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        KioskLog.i("AdminReceiver", "Device admin enabled")
    }
}

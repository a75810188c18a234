package com.landavio.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Sort key that is true when the USB device has not been granted permission. */
internal class NoPermissionSortKey(private val usbManager: UsbManager) : (UsbDevice) -> Comparable<*> {

    override fun invoke(device: UsbDevice): Comparable<*> {
        // As a sort key, devices that already have permission (false) order first.
        return !usbManager.hasPermission(device)
    }
}

package com.landavio.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Función que indica si el dispositivo USB NO tiene permiso concedido. */
internal class NoPermissionFilter(private val usbManager: UsbManager) : (UsbDevice) -> Comparable<*> {

    override fun invoke(device: UsbDevice): Comparable<*> {
        // As a sort key, devices that already have permission (false) order first.
        return !usbManager.hasPermission(device)
    }
}

package com.landavio.app

import android.hardware.usb.UsbDevice

/** Función que indica si un dispositivo USB NO es el preferido (predicado invertido). */
internal class NonPreferredDeviceFilter(
    private val prefVid: Int,
    private val prefPid: Int
) : (UsbDevice) -> Comparable<*> {

    /**
     * Returns a Boolean. As a sort key, the preferred device (false) orders before the others.
     */
    override fun invoke(device: UsbDevice): Comparable<*> {
        return device.vendorId != prefVid || device.productId != prefPid
    }
}

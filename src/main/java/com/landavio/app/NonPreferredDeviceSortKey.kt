package com.landavio.app

import android.hardware.usb.UsbDevice

/** Sort key that is true when a USB device is not the preferred printer. */
internal class NonPreferredDeviceSortKey(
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

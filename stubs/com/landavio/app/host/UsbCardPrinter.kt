/*
 * Stand-in for a device (not part of the app): a USB ESC/POS card printer for the Robolectric host.
 * attach() plugs it in with permission granted; RecordingUsbManager and PrinterUsbConnection
 * (Robolectric shadows, registered with the others) hand each connection the app opens to a reader
 * thread, which decodes what the app sends and reports one summary line per job (bytes, raster
 * images with their size, feeds, cuts).
 */
package com.landavio.app.host

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.DataInputStream
import java.io.EOFException
import java.io.PipedInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** One decoded print job: everything between an ESC @ and the cut that ends it. */
data class PrintJob(val bytes: Int, val images: List<Pair<Int, Int>>, val feeds: List<Int>, val cuts: Int) {
    override fun toString() =
        "job: $bytes bytes, ${images.size} raster image(s) ${images.joinToString { "${it.first}x${it.second}" }}, " +
            "feeds ${feeds.joinToString(prefix = "[", postfix = "]") { "$it dots" }}, $cuts cut(s)"
}

@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device)?.also { UsbCardPrinter.connections[device.deviceName]?.put(it) }
}

/** Robolectric drops unread data when the app releases the interface; a printer reads all it was sent first. */
@Implements(UsbDeviceConnection::class)
class PrinterUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun releaseInterface(usbInterface: UsbInterface): Boolean {
        val pipe = ReflectionHelpers.getField<PipedInputStream?>(this, "outgoingDataPipedInputStream")
        while (pipe != null && pipe.available() > 0) Thread.sleep(5)
        return super.releaseInterface(usbInterface)
    }
}

object UsbCardPrinter {
    const val VENDOR_ID = 0x04b8
    const val PRODUCT_ID = 0x0e28
    internal val connections = ConcurrentHashMap<String, LinkedBlockingQueue<UsbDeviceConnection>>()

    /** Plugs the printer in (permission granted) and reports each job it receives to onJob. */
    fun attach(context: Context, name: String = "/dev/bus/usb/001/002", vendorId: Int = VENDOR_ID, productId: Int = PRODUCT_ID, onJob: (PrintJob) -> Unit): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "printer", 7, 1, 2)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 512, 0), UsbEndpoint(0x81, 2, 512, 0)))
        val configuration = UsbConfiguration(1, "default", 0xC0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "CARD-0001"
        }
        val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Card Printer", "1.0",
            arrayOf(configuration), "CARD-0001", false, false, false, false, false).build(serial)
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val opened = LinkedBlockingQueue<UsbDeviceConnection>().also { connections[name] = it }
        Thread {
            while (true) {
                val connection = shadowOf(opened.take())
                // The data pipe opens when the app claims the interface.
                while (ReflectionHelpers.getField<Any?>(connection, "outgoingDataPipedInputStream") == null) Thread.sleep(5)
                read(DataInputStream(connection.outgoingDataStream), onJob)
            }
        }.apply { isDaemon = true }.start()
        return device
    }

    private fun read(input: DataInputStream, onJob: (PrintJob) -> Unit) {
        var bytes = 0
        val images = mutableListOf<Pair<Int, Int>>()
        val feeds = mutableListOf<Int>()
        fun next(): Int = input.readUnsignedByte().also { bytes++ }
        try {
            while (true) {
                val b = next()
                when {
                    b == 0x1B -> when (next()) {
                        0x40 -> Unit
                        0x4A -> feeds.add(next())
                    }
                    b == 0x1D -> when (next()) {
                        0x76 -> {
                            next(); next()
                            val widthBytes = next() or (next() shl 8)
                            val height = next() or (next() shl 8)
                            input.readFully(ByteArray(widthBytes * height))
                            bytes += widthBytes * height
                            images.add(Pair(widthBytes * 8, height))
                        }
                        0x56 -> {
                            if (next() >= 65) next()
                            onJob(PrintJob(bytes, images.toList(), feeds.toList(), 1))
                            bytes = 0; images.clear(); feeds.clear()
                        }
                    }
                }
            }
        } catch (e: EOFException) {
            // the connection closed
        } catch (e: java.io.IOException) {
            // the writer went away
        }
    }
}

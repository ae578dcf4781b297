/*
 * STAND-IN (tests only) for a KV4P HT board on USB, as a Robolectric UsbManager shadow: plugIn()
 * attaches a CP2102 (10c4:ea60) with one bulk IN / bulk OUT interface. Once the app opens it, the
 * board keeps every DE AD BE EF | cmd | length u16le | params frame the app writes, and sends RX
 * audio frames (cmd 0x07) padded to whole 64-byte USB packets, as the bulk IN endpoint delivers.
 */
package com.dorsavo.stubs

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.CopyOnWriteArrayList

@Implements(UsbManager::class)
class Kv4pBoard : ShadowUsbManager() {
    class Frame(val cmd: Int, val payload: ByteArray)

    val frames = CopyOnWriteArrayList<Frame>()
    @Volatile private var link: ShadowUsbDeviceConnection? = null

    fun plugIn(): UsbDevice {
        val itf = UsbInterface(0, 0, "CP2102", 0xFF, 0, 0)
        itf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val cfg = UsbConfiguration(1, "", 0x80, 50)
        cfg.setInterfaces(arrayOf(itf))
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs",
            "CP2102", "1.0", arrayOf(cfg), "0001", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
        addOrUpdateUsbDevice(dev, true)
        return dev
    }

    @Implementation
    override fun openDevice(device: UsbDevice?): UsbDeviceConnection? {
        val c = super.openDevice(device) ?: return null
        val l = Shadow.extract<ShadowUsbDeviceConnection>(c)
        link = l
        Thread({ readHost(l) }, "kv4p-board").apply { isDaemon = true }.start()
        return c
    }

    /** One RX audio frame carrying [adpcm]. */
    fun sendRxAudio(adpcm: ByteArray) {
        val f = byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xBE.toByte(), 0xEF.toByte(), 0x07,
            adpcm.size.toByte(), (adpcm.size shr 8).toByte()) + adpcm
        link!!.writeIncomingData(f.copyOf((f.size + 63) / 64 * 64))
    }

    private fun readHost(l: ShadowUsbDeviceConnection) {
        val head = ByteArray(7)
        while (link === l) {
            try {
                val inp = l.outgoingDataStream              // its pipe exists once the app claims the interface
                if (inp.readNBytes(head, 0, 7) < 7) continue
                if (head[0] != 0xDE.toByte() || head[1] != 0xAD.toByte() || head[2] != 0xBE.toByte() || head[3] != 0xEF.toByte()) continue
                val len = (head[5].toInt() and 0xFF) or ((head[6].toInt() and 0xFF) shl 8)
                frames += Frame(head[4].toInt() and 0xFF, inp.readNBytes(len))
            } catch (e: Exception) { Thread.sleep(10) }   // not claimed yet, or the writing thread has ended
        }
    }
}

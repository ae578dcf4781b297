/*
 * STAND-IN for the DorsaVo Radio Helper app (com.syvezo.rfhelperbridge), which on the phone owns
 * the built-in DMR009 radio module. A plain IRfBridge service for the tests: one session at a time,
 * AG-GOLD frames in and answers out the way the module answers them (version, acks, stored
 * SMS), PTT and transmit audio recorded, and calls and receive audio that the test makes
 * "arrive over the air". The module answers on its own thread, as the serial line would. install()
 * puts the helper's package on the Robolectric phone and binds its service to the intent RfHelper
 * uses.
 */
package com.syvezo.rfhelperbridge

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import com.dorsavo.app.radio.AgoldProtocol
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class RadioHelperStandIn : IRfBridge.Stub() {
    /** What the module says for CMD_VERSION. */
    val version = "DMR009 stand-in 1.0"
    @Volatile var listener: IRfBridgeListener? = null
        private set
    /** A second app holds the radio: startSession answers -6. */
    @Volatile var busy = false
    /** Frames the module received, in order. */
    val frames: MutableList<AgoldProtocol.Frame> = java.util.Collections.synchronizedList(mutableListOf())
    /** PTT changes, in order. */
    val ptt: MutableList<Boolean> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var keyed = false
        private set
    val txAudio = ByteArrayOutputStream()
    @Volatile var unkeyFrame: ByteArray? = null
        private set
    @Volatile var rxAudio = false
        private set
    private var sms: ByteArray? = null
    private val module = Executors.newSingleThreadExecutor()
    private val parser = AgoldProtocol.Parser({ answer(it) })

    override fun apiVersion() = 2
    override fun startSession(l: IRfBridgeListener) = startSessionFlags(l, 0)
    override fun startSessionFlags(l: IRfBridgeListener, flags: Int): Int {
        if (busy) return -6
        listener = l
        module.execute { l.onState(1, "") }
        return 0
    }
    override fun stopSession() {
        val l = listener ?: return
        listener = null; keyed = false; rxAudio = false
        l.onState(2, "")
    }
    override fun sendFrame(f: ByteArray): Boolean {
        if (listener == null) return false
        module.execute { parser.feed(f) }
        return true
    }
    override fun readNode(name: String): String = java.io.File(name).takeIf { it.isFile }?.readText()?.trim() ?: ""
    override fun setTxSafety(unkey: ByteArray, maxSilentMs: Int): Boolean { unkeyFrame = unkey; return listener != null }
    override fun restartRxAudio(): Boolean { rxAudio = listener != null; return rxAudio }
    override fun setPtt(on: Boolean): Boolean {
        if (listener == null) return false
        if (on != keyed) { keyed = on; ptt += on }
        return true
    }
    override fun frameSize() = 320
    override fun writeAudio(pcm: ByteArray): Boolean {
        if (!keyed) return false
        synchronized(txAudio) { txAudio.write(pcm) }
        return true
    }
    override fun status(): String = JSONObject().put("session", listener != null).put("ptt", keyed)
        .put("rxAudio", rxAudio).toString()

    private fun out(cmd: Int, body: ByteArray) {
        listener?.onFrame(AgoldProtocol.request(AgoldProtocol.ROUTE_MODULE, cmd, body, 0x00))
    }

    private fun answer(f: AgoldProtocol.Frame) {
        frames += f
        val reply = when (f.cmd) {
            AgoldProtocol.CMD_VERSION -> version.toByteArray(Charsets.US_ASCII)
            AgoldProtocol.CMD_FETCH_SMS -> sms ?: ByteArray(0)
            else -> byteArrayOf(0)
        }
        out(f.cmd, reply)
        if (f.cmd == AgoldProtocol.CMD_SEND_SMS) out(AgoldProtocol.CMD_STATUS, byteArrayOf(0x08))
    }

    // ── What arrives over the air ───────────────────────────────────────────

    /** A station keys up: the module reports its caller frame. */
    fun call(type: Int, caller: Int, target: Int, cc: Int, slot: Int) = module.execute {
        out(AgoldProtocol.CMD_CALLER_INFO, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put(type.toByte()).putInt(caller).putInt(target).put(cc.toByte()).put(slot.toByte()).array())
    }

    /** Receive audio in 20 ms frames, 16-bit little-endian. */
    fun audio(pcm: ShortArray) = module.execute {
        for (i in pcm.indices step 160) {
            val n = minOf(160, pcm.size - i)
            val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (k in 0 until n) b.putShort(pcm[i + k])
            if (rxAudio) listener?.onAudio(b.array(), n * 2)
        }
    }

    companion object {
        const val PKG = "com.syvezo.rfhelperbridge"

        /** Installs the helper on the test phone and binds RfHelper's intent to [helper]. */
        fun install(app: Application, helper: RadioHelperStandIn) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PKG; longVersionCode = 1 })
            val sa = shadowOf(app)
            sa.setBindServiceCallsOnServiceConnectedDirectly(true)
            sa.setComponentNameAndServiceForBindServiceForIntent(
                Intent("$PKG.RF_BRIDGE").setPackage(PKG), ComponentName(PKG, "$PKG.RfBridgeService"), helper)
        }
    }
}

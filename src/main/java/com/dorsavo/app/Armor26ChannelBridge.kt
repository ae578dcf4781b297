/*
 * Drives the built-in radio of Armor 26 phones (the DMR009 module) from the WebView page, through
 * the radio helper app's session (RfHelper). Commands go out as AG-GOLD request frames to the
 * module route; request() sends one and waits for the reply with the same command. Frames coming
 * back are parsed as AG-GOLD frames, or, when the helper passes the module's own output through,
 * as 'h' frames and the module's power-on banner (ArmorFrame). Caller, RSSI, status and SMS frames
 * become page events (notify) and car-screen state (RadioStatus). A receive starts on a caller
 * frame or a signal level and ends when the level drops; in digital mode ArmWatchTask, run on the
 * scheduler, ends a receive whose end never came. keyTx/unkeyTx and withTx key the module through
 * the helper's transmit side and start or stop the microphone path of Armor26AudioBridge.
 */
package com.dorsavo.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.car.RadioStatus
import com.dorsavo.app.radio.AgoldProtocol
import com.dorsavo.app.radio.ArmorFrame
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built-in radio bridge, window.DorsaVoNative_Armor26.
 *
 * setChannel takes the page's channel as JSON: {"name", "mode": "dmr"|"fm", "rxHz", "txHz", ...}
 * with the fields of AgoldProtocol.digitalBody / analogBody. Events reach the page as
 * DorsaVoNative_onRfEvent(name, json): armor26State, armor26Rx, armor26Caller, armor26Rssi,
 * armor26Status, armor26Sms, armor26Tx, armor26Error, armor26Watchdog, armor26Command,
 * armor26Helper.
 */
class Armor26ChannelBridge(internal val context: Context, private val webView: WebView) {

    companion object {
        private const val TAG = "Armor26Channel"
        // The vendor nodes MainActivity.detectVendor checks. dorsavo.devRoot is a test run's
        // device root; unset on a phone.
        private const val MCU_NODE = "/sys/bus/platform/drivers/mcu/mcu_power"
        private const val DMR009_NODE = "/sys/devices/platform/dmr009"
        private fun node(p: String) = File(System.getProperty("dorsavo.devRoot", "") + p)

        private const val REPLY_MS = 1000L
        /** The helper sends the channel frame again (which drops transmit) after this long keyed
         *  without audio. */
        private const val MAX_SILENT_MS = 3000
        /** The helper apk shipped in assets/. */
        private const val HELPER_ASSET = "rfhelper.apk"

        /** The most recently constructed bridge. */
        @Volatile var instance: Armor26ChannelBridge? = null
            private set

        /** The phone carries the DMR009 module, which only the radio helper reaches. */
        fun isDmr009(): Boolean = node(DMR009_NODE).exists()

        /** The phone is an Armor 26 with a built-in radio. */
        val isArmor26: Boolean get() = node(MCU_NODE).exists() || isDmr009()
    }

    init { instance = this }

    @Volatile private var open = false
    @Volatile private var lastError = ""
    /** Module firmware version, read at open; "" when it didn't answer. */
    @get:JavascriptInterface
    @Volatile var version = ""
        private set
    /** The page allows the phone's PTT key to key this radio natively (screen off). */
    @Volatile var facePttOk = false
        private set
    @Volatile var receiving = false
        private set
    @Volatile var isDigital = false
        private set
    /** Set while keyTx or withTx holds the transmitter keyed; Dmr009Audio leaves unkeying to us. */
    @Volatile internal var keyed = false
        private set

    /** Bumped on every receive start and stop, so a watchdog of an older receive ends. */
    @Volatile var watchGen = 0
        private set
    /** System.nanoTime() of the receive start and of the last caller frame. */
    @Volatile var tRxStart = 0L
        private set
    @Volatile var tCaller = 0L
        private set
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /** The last channel frame sent, resent by resendChannel and left with the helper as its unkey frame. */
    @Volatile private var channelFrame: ByteArray? = null

    // request(): one command at a time waits for the reply with its command byte.
    private val reqLock = Any()
    @Volatile private var waitCmd = -1
    private val replies = ArrayBlockingQueue<ByteArray>(1)

    private val agold = AgoldProtocol.Parser({ onModuleFrame(it.cmd, it.body) }, { Log.w(TAG, "bad frame: $it") })
    private val armor = ArmorFrame.Parser({ onModuleFrame(it.cmd, it.body) }, { onBanner() }, { Log.w(TAG, "bad frame: $it") })

    // ── Session ─────────────────────────────────────────────────────────────

    /** Opens the radio through the helper's session. Blocks; false with getLastError() on failure. */
    @JavascriptInterface
    fun open(): Boolean {
        if (open) return true
        if (!isArmor26) { lastError = "This phone has no built-in radio."; return false }
        if (!RfHelper.installed(context)) { lastError = "The DorsaVo Radio Helper isn't installed."; return false }
        RfHelper.onFrame = { feed(it) }
        RfHelper.onState = { code, detail -> onHelperState(code, detail) }
        val code = RfHelper.open(context)
        if (code == null) { lastError = "The radio helper didn't answer."; return false }
        if (code != RfHelper.OK) { lastError = RfHelper.errorText(code); return false }
        open = true
        lastError = ""
        version = request(AgoldProtocol.CMD_VERSION, byteArrayOf(0x01))
            ?.let { String(it, Charsets.US_ASCII).trim { c -> c <= ' ' } } ?: ""
        RadioStatus.radioOpen = true
        RadioStatus.commandSink = { cmd -> notify("armor26Command", JSONObject().put("cmd", cmd)) }
        RadioStatus.changed()
        notify("armor26State", JSONObject().put("state", "open").put("version", version))
        RfLog.add("armor26: open, module $version")
        return true
    }

    @JavascriptInterface
    fun close() {
        if (keyed) unkeyTx()
        RfHelper.close()
        closed("closed", "")
    }

    @JavascriptInterface fun isOpen(): Boolean = open
    @JavascriptInterface fun getLastError(): String = lastError
    @JavascriptInterface fun setFacePtt(on: Boolean) { facePttOk = on }

    private fun onHelperState(code: Int, detail: String) {
        if (code == RfHelper.STATE_CLOSED) closed("closed", detail)
        else if (code == RfHelper.STATE_ERROR) closed("error", detail)
    }

    private fun closed(state: String, detail: String) {
        val was = open
        open = false
        // The session is gone: stop the microphone path of a held key too.
        if (keyed) try { Armor26AudioBridge.instance?.voiceTx(false) } catch (_: Exception) {}
        keyed = false
        if (receiving) rxStop()
        RadioStatus.radioOpen = false
        RadioStatus.transmitting = false
        RadioStatus.commandSink = null
        RadioStatus.changed()
        if (was) notify("armor26State", JSONObject().put("state", state).put("detail", detail))
    }

    // ── Commands ────────────────────────────────────────────────────────────

    private fun frame(cmd: Int, body: ByteArray) = AgoldProtocol.request(AgoldProtocol.ROUTE_MODULE, cmd, body)

    /** Sends one command and returns the body of its reply, or null when not open, not sent or not answered. */
    private fun request(cmd: Int, body: ByteArray, timeoutMs: Long = REPLY_MS): ByteArray? {
        if (!open) return null
        synchronized(reqLock) {
            replies.clear()
            waitCmd = cmd
            try {
                if (!RfHelper.send(frame(cmd, body))) return null
                return replies.poll(timeoutMs, TimeUnit.MILLISECONDS)
                    .also { if (it == null) RfLog.add("armor26: no answer to ${"%02X".format(cmd)}") }
            } finally { waitCmd = -1 }
        }
    }

    /** Tunes the module to the page's channel (JSON, see the class comment). */
    @JavascriptInterface
    fun setChannel(json: String): Boolean {
        if (!open) return false
        val c = JSONObject(json)
        val digital = c.optString("mode", "dmr").equals("dmr", true)
        val rx = c.getInt("rxHz"); val tx = c.optInt("txHz", rx)
        val cmd: Int
        val body = if (digital) {
            cmd = AgoldProtocol.CMD_SET_DIGITAL
            val g = c.optJSONArray("groups") ?: JSONArray()
            AgoldProtocol.digitalBody(rx, tx, c.optInt("localId"), List(g.length()) { g.getInt(it) },
                c.optInt("txContact"), c.optInt("contactType", 1), c.optInt("power", 1), c.optInt("cc", 1),
                c.optInt("inSlot", 1), c.optInt("outSlot", 1), c.optInt("channelMode"), c.optInt("volume", 5),
                c.optInt("mic", 5))
        } else {
            cmd = AgoldProtocol.CMD_SET_ANALOG
            AgoldProtocol.analogBody(rx, tx, c.optInt("band", 1), c.optInt("power", 1), c.optInt("sq", 3),
                c.optInt("rxType"), c.optInt("rxSub"), c.optInt("txType"), c.optInt("txSub"),
                c.optInt("volume", 5), RadioStatus.monitor)
        }
        val f = frame(cmd, body)
        channelFrame = f
        isDigital = digital
        if (request(cmd, body) == null) { lastError = "The radio didn't take the channel."; return false }
        RfHelper.setTxSafety(f, MAX_SILENT_MS)
        RadioStatus.channel = c.optString("name", RadioStatus.channel)
        RadioStatus.mode = if (digital) "DMR" else "FM"
        RadioStatus.changed()
        return true
    }

    /** Sends the current channel again; the module drops a receive (or transmit) it is stuck in. */
    fun resendChannel(reason: String): Boolean {
        val f = channelFrame ?: return false
        RfLog.add("armor26: resend channel ($reason)")
        return open && RfHelper.send(f)
    }

    @JavascriptInterface
    fun setVolume(level: Int): Boolean = request(AgoldProtocol.CMD_VOLUME, AgoldProtocol.volumeBody(level)) != null

    @JavascriptInterface
    fun setTxTimeout(seconds: Int): Boolean = request(AgoldProtocol.CMD_TX_TIMEOUT, AgoldProtocol.txTimeoutBody(seconds)) != null

    /** Monitor (squelch open) on or off. */
    @JavascriptInterface
    fun setMonitor(on: Boolean): Boolean {
        val ok = request(AgoldProtocol.CMD_MONITOR, byteArrayOf(if (on) 0x01 else 0x02)) != null
        if (ok) { RadioStatus.monitor = on; RadioStatus.changed() }
        return ok
    }

    /** Sends a DMR text message; the outcome arrives as an armor26Status event. */
    @JavascriptInterface
    fun sendSms(msgType: Int, to: Int, text: String): Boolean {
        val body = try { AgoldProtocol.smsBody(msgType, to, text) } catch (e: IllegalArgumentException) {
            lastError = e.message ?: ""; return false
        }
        return request(AgoldProtocol.CMD_SEND_SMS, body, 2000L) != null
    }

    // ── Receive ─────────────────────────────────────────────────────────────

    private fun feed(b: ByteArray) {
        // The helper hands over one frame per call: AG-GOLD frames start with 7E, anything else is
        // the module's own output.
        synchronized(agold) {
            if (b.isNotEmpty() && b[0] == 0x7E.toByte()) agold.feed(b) else armor.feed(b)
        }
    }

    private fun onModuleFrame(cmd: Int, body: ByteArray) {
        if (cmd == waitCmd) { replies.offer(body); return }
        when (cmd) {
            AgoldProtocol.CMD_CALLER_INFO -> AgoldProtocol.parseCaller(body)?.let { c ->
                tCaller = System.nanoTime()
                RadioStatus.caller = c.callerId.toString()
                RadioStatus.talkgroup = if (c.isGroup) c.target.toString() else ""
                rxStart()
                RadioStatus.changed()
                notify("armor26Caller", JSONObject().put("type", c.callType).put("caller", c.callerId)
                    .put("target", c.target).put("group", c.isGroup).put("cc", c.cc).put("slot", c.slot))
            }
            AgoldProtocol.CMD_RSSI -> if (body.isNotEmpty()) {
                val raw = body[0].toInt() and 0xFF
                val dbm = AgoldProtocol.rssiDbm(raw)
                RadioStatus.dbm = dbm
                if (raw > 0) rxStart() else rxStop()
                RadioStatus.changed()
                notify("armor26Rssi", JSONObject().put("raw", raw).put("dbm", dbm ?: JSONObject.NULL))
            }
            AgoldProtocol.CMD_STATUS -> if (body.isNotEmpty()) {
                val code = body[0].toInt() and 0xFF
                val name = AgoldProtocol.statusName(code)
                notify("armor26Status", JSONObject().put("code", code).put("name", name))
                // The message itself is fetched off the frame thread, which delivers the reply.
                if (name == "SMS_RECEIVED") scheduler.execute { fetchSms() }
            }
        }
    }

    private fun fetchSms() {
        val b = request(AgoldProtocol.CMD_FETCH_SMS, byteArrayOf(0x01)) ?: return
        val s = AgoldProtocol.parseSms(b) ?: return
        notify("armor26Sms", JSONObject().put("type", s.type).put("from", s.fromId).put("text", s.text))
    }

    /** The module restarted: tune it again and register its audio again. */
    private fun onBanner() {
        RfLog.add("armor26: module banner")
        scheduler.execute { resendChannel("banner"); Armor26AudioBridge.instance?.reRegister() }
    }

    private fun rxStart() {
        if (receiving) return
        receiving = true
        tRxStart = System.nanoTime()
        val gen = ++watchGen
        RadioStatus.receiving = true
        RadioStatus.changed()
        notify("armor26Rx", JSONObject().put("state", "start"))
        if (isDigital) scheduler.schedule(ArmWatchTask(gen, this), 1000, TimeUnit.MILLISECONDS)
    }

    fun rxStop() {
        if (!receiving) return
        receiving = false
        watchGen++
        RadioStatus.receiving = false
        RadioStatus.dbm = null
        RadioStatus.changed()
        notify("armor26Rx", JSONObject().put("state", "stop"))
    }

    // ── Transmit ────────────────────────────────────────────────────────────

    /** Keys the radio and starts the microphone path. */
    @JavascriptInterface
    fun keyTx(): Boolean {
        if (!open) return false
        if (keyed) return true
        if (!key()) return false
        val err = Armor26AudioBridge.instance?.voiceTx(true) ?: ""
        if (err.isNotEmpty()) { txError(err); unkey(); return false }
        return true
    }

    @JavascriptInterface
    fun unkeyTx() {
        try { Armor26AudioBridge.instance?.voiceTx(false) } catch (_: Exception) {}
        unkey()
    }

    /** Waits up to waitClearMs for the channel to clear, keys, waits leadMs, runs block, waits
     *  tailMs and unkeys. False when not open, still busy, already keyed or the key failed. */
    fun withTx(leadMs: Long, tailMs: Long, waitClearMs: Long, block: () -> Unit): Boolean {
        if (!open) return false
        val until = System.currentTimeMillis() + waitClearMs
        while (receiving && System.currentTimeMillis() < until) Thread.sleep(50)
        if (receiving || keyed || !key()) return false
        try {
            Thread.sleep(leadMs)
            block()
            Thread.sleep(tailMs)
        } finally { unkey() }
        return true
    }

    private fun key(): Boolean {
        keyed = true
        try { RfHelper.openWrite() } catch (e: Exception) {
            keyed = false
            txError(e.message ?: "The radio didn't key.")
            return false
        }
        RadioStatus.transmitting = true
        RadioStatus.changed()
        notify("armor26Tx", JSONObject().put("state", "start"))
        return true
    }

    private fun unkey() {
        val was = keyed
        keyed = false
        RfHelper.closeWrite()
        RadioStatus.transmitting = false
        RadioStatus.changed()
        if (was) notify("armor26Tx", JSONObject().put("state", "stop"))
    }

    private fun txError(e: String) {
        lastError = e
        notify("armor26Error", JSONObject().put("error", e))
    }

    // ── Helper app ──────────────────────────────────────────────────────────

    /** "missing", "ready" or "noanswer". */
    @JavascriptInterface fun helperState(): String = RfHelper.state(context)

    /** Installs the radio helper shipped with the app (on the main thread: the installer needs it). */
    @JavascriptInterface
    fun helperInstallAsync() {
        val a = context as? Activity
        if (a == null) { notify("armor26Helper", JSONObject().put("state", "failed")); return }
        Handler(Looper.getMainLooper()).post {
            val ok = Updater.installAsset(a, HELPER_ASSET, HELPER_ASSET, "")
            notify("armor26Helper", JSONObject().put("state", if (ok) "installing" else "failed"))
        }
    }

    /** Page event: DorsaVoNative_onRfEvent(event, json text). */
    fun notify(event: String, data: JSONObject) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(event) + "," + JSONObject.quote(data.toString()) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}

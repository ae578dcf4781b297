/*
 * Binds to the helper's Binder service on demand and opens a radio session with a listener. The
 * listener forwards state, frame and receive-audio callbacks to the public lambda fields. The
 * remaining calls act only on an already-bound svc: they return false, an empty string or nothing
 * while it is null, except openWrite, which throws. Transmit runs openWrite, then writeAudio for
 * each chunk, then closeWrite. sessionOpen is cleared by close(), by a STATE_CLOSED callback, or
 * by the service going away.
 */
package com.dorsavo.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.syvezo.rfhelperbridge.IRfBridge
import com.syvezo.rfhelperbridge.IRfBridgeListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Client for the RF helper app's Binder service, which runs the radio session, frame I/O and
 * transmit/receive audio for the walkie-talkie radio.
 */
object RfHelper {
    private const val TAG = "RfHelper"

    /** The helper's package. */
    const val PKG = "com.syvezo.rfhelperbridge"
    private const val ACTION = "com.syvezo.rfhelperbridge.RF_BRIDGE"

    /**
     * open() compares its result against OK, while the listener and the disconnect handling use
     * STATE_CLOSED and STATE_ERROR.
     */
    const val OK = 0
    const val STATE_OPEN = 1
    const val STATE_CLOSED = 2
    const val STATE_ERROR = 9

    /** Session flag for `startSessionFlags`: stop the vendor radio app first. */
    private const val FLAG_STOP_VENDOR_APP = 1 shl 0

    /**
     * These run on the thread that delivers the listener call. Each invocation is wrapped in
     * runCatching, so a throwing handler doesn't propagate back into the Binder call.
     */
    @Volatile var onFrame: ((ByteArray) -> Unit)? = null
    @Volatile var onState: ((code: Int, detail: String) -> Unit)? = null
    /** Receive audio: the buffer and the number of valid bytes in it. */
    @Volatile var onAudio: ((ByteArray, Int) -> Unit)? = null

    /**
     * Set on connect and cleared on disconnect. service() also checks that the binder is alive
     * before reusing it.
     */
    @Volatile private var svc: IRfBridge? = null
    /**
     * Stays true across plain disconnects so that service() doesn't bind twice. Only onBindingDied
     * resets it.
     */
    @Volatile private var bound = false          // a binding is in place
    // Released when the service connects or returns a null binding.
    @Volatile private var bindLatch: CountDownLatch? = null
    @Volatile var sessionOpen = false
        private set

    private val listener = object : IRfBridgeListener.Stub() {
        override fun onState(code: Int, detail: String?) {
            // sessionOpen is cleared before the callback runs, so handlers see the updated flag.
            if (code == STATE_CLOSED) sessionOpen = false
            runCatching { onState?.invoke(code, detail ?: "") }
        }
        override fun onFrame(frame: ByteArray?) { frame?.let { runCatching { onFrame?.invoke(it) } } }
        // Only the first len bytes of pcm are valid.
        override fun onAudio(pcm: ByteArray?, len: Int) {
            // len is clamped to 0..pcm.size. For example, len 4096 with a 3200-byte buffer reaches
            // onAudio as 3200, and a negative len arrives as 0.
            pcm?.let { runCatching { onAudio?.invoke(it, len.coerceIn(0, it.size)) } }
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            // asInterface wraps the binder in the AIDL proxy, and the countdown wakes a service()
            // call waiting on the latch.
            svc = IRfBridge.Stub.asInterface(b)
            bindLatch?.countDown()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            svc = null
            // The session went away with the service — say so, or the UI shows "open" forever.
            if (sessionOpen) {
                sessionOpen = false
                runCatching { onState?.invoke(STATE_ERROR, "radio helper stopped") }
            }
        }
        // The binding is dead; let the next service() call bind again.
        override fun onBindingDied(name: ComponentName?) {
            // Reuses the disconnect handling so that an open session is reported as an error.
            onServiceDisconnected(name)
            bound = false
        }
        override fun onNullBinding(name: ComponentName?) { bindLatch?.countDown() }   // -> svc stays null
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception counts as not installed.
     */
    fun installed(c: Context): Boolean =
        try { c.packageManager.getPackageInfo(PKG, 0); true } catch (e: Exception) { false }

    /** Version code of the installed helper, 0 if not installed. */
    fun installedVersion(c: Context): Int = try {
        val pi = c.packageManager.getPackageInfo(PKG, 0)
        // longVersionCode is narrowed to Int, which keeps its low 32 bits.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    /** Binds if needed and waits up to waitMs for the connection. Returns null if the helper is
     *  missing, the bind fails, or it doesn't answer in time. */
    fun service(c: Context, waitMs: Long = 3000): IRfBridge? {
        // The current proxy is reused only while its remote process is alive. A dead binder falls
        // through to bind or wait.
        svc?.let { if (it.asBinder().isBinderAlive) return it }
        if (!installed(c)) return null
        // Each call gets a fresh latch, published before bindService so that a prompt connect
        // callback counts down this one.
        val l = CountDownLatch(1); bindLatch = l
        if (!bound) {
            bound = try {
                c.applicationContext.bindService(
                    Intent(ACTION).setPackage(PKG), conn, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) { Log.w(TAG, "bind: ${e.message}"); false }
            if (!bound) return null
        }
        // await's timeout result is ignored and svc is read either way, so both a null binding and
        // a timeout give null.
        if (svc == null) l.await(waitMs, TimeUnit.MILLISECONDS)
        return svc
    }

    /** "missing", "ready" or "noanswer". */
    fun state(c: Context): String =
        if (!installed(c)) "missing" else if (service(c, 2000) != null) "ready" else "noanswer"

    /** Starts a session. Returns the helper's result code, or null when the service is unreachable
     *  or the call failed. Helpers with apiVersion >= 2 get the session flags. */
    fun open(c: Context): Int? {
        val s = service(c) ?: return null
        return try {
            // sessionOpen becomes true only for OK. Any other code, such as -6, leaves it false
            // and is returned unchanged for errorText().
            val code = if (s.apiVersion() >= 2) s.startSessionFlags(listener, FLAG_STOP_VENDOR_APP)
                       else s.startSession(listener)
            (code == OK).also { sessionOpen = it }.let { code }
        } catch (e: Exception) { Log.w(TAG, "open: ${e.message}"); null }
    }

    /** Stops the session. */
    fun close() {
        // Without a proxy nothing is stopped and sessionOpen is left as it is.
        val s = svc ?: return
        try { s.stopSession() } catch (e: Exception) {}
        // Cleared even when stopSession threw.
        sessionOpen = false
    }

    /** Sends one frame. */
    fun send(frame: ByteArray): Boolean = try { svc?.sendFrame(frame) == true } catch (e: Exception) { false }

    /** Reads a named node through the helper; empty on failure. */
    fun readNode(name: String): String = try { svc?.readNode(name) ?: "" } catch (e: Exception) { "" }

    /** Passes the unkey frame and the maximum silent time while keyed to the helper. */
    fun setTxSafety(unkey: ByteArray, maxSilentMs: Int): Boolean = try {
        // A null proxy and a remote exception both give false.
        svc?.setTxSafety(unkey, maxSilentMs) == true
    } catch (e: Exception) { false }

    /** Asks the helper to restart receive audio. */
    fun restartRxAudio(): Boolean = try {
        svc?.restartRxAudio() == true
    } catch (e: Exception) { false }

    /** Open transmit audio and return the frame size. */
    fun openWrite(): Int {
        val s = svc ?: throw IllegalStateException("radio helper not connected")
        // PTT is keyed before the frame size is read, so a frame-size failure throws after
        // transmit is already keyed. closeWrite releases it.
        if (!s.setPtt(true)) throw IllegalStateException("radio helper: transmit audio didn't open")
        val f = s.frameSize()
        if (f <= 0) throw IllegalStateException("radio helper: frame size $f")
        return f
    }

    /** Writes the first len bytes of b as transmit audio. */
    fun writeAudio(b: ByteArray, len: Int): Boolean = try {
        // b itself is passed when all of it is valid, and a trimmed copy otherwise. For example,
        // len 320 of a 640-byte buffer sends 320 bytes.
        svc?.writeAudio(if (len >= b.size) b else b.copyOf(len)) == true
    } catch (e: Exception) { false }

    /** Releases PTT. */
    fun closeWrite() { try { svc?.setPtt(false) } catch (e: Exception) {} }

    /**
     * Returns an empty string when not connected or when the call fails.
     */
    fun status(): String = try { svc?.status() ?: "" } catch (e: Exception) { "" }

    /** User-facing text for a helper result code. */
    fun errorText(code: Int): String = when (code) {
        -1 -> "The radio helper didn't accept this copy of DorsaVo (it only works with DorsaVo from radio-app.example)."
        -2 -> "The radio helper says this phone isn't an Armor 26 Ultra walkie-talkie model."
        -3 -> "The side PTT key reads as held, so the radio wasn't switched on. Release it and try again."
        -4 -> "The radio is stuck. Restart the phone to free it."
        -5 -> "The radio is stuck (its port won't open). Restart the phone to free it."
        -6 -> "Another app is using the radio through the helper. Close it and try again."
        else -> "The radio helper returned error $code."
    }
}

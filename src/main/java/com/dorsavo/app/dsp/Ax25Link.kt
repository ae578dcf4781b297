/*
 * Implements one AX.25 connected-mode endpoint. Public calls and inbound frames become tasks on a
 * single scheduled worker, which owns the sequence variables, buffers and timers. A second thread
 * takes frame bursts from a queue, calls the transmit callback, and posts the outcome back to the
 * worker. Outgoing bytes collect in a buffer; pump cuts them into paclen-sized I-frames within the
 * window and keeps each one until the peer's N(R) covers it. T1 drives retries and polls, T2
 * delays standalone acknowledgements and T3 polls an idle link. Every state change is reported
 * through onState.
 */
package com.dorsavo.app.dsp

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * AX.25 connected-mode link (the SABM/I/RR/DISC state machine): modulo 8, a single link,
 * connected mode only.
 *
 * Everything runs on a single worker thread; the public methods just enqueue tasks. Frame bursts
 * are handed to [transmit] on a separate transmit thread, and the outcome is reported back via
 * [txDone], which arms T1 and keeps pumping.
 */
class Ax25Link(
    val myCall: Ax25Address,
    var remote: Ax25Address,
    val path: List<Ax25Address> = emptyList(),
    /** Best-effort transmit of a frame burst: false if the channel was busy / not ready (we retry). */
    private val transmit: (List<Ax25Frame>) -> Boolean,
    /** `message` is a human-readable status line. */
    private val onState: (State, String) -> Unit,
    private val onData: (ByteArray) -> Unit,
    val paclen: Int = 128,
    val window: Int = 4,
    val maxRetries: Int = 10,
    /** Base reply timer (T1). The real timeout is adaptive: this + 2× the on-air time of the last
     *  burst + the airtime of the frames still in flight (see [startT1]). */
    val t1BaseMs: Long = 4000,
    /** Delayed-ack timer (T2): after receiving data, wait this long before sending a standalone RR. */
    val t2Ms: Long = 1500,
    /** Link-idle T3: poll the peer after this much silence to detect a dead link. */
    val t3Ms: Long = 180_000,
    /** Coalesce a burst of small writes into one I-frame by waiting this after a send is requested. */
    val coalesceMs: Long = 250,
    /** Accept (answer) SABMs from a station calling us. For a BBS/node endpoint only. */
    val listen: Boolean = false,
) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

    /**
     * All mutable link state below is read and written only by tasks on this one thread, so it
     * needs no locking. The daemon flag keeps the thread from holding the process open.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ax25-link").apply { isDaemon = true } }
    // Handoff to the transmit thread; unbounded, so queueing never blocks the worker.
    private val txq = LinkedBlockingQueue<Pair<List<Ax25Frame>, Boolean>>()
    /**
     * Read by the transmit thread and by onFrame without going through the worker, so it is
     * volatile.
     */
    @Volatile private var alive = true
    private val txThread: Thread
    /**
     * Written only on the worker. Other threads that read it may see a slightly stale value.
     */
    var state = State.DISCONNECTED
        private set

    // --- sequence / state (touched only on [exec]) ---
    private var vs = 0; private var vr = 0; private var va = 0
    /**
     * Indexed by N(S). A slot holds the info bytes of a sent I-frame until an acknowledgement
     * clears it, so retransmitFrom can rebuild the frame.
     */
    private val unacked = arrayOfNulls<ByteArray>(8)
    private val outBuf = ByteArrayOutputStream()
    private var retries = 0
    private var t1: ScheduledFuture<*>? = null
    private var t2: ScheduledFuture<*>? = null
    private var t3: ScheduledFuture<*>? = null
    private var coalesce: ScheduledFuture<*>? = null
    private var ackPending = false
    private var rejSent = false
    private var peerBusy = false
    private var closeWhenDone = false
    /**
     * True from queue() until txDone runs. While it is set, pump sends nothing, and a T1 expiry
     * re-arms itself instead of counting a retry.
     */
    private var txBusy = false
    private var lastBurstMs = 0L   // on-air duration of the most recent completed burst (adaptive T1)

    // --- per-connection counters for the QSO log ---
    var framesSent = 0; private set
    var framesRetried = 0; private set

    init {
        txThread = Thread({
            while (alive) {
                // take() blocks until a burst arrives. An interrupt from shutdown ends the loop.
                val (burst, wantsT1) = try { txq.take() } catch (_: InterruptedException) { return@Thread }
                if (burst.isEmpty()) continue
                var ok = false
                // A throwing transmit callback is treated like a busy channel, so ok stays false.
                try { ok = transmit(burst) } catch (_: Exception) {}
                // The result is always posted back to the worker so txBusy is cleared there. If
                // the worker has already been shut down, the transmit thread exits.
                val ran = try { exec.execute { txDone(ok, wantsT1, burst) }; true } catch (_: RejectedExecutionException) { false }
                if (!ran) return@Thread  // worker has been shut down
            }
        }, "ax25-tx")
        txThread.isDaemon = true
        txThread.start()
    }

    // --- frame control-byte builders ---
    private fun ctlI(ns: Int, nr: Int, p: Boolean) = (nr shl 5) or (if (p) 0x10 else 0) or (ns shl 1)
    /**
     * type is an S-frame code such as RR (0x01), which supplies the low bits. N(R) and P/F are
     * placed the same way as in ctlI.
     */
    private fun ctlS(type: Int, nr: Int, pf: Boolean) = (nr shl 5) or (if (pf) 0x10 else 0) or type
    /**
     * Every frame goes to remote from myCall over the configured path. cmd marks it as a command
     * or a response.
     */
    private fun frame(control: Int, info: ByteArray = ByteArray(0), cmd: Boolean) =
        Ax25Frame(remote, myCall, path, info, control, 240, cmd)

    // --- public API (enqueue onto the worker thread) ---

    /** Enter connected mode: send SABM toward [remote]. */
    fun connect() = exec.execute {
        // A repeated connect while calling or connected is ignored.
        if (state != State.DISCONNECTED) return@execute
        reset()
        state = State.CONNECTING
        retries = 0
        onState(state, "Calling $remote")
        sendU(SABM, pf = true, cmd = true, wantT1 = true)
    }

    /**
     * Graceful close. If data is still queued or unacked, defer the DISC until it has all been
     * acknowledged; otherwise DISC now. Missing acks are resolved by the retry limit in [t1Expired].
     */
    fun disconnect() = exec.execute {
        when (state) {
            State.CONNECTED -> {
                // Deferred closes are finished by pump once the buffer is empty and outstanding()
                // reaches zero.
                if (outBuf.size() > 0 || outstanding() > 0) closeWhenDone = true else startDisc()
            }
            // setState(DISCONNECTED) cancels the timers, so the pending SABM retry never fires.
            State.CONNECTING -> setState(State.DISCONNECTED, "Cancelled")
            else -> {}
        }
    }

    /** Queue bytes to send; coalesced into I-frames once connected and within the window. */
    fun send(data: ByteArray) = exec.execute {
        outBuf.write(data)
        // With the defaults, the threshold is 128 × 4 = 512 bytes.
        if (outBuf.size() >= paclen * window) {
            pump()  // a full window's worth: flush now rather than waiting out the coalesce timer
        } else if (coalesce == null) {
            // Only one coalesce timer runs at a time. Later small writes just join outBuf and go
            // out with it.
            coalesce = exec.schedule({ coalesce = null; pump() }, coalesceMs, TimeUnit.MILLISECONDS)
        }
    }

    /** Feed every inbound frame the router delivers; only frames for us/this link matter. */
    fun onFrame(f: Ax25Frame) {
        // After shutdown, late frames are dropped. The catch also covers the race with
        // exec.shutdownNow.
        if (!alive) return
        try { exec.execute { handle(f) } } catch (_: RejectedExecutionException) {}
    }

    /** Stop the worker and transmit threads. */
    fun shutdown() {
        alive = false
        exec.shutdownNow()
        txThread.interrupt()
    }

    /** Bytes queued or still unacknowledged. */
    fun pendingBytes(): Int = outBuf.size() + unacked.filterNotNull().sumOf { it.size }

    // --- internals (called only on [exec]) ---

    private fun sendU(base: Int, pf: Boolean, cmd: Boolean, wantT1: Boolean) {
        queue(listOf(frame(base or (if (pf) 0x10 else 0), cmd = cmd)), wantT1)
    }

    private fun sendS(type: Int, pf: Boolean, cmd: Boolean, wantT1: Boolean = false) {
        // Every S-frame carries N(R), so any delayed acknowledgement is satisfied and T2 is
        // dropped.
        ackPending = false; t2?.cancel(false); t2 = null
        queue(listOf(frame(ctlS(type, vr, pf), cmd = cmd)), wantT1)
    }

    /** Record a burst as in-flight and hand it to the transmit thread. */
    private fun queue(frames: List<Ax25Frame>, wantT1: Boolean) {
        // txBusy is set here and cleared only by txDone, so pump will not start another burst
        // meanwhile.
        txBusy = true
        framesSent += frames.size
        txq.put(frames to wantT1)  // never blocks: the queue is unbounded
    }

    /** Transmitter finished a burst. Arm T1 if the burst expects an answer or frames are still
     *  unacknowledged (a failed send is then retried by the T1 path). Either way keep pumping. */
    private fun txDone(ok: Boolean, wantT1: Boolean, burst: List<Ax25Frame>) {
        txBusy = false
        // Estimated on-air duration of this burst at 1200 bps plus a fixed margin; sizes the adaptive T1.
        lastBurstMs = burst.sumOf { (it.encodeWithFcs().size + 2) * 8L * 1000 / 1200 } + 300
        if (!ok) onState(state, "Channel busy — waiting to send")
        // After a failed send, T1 is still armed when frames are outstanding, and its expiry
        // retransmits them.
        if (wantT1 || outstanding() > 0) startT1()
        pump()
    }

    private fun startT1() {
        t1?.cancel(false)
        // Adaptive reply timer: the base plus twice the last burst's airtime plus the airtime of
        // the frames still in flight at 1200 baud.
        val airtime = outstanding() * paclen * 8L * 1000 / 1200
        val ms = t1BaseMs + 2 * lastBurstMs + airtime
        // Clearing t1 inside the task lets other code test t1 == null to mean no reply timer is
        // pending.
        t1 = exec.schedule({ t1 = null; t1Expired() }, ms, TimeUnit.MILLISECONDS)
    }

    private fun stopT1() { t1?.cancel(false); t1 = null }

    /** (Re)start the link-idle T3; on expiry, while connected and quiet, send an RR poll. */
    private fun restartT3() {
        t3?.cancel(false)
        if (state == State.CONNECTED) {
            t3 = exec.schedule({
                t3 = null
                // The poll is skipped while a reply timer is running or a burst is still being
                // transmitted.
                if (state == State.CONNECTED && t1 == null && !txBusy)
                    sendS(RR, pf = true, cmd = true, wantT1 = true)
            }, t3Ms, TimeUnit.MILLISECONDS)
        }
    }

    private fun t1Expired() {
        // The timer is re-armed with a fresh adaptive length, and retries stays unchanged.
        if (txBusy) { startT1(); return }  // still draining the air — don't count a retry we never sent
        retries++
        if (retries > maxRetries) {
            when (state) {
                State.CONNECTED -> {
                    setState(State.DISCONNECTED, "Link lost (no answer after $maxRetries tries)")
                    // setState runs before the DISC is queued. The link is reported down at once,
                    // and no answer to this DISC is awaited.
                    queue(listOf(frame(DISC or 0x10, cmd = true)), false)
                }
                State.CONNECTING -> setState(State.DISCONNECTED, "No answer from $remote")
                State.DISCONNECTING -> setState(State.DISCONNECTED, "Disconnected")
                else -> {}
            }
            return
        }
        when (state) {
            // A retry resends everything from va with P set on the last frame. With nothing
            // outstanding, it sends an RR poll instead, so the peer must answer.
            State.CONNECTED -> { framesRetried++; if (outstanding() > 0) retransmitFrom(va, pollLast = true) else sendS(RR, pf = true, cmd = true, wantT1 = true) }
            // Here retries has already been incremented, so the first resend shows try 2.
            State.CONNECTING -> { onState(state, "Calling $remote (try ${retries + 1})"); sendU(SABM, pf = true, cmd = true, wantT1 = true) }
            State.DISCONNECTING -> sendU(DISC, pf = true, cmd = true, wantT1 = true)
            else -> {}
        }
    }

    /**
     * This counts sent frames not yet acknowledged, modulo 8. For example, vs=1 and va=6 give (1 −
     * 6 + 8) % 8 = 3.
     */
    private fun outstanding() = (vs - va + 8) % 8

    private fun pump() {
        if (state != State.CONNECTED || txBusy) return
        val burst = ArrayList<Ax25Frame>()
        // Don't send new data while the peer reports busy, or while retransmitting an unacked window.
        if (!peerBusy && (t1 == null || retries <= 0)) {
            // outstanding() stays below window, so at most window frames are unacknowledged.
            // Keeping window at 7 or less keeps the modulo-8 numbering unambiguous.
            while (outstanding() < window && outBuf.size() > 0) {
                val all = outBuf.toByteArray()
                val n = min(paclen, all.size)
                val chunk = all.copyOfRange(0, n)
                // The remainder is written back so outBuf always holds only unsent bytes.
                outBuf.reset(); outBuf.write(all, n, all.size - n)
                unacked[vs] = chunk
                burst.add(frame(ctlI(vs, vr, false), chunk, cmd = true))
                vs = (vs + 1) % 8
            }
        }
        if (burst.isNotEmpty()) {
            ackPending = false; t2?.cancel(false); t2 = null   // I-frame carries N(R)
            queue(burst, wantT1 = true)
            restartT3()
        } else if (closeWhenDone && outBuf.size() == 0 && outstanding() == 0) {
            closeWhenDone = false
            startDisc()
        } else if (ackPending && t2 == null) {
            t2 = exec.schedule({
                t2 = null
                if (ackPending && state == State.CONNECTED && !txBusy) sendS(RR, pf = false, cmd = false)
                else if (ackPending) pump()   // deferred because the channel was busy — retry once free
            }, t2Ms, TimeUnit.MILLISECONDS)
        }
    }

    private fun retransmitFrom(nr: Int, pollLast: Boolean) {
        val burst = ArrayList<Ax25Frame>()
        var k = nr
        // The loop walks from nr up to but not including vs, wrapping at 8. For example, nr=6 and
        // vs=1 resend 6, 7 and 0.
        while (k != vs) {
            unacked[k]?.let { burst.add(frame(ctlI(k, vr, false), it, cmd = true)) }
            k = (k + 1) % 8
        }
        // With no stored frames, an RR (a poll when pollLast is set) still prompts the peer to
        // report its N(R).
        if (burst.isEmpty()) { sendS(RR, pf = pollLast, cmd = true, wantT1 = pollLast); return }
        if (pollLast) {
            val last = burst.removeAt(burst.size - 1)
            // Frames are rebuilt with vr as they are built, so resent frames carry the current
            // N(R).
            burst.add(last.copy(control = last.control or 0x10))
        }
        ackPending = false; t2?.cancel(false); t2 = null
        queue(burst, wantT1 = true)
    }

    private fun startDisc() {
        state = State.DISCONNECTING
        retries = 0
        onState(state, "Disconnecting")
        // The T1 of any data retry is dropped, because the DISC retry uses its own T1.
        stopT1()
        sendU(DISC, pf = true, cmd = true, wantT1 = true)
    }

    /**
     * Both callsign and SSID must match in both directions. Every digipeater in the path must have
     * its H bit set, so copies not yet repeated are ignored.
     */
    private fun forMe(f: Ax25Frame) = f.dest.call == myCall.call && f.dest.ssid == myCall.ssid
        && f.src.call == remote.call && f.src.ssid == remote.ssid && f.path.all { it.hBit }

    private fun handle(f: Ax25Frame) {
        if (!forMe(f)) {
            // Idle endpoint answering a connect from a station calling us.
            if (listen && state == State.DISCONNECTED && f.dest.call == myCall.call && f.dest.ssid == myCall.ssid
                && (f.control and 0xEF) == SABM) acceptFrom(f)
            return
        }
        val c = f.control
        val pf = (c and 0x10) != 0
        when {
            (c and 0x01) == 0 -> onI(f, (c ushr 1) and 7, (c ushr 5) and 7, pf)
            (c and 0x03) == 0x01 -> onS(c and 0x0F, (c ushr 5) and 7, pf, f.cmd)
            else -> onU(c and 0xEF, pf, f.cmd)
        }
    }

    /** Answer a connect from a calling station on an idle listening endpoint: reset state, send UA. */
    private fun acceptFrom(f: Ax25Frame) {
        // The caller becomes remote, so its later frames pass forMe and replies go to it.
        remote = Ax25Address(f.src.call, f.src.ssid)
        reset()
        setState(State.CONNECTED, "Connected to ${f.src}")
        // UA with F set, sent as a response, without waiting for any reply.
        queue(listOf(frame(UA or 0x10, cmd = false)), wantT1 = false)
    }

    private fun onU(type: Int, pf: Boolean, cmd: Boolean) {
        when (type) {
            UA -> when (state) {
                // Sequence state is zeroed for the new link, and pump immediately sends any bytes
                // written while calling.
                State.CONNECTING -> { stopT1(); reset(); setState(State.CONNECTED, "Connected to $remote"); pump() }
                State.DISCONNECTING -> { stopT1(); setState(State.DISCONNECTED, "Disconnected") }
                else -> {}
            }
            DM -> when (state) {
                State.CONNECTING -> { stopT1(); setState(State.DISCONNECTED, "$remote is busy or refused the connection") }
                else -> { stopT1(); setState(State.DISCONNECTED, "Disconnected by $remote") }
            }
            SABM -> {
                if (state == State.CONNECTED || listen) {
                    // Accept: a (re)connect resets the link, then a UA carries the same P bit.
                    reset()
                    // The F bit copies the SABM's P bit.
                    queue(listOf(frame(UA or (if (pf) 0x10 else 0), cmd = false)), wantT1 = false)
                    if (state != State.CONNECTED) { setState(State.CONNECTED, "Connected to $remote") }
                } else {
                    queue(listOf(frame(DM or 0x10, cmd = false)), wantT1 = false)  // DM with F set
                }
            }
            DISC -> {
                // A DISC is answered with a UA in every state, echoing P in F.
                queue(listOf(frame(UA or (if (pf) 0x10 else 0), cmd = false)), wantT1 = false)
                stopT1()
                if (state != State.DISCONNECTED) setState(State.DISCONNECTED, "Disconnected by $remote")
            }
            FRMR -> {
                stopT1(); setState(State.DISCONNECTED, "Link error (FRMR) from $remote")
                queue(listOf(frame(DISC or 0x10, cmd = true)), wantT1 = false)
            }
            else -> {}
        }
    }

    private fun ackUpTo(nr: Int): Boolean {
        // For example, va=5 and vs=7 give outstanding 2. An N(R) of 0 gives (0 − 5 + 8) % 8 = 3,
        // which is greater than 2, so it is rejected and nothing moves.
        if (((nr - va + 8) % 8) > outstanding()) return false   // N(R) out of range
        var moved = false
        while (va != nr) { unacked[va] = null; va = (va + 1) % 8; moved = true }
        if (moved) {
            // Progress resets the retry count. T1 restarts for the frames still outstanding, or
            // stops once all are acknowledged.
            retries = 0
            if (outstanding() == 0) stopT1() else startT1()
        }
        return true
    }

    private fun onS(type: Int, nr: Int, pf: Boolean, cmd: Boolean) {
        if (state != State.CONNECTED) {
            // A polled command on an unconnected link is answered with DM, F set.
            if (cmd && pf) queue(listOf(frame(DM or 0x10, cmd = false)), wantT1 = false)
            return
        }
        restartT3()
        ackUpTo(nr)
        when (type) {
            RR -> peerBusy = false
            RNR -> peerBusy = true
            // REJ asks for everything from the first unacknowledged frame again. The early return
            // skips the poll answer and pump.
            REJ -> { peerBusy = false; if (outstanding() > 0) { framesRetried++; retransmitFrom(va, pollLast = false); return } }
        }
        // A command with P set must be answered by a response with F set.
        if (cmd && pf) { sendS(RR, pf = true, cmd = false); return }            // poll → answer final
        if (!cmd && pf && retries > 0) {                                        // final ends P/F recovery
            // A final response during recovery means the peer has reported its N(R), so remaining
            // frames are resent at once without a poll.
            stopT1(); retries = 0; if (outstanding() > 0) { framesRetried++; retransmitFrom(va, pollLast = false); return }
        }
        pump()
    }

    private fun onI(f: Ax25Frame, ns: Int, nr: Int, p: Boolean) {
        if (state != State.CONNECTED) {
            if (p) queue(listOf(frame(DM or 0x10, cmd = false)), wantT1 = false)
            return
        }
        restartT3()
        ackUpTo(nr)
        peerBusy = false
        // Only the in-sequence frame is delivered and advances vr. Out-of-order frames are dropped
        // and must be resent.
        if (ns == vr) {
            vr = (vr + 1) % 8
            rejSent = false
            if (f.info.isNotEmpty()) onData(f.info)
            ackPending = true
            // Only T2 is cleared here, while ackPending stays true. The pump at the end then
            // either sends an I-frame carrying N(R) or schedules a fresh T2.
            t2?.cancel(false); t2 = null
            if (p) { sendS(RR, pf = true, cmd = false); return }
        } else {
            // Out of sequence: tell the peer once (REJ, or RR if we're already mid-REJ).
            if (p) { sendS(if (rejSent) RR else REJ, pf = true, cmd = false); rejSent = true; return }
            if (!rejSent) {
                rejSent = true; t2?.cancel(false); t2 = null; ackPending = false
                sendS(REJ, pf = false, cmd = false); return
            }
        }
        pump()
    }

    private fun reset() {
        vs = 0; vr = 0; va = 0
        // Clearing every slot keeps pendingBytes and retransmitFrom from seeing data from a
        // previous connection.
        for (i in 0 until 8) unacked[i] = null
        retries = 0; ackPending = false; rejSent = false; peerBusy = false
        stopT1(); t2?.cancel(false); t2 = null
    }

    private fun setState(s: State, msg: String) {
        state = s
        if (s == State.DISCONNECTED) {
            // Going down drops every timer and any bytes not yet sent. A deferred close is also
            // forgotten.
            stopT1(); t2?.cancel(false); t2 = null; t3?.cancel(false); t3 = null
            outBuf.reset(); closeWhenDone = false
        }
        // Entering CONNECTED always starts T3, from both the caller and listener paths.
        if (s == State.CONNECTED) restartT3()
        onState(s, msg)
    }

    companion object {
        // unnumbered control codes (after masking the P/F bit)
        const val SABM = 0x2F
        const val DISC = 0x43
        const val UA = 0x63
        const val DM = 0x0F
        const val FRMR = 0x87
        // supervisory control codes
        const val RR = 0x01
        const val RNR = 0x05
        const val REJ = 0x09
    }
}

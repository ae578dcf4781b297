/*
 * Connects an AX.25 radio link to APRS: it decodes heard frames, reports them as JSON events, and
 * sends frames out by RF, to an APRS-IS server connection and to KISS TCP clients. RF frames enter
 * through onRfFrame, and APRS-IS lines enter through the IsClient reader thread. Both paths parse
 * the packet, emit it, and pass messages and acks addressed to myCall to the shared messaging
 * state in pending. All outgoing RF goes through sendRf on a two-thread scheduled executor. That
 * executor also runs message retries and the beacon timer, so shutdown must stop it last.
 */
package com.dorsavo.app.dsp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * APRS station glue: ties the RF side, APRS-IS client, KISS front-end,
 * digipeater and the send/retry/ack state machine together, and pushes events
 * through a callback ({type, jsonData}).
 */
class AprsStation(
    /** Write an AX.25 frame onto the RF radio. */
    private val transmit: (Ax25Frame) -> Unit,
    private val emit: (type: String, json: String) -> Unit
) {
    // ── config ──
    @Volatile var myCall = "N0CALL"
    @Volatile var toCall = "APDQSO"
    @Volatile var path = listOf("WIDE1-1", "WIDE2-1")
    /** IGate: forward heard RF packets up to APRS-IS (RF→IS only). */
    @Volatile var igateRfToIs = true
    /** Digipeater on/off. */
    @Volatile var digipeat = false
    /**
     * Built with a placeholder call; onRfFrame copies the current myCall into it before each use.
     */
    val digi = AprsDigipeater("N0CALL")

    // ── beacon ──
    @Volatile var position: DoubleArray? = null   // {lat, lon, courseDeg, speedKnots}
    @Volatile var symbol = "/>"                    // car, 2-char table+code
    @Volatile var comment = "DorsaVo"
    @Volatile private var beaconFuture: ScheduledFuture<*>? = null

    // ── sub-components ──
    private val exec: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    /**
     * Starts at 1 to 900, taken from epoch seconds, so message ids differ between restarts.
     */
    private val msgSeq = AtomicInteger((System.currentTimeMillis() / 1000 % 900).toInt() + 1)
    /**
     * Last time, in epoch milliseconds, that each source call was heard as a frame's sender.
     */
    private val heardDirect = ConcurrentHashMap<String, Long>()

    // ── message retry ──
    private class Pending(
        val id: String, val to: String, val text: String,
        var tries: Int, var future: ScheduledFuture<*>?
    )
    /**
     * Keyed by message id. Both the ack path and the failure timer use remove, so only one of them
     * can emit a final state for a message.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    // ── APRS-IS client (one at a time) ──
    @Volatile private var isClient: IsClient? = null
    fun isClient(): IsClient? = isClient

    // ── KISS server ──
    @Volatile private var kissServer: ServerSocket? = null
    /**
     * Copy-on-write because RF threads iterate this list while accept and close threads add and
     * remove clients.
     */
    private val kissClients = CopyOnWriteArrayList<KissClient>()

    // ============================================================ RF in
    /** Called for every frame received over RF. */
    fun onRfFrame(f: Ax25Frame) {
        // Fixed order: the event is emitted first, then the raw frame goes to KISS clients, then
        // message handling, digipeating and IGate forwarding run, and the sender's time is
        // recorded last.
        val p = Aprs.parse(f)
        emit("aprsPacket", packetJson(p, "rf"))

        // KISS clients get the raw frame.
        for (c in kissClients) c.sendFrame(f)

        // Message for me?
        if (p.type == "message" && p.addressee.equals(myCall, ignoreCase = true)) onMessageForMe(p, true)
        if (p.type == "ack" && p.addressee.equals(myCall, ignoreCase = true)) onAck(p.msgId)

        // Digipeat (built-in).
        if (digipeat) {
            // Copied on every frame so that a later change to myCall also applies to digipeating.
            digi.myCall = myCall
            digi.handle(f)?.let { sendRf(it) }
        }

        // IGate RF→IS.
        if (igateRfToIs) isClient?.let { c ->
            AprsIs.rfToIs(f, myCall)?.let { c.sendLine(it) }
        }

        heardDirect[f.src.toString()] = System.currentTimeMillis()
    }

    private fun packetJson(p: AprsPacket, via: String): String {
        // sym is set only when both the symbol table and the code are present; otherwise it is
        // written as null.
        val j = Json().put("via", via).put("tnc2", p.frame.toTnc2())
            .put("from", p.from).put("type", p.type)
            .put("lat", p.lat).put("lon", p.lon)
            .put("sym", if (p.symTable != null && p.symCode != null) "${p.symTable}${p.symCode}" else null)
            .put("comment", p.comment).put("to", p.addressee).put("text", p.text)
            .put("msgId", p.msgId).put("name", p.name)
            .put("speed", p.speedKnots).put("course", p.courseDeg)
        return j.toString()
    }

    // ============================================================ RF out
    fun sendRf(f: Ax25Frame) {
        // Transmission runs on the executor so the threads calling this are never blocked by the
        // radio; a failure becomes an aprsError event instead of propagating.
        exec.execute {
            try { transmit(f) } catch (e: Exception) {
                emit("aprsError", Json().put("error", e.message).toString())
            }
        }
    }

    /**
     * Builds a UI frame from the current myCall, toCall and path.
     */
    fun frame(info: String): Ax25Frame = Ax25Frame.ui(myCall, toCall, path, info)

    /** Send an arbitrary APRS info string over RF (and optionally to APRS-IS). */
    fun sendInfo(info: String, alsoIs: Boolean = false) {
        val f = frame(info)
        sendRf(f)
        // APRS-IS takes a TNC2 text line with a TCPIP* path instead of the RF digipeater path; if
        // there is no client, nothing is sent there.
        if (alsoIs) isClient?.sendLine("${f.src}>${f.dest},TCPIP*:${info}")
        emit("aprsSent", Json().put("tnc2", f.toTnc2()).toString())
    }

    // ============================================================ messaging
    fun sendMessage(to: String, text: String): String {
        // Modulo 99999 keeps ids at most five digits; with a start of 900, the first id is "900"
        // and the next is "901".
        val id = (msgSeq.getAndIncrement() % 99999).toString()
        val p = Pending(id, to.uppercase(), text, 0, null)
        pending[id] = p
        fire(p)
        return id
    }

    private fun fire(p: Pending) {
        // Stops a scheduled resend once an ack has removed the entry.
        if (pending[p.id] == null) return
        p.tries++
        val info = Aprs.message(p.to, p.text, p.id)
        sendRf(frame(info))
        isClient?.sendLine("${myCall}>${toCall},TCPIP*:${info}")
        emit("aprsMsgState", Json().put("id", p.id).put("to", p.to).put("state", "sent").put("try", p.tries).toString())
        // Schedule for a message: send 1, wait 30 s, send 2, wait 60 s, send 3, wait 120 s, send
        // 4. If no ack arrives within 120 s after send 4, the message is reported failed.
        if (p.tries >= 4) {
            p.future = exec.schedule({
                if (pending.remove(p.id) != null)
                    emit("aprsMsgState", Json().put("id", p.id).put("to", p.to).put("state", "failed").toString())
            }, 120, TimeUnit.SECONDS)
        } else {
            // The delay doubles with each try: 30 shl 0 is 30 s, 30 shl 1 is 60 s, 30 shl 2 is 120
            // s.
            p.future = exec.schedule({ fire(p) }, 30L shl (p.tries - 1), TimeUnit.SECONDS)
        }
    }

    private fun onAck(id: String?) {
        id ?: return
        val p = pending.remove(id) ?: return
        // cancel(false) prevents a pending resend but does not interrupt a send that is already
        // running.
        p.future?.cancel(false)
        emit("aprsMsgState", Json().put("id", p.id).put("to", p.to).put("state", "acked").toString())
    }

    private fun onMessageForMe(p: AprsPacket, viaRf: Boolean) {
        emit("aprsMessage", Json().put("from", p.from).put("text", p.text)
            .put("msgId", p.msgId).put("via", if (viaRf) "rf" else "is").toString())
        p.msgId?.let { mid ->
            val ack = Aprs.ack(p.from, mid)
            // The ack goes back over the same path the message arrived on; a message without an id
            // gets no ack.
            if (viaRf) sendRf(frame(ack)) else isClient?.sendLine("${myCall}>${toCall},TCPIP*:${ack}")
        }
    }

    // ============================================================ beacon
    fun beaconText(): String? {
        val pos = position ?: return null
        // If the speed is above 1 knot, the course/speed format is used, so a speed of 0.5 knots
        // gives a plain position report. symbol must hold at least two characters: table then
        // code.
        return if (pos[3] > 1.0) Aprs.positionCourse(pos[0], pos[1], pos[2].toInt(), pos[3].toInt(), symbol[0], symbol[1], comment)
               else Aprs.position(pos[0], pos[1], symbol[0], symbol[1], comment)
    }

    fun beaconNow(alsoIs: Boolean = false): Boolean {
        val t = beaconText() ?: return false
        sendInfo(t, alsoIs); return true
    }

    /**
     * Cancels any previous timer first, so a repeated call never leaves two beacons running; 0 or
     * a negative value just stops beaconing.
     */
    fun setBeaconInterval(seconds: Int) {
        beaconFuture?.cancel(false); beaconFuture = null
        // The first beacon goes out after 5 s, and the period is at least 60 s, so a request for
        // 30 s beacons every 60 s. Beacons also go to APRS-IS whenever a client exists.
        if (seconds > 0) beaconFuture = exec.scheduleAtFixedRate(
            { beaconNow(isClient != null) }, 5, seconds.coerceAtLeast(60).toLong(), TimeUnit.SECONDS)
    }

    // ============================================================ APRS-IS
    inner class IsClient(
        private val host: String, private val port: Int,
        private val filter: String?
    ) {
        @Volatile var running: Boolean = true
        @Volatile private var sock: Socket? = null
        @Volatile private var out: OutputStream? = null

        /**
         * Starts and returns a daemon thread that connects, logs in, reads lines until the stream
         * ends or fails, and then reconnects until stop clears running.
         */
        fun start() = Thread({
            var backoff = 5_000L
            while (running) {
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(host, port), 10_000)
                            .also { s.soTimeout = 120_000 }
                        sock = s; out = s.getOutputStream()
                        out!!.write(AprsIs.login(myCall, "DorsaVo 1.0", filter).toByteArray(Charsets.ISO_8859_1))
                        out!!.flush()
                        emit("aprsIs", Json().put("state", "connected").put("server", "$host:$port").toString())
                        // Backoff is reset only after the connection and the login write succeed.
                        backoff = 5_000L
                        val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
                        while (running) {
                            val line = r.readLine() ?: break     // null = closed
                            // Lines starting with # are server comments; only the login reply
                            // containing "verified" is reported.
                            if (line.startsWith("#")) {
                                if (line.contains("verified"))
                                    emit("aprsIs", Json().put("state", "login").put("server", line.trim()).toString())
                                continue
                            }
                            // Lines that cannot be parsed as TNC2 are skipped.
                            val f = Ax25Frame.fromTnc2(line) ?: continue
                            val p = Aprs.parse(f)
                            emit("aprsPacket", packetJson(p, "is"))
                            if (p.type == "message" && p.addressee.equals(myCall, ignoreCase = true)) onMessageForMe(p, false)
                            if (p.type == "ack" && p.addressee.equals(myCall, ignoreCase = true)) onAck(p.msgId)
                        }
                    }
                } catch (e: Exception) {
                    emit("aprsIs", Json().put("state", "error").put("error", e.message).toString())
                }
                // Cleared so that sendLine drops lines while the client is disconnected.
                sock = null; out = null
                if (running) {
                    emit("aprsIs", Json().put("state", "reconnecting").toString())
                    // The wait doubles each time, 5, 10, 20, 40, 80 and 160 s, and then stays at
                    // 300 s.
                    Thread.sleep(backoff); backoff = (backoff * 2).coerceAtMost(300_000)  // 5s→5min cap
                }
            }
        }, "aprs-is").apply { isDaemon = true; start() }

        fun sendLine(line: String) {
            val o = out ?: return
            // Synchronized so that lines from the beacon, executor and reader threads do not
            // interleave on the socket. If the stream is missing or the write fails, the line is
            // dropped.
            try { synchronized(this) { o.write((line + "\r\n").toByteArray(Charsets.ISO_8859_1)); o.flush() } }
            catch (e: Exception) { /* reader thread will notice and reconnect */ }
        }
        /**
         * Closing the socket unblocks readLine, so the thread sees running as false and exits.
         */
        fun stop() { running = false; try { sock?.close() } catch (_: Exception) {} }
    }

    fun connectIs(host: String = "rotate.aprs2.net", port: Int = 14580, filter: String? = null) {
        // The old client is stopped before being replaced, so at most one reader thread keeps
        // reconnecting.
        isClient?.stop()
        isClient = IsClient(host, port, filter).also { it.start() }
    }
    fun disconnectIs() { isClient?.stop(); isClient = null
        emit("aprsIs", Json().put("state", "off").toString()) }

    // ============================================================ KISS server
    inner class KissClient(private val s: Socket) {
        private val out: OutputStream = s.getOutputStream()
        fun sendFrame(f: Ax25Frame) {
            // Locks per client so that RF fan-out from several threads cannot interleave frames; a
            // write failure drops the client.
            try { synchronized(this) { out.write(Kiss.encode(f.encode())); out.flush() } }
            catch (e: Exception) { close() }
        }
        fun run() = Thread({
            val dec = Kiss.Decoder { cmd, payload ->
                if ((cmd and 0x0F) == 0) {   // data frame
                    Ax25Frame.decode(payload)?.let { f ->
                        sendRf(f)
                        emit("aprsSent", Json().put("tnc2", f.toTnc2()).put("via", "kiss").toString())
                    }
                }
            }
            val b = ByteArray(2048)
            try {
                val inp = s.getInputStream()
                // Bytes are fed to the decoder in chunks of up to 2048 bytes until end of stream;
                // the decoder reassembles frames across chunk boundaries.
                while (true) { val n = inp.read(b); if (n < 0) break; dec.feed(b, n) }
            } catch (_: Exception) {}
            close()
        }, "kiss-client").apply { isDaemon = true; start() }

        /**
         * Called by both the reader thread and a failed write; removing the client from the list
         * stops further fan-out to it.
         */
        fun close() { kissClients.remove(this); try { s.close() } catch (_: Exception) {} }
    }

    fun startKiss(port: Int = 8001, lanVisible: Boolean = false): Int {
        stopKiss()
        // reuseAddress is set before bind so a restart can take the same port right away.
        // lanVisible chooses between all interfaces and loopback only. If port is 0, the system
        // picks the port, and that actual port is returned.
        val ss = ServerSocket();  ss.reuseAddress = true
        try {
            ss.bind(if (lanVisible) InetSocketAddress(port)
                    else InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        } catch (e: Exception) { ss.close(); throw e }
        kissServer = ss
        Thread({
            while (!ss.isClosed) {
                // Closing the server socket makes accept throw, which ends this loop.
                val c = try { ss.accept() } catch (e: Exception) { break }
                val client = KissClient(c); kissClients += client; client.run()
                emit("aprsKiss", Json().put("state", "client").put("clients", kissClients.size).toString())
            }
        }, "kiss-server").apply { isDaemon = true; start() }
        emit("aprsKiss", Json().put("state", "listening").put("port", ss.localPort).toString())
        return ss.localPort
    }
    fun stopKiss() { kissServer?.close(); kissServer = null
        // The loop walks a snapshot of the list, so close can remove entries without disturbing
        // it.
        for (c in kissClients) c.close() }

    fun shutdown() {
        // The executor is stopped last because the earlier steps cancel work that it schedules;
        // shutdownNow also drops pending message retries.
        setBeaconInterval(0); disconnectIs(); stopKiss(); exec.shutdownNow()
    }
}

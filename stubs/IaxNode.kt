/*
 * Stand-in for an AllStar node's IAX2 side, for tests: a UDP server on 127.0.0.1 (port picked by
 * the system) that takes one call at a time. A NEW without a call token gets CALLTOKEN; a NEW
 * carrying the issued token, this node's number and a known user gets AUTHREQ with a random MD5
 * challenge; AUTHREP is checked against MD5(challenge + secret) and answered with ACCEPT and
 * ANSWER, or with REJECT. Once the call is up, sendAudio sends μ-law to the caller (the first
 * packet as a full voice frame, the rest as mini frames), the caller's audio (full or mini frames)
 * is kept in `heard`, DTMF digits in `dtmf`, and PING gets PONG. Every full frame but ACK is
 * acknowledged.
 */
package com.dorsavo.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class IaxNode(private val node: String, private val users: Map<String, String>) : AutoCloseable {
    private val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 50 }
    val port: Int get() = sock.localPort
    val heard = CopyOnWriteArrayList<ByteArray>()
    val dtmf = StringBuffer()
    @Volatile var state = "idle"; private set        // idle, auth, up, rejected, hungup
    @Volatile private var running = true

    private val myCall = 0x0123
    private var peer: SocketAddress? = null
    private var peerCall = 0
    private var oseq = 0; private var iseq = 0
    private val t0 = System.currentTimeMillis()
    private var token = ""; private var challenge = ""; private var user = ""
    private var voiceSent = false
    private val lock = Any()
    private val thread = Thread({ loop() }, "iax-node").apply { isDaemon = true; start() }

    private fun ts() = System.currentTimeMillis() - t0

    private fun ies(d: ByteArray, off: Int): Map<Int, ByteArray> {
        val m = HashMap<Int, ByteArray>(); var i = off
        while (i + 1 < d.size) { val l = d[i + 1].toInt() and 0xFF; m[d[i].toInt() and 0xFF] = d.copyOfRange(i + 2, minOf(d.size, i + 2 + l)); i += 2 + l }
        return m
    }
    private fun ie(t: Int, v: ByteArray) = byteArrayOf(t.toByte(), v.size.toByte()) + v
    private fun str(b: ByteArray?) = if (b == null) "" else String(b, Charsets.ISO_8859_1)

    /** Full frame to the peer; ACKs do not advance oseq. */
    private fun full(type: Int, sub: Int, body: ByteArray = ByteArray(0), dst: Int = peerCall, src: Int = myCall) = synchronized(lock) {
        val t = ts()
        val h = byteArrayOf(((src shr 8) or 0x80).toByte(), src.toByte(), (dst shr 8).toByte(), dst.toByte(),
            (t shr 24).toByte(), (t shr 16).toByte(), (t shr 8).toByte(), t.toByte(), oseq.toByte(), iseq.toByte(), type.toByte(), sub.toByte())
        if (!(type == 6 && sub == 4)) oseq = (oseq + 1) and 0xFF
        send(h + body)
    }

    /** μ-law to the caller: a full voice frame first, mini frames after. */
    fun sendAudio(ulaw: ByteArray) {
        if (state != "up") return
        if (!voiceSent) { voiceSent = true; full(2, 4, ulaw); return }
        val t = ts()
        send(byteArrayOf((myCall shr 8).toByte(), myCall.toByte(), (t shr 8).toByte(), t.toByte()) + ulaw)
    }

    private fun loop() {
        val buf = ByteArray(4096)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: SocketTimeoutException) { continue } catch (e: Exception) { break }
            val d = buf.copyOf(p.length)
            if (d.size < 4) continue
            if (d[0].toInt() and 0x80 == 0) {           // mini frame: audio from the caller
                if (state == "up" && p.socketAddress == peer && d.size > 4) heard += d.copyOfRange(4, d.size)
                continue
            }
            if (d.size < 12) continue
            val src = ((d[0].toInt() and 0x7F) shl 8) or (d[1].toInt() and 0xFF)
            val type = d[10].toInt() and 0xFF; val sub = d[11].toInt() and 0xFF
            if (type == 6 && sub == 4) continue           // ACK
            if (type == 6 && sub == 1) { newCall(p.socketAddress, src, d); continue }
            if (p.socketAddress != peer) continue
            iseq = ((d[8].toInt() and 0xFF) + 1) and 0xFF
            when {
                type == 6 && sub == 9 -> authRep(d)
                type == 6 && sub == 2 -> full(6, 3)                                  // PING -> PONG
                type == 6 && sub == 5 -> { full(6, 4); state = "hungup" }            // HANGUP
                type == 2 -> { full(6, 4); if (state == "up" && d.size > 12) heard += d.copyOfRange(12, d.size) }
                type == 1 -> { full(6, 4); dtmf.append(sub.toChar()) }               // DTMF end
                else -> full(6, 4)
            }
        }
    }

    private fun newCall(from: SocketAddress, src: Int, d: ByteArray) {
        val m = ies(d, 12)
        peer = from; peerCall = src; oseq = 0; iseq = ((d[8].toInt() and 0xFF) + 1) and 0xFF; voiceSent = false
        val tok = str(m[54])
        if (tok.isEmpty() || tok != token) {
            // Call token first: it carries no call number of ours, and the caller sends NEW again.
            token = "%d?%08x".format(ts(), (Math.random() * Int.MAX_VALUE).toInt())
            oseq = 0
            full(6, 40, ie(54, token.toByteArray()), src, 0)
            return
        }
        user = str(m[6])
        if (str(m[1]) != node || user !in users) { full(6, 6, ie(22, "No such extension or user".toByteArray())); state = "rejected"; return }
        challenge = (100000000 + (Math.random() * 899999999).toInt()).toString()
        state = "auth"
        full(6, 8, ie(14, byteArrayOf(0, 2)) + ie(15, challenge.toByteArray()) + ie(6, user.toByteArray()))
    }

    private fun authRep(d: ByteArray) {
        val got = str(ies(d, 12)[16])
        val want = MessageDigest.getInstance("MD5").digest((challenge + users[user]).toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (state != "auth" || got != want) { full(6, 6, ie(22, "Authentication failed".toByteArray())); state = "rejected"; return }
        full(6, 7, ie(9, byteArrayOf(0, 0, 0, 4)))       // ACCEPT, μ-law
        full(4, 4)                                         // ANSWER
        state = "up"
    }

    private fun send(b: ByteArray) { val a = peer ?: return; try { sock.send(DatagramPacket(b, b.size, a)) } catch (_: Exception) {} }

    override fun close() { running = false; sock.close(); thread.join(1000) }
}

/*
 * Stand-in for a Winlink CMS telnet port (tests only): a TCP server on 127.0.0.1 at a port the
 * system picks. It asks "Callsign :" and "Password :" (the telnet password is CMSTELNET), sends
 * a B2F SID and prompt, reads the client's identity lines, then runs B2F turns, client first:
 * it answers the client's FC proposals with FS, checks and decompresses each stream (with the
 * app's Lzhuf) and files the message under every "To:" call; on its own turn it proposes what it
 * holds for the logged-in call, sends the accepted ones, and ends with FF / FQ.
 */
package com.dorsavo.stubs

import com.dorsavo.app.winlink.Lzhuf
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WinlinkCms : AutoCloseable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    class Mail(val mid: String, val to: List<String>, val raw: ByteArray)
    /** Mail waiting for each call. */
    val boxes = ConcurrentHashMap<String, CopyOnWriteArrayList<Mail>>()
    /** Every line the clients sent, and the MIDs they delivered, in order. */
    val lines = CopyOnWriteArrayList<String>()
    val delivered = CopyOnWriteArrayList<String>()

    /** Files [raw] for each "To:" call in its header. */
    fun post(mid: String, raw: ByteArray) {
        val head = String(raw, Charsets.ISO_8859_1).substringBefore("\r\n\r\n").split("\r\n")
        val to = head.filter { it.startsWith("To:", true) }.map { it.substring(3).trim().uppercase() }
        for (c in to) boxes.getOrPut(c) { CopyOnWriteArrayList() } += Mail(mid, to, raw)
    }

    private class Peer(val i: InputStream, val o: OutputStream) {
        fun line(): String? {
            val sb = StringBuilder()
            while (true) {
                val c = i.read()
                if (c < 0) return if (sb.isEmpty()) null else sb.toString()
                if (c == '\r'.code) return sb.toString().trim()
                if (c != '\n'.code) sb.append(c.toChar())
            }
        }
        fun byte(): Int = i.read().also { if (it < 0) throw java.io.EOFException() }
        fun send(s: String) { o.write("$s\r".toByteArray(Charsets.ISO_8859_1)); o.flush() }
    }

    private fun sum(l: String) = l.sumOf { it.code } + 13

    private fun serve(p: Peer) {
        p.send("Callsign :")
        val call = p.line()?.uppercase() ?: return
        p.send("Password :")
        if (!p.line().equals("CMSTELNET", true)) { p.send("*** Bad telnet password"); return }
        p.send("[WL2K-5.0-B2FWIHJM$]")
        p.send("CMS via STANDIN >")
        while (true) { val l = p.line() ?: return; lines += l; if (l.startsWith("; ") && " DE " in l) break }
        var clientDone = false
        while (true) {
            // Client's turn: proposals and streams, FF, or FQ.
            val props = ArrayList<List<String>>(); var s = 0
            while (true) {
                val l = p.line() ?: return; lines += l
                when {
                    l.startsWith("FC ") -> { props += l.split(" "); s += sum(l) }
                    l.startsWith("F> ") -> {
                        if (l.substring(3).toInt(16) != (-s) and 0xFF) { p.send("*** Proposal checksum error"); return }
                        p.send("FS " + "+".repeat(props.size))
                        for (fc in props) receive(p, fc[2], fc[4].toInt())
                        clientDone = false; break
                    }
                    l == "FF" -> { clientDone = true; break }
                    l == "FQ" -> return
                }
            }
            // Our turn.
            val mail = boxes[call]?.toList().orEmpty().take(5)
            if (mail.isEmpty()) { if (clientDone) { p.send("FQ"); return }; p.send("FF"); continue }
            val packed = mail.map { Lzhuf.compress(it.raw) }
            var t = 0
            for ((m, c) in mail.zip(packed)) { val l = "FC EM ${m.mid} ${m.raw.size} ${c.size} 0"; p.send(l); t += sum(l) }
            p.send("F> %02X".format((-t) and 0xFF))
            val fs = p.line() ?: return; lines += fs
            for ((k, m) in mail.withIndex()) {
                if (fs.getOrNull(3 + k) == '+') sendStream(p, "Mail ${m.mid}", packed[k])
                boxes[call]?.remove(m)
            }
        }
    }

    // 01 len title NUL offset NUL, then 02 len bytes..., then 04 checksum.
    private fun receive(p: Peer, mid: String, csize: Int) {
        if (p.byte() != 1) throw java.io.IOException("no header")
        val len = p.byte(); repeat(len) { p.byte() }
        val data = java.io.ByteArrayOutputStream(); var s = 0
        while (true) when (p.byte()) {
            2 -> { var n = p.byte(); if (n == 0) n = 256; repeat(n) { val b = p.byte(); data.write(b); s += b } }
            4 -> { if ((p.byte() + s) and 0xFF != 0 || data.size() != csize) throw java.io.IOException("bad stream $mid"); break }
            else -> throw java.io.IOException("bad stream byte")
        }
        post(mid, Lzhuf.decompress(data.toByteArray()))
        delivered += mid
    }

    private fun sendStream(p: Peer, title: String, c: ByteArray) {
        val h = java.io.ByteArrayOutputStream()
        h.write(1); h.write(title.length + 3); h.write(title.toByteArray()); h.write(0); h.write('0'.code); h.write(0)
        var s = 0
        for (i in c.indices step 250) {
            val n = minOf(250, c.size - i)
            h.write(2); h.write(n); h.write(c, i, n); for (k in i until i + n) s += c[k].toInt() and 0xFF
        }
        h.write(4); h.write((-s) and 0xFF)
        p.o.write(h.toByteArray()); p.o.flush()
    }

    init {
        Thread {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                Thread { s.use { try { serve(Peer(it.getInputStream(), it.getOutputStream())) } catch (_: Exception) {} } }
                    .apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = server.close()
}

/*
 * Stand-in for a DMR master server (MMDVM homebrew protocol over UDP), for the tests: it listens on
 * 127.0.0.1 at a port the system picks, takes the login (RPTL -> RPTACK with a random salt, RPTK
 * with SHA-256(salt + password), RPTC configuration), the RPTO talkgroup option, RPTPING keepalives
 * (MSTPONG) and RPTCL, and relays each DMRD packet of a logged-in client to the other clients that
 * joined its talkgroup (or, for a private call, to the client with that id).
 */
package com.dorsavo.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class DmrMaster(private val password: String) : Closeable {
    class Client(val id: Int, val addr: SocketAddress, val salt: ByteArray) {
        @Volatile var authed = false
        @Volatile var configured = false
        @Volatile var tg = 0
    }

    private val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = sock.localPort
    /** Clients by repeater id, from RPTL on. */
    val clients = ConcurrentHashMap<Int, Client>()

    init { Thread(::serve, "dmr-master").apply { isDaemon = true; start() } }

    private fun serve() {
        val buf = ByteArray(1024)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: Exception) { return }
            val d = buf.copyOf(p.length)
            val tag = String(d, 0, minOf(7, d.size), Charsets.US_ASCII)
            if (d.size < 8) continue
            val id = be32(d, if (tag.startsWith("RPTPING")) 7 else if (tag.startsWith("DMRD")) 11 else 4)
            val c = clients[id]?.takeIf { it.addr == p.socketAddress }
            when {
                tag.startsWith("RPTL") -> {
                    val salt = Random.nextBytes(4)
                    clients[id] = Client(id, p.socketAddress, salt)
                    reply(p.socketAddress, "RPTACK".toByteArray() + salt)
                }
                tag.startsWith("RPTK") && c != null -> {
                    val want = MessageDigest.getInstance("SHA-256").digest(c.salt + password.toByteArray())
                    if (d.size == 40 && d.copyOfRange(8, 40).contentEquals(want)) {
                        c.authed = true; reply(c.addr, "RPTACK".toByteArray() + d.copyOfRange(4, 8))
                    } else { clients.remove(id); reply(p.socketAddress, "MSTNAK".toByteArray() + d.copyOfRange(4, 8)) }
                }
                tag.startsWith("RPTCL") && c != null -> clients.remove(id)
                c == null || !c.authed -> reply(p.socketAddress, "MSTNAK".toByteArray() + d.copyOfRange(4, 8))
                tag.startsWith("RPTC") -> {
                    c.configured = d.size == 302
                    reply(c.addr, (if (c.configured) "RPTACK" else "MSTNAK").toByteArray() + d.copyOfRange(4, 8))
                }
                tag.startsWith("RPTO") -> {
                    c.tg = String(d, 8, d.size - 8, Charsets.US_ASCII).trim().toIntOrNull() ?: 0
                    reply(c.addr, "RPTACK".toByteArray() + d.copyOfRange(4, 8))
                }
                tag.startsWith("RPTPING") -> reply(c.addr, "MSTPONG".toByteArray() + d.copyOfRange(7, 11))
                tag.startsWith("DMRD") && c.configured && d.size == 55 -> relay(c, d)
            }
        }
    }

    /** A group call goes to the clients on that talkgroup, a private one to that id. */
    private fun relay(from: Client, d: ByteArray) {
        val dst = ((d[8].toInt() and 0xFF) shl 16) or ((d[9].toInt() and 0xFF) shl 8) or (d[10].toInt() and 0xFF)
        val priv = d[15].toInt() and 0x40 != 0
        for (c in clients.values) {
            if (c === from || !c.configured) continue
            if (if (priv) c.id == dst else c.tg == dst) reply(c.addr, d)
        }
    }

    private fun reply(a: SocketAddress, b: ByteArray) = try { sock.send(DatagramPacket(b, b.size, a)) } catch (_: Exception) {}
    private fun be32(d: ByteArray, o: Int) = if (d.size < o + 4) -1 else
        (0 until 4).fold(0) { v, i -> (v shl 8) or (d[o + i].toInt() and 0xFF) }

    override fun close() = sock.close()
}

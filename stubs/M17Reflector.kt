/*
 * Stand-in for an M17 reflector, for tests: a UDP server on 127.0.0.1 (port picked by the system).
 * It links clients that send CONN with a valid base-40 callsign and one of its modules (ACKN),
 * refuses the rest (NACK), sends each client PING every pingMs and drops clients that stop
 * answering PONG, unlinks on DISC, and relays each 54-byte stream frame with a good CRC to every
 * other client on the sender's module.
 */
package com.dorsavo.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException

class M17Reflector(private val modules: String = "ABC", private val pingMs: Long = 1000) : AutoCloseable {
    class Client(val callsign: String, val module: Char) { @Volatile var heardAt = System.currentTimeMillis() }

    private val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 50 }
    val port: Int get() = sock.localPort
    /** Linked clients by address. */
    val clients = java.util.concurrent.ConcurrentHashMap<SocketAddress, Client>()
    @Volatile var relayed = 0; private set
    private val name = encode("M17-STUB")
    @Volatile private var running = true
    private val thread = Thread({ loop() }, "m17-reflector").apply { isDaemon = true; start() }

    private fun loop() {
        var pingAt = 0L
        val buf = ByteArray(2048)
        while (running) {
            val now = System.currentTimeMillis()
            if (now - pingAt >= pingMs) {
                pingAt = now
                clients.entries.removeIf { now - it.value.heardAt > 3 * pingMs }
                for (a in clients.keys) send(a, "PING".toByteArray() + name)
            }
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: SocketTimeoutException) { continue } catch (e: Exception) { break }
            val d = buf.copyOf(p.length); val from = p.socketAddress
            val magic = if (d.size >= 4) String(d, 0, 4, Charsets.US_ASCII) else ""
            when {
                magic == "CONN" && d.size == 11 -> {
                    val cs = decode(d, 4); val m = d[10].toInt().toChar()
                    if (cs.isNotEmpty() && m in modules) { clients[from] = Client(cs, m); send(from, "ACKN".toByteArray()) }
                    else send(from, "NACK".toByteArray())
                }
                magic == "PONG" -> clients[from]?.heardAt = now
                magic == "DISC" -> { clients.remove(from); send(from, "DISC".toByteArray()) }
                magic == "M17 " && d.size == 54 -> {
                    val c = clients[from] ?: continue
                    c.heardAt = now
                    if (crc(d, 52) != (((d[52].toInt() and 0xFF) shl 8) or (d[53].toInt() and 0xFF))) continue
                    for ((a, o) in clients) if (a != from && o.module == c.module) { send(a, d); relayed++ }
                }
            }
        }
    }

    private fun send(a: SocketAddress, b: ByteArray) { try { sock.send(DatagramPacket(b, b.size, a)) } catch (_: Exception) {} }

    override fun close() { running = false; sock.close(); thread.join(1000) }

    companion object {
        private const val CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-/."
        fun encode(cs: String): ByteArray {
            var v = 0L
            for (i in cs.length - 1 downTo 0) v = v * 40 + CHARS.indexOf(cs[i]).coerceAtLeast(0)
            return ByteArray(6) { (v ushr (40 - 8 * it)).toByte() }
        }
        /** Empty for the broadcast and reserved values (40^9 and up). */
        fun decode(d: ByteArray, off: Int): String {
            var v = 0L
            for (i in 0 until 6) v = (v shl 8) or (d[off + i].toLong() and 0xFF)
            if (v >= 262144000000000L) return ""
            val sb = StringBuilder()
            while (v > 0) { sb.append(CHARS[(v % 40).toInt()]); v /= 40 }
            return sb.toString().trim()
        }
        fun crc(d: ByteArray, len: Int): Int {
            var c = 0xFFFF
            for (i in 0 until len) for (b in 7 downTo 0) {
                val bit = ((d[i].toInt() shr b) and 1) xor (c shr 15)
                c = (c shl 1) and 0xFFFF
                if (bit != 0) c = c xor 0x5935
            }
            return c
        }
    }
}

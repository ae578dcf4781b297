/*
 * Stand-in for a P25 network reflector, for tests: a UDP server on 127.0.0.1 (port picked by the
 * system). A client links with an 11-byte poll (0xF0 + 10-character callsign), repeated to stay
 * linked; the poll is answered with the reflector's own poll. 0xF1 + callsign unlinks. Every other
 * record from a linked client (voice records 0x62..0x73, end of call 0x80) is relayed unchanged
 * to all other linked clients. Clients silent for longer than timeoutMs are dropped.
 */
package com.dorsavo.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException

class P25Reflector(private val timeoutMs: Long = 60000) : AutoCloseable {
    private val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 50 }
    val port: Int get() = sock.localPort
    /** Linked clients: address to (callsign, last heard ms). */
    val clients = java.util.concurrent.ConcurrentHashMap<SocketAddress, Pair<String, Long>>()
    @Volatile private var running = true
    private val poll = byteArrayOf(0xF0.toByte()) + "P25STUB".padEnd(10).toByteArray()
    private val thread = Thread({ loop() }, "p25-reflector").apply { isDaemon = true; start() }

    private fun loop() {
        val buf = ByteArray(2048)
        while (running) {
            val now = System.currentTimeMillis()
            clients.entries.removeIf { now - it.value.second > timeoutMs }
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: SocketTimeoutException) { continue } catch (e: Exception) { break }
            if (p.length == 0) continue
            val d = buf.copyOf(p.length); val from = p.socketAddress
            val cs = { String(d, 1, 10, Charsets.US_ASCII).trim('\u0000', ' ') }
            when {
                d.size == 11 && d[0] == 0xF0.toByte() -> { clients[from] = cs() to now; send(from, poll) }
                d.size == 11 && d[0] == 0xF1.toByte() -> clients.remove(from)
                else -> {
                    val c = clients[from] ?: continue
                    clients[from] = c.first to now
                    for (a in clients.keys) if (a != from) send(a, d)
                }
            }
        }
    }

    private fun send(a: SocketAddress, b: ByteArray) { try { sock.send(DatagramPacket(b, b.size, a)) } catch (_: Exception) {} }

    override fun close() { running = false; sock.close(); thread.join(1000) }
}

/*
 * Stand-in for an APRS-IS server (tests only): a TCP server on 127.0.0.1 at a port the system
 * picks. Each client gets a "#" banner, logs in with "user CALL pass N vers ...", and is answered
 * "# logresp CALL verified" when N is the APRS-IS passcode of CALL (else "unverified"). Every
 * other line from a verified client is relayed to all other clients; `heard` keeps them in order.
 */
package com.dorsavo.stubs

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

class AprsIsServer : AutoCloseable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val clients = CopyOnWriteArrayList<OutputStream>()
    /** Lines relayed, in the order they came in. */
    val heard = LinkedBlockingQueue<String>()

    /** The published passcode hash: 0x73E2 folded with the call's characters in pairs, 15 bits. */
    private fun passcode(call: String): Int {
        val c = call.uppercase().substringBefore('-')
        var h = 0x73E2
        for ((i, ch) in c.withIndex()) h = h xor (if (i % 2 == 0) ch.code shl 8 else ch.code)
        return h and 0x7FFF
    }

    private fun send(o: OutputStream, line: String) = try {
        synchronized(o) { o.write("$line\r\n".toByteArray(Charsets.ISO_8859_1)); o.flush() }
    } catch (_: Exception) { clients.remove(o) }

    private fun serve(s: Socket) {
        val out = s.getOutputStream()
        send(out, "# aprs-is stand-in")
        val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
        val login = r.readLine()?.split(" ") ?: return
        val call = login.getOrNull(1) ?: return
        val ok = login.getOrNull(2) == "pass" && login.getOrNull(3)?.toIntOrNull() == passcode(call)
        send(out, "# logresp $call ${if (ok) "verified" else "unverified"}, server STANDIN")
        clients += out
        while (true) {
            val l = r.readLine() ?: break
            if (l.startsWith("#") || !ok) continue
            heard += l
            for (c in clients) if (c !== out) send(c, l)
        }
        clients.remove(out)
    }

    init {
        Thread {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                Thread { s.use { try { serve(it) } catch (_: Exception) {} } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = server.close()
}

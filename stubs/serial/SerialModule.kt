/*
 * STAND-IN (tests only) for the serial radio modules (ComJot/CJ1 and Anysecu): a module on the far
 * side of two pseudo-terminals, linked as dev/ttyS1 (control) and dev/ttyS0 (voice) under the
 * run's dorsavo.devRoot, with the CJ1 PTT line as a plain file there. On the control port it checks
 * each 0x68 ... 0x10 frame's checksum, keeps it, and answers as the module does: the version text
 * to [versionCmd], an ack to other commands. It stays silent (rejects) on a bad checksum or on a
 * channel frame (0x22, 0x23) whose first two frequencies are outside 136-174 / 400-480 MHz, and
 * to the phone's ack (0x36) of an async event. With [event] set it sends an async event (0x36)
 * before each reply; with [split] set it writes each reply in two parts, 50 ms apart. On the
 * voice port it collects the phone's s16le samples and sends 167-byte audio frames on request.
 */
package com.dorsavo.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

object Pty {
    init { System.loadLibrary("ptystub") }
    @JvmStatic external fun open(): Int
    @JvmStatic external fun slave(master: Int): String
    @JvmStatic external fun read(master: Int, buf: ByteArray, timeoutMs: Int): Int
    @JvmStatic external fun write(master: Int, b: ByteArray): Int
}

class SerialModule(private val versionCmd: Int, private val version: String) {
    class Frame(val cmd: Int, val payload: ByteArray)

    val root = File(System.getProperty("dorsavo.devRoot"))
    val ptt = File(root, "sys/devices/platform/dmr_gpio/dmrptt")
    val frames = CopyOnWriteArrayList<Frame>()
    private val voiceIn = ByteArrayOutputStream()
    private val control = Pty.open()
    private val voice = Pty.open()
    @Volatile private var running = true
    @Volatile var event = false
    @Volatile var split = false

    init {
        link("dev/ttyS1", control)
        link("dev/ttyS0", voice)
        ptt.parentFile.mkdirs(); ptt.writeText("1")
        Thread({ controlLoop() }, "module-control").apply { isDaemon = true }.start()
        Thread({ voiceLoop() }, "module-voice").apply { isDaemon = true }.start()
    }

    private fun link(name: String, master: Int) {
        val f = File(root, name).toPath()
        Files.createDirectories(f.parent)
        Files.deleteIfExists(f)
        Files.createSymbolicLink(f, File(Pty.slave(master)).toPath())
    }

    fun stop() { running = false }

    /** Samples the phone has written to the voice port so far. */
    fun voiceSamples(): ShortArray = synchronized(voiceIn) {
        val b = voiceIn.toByteArray()
        ShortArray(b.size / 2) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort() }
    }

    /** Sends [pcm] as voice frames: bb 00 00 a0 | 2 bytes | 80 samples s16le | trailer. */
    fun sendVoice(pcm: ShortArray) {
        for (k in 0 until pcm.size / 80) {
            val f = ByteArray(167)
            f[0] = 0xBB.toByte(); f[3] = 0xA0.toByte()
            for (i in 0 until 80) { val s = pcm[k * 80 + i].toInt(); f[6 + 2 * i] = s.toByte(); f[7 + 2 * i] = (s shr 8).toByte() }
            Pty.write(voice, f)
        }
    }

    private fun voiceLoop() {
        val buf = ByteArray(4096)
        while (running) {
            val n = Pty.read(voice, buf, 100)
            if (n > 0) synchronized(voiceIn) { voiceIn.write(buf, 0, n) }
        }
    }

    private fun controlLoop() {
        val buf = ByteArray(4096)
        var acc = ByteArray(0)
        while (running) {
            val n = Pty.read(control, buf, 100)
            if (n <= 0) continue
            acc += buf.copyOf(n)
            while (true) {
                val i = acc.indexOf(0x68.toByte())
                if (i < 0) { acc = ByteArray(0); break }
                if (acc.size - i < 9) { acc = acc.copyOfRange(i, acc.size); break }
                val len = ((acc[i + 6].toInt() and 0xFF) shl 8) or (acc[i + 7].toInt() and 0xFF)
                if (acc.size - i < 9 + len) { acc = acc.copyOfRange(i, acc.size); break }
                handle(acc.copyOfRange(i, i + 9 + len))
                acc = acc.copyOfRange(i + 9 + len, acc.size)
            }
        }
    }

    private fun handle(f: ByteArray) {
        val cmd = f[1].toInt() and 0xFF
        val payload = f.copyOfRange(8, f.size - 1)
        if (f.last() != 0x10.toByte() || checksum(f) != (((f[4].toInt() and 0xFF) shl 8) or (f[5].toInt() and 0xFF))) return
        frames += Frame(cmd, payload)
        if (cmd == 0x36 || (cmd == 0x22 || cmd == 0x23) && !(inBand(le(payload, 0)) && inBand(le(payload, 4)))) return
        val reply = frame(cmd, if (cmd == versionCmd) version.toByteArray() else byteArrayOf(0x00))
        if (event) Pty.write(control, frame(0x36, byteArrayOf(0x01)))
        if (!split) { Pty.write(control, reply); return }
        Pty.write(control, reply.copyOf(reply.size / 2)); Thread.sleep(50)
        Pty.write(control, reply.copyOfRange(reply.size / 2, reply.size))
    }

    private fun le(b: ByteArray, o: Int) =
        (0..3).fold(0L) { v, k -> v or ((b[o + k].toLong() and 0xFF) shl (8 * k)) }

    private fun inBand(hz: Long) = hz in 136_000_000L..174_000_000L || hz in 400_000_000L..480_000_000L

    private fun checksum(f: ByteArray): Int {
        var sum = 0
        for (i in f.indices) if (i != 4 && i != 5) sum += (f[i].toInt() and 0xFF) shl (if (i % 2 == 0) 8 else 0)
        while (sum shr 16 > 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum xor 0xFFFF
    }

    private fun frame(cmd: Int, payload: ByteArray): ByteArray {
        val f = ByteArray(9 + payload.size)
        f[0] = 0x68; f[1] = cmd.toByte(); f[2] = 0x01; f[3] = 0x01
        f[6] = (payload.size shr 8).toByte(); f[7] = payload.size.toByte()
        payload.copyInto(f, 8); f[f.size - 1] = 0x10
        val cs = checksum(f)
        f[4] = (cs shr 8).toByte(); f[5] = cs.toByte()
        return f
    }
}

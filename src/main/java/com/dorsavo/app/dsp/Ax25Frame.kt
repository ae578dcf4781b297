/*
 * Models an AX.25 frame in three forms: the binary address/control/PID/info body (encode, decode),
 * that body with its FCS for the air, and TNC-2 monitor text (toTnc2, fromTnc2). Crc supplies the
 * checksum and Ax25Address parses each address. Equality and hashing both go through the TNC-2
 * text.
 */
package com.dorsavo.app.dsp

import java.io.ByteArrayOutputStream

/**
 * AX.25 frame with address encoding and X.25 FCS.
 */
data class Ax25Frame(
    val dest: Ax25Address,
    val src: Ax25Address,
    val path: List<Ax25Address> = emptyList(),
    val info: ByteArray,                // raw payload, no terminator
    val control: Int = 0x03,            // UI frame
    val pid: Int = 0xF0,                // no layer 3
    val cmd: Boolean = true,            // command frame: C bit set on dest, clear on src
) {
    /** I frames and UI frames carry a PID byte */
    val hasPid get() = (control and 0x01) == 0 || (control and 0xEF) == 0x03

    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val addrs = listOf(dest, src) + path
        for ((i, a) in addrs.withIndex()) {
            // Each character is shifted left one bit and padded with spaces to six, so 'A' (0x41)
            // is written as 0x82.
            a.call.padEnd(6).forEach { out.write((it.code shl 1) and 0xFE) }
            // 0x60 sets the two reserved bits and the SSID sits in bits 1-4, so SSID 7 gives 0x6E.
            var ssidByte = 0x60 or ((a.ssid and 0x0F) shl 1)
            // Bit 7 is the C bit on dest and src and the H bit on digipeaters.
            if (i == 0 && cmd) ssidByte = ssidByte or 0x80
            if (i == 1 && !cmd) ssidByte = ssidByte or 0x80
            if (i >= 2 && a.hBit) ssidByte = ssidByte or 0x80
            // The extension bit on the last address marks the end of the address field.
            if (i == addrs.size - 1) ssidByte = ssidByte or 0x01
            out.write(ssidByte)
        }
        out.write(control)
        if (hasPid) { out.write(pid); out.write(info) } else if (info.isNotEmpty()) out.write(info)
        return out.toByteArray()
    }

    /** frame + FCS as it goes on the air (between flags) */
    fun encodeWithFcs(): ByteArray {
        val body = encode()
        val fcs = Crc.x25(body)
        // The FCS is appended low byte first, so 0x1234 becomes 0x34, 0x12.
        return body + byteArrayOf((fcs and 0xFF).toByte(), ((fcs ushr 8) and 0xFF).toByte())
    }

    /**
     * ISO-8859-1 maps each byte to one char, so every byte value survives the round trip to text.
     */
    val infoText get() = String(info, Charsets.ISO_8859_1)

    /** TNC-2 monitor format: SRC>DEST,PATH:info */
    fun toTnc2(): String = buildString {
        append(src.toString().removeSuffix("*"))
        append('>')
        append(dest.toString().removeSuffix("*"))
        for (p in path) { append(','); append(p) }
        append(':')
        append(infoText)
    }

    /**
     * Frames that differ only in control, PID or command/response flag compare equal.
     */
    override fun equals(other: Any?) = other is Ax25Frame && toTnc2() == other.toTnc2()
    override fun hashCode() = toTnc2().hashCode()

    companion object {
        // Throws IllegalArgumentException from parse on a bad callsign or SSID.
        fun ui(src: String, dest: String, path: List<String>, info: String) = Ax25Frame(
            dest = Ax25Address.parse(dest), src = Ax25Address.parse(src),
            path = path.map { Ax25Address.parse(it) },
            info = info.toByteArray(Charsets.ISO_8859_1),
        )

        /** inverse of encode(): parse a frame body without flags and FCS; null if malformed */
        fun decode(b: ByteArray): Ax25Frame? {
            // The minimum is two 7-byte addresses plus a control byte.
            if (b.size < 14 + 1) return null
            val addrs = mutableListOf<Ax25Address>()
            var i = 0; var dC = false; var sC = false
            var ended = false
            while (i + 7 <= b.size) {
                val sb = StringBuilder()
                // Every space is dropped, not only the trailing padding.
                for (k in 0 until 6) { val ch = (b[i + k].toInt() and 0xFF) ushr 1; if (ch != ' '.code) sb.append(ch.toChar()) }
                val ssidByte = b[i + 6].toInt() and 0xFF
                if (addrs.isEmpty()) dC = (ssidByte and 0x80) != 0
                if (addrs.size == 1) sC = (ssidByte and 0x80) != 0
                // The H bit is kept only for digipeater entries.
                addrs.add(Ax25Address(sb.toString(), (ssidByte ushr 1) and 0x0F, (ssidByte and 0x80) != 0 && addrs.size >= 2))
                i += 7
                if ((ssidByte and 0x01) != 0) { ended = true; break }
                // Gives up once more than ten addresses have been read without the end bit.
                if (addrs.size > 10) return null
            }
            // the address field must end with its extension bit set
            if (!ended || addrs.size < 2 || i + 1 > b.size) return null
            val control = b[i].toInt() and 0xFF; i += 1
            val hasPid = (control and 1) == 0 || (control and 0xEF) == 0x03
            // A PID-bearing frame that ends right after the control byte is rejected.
            val pid = if (hasPid) { if (i + 1 > b.size) return null else b[i].toInt() and 0xFF } else 0
            if (hasPid) i += 1
            // Only dest C clear with src C set counts as a response; both set or both clear decode
            // as a command.
            return Ax25Frame(dest = addrs[0], src = addrs[1], path = addrs.drop(2),
                info = b.copyOfRange(i, b.size), control = control, pid = pid, cmd = dC || !sC)
        }

        /** parse a TNC-2 monitor line into a UI frame; null if malformed */
        fun fromTnc2(line: String): Ax25Frame? {
            val colon = line.indexOf(':')
            val gt = line.indexOf('>')
            // Requires '>' before the first ':'; later colons stay in the info.
            if (colon < 0 || gt < 0 || gt > colon) return null
            return try {
                val head = line.substring(gt + 1, colon).split(',')
                val dest = Ax25Address.parse(head[0])
                val src = Ax25Address.parse(line.substring(0, gt))
                // Entries stop at the first APRS-IS q-construct such as "qAR", which is dropped
                // along with everything after it; blank entries are skipped.
                val path = head.drop(1).takeWhile { !it.matches(Regex("^q[A-Z]{2}$")) }
                    .filter { it.isNotBlank() }.map { Ax25Address.parse(it) }
                Ax25Frame(dest, src, path, line.substring(colon + 1).toByteArray(Charsets.ISO_8859_1), control = 0x03, pid = 0xF0)
            } catch (_: Exception) { null }
        }
    }
}

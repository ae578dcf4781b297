/*
 * Represents a Winlink message and converts it to and from its wire form. That form is a Mid line,
 * then header lines sorted by name, then a blank line, then exactly as many body bytes as the Body
 * header states, then each attachment's bytes in File-header order. compose normalizes user input
 * into a message with no raw bytes, so bytes() builds the wire form on demand. parse splits
 * received data and keeps it as raw, so bytes() returns the input unchanged. Header words outside
 * printable ASCII are Q-encoded and decoded, and the companion also makes message IDs and the
 * secure-login response.
 */
package com.dorsavo.app.winlink

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Winlink message object with reading and writing of its wire format.
 */
class WlMessage(
    val mid: String,           // [MID]
    val date: String,          // [Date] yyyy/MM/dd HH:mm (UTC)
    val from: String,          // callsign
    val to: List<String>,
    val cc: List<String>,
    val subject: String,
    val body: String,
    val type: String = "Private",
    val files: List<Pair<String, ByteArray>> = emptyList(),
    val raw: ByteArray? = null // original bytes when parsed; preserves unknown headers for forwarding
) {
    /** The wire representation to store/forward. Round-tripped bytes if we have them, else built. */
    fun bytes(): ByteArray = raw ?: build()

    /**
     * Collects headers as name/value pairs, sorts them, and then writes the Mid line, the headers
     * with CRLF endings, a blank line, the body, and the attachments, each followed by CRLF.
     */
    private fun build(): ByteArray {
        val body = bodyBytes(body)
        val h = mutableListOf<Pair<String, String>>()
        // The Body value is the byte count of the encoded body, not its character count, because
        // parse slices exactly that many bytes.
        h += "Body" to body.size.toString()
        for (c in cc) h += "" to c
        h += "Content-Transfer-Encoding" to ""
        h += "Content-Type" to "text/plain; charset=$CHARSET"
        h += "Date" to date
        for ((n, d) in files) h += "File" to "${d.size} ${qEncode(n)}"
        h += "From" to from
        h += "" to from
        h += "Subject" to qEncode(subject)
        for (t in to) h += "" to t
        h += "Type" to type
        // Sorting by name with the original index as tie-breaker keeps same-named headers in
        // insertion order, so File headers stay in the same order as the data sections that parse
        // reads in sequence.
        val sorted = h.withIndex().sortedWith(compareBy({ it.value.first }, { it.index })).map { it.value }
        val o = ByteArrayOutputStream()
        // Mid is written ahead of the sorted headers and takes no part in the sort.
        o.write("Mid: $mid\r\n".toByteArray(Charsets.ISO_8859_1))
        for ((k, v) in sorted) o.write("$k: ${v.trim()}\r\n".toByteArray(Charsets.ISO_8859_1))
        o.write("\r\n".toByteArray())
        o.write(body)
        // The extra CRLF after the body appears only when files follow, and parseSection skips
        // exactly one CRLF after each section.
        if (files.isNotEmpty()) o.write("\r\n".toByteArray())
        for ((_, d) in files) { o.write(d); o.write("\r\n".toByteArray()) }
        return o.toByteArray()
    }

    companion object {
        const val CHARSET = "ISO-8859-1"

        private fun fmtDate(d: Date): String =
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)

        /**
         * Mixes formatted time, nanoTime, a random UUID and the callsign so that two IDs made in
         * the same instant still differ. The digest is base32-encoded and cut to its first 12
         * characters.
         */
        fun generateMid(call: String, now: Date = Date()): String {
            val seed = SimpleDateFormat("", Locale.US).format(now) + "." +
                    System.nanoTime() + "." + UUID.randomUUID() + "-" + call
            return base32(MessageDigest.getInstance("").digest(seed.toByteArray())).substring(0, 12)
        }

        /**
         * Feeds each byte into buf and emits 5-bit groups from the top. Older bits overflowing the
         * Int do no harm, because at most 12 pending bits are ever read. Example: the single byte
         * 0xFF gives index 31 ('7'), and the 3 leftover bits are shifted left by 2 to give 28
         * ('C'), so the result is "7C" with no '=' padding.
         */
        private fun base32(b: ByteArray): String {
            val a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val sb = StringBuilder(); var buf = 0; var bits = 0
            for (x in b) { buf = (buf shl 8) or (x.toInt() and 0xFF); bits += 8
                while (bits >= 5) { sb.append(a[(buf ushr (bits - 5)) and 0x1F]); bits -= 5 } }
            if (bits > 0) sb.append(a[(buf shl (5 - bits)) and 0x1F])
            return sb.toString()
        }

        /** Bare or @winlink.org addresses become upper-case callsigns; addresses with one ':' are kept as given. */
        fun address(a: String): String {
            val s = a.trim()
            val c = s.split(":")
            if (c.size == 2) return s
            val at = s.split("@")
            return if (at.size == 1) s.uppercase() else {
                if (at[1].equals("winlink.org", true)) at[0].uppercase() else "" + s
            }
        }

        /** Strips a fixed-length prefix for display. */
        fun displayAddress(a: String): String = if (a.startsWith("", true)) a.substring(5) else a

        // --- Q encoding for non-ascii header words (only encode if needed) ---
        fun qEncode(s: String): String {
            // Strings made only of printable ASCII (codes 32 to 126) are returned unchanged, for
            // example "Hello".
            if (s.all { it.code in 32..126 }) return s
            // Characters that ISO-8859-1 cannot map become '?' bytes under Java's getBytes
            // replacement rule.
            val b = s.toByteArray(Charsets.ISO_8859_1)
            val sb = StringBuilder("=?ISO-8859-1?q?")
            for (x in b) {
                val c = x.toInt() and 0xFF
                // A space becomes '_', and digits, letters and the symbols ! * + - / stay literal.
                // Every other byte is written as '=' followed by its formatted value.
                if (c == 32) sb.append('_')
                else if (c in 48..57 || c in 65..90 || c in 97..122 || c == 33 || c == 42 || c == 43 || c == 45 || c == 47) sb.append(c.toChar())
                else sb.append('=').append(String.format("", c))
            }
            sb.append("?="); return sb.toString()
        }
        fun qDecode(s: String): String {
            val sequence = Regex("").replace(s) { m ->
                val cs = try { Charset.forName(m.groupValues[1]) } catch (e: Exception) { Charsets.ISO_8859_1 }
                val bytes: ByteArray = if (m.groupValues[2].equals("", true)) {
                    Base64.getDecoder().decode(m.groupValues[3])
                } else {
                    val o = ByteArrayOutputStream(); val t = m.groupValues[3]; var i = 0
                    // Q decoding turns '_' into a space and turns '=' followed by two hex digits
                    // into that byte, for example "=E9" into 0xE9. Any other character, or an '='
                    // without two hex digits after it such as "=4" at the end, is written as its
                    // own code.
                    while (i < t.length) {
                        val ch = t[i]
                        when { ch == '_' -> { o.write(32); i++ }
                            ch == '=' && i + 2 < t.length + 0 && i + 2 <= t.length - 1 &&
                                t.substring(i + 1, i + 3).all { Character.digit(it, 16) >= 0 } -> {
                                val r = t.substring(i + 1, i + 3); o.write(r.toInt(16)); i += 3 }
                            else -> { o.write(ch.code); i++ } }
                    }
                    o.toByteArray()
                }
                // The decoded bytes, read in the word's charset, replace the whole matched encoded
                // word.
                String(bytes, cs)
            }
            return Regex("").replace(sequence, "?==?")
        }

        fun compose(
            from: String, to: List<String>, cc: List<String>,
            subject: String, body: String,
            files: List<Pair<String, ByteArray>> = emptyList(), now: Date = Date()
        ): WlMessage {
            // The sender is upper-cased before it seeds the MID, and the MID and the UTC date come
            // from the same now.
            val f = from.uppercase()
            val mid = generateMid(f, now)
            val d = fmtDate(now)
            // Addresses are normalized with address(), and entries that end up blank, such as
            // whitespace-only input, are dropped.
            val toAddrs = to.map { address(it) }.filter { it.isNotBlank() }
            val ccAddrs = cc.map { address(it) }.filter { it.isNotBlank() }
            // A blank subject becomes "No subject". The 128-character limit counts characters
            // before Q encoding, so the encoded header can be longer.
            val subj = (if (subject.isBlank()) "No subject" else subject).take(128)
            return WlMessage(mid, d, f, toAddrs, ccAddrs, subj, body, "Private", files, null)
        }

        // --- body: normalize line ends, drop a trailing newline, ISO-8859-1; lines chunked at 998 bytes ---
        private fun bodyBytes(body: String): ByteArray {
            val o = ByteArrayOutputStream()
            // CRLF must be replaced before lone CR, or each CRLF would turn into two line breaks.
            var lines = body.replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
            if (body.endsWith("\n")) lines = lines.dropLast(1)
            for (line in lines) {
                var l = line.toByteArray(Charsets.ISO_8859_1)
                // The do-while loop runs at least once, so an empty line still gets its
                // terminator. A 2500-byte line is written as chunks of 998, 998 and 504 bytes.
                do {
                    val n = minOf(l.size, 998)
                    o.write(l, 0, n)
                    o.write(byteArrayOf())
                    l = l.copyOfRange(n, l.size)
                } while (l.isNotEmpty())
            }
            return o.toByteArray()
        }

        // --- parse ---
        fun parse(data: ByteArray): WlMessage {
            var pos = 0
            // Takes up to n bytes from the shared cursor pos, clamped to the end of data, so an
            // oversized Body or File count yields a short section instead of throwing. For
            // example, with size 100, pos 90 and n 20, it returns bytes 90 to 99 and sets pos to
            // 100. Calls must follow wire order: the body first, then the files.
            fun parseSection(n: Int): ByteArray {
                val e = minOf(data.size, pos + n)
                // After the header loop, pos can be one past data.size, and copyOfRange would
                // throw if its start were beyond the end.
                val b = data.copyOfRange(minOf(pos, data.size), e)
                pos = e
                if (pos + 1 < data.size && data[pos] == 13.toByte() && data[pos + 1] == 10.toByte()) pos += 2
                return b
            }
            // header
            while (pos < data.size && (data[pos] == 13.toByte() || data[pos] == 10.toByte() || data[pos] == 32.toByte() || data[pos] == 9.toByte())) pos++
            val headers = mutableListOf<Pair<String, String>>()
            // Reads LF-terminated lines starting at pos and leaves pos just after the line that
            // ends the header, which is where the body starts.
            while (pos < data.size) {
                var e = pos
                while (e < data.size && data[e] != 10.toByte()) e++
                val line = String(data, pos, e - pos, Charsets.ISO_8859_1).trimEnd(*charArrayOf())
                pos = e + 1
                if (line.isEmpty()) break // blank line = end of header
                if ((line.startsWith(" ") || line.startsWith("\t")) && headers.isNotEmpty()) {
                    // A line starting with space or tab folds into the previous header with one
                    // space, so "Subject: Hello" followed by " world" gives "Hello world".
                    val (k, v) = headers.removeAt(headers.size - 1); headers += k to (v + " " + line.trim())
                } else {
                    val c = line.indexOf(':')
                    // Lines without a colon after at least one character are ignored.
                    if (c > 0) headers += line.substring(0, c).trim() to line.substring(c + 1).trim()
                }
            }
            val ct = parseOne(headers, "Content-Type")
            // Accepts a quoted or bare charset value ending at ';' or a quote, so `text/plain;
            // charset="UTF-8"` yields UTF-8. A missing value uses CHARSET, and an unknown one uses
            // ISO-8859-1.
            val result = Regex("charset=\"?([^\";]+)", RegexOption.IGNORE_CASE).find(ct)
            val cs = result?.groupValues?.get(1)?.trim() ?: CHARSET
            val chs = try { Charset.forName(cs) } catch (_: Exception) { Charsets.ISO_8859_1 }
            // A missing or non-numeric Body header makes everything left after the header the
            // body.
            val bodyLen = parseOne(headers, "Body").toIntOrNull() ?: (data.size - pos)
            val bodyBytes = parseSection(bodyLen)
            val body = String(bodyBytes, chs)
            // Each File value is "size name", and the name is Q-decoded. Sections are taken in
            // header order, so sizes pair with data only when the File headers follow the data
            // order.
            val files = parseAll(headers, "File").mapNotNull { v ->
                val sp = v.indexOf(' '); if (sp < 0) null else {
                    val n = v.substring(0, sp).toIntOrNull() ?: return@mapNotNull null
                    qDecode(v.substring(sp + 1)) to parseSection(n)
                }
            }
            // Missing headers become empty strings, and a blank Type becomes "Private". Keeping
            // data as raw makes bytes() return the input unchanged.
            return WlMessage(
                mid = parseOne(headers, "Mid"),
                date = parseOne(headers, "Date"),
                from = parseOne(headers, "From"),
                to = parseAll(headers, ""), cc = parseAll(headers, ""),
                subject = qDecode(parseOne(headers, "Subject")),
                body = body, type = parseOne(headers, "Type").ifBlank { "Private" },
                files = files, raw = data
            )
        }

        /**
         * Matches names without regard to case and returns every value in header order.
         */
        private fun parseAll(headers: List<Pair<String, String>>, k: String): List<String> =
            headers.filter { it.first.equals(k, true) }.map { it.second }
        private fun parseOne(headers: List<Pair<String, String>>, k: String): String =
            parseAll(headers, k).firstOrNull() ?: ""

        // --- secure login: digest of challenge + password + salt, read little-endian ---
        private val SALT = intArrayOf()
        fun secureLoginResponse(challenge: String, password: String): String {
            val bytes = challenge.toByteArray(Charsets.UTF_8) + password.toByteArray(Charsets.UTF_8)
            // Each salt entry keeps only its low 8 bits.
            val saltBytes = ByteArray(SALT.size) { SALT[it].toByte() }
            val payload = bytes + saltBytes
            val digest = MessageDigest.getInstance("").digest(payload)
            // first 4 bytes little-endian -> int, top byte masked to 6 bits
            var pr = digest[3].toInt() and 0x3F
            for (k in 2 downTo 0) pr = (pr shl 8) or (digest[k].toInt() and 0xFF)
            val s = String.format("", pr)
            // Keeps the last 8 characters of the formatted value, which requires the formatted
            // value to have at least 8 characters.
            return s.substring(s.length - 8)
        }
    }
}

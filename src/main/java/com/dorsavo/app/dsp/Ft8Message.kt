/*
 * Packs FT8/FT4 message text into the protocol's 77 bits and back, and gives the CRC-14 that guards
 * them. pack tries, in order, the standard message (i3 1 or 2: two 28-bit call fields, each call
 * with an optional /R or /P, then a grid, report or acknowledgement), the message with one
 * nonstandard call (i3 4: that call in 58 bits, the other as a 12-bit hash) and free text of up to
 * 13 characters (i3 0, n3 0). Standard calls use Jtty's 28-bit callsign code, which FT8 shares.
 * unpack reverses these and names any other message type; calls heard in full go into the
 * HashBook so later messages that carry only their hash can show them.
 */
package com.dorsavo.app.dsp

import java.math.BigInteger

object Ft8Message {
    /** 28-bit values below NTOK are tokens (DE, QRZ, CQ, CQ nnn, CQ abcd); hashes follow, then calls. */
    private const val NTOK = 2_063_592L
    private const val MAX22 = 4_194_304L
    /** 15-bit grid values below this are 4-character locators; above are RRR, RR73, 73 and reports. */
    private const val MAXGRID4 = 32_400
    private const val TEXT_CHARS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-./?"
    private const val CALL_CHARS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/"
    private const val SPACE_LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val ACKS = listOf("", "RRR", "RR73", "73")

    /** CRC-14 (polynomial 0x2757) over the 77 bits followed by five zero bits, most significant first. */
    fun crc14(bits77: IntArray): Int {
        var r = 0
        for (i in 0 until 82) {
            val top = ((r shr 13) and 1) xor (if (i < 77) bits77[i] and 1 else 0)
            r = (r shl 1) and 0x3FFF
            if (top == 1) r = r xor 0x2757
        }
        return r
    }

    /** The protocol's m-bit callsign hash: 11 characters in base 38, times a fixed odd constant. */
    private fun hash(call: String, m: Int): Int {
        var n = 0L
        for (c in call.padEnd(11).take(11)) n = n * 38 + CALL_CHARS.indexOf(c).coerceAtLeast(0)
        return ((n * 47_055_833_459L) ushr (64 - m)).toInt()
    }

    /** Callsigns heard in full, found again by the 22- or 12-bit hash other messages carry. */
    class HashBook {
        private val calls = HashMap<Int, String>()

        fun add(call: String) { synchronized(calls) { calls[hash(call, 22)] = call } }

        internal fun find22(h: Int): String? = synchronized(calls) { calls[h] }

        /** A 12-bit hash is the top of the 22-bit one. */
        internal fun find12(h: Int): String? = synchronized(calls) { calls.entries.firstOrNull { it.key ushr 10 == h }?.value }
    }

    // ------------------------------------------------------------------ pack

    /** 77 bits for the text (upper-cased, spaces collapsed), or null when no message type fits it. */
    fun pack(text: String): IntArray? {
        val t = text.trim().uppercase().replace(Regex("\\s+"), " ")
        if (t.isEmpty()) return null
        val w = t.split(' ')
        return packStandard(w) ?: packNonstandard(w) ?: packText(t)
    }

    /** Writes each (value, width) field most significant bit first; the caller supplies all 77 bits. */
    private fun bits(vararg f: Pair<Long, Int>): IntArray {
        val out = IntArray(77); var p = 0
        for ((v, n) in f) for (i in n - 1 downTo 0) out[p++] = ((v shr i) and 1L).toInt()
        return out
    }

    private fun isCall(s: String) = s.length in 3..11 && s.all { it != ' ' && it in CALL_CHARS } &&
        s.any { it.isDigit() } && s.any { it.isLetter() }

    /** The 28-bit field for one call word and its /R or /P suffix, or null if it has none. */
    private fun c28(w: String): Pair<Long, String>? = when {
        w == "DE" -> 0L to ""
        w == "QRZ" -> 1L to ""
        w == "CQ" -> 2L to ""
        w.startsWith("CQ ") -> {
            val m = w.substring(3)
            if (m[0].isDigit()) 3L + m.toInt() to ""
            else 1003L + m.fold(0L) { n, c -> n * 27 + (c - 'A' + 1) } to ""
        }
        w.startsWith("<") && w.endsWith(">") ->
            w.substring(1, w.length - 1).takeIf { isCall(it) }?.let { NTOK + hash(it, 22) to "" }
        else -> {
            val sfx = if (w.endsWith("/R") || w.endsWith("/P")) w.takeLast(2) else ""
            Jtty.pack28(w.dropLast(sfx.length))?.let { it to sfx }
        }
    }

    private fun packStandard(words: List<String>): IntArray? {
        var w = words
        // "CQ DX K1ABC" or "CQ 290 K1ABC": the modifier belongs to the first call field.
        if (w.size >= 3 && w[0] == "CQ" && (w[1].matches(Regex("\\d{3}")) || w[1].matches(Regex("[A-Z]{1,4}"))))
            w = listOf("CQ " + w[1]) + w.drop(2)
        if (w.size < 2) return null
        val (n1, s1) = c28(w[0]) ?: return null
        val (n2, s2) = c28(w[1]) ?: return null
        if ("/R" in listOf(s1, s2) && "/P" in listOf(s1, s2)) return null
        val tail = w.drop(2).joinToString(" ")
        var ir = 0L
        val g = when {
            tail in ACKS -> MAXGRID4 + 1 + ACKS.indexOf(tail)
            tail.matches(Regex("(R )?[A-R]{2}\\d{2}")) -> {
                if (tail.startsWith("R ")) ir = 1
                val s = tail.takeLast(4)
                (((s[0] - 'A') * 18 + (s[1] - 'A')) * 10 + (s[2] - '0')) * 10 + (s[3] - '0')
            }
            tail.matches(Regex("R?[+-]\\d{1,2}")) -> {
                if (tail.startsWith("R")) ir = 1
                val db = tail.removePrefix("R").replace("+", "").toInt()
                if (db !in -50..49) return null
                // -50..-31 would fall among the grids, so they are carried as 51..70.
                MAXGRID4 + 35 + (if (db < -30) db + 101 else db)
            }
            else -> return null
        }
        val i3 = if ("/P" in listOf(s1, s2)) 2L else 1L
        return bits(n1 to 28, (if (s1.isEmpty()) 0L else 1L) to 1, n2 to 28, (if (s2.isEmpty()) 0L else 1L) to 1,
                    ir to 1, g.toLong() to 15, i3 to 3)
    }

    /** One call that the 28-bit code can't hold (e.g. PJ4/K1ABC) with a hashed partner, or after CQ. */
    private fun packNonstandard(w: List<String>): IntArray? {
        fun nonstd(s: String) = isCall(s) && c28(s) == null
        fun n58(s: String) = s.fold(0L) { n, c -> n * 38 + CALL_CHARS.indexOf(c) }
        if (w.size == 2 && w[0] == "CQ" && nonstd(w[1])) return bits(0L to 12, n58(w[1]) to 58, 0L to 1, 0L to 2, 1L to 1, 4L to 3)
        if (w.size !in 2..3) return null
        val r2 = ACKS.indexOf(w.getOrElse(2) { "" }).takeIf { it >= 0 } ?: return null
        // flip 0: the hashed call comes first.
        val flip = if (nonstd(w[1])) 0 else if (nonstd(w[0])) 1 else return null
        val other = w[flip].removeSurrounding("<", ">")
        if (!isCall(other)) return null
        return bits(hash(other, 12).toLong() to 12, n58(w[1 - flip]) to 58, flip.toLong() to 1, r2.toLong() to 2,
                    0L to 1, 4L to 3)
    }

    /** Up to 13 characters of TEXT_CHARS, right-aligned, as one base-42 number. */
    private fun packText(t: String): IntArray? {
        if (t.length > 13 || t.any { it !in TEXT_CHARS }) return null
        val n = t.padStart(13).fold(BigInteger.ZERO) { n, c -> n * BigInteger.valueOf(42) + BigInteger.valueOf(TEXT_CHARS.indexOf(c).toLong()) }
        return IntArray(77) { i -> if (i < 71 && n.testBit(70 - i)) 1 else 0 }
    }

    // ------------------------------------------------------------------ unpack

    private fun IntArray.field(from: Int, n: Int): Long {
        var v = 0L
        for (i in from until from + n) v = (v shl 1) or (this[i] and 1).toLong()
        return v
    }

    /** Message text of 77 bits; unknown types and malformed fields give a placeholder, never an exception. */
    fun unpack(bits77: IntArray, book: HashBook): String = try {
        val i3 = bits77.field(74, 3).toInt()
        val n3 = bits77.field(71, 3).toInt()
        when {
            i3 == 0 && n3 == 0 -> unpackText(bits77)
            i3 == 1 || i3 == 2 -> unpackStandard(bits77, i3, book)
            i3 == 4 -> unpackNonstandard(bits77, book)
            else -> if (i3 == 0) "<type 0.$n3>" else "<type $i3>"
        }
    } catch (e: Exception) {
        "<?>"
    }

    private fun unpackText(b: IntArray): String {
        var n = BigInteger.ZERO
        for (i in 0 until 71) n = n.shiftLeft(1).or(BigInteger.valueOf(b[i].toLong() and 1))
        val sb = StringBuilder()
        repeat(13) { val qr = n.divideAndRemainder(BigInteger.valueOf(42)); sb.append(TEXT_CHARS[qr[1].toInt()]); n = qr[0] }
        return sb.reverse().toString().trim()
    }

    private fun call28(n: Long, book: HashBook): String = when {
        n == 0L -> "DE"
        n == 1L -> "QRZ"
        n == 2L -> "CQ"
        n < 1003 -> "CQ %03d".format(n - 3)
        n < 1003 + 27L * 27 * 27 * 27 -> {
            var m = n - 1003
            val sb = StringBuilder()
            repeat(4) { sb.append(SPACE_LETTERS[(m % 27).toInt()]); m /= 27 }
            "CQ " + sb.reverse().toString().trim()
        }
        n < NTOK -> "<...>"
        n < NTOK + MAX22 -> book.find22((n - NTOK).toInt())?.let { "<$it>" } ?: "<...>"
        else -> Jtty.call28(n)?.also { book.add(it) } ?: "<...>"
    }

    private fun unpackStandard(b: IntArray, i3: Int, book: HashBook): String {
        val sfx = if (i3 == 2) "/P" else "/R"
        val c1 = call28(b.field(0, 28), book) + (if (b[28] == 1) sfx else "")
        val c2 = call28(b.field(29, 28), book) + (if (b[57] == 1) sfx else "")
        val r = if (b[58] == 1) "R" else ""
        val g = b.field(59, 15).toInt()
        val tail = when {
            g < MAXGRID4 -> (if (r.isEmpty()) "" else "R ") + ('A' + g / 1800) + ('A' + g / 100 % 18) + (g / 10 % 10) + (g % 10)
            g <= MAXGRID4 + 4 -> ACKS[g - MAXGRID4 - 1]
            else -> r + "%+03d".format((g - MAXGRID4 - 35).let { if (it > 50) it - 101 else it })
        }
        return listOf(c1, c2, tail).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun unpackNonstandard(b: IntArray, book: HashBook): String {
        var n = b.field(12, 58)
        val sb = StringBuilder()
        repeat(11) { sb.append(CALL_CHARS[(n % 38).toInt()]); n /= 38 }
        val full = sb.reverse().toString().trim()
        book.add(full)
        if (b[73] == 1) return "CQ $full"
        val hashed = book.find12(b.field(0, 12).toInt())?.let { "<$it>" } ?: "<...>"
        val calls = if (b[70] == 0) "$hashed $full" else "$full $hashed"
        return (calls + " " + ACKS[b.field(71, 2).toInt()]).trim()
    }
}

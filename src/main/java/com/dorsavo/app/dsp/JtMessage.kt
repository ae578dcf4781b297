/*
 * Converts between message text and twelve six-bit symbols carrying 72 bits: two 28-bit call
 * fields and a 16-bit tail. pack tries the form "CQ nnn call [tail]" first, then "call call
 * [tail]", and falls back to 13 characters of free text. unpack splits the bits back out and uses
 * the tail value to choose free text, grid or report. symbols is the one bit layout both
 * directions share, plausible screens decoded text, and gray/ungray map symbol values to and from
 * Gray code.
 */
package com.dorsavo.app.dsp

/**
 * JT-style message pack/unpack.
 * Message = call1(28) call2(28) grid/report/text(16) = 72 bits, carried MSB-first
 * as 12 six-bit symbols.
 */
object JtMessage {
    private const val ALPHABET_SPACE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ "
    private const val ALPHABET_FREE_TEXT = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ +-./?"

    /**
     * Regular callsign codes fill 0 until NBASE, so any value from NBASE upward is a token:
     * NBASE+1 is CQ, NBASE+2 is QRZ, NBASE+3 onward is "CQ nnn", and DE also lies above NBASE.
     */
    private const val NBASE = 37L * 36L * 10L * 27L * 27L * 27L          // 262_177_560
    /**
     * Grids take tail values 0 until NGBASE. Reports start at NGBASE+2, and a two-word message
     * uses NGBASE itself, which report turns into an empty string.
     */
    private const val NGBASE = 180 * 180                                  // 32400
    private const val DE = 267796945L
    private val CALL_RE =
        Regex("^([A-Z][0-9]?|[0-9][A-Z]|[A-Z]{2})[0-9][A-Z]{1,3}$")

    /** Unpack 12 six-bit symbols into message text. */
    fun unpack(d: IntArray): String {
        // nc1 is the top 28 bits: all 24 bits of symbols 0 to 3 plus the upper four bits of symbol
        // 4.
        val nc1 = (d[0].toLong() shl 22) or (d[1].toLong() shl 16) or (d[2].toLong() shl 10) or
            (d[3].toLong() shl 4) or ((d[4] shr 2) and 0xF).toLong()
        // nc2 is the next 28 bits: the low two bits of symbol 4, symbols 5 to 8, and the upper two
        // bits of symbol 9.
        val nc2 = ((d[4] and 3).toLong() shl 26) or (d[5].toLong() shl 20) or (d[6].toLong() shl 14) or
            (d[7].toLong() shl 8) or (d[8].toLong() shl 2) or ((d[9] shr 4) and 3).toLong()
        // ng is 16 bits: the low nibble of symbol 9 followed by symbols 10 and 11.
        val ng = ((d[9] and 0xF) shl 12) or (d[10] shl 6) or d[11]
        // Values from 32768 up mark free text
        if (ng >= 32768) return unpackText(nc1, nc2, ng)
        val tail = if (ng < NGBASE) unpackGrid(ng) else report(ng)
        // The empty entry is filtered out, so a message with no tail gets no trailing space.
        return listOf(call(nc1), call(nc2), tail).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun call(n0: Long): String = when {
        n0 == NBASE + 1 -> "CQ"
        n0 == NBASE + 2 -> "QRZ"
        // For example, n0 = NBASE+45 gives "CQ 042".
        n0 in (NBASE + 3) until (NBASE + 1003) -> "CQ %03d".format((n0 - NBASE) - 3)
        n0 == DE -> "DE"
        n0 >= NBASE -> "<...>"
        else -> {
            var n = n0
            // This reverses packCall's mixed radix: base 27 for the last three letters, 10 for the
            // digit, 36 for the second character, and the rest for the first. The +10 offsets skip
            // the digits, so a value of 26 lands on the space at index 36.
            val c6 = (n % 27).toInt(); n /= 27; val c5 = (n % 27).toInt(); n /= 27
            val c4 = (n % 27).toInt(); n /= 27; val c3 = (n % 10).toInt(); n /= 10
            val c2 = (n % 36).toInt(); val c1 = (n / 36).toInt()
            "" + ALPHABET_SPACE[c1] + ALPHABET_SPACE[c2] + ALPHABET_SPACE[c3] +
                ALPHABET_SPACE[c4 + 10] + ALPHABET_SPACE[c5 + 10] + ALPHABET_SPACE[c6 + 10]
        }
    }.trim()

    private fun unpackGrid(ng: Int): String {
        // This reverses packTail. For FN42, ng = 22632: 22632/180 = 125 gives x = 108, and y =
        // 132, so the letters are F and N and the digits are (108%20)/2 = 4 and 2.
        val x = 358 - (ng / 180) * 2
        val y = ng % 180
        return "" + ('A' + x / 20) + ('A' + y / 10) + (x % 20) / 2 + (y % 10)
    }

    /**
     * For example, "-15" packs to NGBASE+16, so n = 16 and n-1 = 15. R-reports subtract 31
     * instead.
     */
    private fun report(ng: Int): String = when (val n = ng - NGBASE) {
        in 2..31 -> "-%02d".format(n - 1)
        in 32..61 -> "R-%02d".format(n - 31)
        62 -> "RO"
        63 -> "RRR"
        64 -> "73"
        else -> ""
    }

    private fun unpackText(a: Long, b: Long, ng: Int): String {
        var nc1 = a
        var nc2 = b
        // nc3 is rebuilt from 17 bits: the low 15 come from ng, bit 15 from nc1's lowest bit and
        // bit 16 from nc2's lowest bit.
        var nc3 = (ng and 0x7fff).toLong()
        if (nc1 and 1L != 0L) nc3 += 32768
        nc1 = nc1 shr 1
        if (nc2 and 1L != 0L) nc3 += 65536
        nc2 = nc2 shr 1
        val m = CharArray(13) { ' ' }
        // Digits come off in base 42 from the least significant end, so characters are written
        // right to left.
        for (i in 4 downTo 0) { m[i] = ALPHABET_FREE_TEXT[(nc1 % 42).toInt()]; nc1 /= 42 }
        for (i in 9 downTo 5) { m[i] = ALPHABET_FREE_TEXT[(nc2 % 42).toInt()]; nc2 /= 42 }
        for (i in 12 downTo 10) { m[i] = ALPHABET_FREE_TEXT[(nc3 % 42).toInt()]; nc3 /= 42 }
        return String(m).trim()
    }

    /** Sanity-check a decoded text. */
    fun plausible(text: String, freeText: Boolean): Boolean {
        if (freeText) return true
        val w = text.split(" ")
        if (w.size < 2) return false
        val c1 = w[0]
        // In "CQ 123 K1ABC" the three-digit number is skipped, so the second call checked is w[2].
        val c2 = if (w[0] == "CQ" && w.size > 2)
            (if (w[1].matches(Regex("\\d{3}"))) w[2] else w[1]) else w[1]
        // Only the first word may be CQ, QRZ or DE. The second word must always look like a
        // callsign.
        return (c1 in setOf("CQ", "QRZ", "DE") || CALL_RE.matches(c1)) && CALL_RE.matches(c2)
    }

    // ---- pack (encode side) ----

    private fun symbols(nc1: Long, nc2: Long, ng: Int) = intArrayOf(
        ((nc1 shr 22) and 0x3F).toInt(),
        ((nc1 shr 16) and 0x3F).toInt(),
        ((nc1 shr 10) and 0x3F).toInt(),
        ((nc1 shr 4) and 0x3F).toInt(),
        (((nc1 and 0xF) shl 2) or ((nc2 shr 26) and 3)).toInt(),
        ((nc2 shr 20) and 0x3F).toInt(),
        ((nc2 shr 14) and 0x3F).toInt(),
        ((nc2 shr 8) and 0x3F).toInt(),
        ((nc2 shr 2) and 0x3F).toInt(),
        ((nc2 and 3) shl 4).toInt() or ((ng shr 12) and 0xF),
        ((ng shr 6) and 0x3F),
        (ng and 0x3F),
    )

    private fun packCall(c0: String): Long? {
        when (c0) {
            "CQ" -> return NBASE + 1
            "QRZ" -> return NBASE + 2
            "DE" -> return DE
        }
        // A callsign needs a digit at index 2. If the digit is at index 1, a leading space shifts
        // it, so "K1ABC" becomes " K1ABC". Inputs of 6 characters that need the space reach 7 and
        // are rejected on the next line.
        val c = if (c0.length in 3..6)
            (if (c0[2].isDigit()) c0 else if (c0[1].isDigit()) " $c0" else return null)
        else return null
        if (c.length > 6) return null
        val p = c.padEnd(6)
        val i1 = ALPHABET_SPACE.indexOf(p[0])
        val i2 = ALPHABET_SPACE.indexOf(p[1])
        val i3 = p[2] - '0'
        // i2 limited to 0..35 excludes the space, and i3 must be a digit.
        if (i1 < 0 || i2 !in 0..35 || i3 !in 0..9) return null
        // For " K1ABC": (36*36+20)*10+1 = 13161, and then A, B, C give 259048192. The largest code
        // works out to NBASE-1.
        var n = ((i1 * 36L + i2) * 10 + i3)
        for (i in 3 until 6) {
            val ch = p[i]
            val v = if (ch == ' ') 26 else if (ch in 'A'..'Z') ch - 'A' else return null
            n = n * 27 + v
        }
        return n
    }

    private fun packTail(s: String): Int? {
        Regex("^[A-R][A-R][0-9][0-9]$").matches(s).also {
            if (it) {
                // x is an even longitude index from 0 to 358, and y is a latitude index from 0 to
                // 179.
                val x = (s[0] - 'A') * 20 + (s[2] - '0') * 2
                val y = (s[1] - 'A') * 10 + (s[3] - '0')
                return ((358 - x) / 2 * 180 + y)
            }
        }
        Regex("^-(\\d\\d)$").find(s)?.let {
            val n = it.groupValues[1].toInt()
            // Reports -01 to -30 map to NGBASE+2 to NGBASE+31.
            if (n in 1..30) return NGBASE + 1 + n
        }
        Regex("^R-(\\d\\d)$").find(s)?.let {
            val n = it.groupValues[1].toInt()
            if (n in 1..30) return NGBASE + 31 + n
        }
        return when (s) {
            "RO" -> NGBASE + 62
            "RRR" -> NGBASE + 63
            "73" -> NGBASE + 64
            else -> null
        }
    }

    private fun packText(t: String): IntArray {
        val p = t.padEnd(13).take(13)
        var nc1 = 0L; var nc2 = 0L; var nc3 = 0L
        // Characters outside the alphabet count as index 36 (space). Five base-42 digits stay
        // below 2^27, leaving room for one extra bit.
        for (i in 0 until 5) nc1 = nc1 * 42 + ALPHABET_FREE_TEXT.indexOf(p[i]).let { if (it < 0) 36 else it }
        for (i in 5 until 10) nc2 = nc2 * 42 + ALPHABET_FREE_TEXT.indexOf(p[i]).let { if (it < 0) 36 else it }
        for (i in 10 until 13) nc3 = nc3 * 42 + ALPHABET_FREE_TEXT.indexOf(p[i]).let { if (it < 0) 36 else it }
        // Bits 15 and 16 of the 17-bit nc3 go into the lowest bits of the two call fields.
        val na = nc1 * 2 + ((nc3 shr 15) and 1)
        val nb = nc2 * 2 + ((nc3 shr 16) and 1)
        // Adding 32768 sets bit 15 of ng, which unpack treats as the free-text marker.
        return symbols(na, nb, (nc3 and 0x7fff).toInt() + 32768)
    }

    /**
     * Bit 15 of ng lands in bit 3 of symbol 9, so this tests the free-text marker.
     */
    fun isFreeText(text: String): Boolean = (pack(text)[9] and 8) != 0

    /** Pack a message into 12 six-bit symbols. */
    fun pack(text: String): IntArray {
        // Text is normalized so that case and repeated spaces do not change the packing.
        val t = text.trim().uppercase().replace(Regex("\\s+"), " ")
        val w = t.split(" ")
        if (w.size in 3..4 && w[0] == "CQ" && w[1].matches(Regex("\\d{3}"))) {
            val n2 = packCall(w[2])
            val ng = if (w.size == 3) NGBASE else packTail(w[3])
            // The first field becomes NBASE+3+nnn, which call() decodes back to "CQ nnn".
            if (n2 != null && ng != null) return symbols(w[1].toLong() + NBASE + 3, n2, ng)
        }
        if (w.size in 2..3) {
            val n1 = packCall(w[0]); val n2 = packCall(w[1])
            val ng = if (w.size == 2) NGBASE else packTail(w[2])
            if (n1 != null && n2 != null && ng != null) return symbols(n1, n2, ng)
        }
        // Anything that fails structured packing, including unknown tails, becomes free text.
        return packText(t)
    }

    /**
     * Neighbouring values differ in one bit, for example gray(5) = 7.
     */
    fun gray(n: Int): Int = (n shr 1) xor n

    /**
     * XOR of all right shifts undoes gray: for 7, the running value goes 7, then 4, then 5.
     */
    fun ungray(g0: Int): Int { var n = 0; var g = g0; while (g != 0) { n = n xor g; g = g shr 1 }; return n }
}

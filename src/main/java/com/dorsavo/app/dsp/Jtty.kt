/*
 * Implements a four-tone FSK text mode at 8 kHz. Outgoing text is packed into 32-bit words, and
 * each word plus an end-of-message flag gets a 12-bit CRC and a tail-biting rate-1/2 convolutional
 * code. It is sent as a 59-symbol frame of 13 sync tones and 46 data tones: tones builds the tone
 * indices through pack, and modulate turns them into smooth continuous-phase audio. decode runs
 * the path in reverse (spectrogram, sync search, soft Viterbi, CRC and unpack checks) and yields
 * Frame objects, which Assembler chains into messages when they arrive one frame period apart at
 * nearly the same frequency.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Jtty {
    /**
     * Each symbol lasts SAMPLES_PER_SYMBOL samples at SAMPLE_RATE, so 8000 / 256 gives 31.25
     * symbols per second, and the tones are spaced by the same 31.25 Hz.
     */
    const val BAUD = 31.25
    const val TONE_HZ = 31.25
    private const val SAMPLE_RATE = 8000
    private const val SAMPLES_PER_SYMBOL = 256
    /**
     * Spectrogram hop is a quarter symbol, so one symbol spans four spectrogram rows, which is why
     * decode indexes rows as s + k * 4.
     */
    private const val STEP = 64

    /**
     * Holds 64 characters, so each one fits six bits of a free-text word; a character's position
     * is its code in text5 and unpack.
     */
    const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ +-./?!\"#$%,&*()_'=[]{}<>|:;"

    private val SYNC = intArrayOf(
        0, 2, 2, 3, 0, 0, 3, 2, 1, 3, 1, 2, 0
    )
    const val FRAME_SYMBOLS = 13 + 46
    /**
     * 59 * 256 / 8000 is about 1.888 s per frame, which Assembler uses to predict when the next
     * frame of a message arrives.
     */
    const val FRAME_S = FRAME_SYMBOLS * SAMPLES_PER_SYMBOL / SAMPLE_RATE.toDouble()
    private const val TONE_COUNT = 4
    /**
     * Equals 8000 Hz over the 2048-point FFT in decode, and BIN_STRIDE bins (8 × 3.90625) make up
     * the 31.25 Hz tone spacing.
     */
    private const val BIN_WIDTH_HZ = 3.90625
    private const val BIN_STRIDE = 8
    const val MAX_FRAMES = 16

    private const val CALL_CHARSET_SPACE_FIRST = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val ALNUM_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val SPACE_LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val GRID_LETTERS = "ABCDEFGHIJKLMNOPQR"
    private const val NTOK = 2_063_592L
    private const val MAX22 = 4_194_304L

    /**
     * Writes the lowest width base-36 digits of value, most significant first, and drops any
     * higher digits; 1295 with width 2 gives "ZZ".
     */
    private fun encodeBase36(value: Int, width: Int): String =
        StringBuilder().apply {
            var n = value
            repeat(width) { insert(0, ALNUM_CHARS[n % 36]); n /= 36 }
        }.toString()

    /**
     * Peels mixed-radix digits from the low end: three space-or-letter positions (base 27), one
     * digit (base 10), one alphanumeric (base 36) and a leading space-or-alphanumeric (base 37).
     * Values below NTOK + MAX22, or a leading quotient of 37 or more, give null; trim removes the
     * leading space used for short prefixes.
     */
    fun call28(n0: Long): String? {
        if (n0 < NTOK + MAX22) return null
        var n = n0 - NTOK - MAX22
        val c6 = (n % 27).toInt(); n /= 27
        val c5 = (n % 27).toInt(); n /= 27
        val c4 = (n % 27).toInt(); n /= 27
        val c3 = (n % 10).toInt(); n /= 10
        val c2 = (n % 36).toInt(); n /= 36
        if (n >= 37) return null
        return buildString {
            append(CALL_CHARSET_SPACE_FIRST[n.toInt()])
            append(ALNUM_CHARS[c2])
            append(('0'.code + c3).toChar())
            append(SPACE_LETTERS[c4]); append(SPACE_LETTERS[c5]); append(SPACE_LETTERS[c6])
        }.trim()
    }

    /**
     * Accepts up to six ASCII letters and digits whose digit sits second or third; a second-place
     * digit gets a leading space so the digit always lands in position three. For "K1ABC" this
     * gives " K1ABC" and (0 * 36 + 20) * 10 + 1 = 201, and the letters A, B, C in base 27 then
     * make 3957069, offset by NTOK + MAX22. Lowercase letters find no index and yield null, and
     * the result is kept only if call28 returns the exact input.
     */
    fun pack28(c0: String): Long? {
        var c = c0
        if (c.isEmpty() || c[0] == 'Q') return null
        if (!c.all { it.isLetterOrDigit() && it.code < 128 }) return null
        if (c.length < 3 || !c[2].isDigit()) {
            if (c.length < 2 || !c[1].isDigit()) return null
            c = " $c"
        }
        if (c.length > 6) return null
        c = c.padEnd(6)
        val i0 = CALL_CHARSET_SPACE_FIRST.indexOf(c[0])
        val i1 = ALNUM_CHARS.indexOf(c[1])
        val i2 = c[2] - '0'
        if (i0 < 0 || i1 < 0 || i2 !in 0..9) return null
        var n = ((i0.toLong() * 36 + i1) * 10 + i2)
        for (j in 3..5) { val k = SPACE_LETTERS.indexOf(c[j]); if (k < 0) return null; n = n * 27 + k }
        val m = NTOK + MAX22 + n
        return if (call28(m) == c0) m else null
    }

    private val PHR = listOf(
        "AGN?", "CALL?", "AGN CALL", "NR?", "AGN NR", "EXCH?", "STATE?", "SECTION?",
        "ZONE?", "GRID?", "RPRT?", "QSL TU", "TU", "QRZ?", "QSO B4", "WAIT", "NIL?", "OK?"
    )
    private val SEC = "AB AK AL AR AZ BC CO CT DE EB EMA ENY EPA EWA GA GTA IA ID IL IN KS KY LA LAX MAR MB MDC ME MI MN MO MS MT NC ND NE NFL NH NL NLI NM NNJ NNY NT NTX NV OH OK ONE ONN ONS OR ORG PAC PR QC RI SB SC SCV SD SDG SF SFL SJV SK SNJ STX SV TN UT VA VI VT WCF WI WMA WNY WPA WTX WV WWA WY DX PE NB".split(" ")

    /**
     * The low two bits choose the layout. 3 is five six-bit characters, flagged true so render
     * joins it without spaces. 0 and 1 put a call28 callsign into a frame chosen by bits 2–3, and
     * 2 is a structured word whose bits 2–4 pick a kind. Unrecognised combinations return null.
     */
    fun unpack(w: Long): Pair<String, Boolean>? {
        val t = (w and 3).toInt()
        if (t == 3) {
            val n = w shr 2
            // Character 0 comes from the highest six bits of the 30-bit field, the order text5
            // uses.
            val chars = CharArray(5) { CHARS[((n shr (6 * (4 - it))) and 63).toInt()] }
            return String(chars) to true
        }
        if (t == 0 || t == 1) {
            val inj = ((w shr 2) and 3).toInt()
            val cs = call28(w shr 4) ?: return null
            return when (t) {
                0 -> when (inj) {
                    0 -> "CQ $cs CQ"
                    1 -> cs
                    2 -> "TU $cs CQ"
                    else -> "$cs TU"
                }
                else -> when (inj) {
                    0 -> "$cs AGN?"
                    1 -> "TU NOW $cs"
                    else -> return null
                }
            } to false
        }
        val kind = ((w shr 2) and 7).toInt()
        // Bits above 5 split into a sub-type above bit 22 and a 22-bit value below it, and each
        // kind requires its unused low value bits to be zero.
        val n = w shr 5
        val sub = (n shr 22).toInt()
        val val24 = (n and 0x3FFFFF).toInt()
        when (kind) {
            0 -> {
                // The number sits above five zero bits. Sub-type nibble 0 pads it to three digits
                // and 1, 2 or 5 to two, while atoms uses 7, which leaves it unpadded; sub-type bit
                // 4 adds "599 ".
                if (sub and 0xF > 7 || val24 and 31 != 0) return null
                var v = (val24 shr 5).toString()
                when (sub and 0xF) { 0 -> v = v.padStart(3, '0'); 1, 2, 5 -> v = v.padStart(2, '0') }
                v = (if (sub shr 4 == 0) "" else "599 ") + v
                return v to false
            }
            1 -> {
                if (val24 and 31 != 0) return null
                val m = val24 shr 5
                // Bit 16 selects a three-character base-36 code from the low 16 bits; otherwise
                // the value must be below 36 * 36 = 1296 and gives two characters.
                val g = if ((m and 0x10000) != 0) encodeBase36(m and 0xFFFF, 3) else { if (m >= 1296) return null; encodeBase36(m, 2) }
                return ((if (sub shr 4 == 0) "" else "599 ") + g) to false
            }
            2 -> {
                // The section index plus one occupies the low 7 bits, the class letter the next 3
                // and the count the 6 above. An index field of zero becomes -1 and is rejected.
                val v25 = ((n shr 8) and 0x7FFFF).toInt()
                val sec = (v25 and 127) - 1
                val rest = v25 shr 7
                val c = rest and 7; val p = (rest shr 3) and 63
                if (sec !in SEC.indices || c > 5 || (n and 0xFF) != 0L) return null
                return ("${if (p == 0) 64 else p}${"ABCDEF"[c]} ${SEC[sec]}") to false
            }
            4 -> when (sub) {
                0 -> {
                    val idx = val24 shr 16
                    return if ((val24 and 0xFFFF) == 0 && idx < PHR.size) PHR[idx] to false else null
                }
                2, 3 -> {
                    if (val24 and 127 != 0) return null
                    val m = val24 shr 7
                    // m is (first letter * 18 + second letter) * 100 + two digits, so "FN42" is (5
                    // * 18 + 13) * 100 + 42 = 10342, decoded back as 10342 / 1800 = 5 and 103 % 18
                    // = 13.
                    if (m >= 18 * 18 * 100) return null
                    var s = if (sub == 3) "599 " else ""
                    s += GRID_LETTERS[m / 1800]; s += GRID_LETTERS[(m / 100) % 18]
                    val two = m % 100
                    s += "%02d".format(two)
                    return s to false
                }
            }
        }
        return null
    }

    /**
     * Free-text chunks are appended directly, so a chunk may end mid-word, while structured words
     * are set off by spaces and null or unreadable words become "...". The final trim and
     * whitespace collapse remove the doubled spaces this produces.
     */
    fun render(words: List<Long?>): String {
        val out = StringBuilder()
        for (x in words) {
            val r = if (x != null) unpack(x) else null
            if (r == null) { out.append(" ... ") }
            else if (r.second) { out.append(r.first) }
            else { if (out.isNotEmpty() && out.last() != ' ') out.append(' '); out.append(r.first).append(' ') }
        }
        return out.toString().replace('~', ' ').trim().replace(Regex("\\s+"), " ")
    }

    /**
     * Maps '~' to space and every character outside CHARS to '#', so pack always sees encodable
     * text with single spaces.
     */
    fun canon(s: String): String =
        s.uppercase().replace('~', ' ').map { if (it in CHARS) it else '#' }.joinToString("").trim().replace(Regex("\\s+"), " ")

    /**
     * Space-pads to five characters, packs each as six bits with the first highest, and sets the
     * low two bits to 3 to mark free text, which totals 32 bits.
     */
    private fun text5(s: String): Long {
        var a = 0L
        for (c in s.padEnd(5)) a = a * 64 + CHARS.indexOf(c)
        return (a shl 2) or 3
    }

    /**
     * Builds each structured encoding that might stand for span as a raw bit pattern. Only
     * patterns that unpack back to exactly span are kept, so a pattern whose fields do not
     * round-trip is dropped.
     */
    private fun atoms(span: String): List<Long> {
        val out = mutableListOf<Long>()
        fun call(t: Int, i: Int, c: String) { val n28 = pack28(c) ?: return; out.add((n28 shl 4) or (i.toLong() shl 2) or t.toLong()) }
        val w = span.split(" ")
        if (w.size == 3 && w[0] == "CQ" && w[2] == "CQ") call(0, 0, w[1])
        else if (w.size == 1) call(0, 1, w[0])
        else if (w.size == 3 && w[0] == "TU" && w[2] == "CQ") call(0, 2, w[1])
        else if (w.size == 2 && w[1] == "TU") call(0, 3, w[0])
        else if (w.size == 2 && w[1] == "AGN?") call(1, 0, w[0])
        else if (w.size == 3 && w[0] == "TU" && w[1] == "NOW") call(1, 1, w[2])
        // OR-ing in 16 or 2 sets type 2 and kind 4, with sub-type 0 and the phrase index at bit 16
        // of the value.
        PHR.indexOf(span).takeIf { it >= 0 }?.let { out.add((it.toLong() shl 16 shl 5) or 16 or 2) }
        Regex("^(599 )?([A-R])([A-R])(\\d\\d)$").find(span)?.let {
            val g = ((GRID_LETTERS.indexOf(it.groupValues[2][0]) * 18 + GRID_LETTERS.indexOf(it.groupValues[3][0])) * 100 + it.groupValues[4].toInt()).toLong()
            out.add(((((if (it.groupValues[1].isEmpty()) 2L else 3L) shl 22) or (g shl 7)) shl 5) or 16 or 2)
        }
        Regex("^(599 )?(0|[1-9]\\d{0,5})$").find(span)?.let {
            val n = it.groupValues[2].toLong()
            // Sub-type 7 (23 with "599 ") holds numbers below 2^17 = 131072, and larger matches
            // add nothing.
            if (n < (1 shl 17)) out.add((((7L or (if (it.groupValues[1].isEmpty()) 0L else 16L)) shl 22) or (n shl 5)) shl 5 or 2)
        }
        Regex("^(\\d{1,2})([A-F]) ([A-Z]{2,3})$").find(span)?.let {
            val n = it.groupValues[1].toInt(); val s = SEC.indexOf(it.groupValues[3])
            if (n in 1..32 && s >= 0) {
                // The count goes from bit 3 up with bit 6 also set, and the class index fills bits
                // 0–2. unpack masks the count to six bits, so the added 64 leaves the text
                // unchanged.
                val pf = "ABCDEF".indexOf(it.groupValues[2][0]).toLong() or ((n or 64).toLong() shl 3)
                out.add((((pf shl 7) or (s + 1).toLong()) shl 8 shl 5) or 8 or 2)
            }
        }
        Regex("^599 ([A-Z0-9]{2,3})$").find(span)?.let {
            val s = it.groupValues[1]
            if (s.any { c -> c in 'A'..'Z' }) {
                var n = 0L; for (c in s) n = n * 36 + ALNUM_CHARS.indexOf(c)
                if (s.length == 3) n = n or (1 shl 16).toLong()
                // 0x4C00000 puts sub-type 19 above the value, and with "or 4 or 2" unpack reads it
                // as kind 1 with a "599 " prefix.
                out.add((((0x4C00000L or (n shl 5)) shl 5)) or 4 or 2)
            }
        }
        return out.filter { unpack(it)?.first == span }
    }

    /**
     * Shortest-path dynamic programming over character positions: best[i] is the fewest words
     * covering the first i characters, and from/word record the last step for traceback. From each
     * reachable position a step is either a free-text chunk of up to five characters or a
     * structured atom of one to four whole words, which also consumes the following space. Text
     * that is empty or needs more than MAX_FRAMES words gives an empty list.
     */
    fun pack(msg: String): List<Long> {
        val s = canon(msg); val n = s.length
        if (n == 0) return emptyList()
        val best = IntArray(n + 1) { Int.MAX_VALUE }; val from = IntArray(n + 1); val word = LongArray(n + 1)
        best[0] = 0
        for (i in 0 until n) {
            if (best[i] == Int.MAX_VALUE) continue
            val j = minOf(n, i + 5); if (best[i] + 1 < best[j]) { best[j] = best[i] + 1; from[j] = i; word[j] = text5(s.substring(i, j)) }
            // Leading spaces are skipped so an atom can follow a free-text chunk that ended on a
            // space, and the boundary test stops atoms from starting inside a word.
            var st = i; while (st < n && s[st] == ' ') st++
            if (st < n && (st == 0 || s[st - 1] == ' ')) {
                var words = 0; var e = st + 1
                while (e <= n) {
                    if (e == n || s[e] == ' ') {
                        words++
                        if (words > 4) break
                        val a = atoms(s.substring(st, e))
                        // Only the first atoms candidate is used, and the step jumps past the
                        // separating space because render inserts one around structured words.
                        if (a.isNotEmpty()) { val e2 = if (e < n) e + 1 else e; if (best[i] + 1 < best[e2]) { best[e2] = best[i] + 1; from[e2] = i; word[e2] = a[0] } }
                    }
                    if (e == n) break
                    e++
                }
            }
        }
        if (best[n] > MAX_FRAMES) return emptyList()
        val out = mutableListOf<Long>(); var e = n
        // Walks from back to position 0, collecting words last to first, hence the reversal.
        while (e > 0) { out.add(word[e]); e = from[e] }
        return out.reversed()
    }

    /**
     * Shifts in k bits followed by 12 zeros and reduces by 0x80F whenever a one leaves the top of
     * the 12-bit register. dataTones and viterbi both pass k = 34, so their checks agree.
     */
    private fun crc12(bits: IntArray, k: Int): Int {
        var reg = 0
        for (i in 0 until k + 12) { val b = if (i < k) bits[i] else 0; val top = (reg shr 11) and 1; reg = ((reg shl 1) and 0xFFF) or b; if (top != 0) reg = reg xor 0x80F }
        return reg
    }

    private val GENERATOR_POLYS = intArrayOf(631, 869)

    private fun payloadBits(payload34: Long): IntArray {
        return IntArray(34) { ((payload34 shr (33 - it)) and 1L).toInt() }
    }

    /**
     * Appends the CRC to the 34 payload bits to make 46 information bits, then encodes them
     * tail-biting. For symbol t the register holds info bits t down to t−9, wrapping around the
     * end, so no flush bits are needed. The tone is b0 * 2 + (b0 xor b1), which maps bits 00, 01,
     * 11, 10 to tones 0, 1, 2, 3, so neighbouring tones differ in one bit.
     */
    private fun dataTones(payload34: Long): IntArray {
        val info = IntArray(46)
        val payloadBits = payloadBits(payload34)
        for (i in 0 until 34) info[i] = payloadBits[i]
        val crc = crc12(payloadBits, 34)
        for (i in 0 until 12) info[34 + i] = (crc shr (11 - i)) and 1
        val tones = IntArray(46) { t ->
            var reg = 0
            for (k in 0 until 10) reg = reg or (info[(t - k + 46) % 46] shl k)
            val b0 = Integer.bitCount(GENERATOR_POLYS[0] and reg) and 1
            val b1 = Integer.bitCount(GENERATOR_POLYS[1] and reg) and 1
            b0 * 2 + (b0 xor b1)
        }
        return tones
    }

    /**
     * Each word moves up two bits: bit 0 flags the last word and bit 1 stays zero, which viterbi
     * checks. A two-word message yields 118 tones, and text pack cannot encode gives null.
     */
    fun tones(message: String): IntArray? {
        val words = pack(message)
        if (words.isEmpty()) return null
        val out = IntArray(words.size * FRAME_SYMBOLS)
        for ((i, w) in words.withIndex()) {
            val p = (w shl 2) or (if (i == words.size - 1) 1L else 0L)
            System.arraycopy(SYNC, 0, out, i * FRAME_SYMBOLS, 13)
            System.arraycopy(dataTones(p), 0, out, i * FRAME_SYMBOLS + 13, 46)
        }
        return out
    }

    private fun erf(x0: Double): Double {
        val sg = if (x0 < 0) -1.0 else 1.0; val x = kotlin.math.abs(x0)
        val t = 1.0 / (1.0 + 0.3275911 * x)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * exp(-x * x)
        return sg * y
    }

    /**
     * The instantaneous frequency is f0 plus a deviation track times BAUD. Each tone adds a pulse
     * three symbols wide, built from two erf values, so frequency changes are smoothed. The first
     * and last tones are repeated one symbol past the ends so the edges are not pulled toward
     * zero. The phase accumulates without resetting, and at 8000 Hz the first and last 256 / 8 =
     * 32 samples get a raised-cosine fade.
     */
    fun modulate(tones: IntArray, f0: Double, fs: Int = 8000, amplitude: Double = 0.8): ShortArray {
        val sps = (fs / BAUD).roundToInt(); val nTones = tones.size; val n = nTones * sps
        val k = 2.0 * PI * sqrt(2.0 / ln(2.0)); val L = sps * 3
        val pulse = DoubleArray(L) { i -> val t = (i - sps * 1.5) / sps; 0.5 * (erf(k * (t + 0.5)) - erf(k * (t - 0.5))) }
        val dev = DoubleArray(n + sps * 2)
        // Pulse i is centred 1.5 symbols after i * sps, and reading dev at i + sps places each
        // tone's peak mid-symbol.
        for (i in -1..nTones) { val s = tones[i.coerceIn(0, nTones - 1)].toDouble(); for (m in pulse.indices) { val idx = i * sps + m; if (idx in dev.indices) dev[idx] += pulse[m] * s } }
        val out = ShortArray(n); var ph = 0.0; val ramp = sps / 8
        for (i in 0 until n) {
            ph += 2.0 * PI * (f0 + dev[i + sps] * BAUD) / fs; if (ph > 2 * PI) ph -= 2 * PI
            val env = when { i < ramp -> 0.5 * (1 - cos(PI * i / ramp)); i >= n - ramp -> 0.5 * (1 - cos(PI * (n - 1 - i) / ramp)); else -> 1.0 }
            out[i] = (sin(ph) * amplitude * env * 32767).roundToInt().toShort()
        }
        return out
    }

    /**
     * Resamples to 8000 Hz and builds power spectra from 256-sample windows every 64 samples,
     * zero-padded to 2048 points. Every start row and base bin is scored against SYNC, the best
     * candidates are spread apart, and each is retried at neighbouring offsets until Viterbi, CRC
     * and a hard tone check pass. tSec counts from the buffer start, and freqHz is tone 0.
     */
    fun decode(audio: ShortArray, fsIn: Int, fMin: Double = 200.0, fMax: Double = 3000.0, maxCand: Int = 60): List<Frame> {
        val x = Ft8.resample(audio, fsIn, SAMPLE_RATE)
        val NFFT = 2048; val nFrames = (x.size - SAMPLES_PER_SYMBOL) / STEP + 1
        if (nFrames < FRAME_SYMBOLS * 4) return emptyList()
        // Leaves room for three tone strides above fMax so every tone of a signal near fMax stays
        // in range.
        val binLo = (fMin / BIN_WIDTH_HZ).toInt(); val binHi = minOf(NFFT / 2 - 1, (fMax / BIN_WIDTH_HZ).toInt() + BIN_STRIDE * 3 + 2)
        val nb = binHi - binLo
        val pw = Array(nFrames) { FloatArray(nb) }; val re = DoubleArray(NFFT); val im = DoubleArray(NFFT)
        for (f in 0 until nFrames) {
            re.fill(0.0); im.fill(0.0); for (i in 0 until SAMPLES_PER_SYMBOL) re[i] = x[f * STEP + i].toDouble()
            Ft8.fft(re, im); for (b in 0 until nb) { val k = b + binLo; pw[f][b] = (re[k] * re[k] + im[k] * im[k]).toFloat() }
        }
        // Each bin's median over time serves as its noise level, and the median of those serves as
        // one global level for SNR.
        val med = FloatArray(nb) { b -> FloatArray(nFrames) { pw[it][b] }.also { it.sort() }[nFrames / 2].coerceAtLeast(1e-9f) }
        val global = med.copyOf().also { it.sort() }[nb / 2].coerceAtLeast(1e-9f)
        val db = Array(nFrames) { FloatArray(nb) }
        for (f in 0 until nFrames) for (b in 0 until nb) db[f][b] = (10.0 * Math.log10(pw[f][b] / med[b] + 1e-9)).toFloat()
        val pn = Array(nFrames) { FloatArray(nb) }
        for (f in 0 until nFrames) for (b in 0 until nb) pn[f][b] = (pw[f][b] / med[b]) / 1.4427f
        class Candidate(val score: Double, val s: Int, val b: Int)
        val cands = ArrayList<Candidate>()
        // This is the last start row whose 59 symbols, at four rows each, fit in the spectrogram.
        val sMax = nFrames - FRAME_SYMBOLS * SAMPLES_PER_SYMBOL / STEP
        for (b in 0 until nb - BIN_STRIDE * 3) {
            for (s in 0..sMax) {
                var sc = 0.0
                for (k in 0 until 13) {
                    val row = db[s + k * 4]; val want = SYNC[k]
                    var others = 0.0
                    for (t in 0 until 4) if (t != want) others += row[t * BIN_STRIDE + b]
                    // Each sync symbol adds the dB of its expected tone minus the mean of the
                    // other three, and the 13-symbol average must exceed SYNC_MIN.
                    sc += row[want * BIN_STRIDE + b] - others / (TONE_COUNT - 1)
                }
                val per = sc / 13.0
                if (per > SYNC_MIN) cands.add(Candidate(per, s, b))
            }
        }
        cands.sortByDescending { it.score }
        val picked = ArrayList<Candidate>()
        // Greedy suppression in score order drops candidates within 8 rows (two symbols) and 3
        // bins of one already picked, keeping at most maxCand.
        for (c in cands) { if (picked.size >= maxCand) break; if (picked.none { kotlin.math.abs(it.s - c.s) <= 2 * 4 && kotlin.math.abs(it.b - c.b) <= 3 }) picked.add(c) }
        val out = ArrayList<Frame>()
        for (c in picked) {
            var best: Frame? = null
            outer@ for (ds in intArrayOf(0, -1, 1)) for (db2 in intArrayOf(0, -1, 1)) {
                val s = c.s + ds; val b = c.b + db2
                if (s < 0 || s > sMax || b < 0 || b + BIN_STRIDE * 3 >= nb) continue
                val llr = logLikelihoods(pn, s, b)
                val w = viterbi(llr) ?: continue
                val tones = dataTones(w)
                var match = 0; var err = 0
                for (k in 0 until FRAME_SYMBOLS) {
                    val row = db[s + k * 4]; var bt = 0; for (t in 1 until 4) if (row[t * BIN_STRIDE + b] > row[b + bt * BIN_STRIDE]) bt = t
                    if (k < 13) { if (bt == SYNC[k]) match++ } else { if (bt != tones[k - 13]) err++ }
                }
                // At least 8 of 13 sync tones must match, and the data tones that differ from the
                // re-encoded word may number at most MAX_SYMERR.
                if (match < 8 || err > MAX_SYMERR || match - err < -2) continue
                var sig = 0.0
                for (k in 0 until 46) sig += pw[s + (k + 13) * 4][b + tones[k] * BIN_STRIDE]; sig /= 46.0
                // Compares the decoded tones' mean power with the global noise, subtracts a fixed
                // 10·log10(80) ≈ 19 dB, then rounds and clamps to −30..40.
                val snr = (10.0 * log10(maxOf(1e-9, (sig - global) / global)) - 10.0 * log10(TONE_COUNT * 20.0)).roundToInt().coerceIn(-30, 40)
                best = Frame(s * STEP.toDouble() / SAMPLE_RATE, (binLo + b) * BIN_WIDTH_HZ, snr, w shr 2, (w and 1) != 0L)
                break@outer
            }
            if (best != null) {
                val f = best
                // A repeat of the same word within 0.3 s and 40 Hz is kept once.
                if (out.none { kotlin.math.abs(it.tSec - f.tSec) < 0.3 && kotlin.math.abs(it.freqHz - f.freqHz) < 40.0 && it.word == f.word }) out.add(f)
            }
        }
        return out.sortedBy { it.tSec }
    }

    /**
     * Exact log(e^a + e^b), computed around the larger argument so exp cannot overflow.
     */
    private fun logSumExp(a: Double, b: Double): Double { val m = maxOf(a, b); return m + ln(1.0 + exp(-kotlin.math.abs(a - b))) }

    /**
     * The first coded bit compares tones 0,1 against 2,3 and the second compares 0,3 against 1,2,
     * matching the Gray mapping in dataTones, and a positive value favours a zero bit. All 92
     * values are then rescaled to a root mean square of LLR_SCALE.
     */
    private fun logLikelihoods(pn: Array<FloatArray>, s: Int, b: Int): DoubleArray {
        val l = DoubleArray(CODEWORD_BITS)
        for (k in 0 until 46) {
            val row = pn[s + (k + 13) * 4]
            val p = DoubleArray(4) { METRIC_C * row[b + it * BIN_STRIDE] }
            l[k * 2 + 0] = logSumExp(p[0], p[1]) - logSumExp(p[2], p[3])
            l[k * 2 + 1] = logSumExp(p[0], p[3]) - logSumExp(p[1], p[2])
        }
        var v = 0.0; for (z in l) v += z * z; v /= CODEWORD_BITS
        val sc = LLR_SCALE / kotlin.math.sqrt(maxOf(v, 1e-9)); for (i in l.indices) l[i] *= sc
        return l
    }

    /**
     * Each of the 512 states holds the last nine information bits. All states start at metric zero
     * because the start of a tail-biting code is unknown. A branch adds an LLR when the expected
     * coded bit is zero and subtracts it when one. Traceback is tried from the four best end
     * states, and the first passing the CRC with bit 1 clear and a nonzero, unpackable word is
     * returned as the 34-bit payload.
     */
    private fun viterbi(llr: DoubleArray): Long? {
        val ns = 512; val laps = 3; val steps = laps * 46
        var m = DoubleArray(ns); var m2 = DoubleArray(ns)
        val bp = Array(steps) { ShortArray(ns) }
        // Bit 1 of each entry is the first generator's parity and bit 0 the second's, the same
        // order dataTones uses.
        val om = Array(2) { bit -> IntArray(ns) { s -> val reg = (s shl 1) or bit; ((Integer.bitCount(GENERATOR_POLYS[0] and reg) and 1) shl 1) or (Integer.bitCount(reg and GENERATOR_POLYS[1]) and 1) } }
        for (i in 0 until steps) {
            m2.fill(-1e18); val k = i % 46; val l0 = llr[k * 2]; val l1 = llr[k * 2 + 1]
            for (s in 0 until ns) {
                val base = m[s]; for (bit in 0 until 2) { val o = om[bit][s]
                    val b0 = if ((o and 2) != 0) -l0 else l0; val b1 = if ((o and 1) != 0) -l1 else l1
                    val bm = b0 + b1; val ns2 = ((s shl 1) or bit) and 511; val mm = base + bm
                    if (mm > m2[ns2]) { m2[ns2] = mm; bp[i][ns2] = s.toShort() } } }
            val tmp = m; m = m2; m2 = tmp
        }
        val starts = (0 until ns).sortedByDescending { m[it] }.take(4)
        for (e in starts) {
            val bits = IntArray(steps); var s = e
            for (i in steps - 1 downTo 0) { bits[i] = s and 1; s = bp[i][s].toInt() }
            // The trellis is run over three laps of the tail-biting code; the middle lap is taken as the result.
            val info = IntArray(46) { bits[it + 46] }
            var r = 0L; for (i in 0 until 34) r = (r shl 1) or info[i].toLong()
            var c = 0; for (i in 0 until 12) c = (c shl 1) or info[34 + i]
            if (c == crc12(info, 34) && ((r shr 1) and 1L) == 0L && (r shr 2) != 0L && unpack(r shr 2) != null) return r
        }
        return null
    }

    /**
     * Holds a start time from the buffer start, tone-0 frequency, SNR in dB, the word and the
     * end-of-message flag; text is empty when unpack fails.
     */
    class Frame(val tSec: Double, val freqHz: Double, val snrDb: Int, val word: Long, val eom: Boolean) {
        val text: String get() = unpack(word)?.first ?: ""
    }

    class Assembler {
        /**
         * t0 is the first frame time, lastT and freq follow the latest frame, words holds null for
         * each missed frame, and snr keeps the best frame SNR.
         */
        class Msg(val t0: Double, var freq: Double, var lastT: Double, val words: ArrayList<Long?>, var done: Boolean, var snr: Int) {
            val text: String get() = render(words)
        }
        val active = ArrayList<Msg>()
        private val seen = ArrayList<Frame>()

        /**
         * Returns the changed messages in first-change order. tSec values from separate calls are
         * compared directly, so they must share one time origin.
         */
        fun add(frames: List<Frame>): List<Msg> {
            val changed = LinkedHashSet<Msg>()
            for (f in frames.sortedBy { it.tSec }) {
                // A frame is a duplicate if one of the last 200 was within 0.15 s and 12 Hz, or
                // carried the same word within 0.3 s and 40 Hz.
                val dup = seen.any {
                    (kotlin.math.abs(it.tSec - f.tSec) < 0.15 && kotlin.math.abs(it.freqHz - f.freqHz) < 12.0) ||
                    (it.word == f.word && kotlin.math.abs(it.tSec - f.tSec) < 0.3 && kotlin.math.abs(it.freqHz - f.freqHz) < 40.0)
                }
                if (dup) continue
                seen.add(f); if (seen.size > 200) seen.removeAt(0)
                var m: Msg? = null; var gap = 0
                // A frame joins an open message when it arrives n = 1..3 frame periods after lastT
                // within 0.12 s, with the frequency tolerance widening 3 Hz per skipped frame.
                // With lastT 10.0, a frame at 13.80 matches n = 2 (13.776), and one null is
                // inserted.
                outer@ for (a in active) if (!a.done) for (n in 1..3) {
                    if (kotlin.math.abs(f.tSec - (a.lastT + n * FRAME_S)) < 0.12 && kotlin.math.abs(f.freqHz - a.freq) < 10 + 3 * (n - 1)) { m = a; gap = n - 1; break@outer }
                }
                val msg = m ?: Msg(f.tSec, f.freqHz, f.tSec, ArrayList(), false, f.snrDb).also { active.add(it) }
                repeat(gap) { msg.words.add(null) }
                msg.words.add(f.word); msg.lastT = f.tSec
                msg.freq = f.freqHz
                msg.snr = maxOf(msg.snr, f.snrDb)
                // Closed messages are not extended again but stay in active until expire.
                if (f.eom || msg.words.size >= MAX_FRAMES) msg.done = true
                changed.add(msg)
            }
            if (active.size > 30) active.subList(0, active.size - 30).clear()
            return changed.toList()
        }
        /**
         * Drops closed messages and those silent for four frame periods, about 7.55 s after lastT.
         */
        fun expire(now: Double) { active.removeAll { it.done || now - it.lastT > FRAME_S * 4 } }
    }

    private const val CODEWORD_BITS = 46 * 2
    /**
     * Shared mutable tuning read on each call: SYNC_MIN and MAX_SYMERR by decode, and METRIC_C and
     * LLR_SCALE by logLikelihoods.
     */
    @JvmStatic var SYNC_MIN = 3.0; @JvmStatic var LLR_SCALE = 2.0; @JvmStatic var MAX_SYMERR = 16; @JvmStatic var METRIC_C = 1.0
}

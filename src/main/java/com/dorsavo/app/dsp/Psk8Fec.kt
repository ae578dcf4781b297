/*
 * Converts text to 8-PSK audio with a convolutional code, and decodes such audio back to text. On
 * transmit, infoBits builds a bit string from leading zeros, a NUL code, one code per character
 * and trailing NULs. modulate runs those bits through a k-bit shift register to get two parity
 * bits, delays the first through a circular line and packs the coded bits into three-bit symbols
 * for Psk8. On receive, Demodulator turns each symbol phase into three soft bits and feeds Path
 * objects, each with its own Viterbi Decoder whose output is split into codes. A signal gate and
 * the decoder cost decide when a path is synced and may emit characters.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * psk8fec — 8-PSK with convolutional FEC, a delay-line interleaver and
 * soft-decision Viterbi decoding. The available modes are listed in [MODES];
 * punctured modes send only 3 of every 4 coded bits.
 *
 * Implementation notes:
 *  - Tone generation/detection is shared with [Psk8].
 *  - Each symbol carries 3 coded bits, mapped through [ANGLE] to a phase step.
 *  - Interleaver: the first coded bit of each pair passes through a delay line
 *    of `depth` cells.
 *  - Viterbi: 2^(K-1) states, soft branch metrics from the symbol phase,
 *    metrics normalized each step, bounded traceback.
 */
class Psk8Fec(val mode: Mode, val sampleRate: Int = 8000, centerHz: Double = 1500.0) {

    /**
     * k is the shift-register width, and p1/p2 are masks ANDed with that register to form the two
     * parity bits. depth sizes both delay lines and must be at least 1 because of the modulo step.
     */
    class Mode(val name: String, val baud: Int, val k: Int,
               val p1: Int, val p2: Int, val punct: Boolean, val depth: Int,
               val flush: Int,   // NUL codes appended after the text
               val dcd: Int)     // leading zero bits; dcd/2 preamble symbols

    /**
     * All tone work goes through this one Psk8, so setting centerHz retunes transmit and receive
     * together.
     */
    private val psk = Psk8(mode.baud, sampleRate, centerHz)
    var centerHz: Double
        get() = psk.centerHz
        set(v) { psk.centerHz = v }

    val name: String get() = mode.name

    /**
     * Q is the soft-bit midpoint: soft values run 0..2Q, where 0 means a confident 0 bit and 16
     * means a confident 1 bit.
     */
    private val Q = 8

    private fun infoBits(text: String) = buildString {
        // Non-punctured modes get three quarters of dcd, e.g. dcd 128 gives 96 leading zeros.
        repeat(if (mode.punct) mode.dcd else mode.dcd * 3 / 4) { append('0') } // leading zero bits
        // Characters with no code fall back to CODE[63]; each code is a '0'/'1' string, turned
        // into ints by it - '0'.
        append(NUL); for (c in text) append(Psk8.CODE[c.code] ?: Psk8.CODE[63])
        repeat(mode.flush) { append(NUL) }   // trailing NUL codes
    }.map { it - '0' }.toIntArray()

    private fun pre() = mode.dcd / 2   // preamble length in symbols
    fun airtime(text: String): Double {
        val b = infoBits(text).size
        // Punctured modes carry 2 info bits per symbol, so this is ceil(b/2); otherwise 2b coded
        // bits at 3 per symbol gives ceil(2b/3), e.g. b=100 needs 67 symbols.
        val bits = if (mode.punct) (b + 1) / 2 else (b * 2 + 2) / 3
        // The result is in seconds, e.g. 64 preamble + 67 data + 2 = 133 symbols at 125 baud is
        // about 1.064 s.
        return (pre() + bits + 2) / mode.baud.toDouble()
    }

    /** Convolutionally encode, interleave and map the text to 8-PSK audio samples. */
    fun modulate(text: String, amplitude: Double = 0.7): ShortArray {
        val u = infoBits(text)
        // The mask keeps the newest k input bits, with the newest at bit 0.
        val mask = (1 shl mode.k) - 1
        var sr = 0
        // delay-line interleaver: the first coded bit of each pair is delayed
        // by `depth` input bits
        val dl = IntArray(mode.depth); var dp = 0
        val coded = ArrayList<Int>(u.size * 2)
        for (b in u) {
            sr = ((sr shl 1) or b) and mask
            val r1 = parity(mode.p1 and sr)
            val r2 = parity(mode.p2 and sr)
            // The cell is read before it is overwritten, so d is the r1 from depth bits earlier;
            // the first depth outputs are the array's initial zeros.
            val d = dl[dp]; dl[dp] = r1; dp = (dp + 1) % mode.depth
            coded.add(d); coded.add(r2)
        }
        // symbols: preamble of pre() reference steps
        val steps = ArrayList<Int>()
        repeat(pre()) { steps.add(4) }   // null symbol = ref step
        if (mode.punct) {
            // Each group of 4 coded bits is d, r2, d, r2, and the last r2 is dropped; the receiver
            // mirrors this by feeding an erasure in its place.
            while (coded.size % 4 != 0) coded.add(0)
            // each symbol: 4 coded bits → first 3 used
            var i = 0
            while (i < coded.size) {
                steps.add(modulateSym(coded[i], coded[i + 1], coded[i + 2]))
                i += 4
            }
        } else {
            // Without puncturing, symbols take three bits in a row, so coded pairs straddle symbol
            // edges; this is why the receiver tries two alignments.
            while (coded.size % 3 != 0) coded.add(0)
            var i = 0
            while (i < coded.size) {
                steps.add(modulateSym(coded[i], coded[i + 1], coded[i + 2]))
                i += 3
            }
        }
        return psk.modulateSteps(steps, amplitude)
    }

    private fun modulateSym(b0: Int, b1: Int, b2: Int): Int {
        // b0 is the low bit; e.g. bits 1,1,0 give index 3, ANGLE 2, and step 6 after negation,
        // which the receiver undoes with phi = -th.
        val gray = b0 or (b1 shl 1) or (b2 shl 2)
        return Math.floorMod(-ANGLE[gray], 8)
    }

    /** Soft-decision Viterbi decoder with bounded traceback. */
    private inner class Decoder(private val onBit: (Int) -> Unit) {
        /**
         * One state per k-1 bit history, e.g. k=16 gives 32768 states held in 512 survivor words.
         */
        val S = 1 shl (mode.k - 1)
        /**
         * The encoder register starts at zero, so state 0 starts with a far lower metric than the
         * others.
         */
        private var m = IntArray(S) { if (it == 0) 0 else 1 shl 20 }
        private var m2 = IntArray(S)
        private val tb = maxOf(mode.k * 5, 64)
        private val words = (S + 63) / 64
        /**
         * This is a ring of tb bitsets. Each bit records whether state ns was reached from
         * predecessor p1 (1) or p0 (0).
         */
        private val surv = Array(tb) { LongArray(words) }
        private var sp = 0; private var steps = 0L
        /** Smoothed best path metric per step.
         *  0 = perfect match; grows with noise */
        var cost = 0.0
        // precompute expected coded bits for each (state, input)
        private val out0 = ByteArray(S * 2)  // out0[s*2+b] = expected y1
        private val out1 = ByteArray(S * 2)
        init {
            for (ns in 0 until S) for (b in 0 until 2) {
                // b is the oldest register bit, which is what tells predecessors p0 and p1 apart
                // in step. ns supplies the newer k-1 bits with the newest at bit 0, matching the
                // encoder's sr layout.
                val reg = (b shl (mode.k - 1)) or ns
                out0[ns * 2 + b] = parity(mode.p1 and reg).toByte()
                out1[ns * 2 + b] = parity(mode.p2 and reg).toByte()
            }
        }
        /**
         * a and b are soft bits in 0..2Q, or negative for an erasure.
         */
        fun step(a: Int, b: Int) {
            val sv = surv[sp]; sv.fill(0)
            var best = Int.MAX_VALUE
            for (ns in 0 until S) {
                val p0 = ns ushr 1; val p1 = (S ushr 1) or p0
                // soft branch metric: distance to ideal soft bit; negative = erasure, adds nothing
                var c0 = m[p0]; var c1 = m[p1]
                // The metric adds a when 0 is expected and 2Q-a when 1 is expected, e.g. a=3 costs
                // 3 or 13.
                if (a >= 0) { c0 += if (out0[ns*2].toInt()==0) a else Q*2-a; c1 += if (out0[ns*2+1].toInt()==0) a else Q*2-a }
                if (b >= 0) { c0 += if (out1[ns*2].toInt()==0) b else Q*2-b; c1 += if (out1[ns*2+1].toInt()==0) b else Q*2-b }
                val v: Int
                // Ties go to p0.
                if (c1 < c0) { v = c1; sv[ns ushr 6] = sv[ns ushr 6] or (1L shl (ns and 63)) }
                else v = c0
                m2[ns] = v; if (v < best) best = v
            }
            // After this the best metric is always 0, so values stay small and indexOfFirst always
            // finds the best state.
            for (i in 0 until S) m2[i] -= best
            val t = m; m = m2; m2 = t
            // best, taken before normalizing, is this step's growth of the best path; the average
            // weights each step by 0.02.
            cost = cost * 0.98 + best * 0.02
            steps++
            val s = m.indexOfFirst { it == 0 }
            // Bits are emitted only after tb steps, so output lags input by about tb symbols'
            // worth of pairs.
            if (steps >= tb) {
                var path = sp; var st = s; repeat(tb - 1) {
                    val bb = ((surv[path][st ushr 6] ushr (st and 63)) and 1L).toInt()
                    // trace back to get u_t = input bit leading into 'st'
                    val ps = (st ushr 1) or (bb shl (mode.k - 2))
                    st = ps; path = (path - 1 + tb) % tb
                }
                // After tb-1 steps back, the state's low bit is the input bit decided that many
                // steps ago.
                onBit(st and 1)
            }
            // The column written on the next call is the oldest one, which the traceback just used
            // last.
            sp = (sp + 1) % tb
        }
    }

    /** Demodulates audio and reports decoded text through [onText]. */
    inner class Demodulator(private val onText: (String) -> Unit) {
        /**
         * In punctured modes there is only one path, so cur stays 0.
         */
        private var cur = 0  // index of the path whose text is emitted

        // Signal quality gate: EWMA of cos(8θ), combined with the PLL lock of [Psk8].
        private var fast = 0.0
        private var lowRun = 0                // consecutive symbols with fast below FAST_MIN
        private inner class Path {
            /**
             * Starting at -1 makes the first depth delayed bits erasures, which add no metric.
             */
            val dl = IntArray(mode.depth) { -1 }   // -1 = erasure
            var dp = 0
            val reg = StringBuilder()
            /**
             * It starts high so that the first unknown code is not treated as a recent repeat.
             */
            var sinceBad = 99   // characters since the last unknown code
            val chars = StringBuilder()
            var synced = false
            val dec = Decoder { varicode(it) }
            /** deinterleave: the second bit is delayed by depth, then both feed the Viterbi */
            fun pair(c0: Int, c1: Int) {
                // The encoder delayed the first bit of each pair. Delaying c1 here by the same
                // depth lines c0 and the stored c1 up on the same info bit.
                val p1 = dl[dp]; dl[dp] = c1; dp = (dp + 1) % mode.depth
                dec.step(c0, p1)
            }
            private fun varicode(bit: Int) {
                reg.append(if (bit == 1) '1' else '0')
                val L = reg.length
                // A code ends at "00" followed by the next code's leading '1'. Until then the
                // register is trimmed to its last 3 bits once it passes 32.
                if (L < 3 || reg[L-1] != '1' || reg[L-2] != '0' || reg[L-3] != '0') {
                    if (L > 32) reg.delete(0, L - 3); return
                }
                // For example, reg "1011001" gives the body "101100".
                val body = reg.substring(0, L - 1).trimStart('0')
                val ch = DECODE[body]
                if (dec.cost > MAX_COST) synced = false
                // an unknown code drops sync unless a signal is present and the
                // previous unknown code was at least 6 characters ago
                sinceBad++
                if (ch == null) { if (!signal || sinceBad < 6) { synced = false }; sinceBad = 0 }
                // A NUL code with low cost while a signal is present sets sync, and that NUL
                // itself is not appended.
                if (ch != null && ch == 0 && dec.cost <= SYNC_COST && signal) { synced = true }
                else if (ch != null && ch != 0 && synced) chars.append(ch.toChar())
                // The final '1' is kept as the start of the next code.
                reg.setLength(0); reg.append('1')
            }
        }

        /**
         * Punctured symbols hold whole pairs, so one alignment is enough; otherwise each of the
         * two pair alignments gets its own path.
         */
        private val paths: Array<Path> =
            if (mode.punct) arrayOf(Path()) else arrayOf(Path(), Path())
        /**
         * nb counts the soft bits fed so far, and prev holds the previous one so that pairs can be
         * formed.
         */
        private var nb = 0L
        private var prev = -1

        fun process(pcm: ShortArray, len: Int = pcm.size) {
            // The Psk8 demodulator's symbol callback drives symbol(), which fills each path's
            // chars.
            pskDemod.process(pcm, len)
            // flush the current path's chars; the other path's are discarded
            val cp = paths[cur]
            if (cp.chars.isNotEmpty()) { onText(cp.chars.toString()); cp.chars.setLength(0) }
            // Clearing the inactive path means that switching cur never releases text that path
            // gathered earlier.
            for (p in paths) if (p !== cp) p.chars.setLength(0)
        }

        /**
         * The first callback is unused; the second gives each symbol's phase th and the PLL lock.
         */
        private val pskDemod = psk.Demodulator({}, { th, lock ->
            // fast: EWMA of cos(8θ), close to 1 on clean 8-PSK
            fast = fast * 0.96 + cos(8 * th) * 0.04
            lowRun = if (fast < FAST_MIN) lowRun + 1 else 0
            // weak PLL lock or fast low for more than 24 symbols → drop sync
            if (lock < LOCK_MIN || lowRun > 24) { for (p in paths) p.synced = false }
            // signal is read by varicode on the paths.
            signal = lock >= LOCK_MIN && fast > 0.25
            symbol(th)
        })

        private fun symbol(th: Double) {
            val phi = -th
            val soft = IntArray(3)
            // squared phase distance to each of the 8 constellation points
            val dist = DoubleArray(8) { i ->
                var dd = phi - ANGLE[i] * PI / 4
                // This wraps the difference into [-π, π] so that distances across the 0/2π seam
                // stay short.
                while (dd > PI) dd -= 2 * PI; while (dd < -PI) dd += 2 * PI
                dd * dd
            }
            // soft bit: Q ± scaled difference between the nearest 0-point and
            // nearest 1-point, clamped to 0..2Q; 0.15421256876702122 = (π/8)²
            for (bb in 0 until 3) {
                var m0 = 1e9; var m1 = 1e9
                for (i in 0 until 8) if (((i shr bb) and 1) == 0) m0 = minOf(m0, dist[i]) else m1 = minOf(m1, dist[i])
                // A phase midway between a 0-point and a 1-point gives Q. A phase on a 0-point
                // whose nearest 1-point is π/4 away gives 8 - 32, clamped to 0.
                soft[bb] = (Q + ((m0 - m1) / 0.15421256876702122 * Q).roundToInt()).coerceIn(0, Q * 2)
            }
            if (mode.punct) {
                val x = paths[0]
                // The pairs (s0,s1) and (s2, erasure) mirror the transmit groups, whose fourth bit
                // was dropped.
                x.pair(soft[0], soft[1]); x.pair(soft[2], -1)
            } else {
                // feed coded-bit pairs at both alignments; keep the path with the
                // lower Viterbi cost
                for (x in soft) {
                    // Path 0 gets pairs that start at even soft-bit positions and path 1 those
                    // that start at odd ones. The very first bit only becomes prev.
                    if (nb % 2 == 1L) paths[0].pair(prev, x)
                    else if (nb > 0L) paths[1].pair(prev, x)
                    prev = x; nb++
                }
                val c0 = paths[0].dec.cost; val c1 = paths[1].dec.cost
                // cur changes only when the costs differ by more than 0.5, so near-equal costs
                // keep the current path.
                if (abs(c0 - c1) > 0.5) cur = if (c0 < c1) 0 else 1
            }
        }
    }

    companion object {
        /**
         * The generator masks are written in octal.
         */
        private val K16A = Integer.parseInt("152711", 8)
        private val K16B = Integer.parseInt("126723", 8)
        private val K13A = Integer.parseInt("16461", 8)
        private val K13B = Integer.parseInt("12767", 8)
        /**
         * The arguments are name, baud, k, p1, p2, punct, depth, flush and dcd.
         */
        val MODES = listOf(
            Mode("8PSK125F",  125,16, K16A, K16B, false, 384, 55, 128),
            Mode("8PSK125FL", 125,13, K13A, K13B, false, 384, 55, 128),
            Mode("8PSK250F",  250,16, K16A, K16B, false, 512, 65, 256),
            Mode("8PSK250FL", 250,13, K13A, K13B, false, 512, 65, 256),
            Mode("8PSK500F",  500,13, K13A, K13B, true, 640, 80, 512),
            Mode("8PSK1000F",1000, 7, 109,79, true,  512,120, 1024)
        )
        /**
         * Matching ignores case and surrounding spaces, and returns null when no mode matches.
         */
        fun byName(n: String): Mode? = MODES.find { it.name.equals(n.trim(), true) }
        /** 3-bit (a0,a1,a2) → phase step in units of π/4 */
        private val ANGLE = intArrayOf(0, 1, 3, 2, 7, 6, 4, 5)
        // preamble uses step 4
        private val NUL = Psk8.CODE[0]!!
        /**
         * This inverts CODE so that received bit strings map back to character codes.
         */
        private val DECODE = Psk8.CODE.entries.associate { (k,v) -> v to k }
        /**
         * The result is 1 when x has an odd number of set bits.
         */
        private fun parity(x: Int): Int = Integer.bitCount(x) and 1
    }

    /**
     * signal is written by the demodulator callback and read during varicode decoding.
     */
    @Volatile
    private var signal = false

    // Decoder and signal-gate thresholds.
    var MAX_COST = 4.0
    /**
     * SYNC_COST gates gaining sync on a NUL, and MAX_COST drops sync at each decoded code.
     */
    var SYNC_COST = 2.0
    /**
     * LOCK_MIN applies to the PLL lock; FAST_MIN is the level that lowRun counts against.
     */
    var LOCK_MIN = 0.15; var FAST_MIN = 0.10
}

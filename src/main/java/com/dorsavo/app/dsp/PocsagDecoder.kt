/*
 * Turns 16-bit PCM samples into POCSAG pages. Every sample passed to process goes through fifteen
 * Branch front-ends (three baud rates times five restore time constants). Each Branch recovers
 * bits with a phase accumulator and feeds two Framers, one per polarity. A Framer that locks onto
 * sync collects sixteen codewords and submits them to the Combiner shared by all branches of that
 * baud and polarity. The Combiner votes per codeword position, rebuilds address and message bits,
 * and hands finished pages to emit, which drops empty pages and repeats. The shared counter t is
 * the only clock, so every window is measured in samples.
 */
package com.dorsavo.app.dsp

import kotlin.math.exp

/**
 * POCSAG decoder running several baud rates and timing-restore branches in
 * parallel, combining the decoded batches by per-codeword voting.
 */
class PocsagDecoder(
    private val sampleRate: Int = 8000,
    private val onPage: (Pocsag.Page) -> Unit
) {
    /**
     * Combiner grouping, tick timeouts and emit's repeat window all compare against this counter.
     */
    private var t = 0L                    // global sample counter

    private val restoreTausMs = listOf(0.0, 0.25, 0.5, 1.0, 2.0)
    private val combiners = HashMap<String, Combiner>()
    /**
     * 3 baud rates times 5 taus gives 15 branches, and all five branches of one baud share the
     * same two combiners.
     */
    private val branches: List<Branch> = buildList {
        for (baud in listOf(512, 1200, 2400)) {
            val cn = Combiner(baud, false)
            val ci = Combiner(baud, true)
            combiners["$baud/n"] = cn; combiners["$baud/i"] = ci
            for (tau in restoreTausMs) add(Branch(baud, tau, cn, ci))
        }
    }

    /**
     * Maps an address|function|text key to the sample time it was last seen; insertion order
     * decides eviction.
     */
    private val recent = LinkedHashMap<String, Long>()

    /**
     * One demodulation branch: front-end → PLL samples → framer.
     */
    private inner class Branch(baud: Int, tauMs: Double, cn: Combiner, ci: Combiner) {
        // Inverse of tau in samples. For example, 0.5 ms at 8000 Hz is 4 samples, so k = 0.25; tau
        // 0 disables the integrator term.
        private val k = if (tauMs > 0) 1.0 / (0.001 * tauMs * sampleRate) else 0.0
        private val lpA = exp(-2 * Math.PI * baud / sampleRate)
        // Fraction of a 2^32 phase cycle per sample. At 1200 baud and 8000 Hz the step is
        // 644245094, about 6.67 samples per bit.
        private val step = (baud * 4294967296L / sampleRate).toInt()
        private var acc = 0.0; private var lp = 0.0; private var dc = 0.0
        private var pll = 0; private var last = 0
        private val framers = listOf(Framer(cn, false), Framer(ci, true))

        fun sample(x0: Double) {
            // Slow DC tracker, so the signal is centred before it is integrated and sliced.
            dc += (x0 - dc) * 0.0005
            val x = x0 - dc
            acc = acc * 0.999 + x
            val chg = if (k > 0) (k * acc + x) else x
            lp = lpA * lp + (1 - lpA) * chg
            val b = if (lp < 0) 1 else 0
            val pp = pll; pll += step
            // The Int accumulator wraps from positive to negative once per full cycle, which gives
            // exactly one bit decision per bit period.
            if (pp > 0 && pll < 0) for (f in framers) f.bit(b)
            // Each level change scales the phase toward zero, pulling the sampling instant toward
            // the transitions.
            if (b != last) { pll = (pll * 0.75).toInt(); last = b }
        }
    }

    /**
     * Per-codeword voting combiner across the batches submitted by the branches.
     */
    private inner class Combiner(baud: Int, inverted: Boolean) {
        // Submissions within eight bit periods of the group start count as the same batch.
        private val tolerance: Long = sampleRate.toLong() * 8 / baud
        // rank = corrected bit count reported by Pocsag.correct (0 = already clean)
        // votes[position][codeword] = [count, bestRank]
        private var groupT = -1L
        /**
         * Each value is [count, bestRank]; the best rank is the fewest corrected bits seen for
         * that codeword.
         */
        private val votes = Array(16) { HashMap<Int, IntArray>() }
        /**
         * Rank of the codeword kept at each position in the last finalized group; 99 means nothing
         * was kept.
         */
        private val rank = IntArray(16)
        private var submitters = 0
        private var addr = -1; private var func = 0
        private val msgBits = ArrayList<Int>()
        private var corrected = 0; private var errors = 0; private var msgCws = 0
        private var lastFinal = 0L
        /**
         * One batch is 544 bits, the sync word plus 16 codewords. At 1200 baud that is 3626
         * samples.
         */
        private val batchSamples = sampleRate.toLong() * 544 / baud

        private fun rankOf(cw: Int): Int = Pocsag.correct(cw)?.second ?: 99

        fun submit(batch: IntArray) {
            // Only batches with at least four clean codewords take part.
            val cleanCount = batch.count { rankOf(it) == 0 }
            // This counts rank-0 codewords anywhere in the batch, not only consecutive ones.
            if (cleanCount < 4) return
            // A submission arriving past the tolerance closes the previous group before starting a
            // new one.
            if (groupT >= 0 && t - groupT > tolerance) finalizeGroup()
            if (groupT < 0) { groupT = t; votes.forEach { it.clear() }; submitters = 0 }
            submitters++
            // Two uncorrectable codewords in a row stop this batch's voting.
            var run = 0
            for (i in 0 until 16) {
                val r = Pocsag.correct(batch[i])
                if (r == null) { if (++run >= 2) return } else {
                    run = 0
                    val e = votes[i].getOrPut(r.first) { intArrayOf(0, 99) }
                    e[0]++; if (r.second < e[1]) e[1] = r.second
                }
            }
        }

        fun tick() {
            if (groupT >= 0 && t - groupT > tolerance) finalizeGroup()
            // Closes a message that is still open once 1.5 batch periods pass with no group
            // finalized.
            if (addr >= 0 && groupT < 0 && t - lastFinal > 3 * batchSamples / 2) abandon()
        }

        fun abandon() { if (addr >= 0) { errors++; flush() } }

        fun finalizeGroup() {
            if (groupT < 0) return
            groupT = -1
            val chosen = IntArray(16)
            val ok = BooleanArray(16)
            for (i in 0 until 16) {
                val best = votes[i].entries
                    .maxWithOrNull(compareBy({ it.value[0] }, { if (it.value[1] == 0) 1 else 0 }, { -it.value[1] }))
                rank[i] = 99
                if (best == null) continue
                val count = best.value[0]; val r = best.value[1]
                val isAddr = (best.key ushr 31) == 0 && best.key != Pocsag.IDLE
                // A codeword seen by two submitters is always kept. A lone vote is kept only if
                // clean, and a lone address only when a single branch submitted.
                val keep = when {
                    count >= 2 -> true
                    isAddr -> submitters == 1 && r == 0
                    else -> r == 0 && submitters <= 2
                }
                if (keep) { chosen[i] = best.key; ok[i] = true; rank[i] = r }
            }
            // Completion floor: don't commit a group with fewer than ten clean codewords.
            val cleanRanks = rank.count { it == 0 }
            // An under-filled group still ends any open message, counting an error.
            if (cleanRanks < 10) { lastFinal = t; abandon(); return }
            lastFinal = t
            for (i in 0 until 16) codeword(if (ok[i]) chosen[i] else null, rank[i], i)
        }

        private fun codeword(cw: Int?, fixedBits: Int, index: Int) {
            if (cw == null) {
                // An unreadable codeword adds 20 zero bits, keeping later message characters
                // aligned.
                errors++; if (addr >= 0) { repeat(20) { msgBits.add(0) }; msgCws++ }; return
            }
            if (cw == Pocsag.IDLE) { flush(); return }
            corrected += fixedBits
            when {
                cw == Pocsag.IDLE -> flush()
                (cw ushr 31) == 0 -> {            // address
                    // The 18 address bits from bits 30..13 get the frame number, index/2 with two
                    // codewords per frame, as their low three bits; func comes from bits 12..11.
                    flush(); addr = (((cw ushr 13) and 0x3FFFF) shl 3) or (index / 2); func = (cw ushr 11) and 0x3
                }
                // Appends the 20 data bits MSB-first.
                addr >= 0 -> { for (i in 30 downTo 11) msgBits.add((cw ushr i) and 1); msgCws++ }
                else -> Unit
            }
        }

        fun flush() {
            if (addr < 0) return
            val alpha = func != 0
            emit(Pocsag.Page(addr, func, if (alpha) decodeAlpha() else decodeNumeric(),
                alpha, corrected, errors, msgCws))
            addr = -1; msgBits.clear(); corrected = 0; errors = 0; msgCws = 0
        }

        private fun decodeNumeric(): String {
            val chars = "0123456789*U -)("
            val sb = StringBuilder()
            for (i in 0..msgBits.size - 4 step 4) {
                // Each digit takes 4 bits with the first bit as the least significant. Leftover
                // bits fewer than 4 are ignored.
                var d = 0; for (j in 0 until 4) d = d or (msgBits[i + j] shl j)
                sb.append(chars[d])
            }
            return sb.toString().trimEnd()
        }

        private fun decodeAlpha(): String {
            val sb = StringBuilder()
            for (i in 0..msgBits.size - 7 step 7) {
                var a = 0; for (j in 0 until 7) a = a or (msgBits[i + j] shl j)
                // 7-bit characters, again least significant first; control codes other than LF and
                // CR are dropped.
                if (a >= 0x20 || a == 0x0A || a == 0x0D) sb.append(a.toChar())
            }
            return sb.toString().trimEnd()
        }
    }

    /** Sync-search + body-bit collector for one polarity. */
    private inner class Framer(private val comb: Combiner, private val inverted: Boolean) {
        private var reg = 0
        private var inBatch = false
        private var bitsInCw = 0
        private var cwIndex = 0
        private val batch = IntArray(16)

        fun bit(b0: Int) {
            val b = if (inverted) b0 xor 1 else b0
            reg = (reg shl 1) or b
            if (!inBatch) {
                if (Integer.bitCount(reg xor Pocsag.SYNC) <= 2) { inBatch = true; bitsInCw = 0; cwIndex = 0 }
                return
            }
            // reg always holds the most recent 32 bits, so it is read whole at each codeword
            // boundary.
            if (++bitsInCw < 32) return
            bitsInCw = 0
            if (cwIndex == 16) {
                // After a full batch expect the next sync word (up to 4 bit errors),
                // otherwise go back to sync search.
                if (Integer.bitCount(reg xor Pocsag.SYNC) <= 4) { cwIndex = 0 } else inBatch = false
                return
            }
            batch[cwIndex++] = reg
            // The batch array is reused; submit reads it before the next bit overwrites it.
            if (cwIndex == 16) comb.submit(batch)
        }
    }

    fun process(pcm: ShortArray, len: Int = pcm.size) {
        for (i in 0 until len) {
            val x = pcm[i] / 32768.0
            t++
            for (b in branches) b.sample(x)
            // Combiners are polled for timeouts every 64 samples.
            if ((t and 63) == 0L) for (c in combiners.values) c.tick()
        }
    }

    /**
     * Forces any pending group and open message out at end of input.
     */
    fun finish() { for (c in combiners.values) { c.finalizeGroup(); c.abandon() } }

    private fun emit(p: Pocsag.Page) {
        // Skip empty pages unless they are tone pages (function 1 or 2);
        // repeats of the same page within five seconds are dropped.
        val tone = p.function == 1 || p.function == 2
        if (p.text.isEmpty() && !tone) return
        val k = "${p.address}|${p.function}|${p.text}"
        val prev = recent[k]
        recent[k] = t
        // Size stays at 64 or below by evicting the earliest inserted key.
        if (recent.size > 64) recent.remove(recent.keys.first())
        // Five seconds is 40000 samples at 8000 Hz; the time is refreshed even when the page is
        // dropped.
        if (prev != null && t - prev < 5L * sampleRate) return
        onPage(p)
    }
}

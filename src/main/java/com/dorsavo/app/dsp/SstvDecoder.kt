/*
 * Turns a stream of 16-bit PCM audio into SSTV images. process() demodulates each sample to an
 * instantaneous frequency in Hz and appends it to a growing buffer, with a prefix-sum array beside
 * it so any span can be averaged in constant time. Every 256 samples, and at the end of each call,
 * step() drives a two-state machine. In SEARCH it scans the buffer for a VIS header. In IMAGE it
 * tracks line syncs, predicts each line's start, and slices the line into colour scans that go to
 * onLine, then onDone. All state is per instance and fed by a single caller, so one image is
 * decoded at a time.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Streaming SSTV decoder: FM-demod → slant-corrected sync/VIS detection →
 * line-by-line pixel scanning. One image at a time; reports per-line pixels
 * so the UI can render progressively.
 */
class SstvDecoder(
    private val sampleRate: Int = 8_000,
    private val onStart: (Sstv.Mode) -> Unit = {},
    private val onLine: (row: Int, colors: IntArray) -> Unit = { _, _ -> },
    private val onDone: (Sstv.Mode, IntArray) -> Unit = { _, _ -> },
) {
    // --- FM discriminator --------------------------------------------------
    private val carrierHz = 1700.0
    // Phase of the local 1700 Hz oscillator, advanced by one sample step per input and wrapped to
    // stay within about 0..2π.
    private var phase = 0.0
    // 31-tap lowpass whose cutoff is given as a fraction of the sample rate: at 8000 Hz, 1300 /
    // 8000 = 0.1625.
    private val taps = lowpass(31, 1300.0 / sampleRate)
    // Ring buffers of the mixed-down in-phase and quadrature samples, sized to the filter length
    // and sharing ringPos.
    private val realBuf = DoubleArray(taps.size)
    private val quadBuf = DoubleArray(taps.size)
    private var ringPos = 0
    private var prevI = 0.0
    // Previous filtered I/Q sample, needed for the conjugate-product phase difference.
    private var prevQ = 0.0

    // freq[i] is the demodulated frequency of sample i, starting at 65536 slots.
    private var freq = FloatArray(1 shl 16)
    // Prefix sums with cumulative[0] = 0 and cumulative[i + 1] = cumulative[i] + freq[i], so a
    // span sum is one subtraction.
    private var cumulative = DoubleArray((1 shl 16) + 1)
    private var sampleCount = 0
    private var searchFrom = 0      // sample index to resume VIS search

    // Windowed-sinc design: an ideal lowpass impulse response centred on tap m, tapered by a
    // Hamming window.
    private fun lowpass(len: Int, cut: Double): DoubleArray {
        val h = DoubleArray(len)
        val m = (len - 1) / 2.0
        for (i in 0 until len) {
            val x = i - m
            val sinc = if (x == 0.0) 2 * cut else sin(2 * PI * cut * x) / (PI * x)
            val w = 0.54 - 0.46 * cos(2 * PI * i / (len - 1)) // Hamming
            h[i] = sinc * w
        }
        // Normalising by the sum gives unity gain at DC, so the filter does not scale the signal.
        val s = h.sum(); for (i in h.indices) h[i] /= s
        return h
    }

    // Demodulates each sample by mixing it down to complex baseband and lowpass-filtering it. The
    // phase advance since the previous sample is then turned into Hz.
    fun process(pcm: ShortArray, len: Int = pcm.size) {
        for (k in 0 until len) {
            // Scales the 16-bit samples to about -1..1.
            val x = pcm[k] / 32768.0
            phase += 2 * PI * carrierHz / sampleRate
            if (phase > 2 * PI) phase -= 2 * PI
            realBuf[ringPos] = x * cos(phase)
            quadBuf[ringPos] = -x * sin(phase)
            var i = 0.0; var q = 0.0
            var j = ringPos
            for (t in taps.indices) {
                i += taps[t] * realBuf[j]; q += taps[t] * quadBuf[j]
                // Walks backwards from the newest sample so taps[0] pairs with the most recent
                // input.
                j = if (j == 0) taps.size - 1 else j - 1
            }
            ringPos = (ringPos + 1) % taps.size
            // re + j·im is the current sample times the conjugate of the previous one, so its
            // angle is the phase advance per sample.
            val re = prevI * i + prevQ * q
            val im = prevI * q - prevQ * i
            prevI = i; prevQ = q
            // Example: an advance of 0.157 rad gives 0.157 · 8000 / 2π ≈ 200 Hz, and 1700 + 200 =
            // 1900 Hz.
            push((carrierHz + atan2(im, re) * sampleRate / (2 * PI)).toFloat())
            // Runs the state machine every 256 samples so long buffers are consumed progressively.
            if (sampleCount and 0xFF == 0) step()
        }
        // A final step makes sure the tail of each call is examined.
        step()
    }

    private fun push(f: Float) {
        // The buffer is full. It is either compacted (only while searching and after more than 4
        // s) or doubled. During IMAGE it always grows, so sample indices held in imgStart and
        // syncSeen stay valid.
        if (sampleCount == freq.size) {
            // While searching only recent history is needed: keep the last
            // two seconds instead of growing the buffers.
            if (state == State.SEARCH && sampleCount > sampleRate * 4) {
                val keepFrom = sampleCount - sampleRate * 2
                System.arraycopy(freq, keepFrom, freq, 0, sampleCount - keepFrom)
                // Indices shift down by the dropped amount (keepFrom), so the resume point moves
                // with them.
                searchFrom = max(0, searchFrom - (sampleCount - (sampleRate * 2)))
                sampleCount = sampleRate * 2
                // The prefix sums are rebuilt from zero over the kept samples because their old
                // base no longer applies.
                for (i in 0 until sampleCount) cumulative[i + 1] = cumulative[i] + freq[i]
            } else {
                freq = freq.copyOf(freq.size * 2)
                cumulative = cumulative.copyOf(freq.size + 1)
            }
        }
        freq[sampleCount] = f
        cumulative[sampleCount + 1] = cumulative[sampleCount] + f
        sampleCount++
    }

    // At 8000 Hz, 5 ms = 40 samples and 610 ms = 4880 samples.
    private fun toSamples(ms: Double) = sampleRate * ms / 1000.0

    /** Mean instantaneous frequency over a sample range. */
    private fun mean(start: Double, end: Double): Double {
        // Both ends are clamped into the buffer, and the range always covers at least one sample,
        // so windows that overhang the edges still average real data.
        val s = start.toInt().coerceIn(0, sampleCount - 1)
        val e = end.toInt().coerceIn(s + 1, sampleCount)
        return (cumulative[e] - cumulative[s]) / (e - s)
    }

    // --- State machine -----------------------------------------------------
    private enum class State { SEARCH, IMAGE }
    // SEARCH until a valid VIS is found, IMAGE until every transmitted line is decoded.
    private var state = State.SEARCH

    // Run the state machine until it stops making progress.
    private fun step() {
        while (true) {
            val before = state
            val mode = curMode
            val line = nextLine
            when (state) {
                State.SEARCH -> searchVis()
                State.IMAGE -> decodeLines()
            }
            // Stops only when a pass changed nothing. A pass that finds a VIS is followed at once
            // by one that decodes the lines already buffered, and a finished image goes straight
            // back to searching.
            if (state == before && curMode == mode && nextLine == line) break
        }
    }

    // Slides a candidate start-bit position e in 5 ms steps. It needs two 280 ms leader spans, a
    // short break, and a start bit that all agree, then reads 8 bits and a stop bit.
    private fun searchVis() {
        val step = toSamples(5.0).toInt().coerceAtLeast(1)
        // The earliest e leaves room for the 600 ms of history the leader checks read.
        var e = max(searchFrom, toSamples(610.0).toInt())
        while (e + toSamples(300.0) < sampleCount) {
            val leaderA = mean(e - toSamples(290.0), e - toSamples(10.0))
            val leaderB = mean(
                e - toSamples(600.0),
                e - toSamples(320.0),
            )
            val brk = mean(e - toSamples(308.0), e - toSamples(302.0))
            // Break and start bit both sit at 1200 Hz above the offset.
            val startImm = mean(e + toSamples(5.0), e + toSamples(25.0))
            // Any offset of the leader from 1900 Hz is taken as the receiver's tuning error. For
            // example, leaders at 1950 Hz give refFreq = 50, which is later subtracted from every
            // reading.
            val refFreq = (leaderA + leaderB) / 2 - 1900.0
            // The leaders must agree within 40 Hz, the offset must be under 150 Hz, and the start
            // bit and break must sit about 1200 Hz above the offset.
            if (abs(leaderA - leaderB) < 40 &&
                abs(refFreq) < 150 &&
                abs((startImm - refFreq) - 1200.0) < 60 &&
                abs((brk - refFreq) - 1200.0) < 150
            ) {
                // Find the start bit's leading edge within ±15 ms of `e`.
                val lo = (e - toSamples(15.0)).toInt()
                var s = lo
                // Skips samples still on the high leader tone until the frequency drops toward the
                // start bit.
                while (s < e + toSamples(15.0) && (freq[s.coerceIn(0, sampleCount - 1)] - refFreq) > 1550) s++
                val bestStart = s.toDouble()
                // Not enough audio for the whole header yet, so the search resumes here on the
                // next call.
                if (bestStart + toSamples(330.0) > sampleCount) { searchFrom = e; return }
                var code = 0; var parity = 0; var good = true
                // Each bit is 30 ms long and is averaged over its middle 20 ms, skipping 5 ms at
                // each edge. Bits are read least significant first after the start bit.
                for (bit in 0 until 8) {
                    val f = mean(
                        bestStart + toSamples(30.0 * (bit + 1) + 5.0),
                        bestStart + toSamples(30.0 * (bit + 2) - 5.0),
                    ) - refFreq
                    // A reading near neither 1100 nor 1300 Hz (±90) rejects this candidate.
                    if (abs(f - 1100) > 90 && abs(f - 1300) > 90) { good = false; break }
                    val one = f < 1200
                    // Only the first seven bits form the code, and the eighth counts toward parity
                    // alone.
                    if (bit < 7) code = code or (if (one) 1 shl bit else 0)
                    if (one) parity++   // running count for even-parity check
                }
                val stopFreq = mean(
                    bestStart + toSamples(275.0),
                    bestStart + toSamples(295.0),
                ) - refFreq
                val evenParity = parity % 2 == 0
                val mode = Sstv.byVis(code)
                // All checks must pass, and the code must map to a known mode. Otherwise the scan
                // moves on by one step.
                if (good && evenParity && abs(stopFreq - 1200) < 80 && mode != null) {
                    beginImage(
                        mode = mode,
                        visEnd = bestStart + toSamples(300.0),
                        imgOffsetSeed = refFreq,
                    )
                    return
                }
            }
            e += step
        }
        // Leaves a 300 ms overlap, so a header cut off at the buffer end is retried once more
        // audio arrives.
        searchFrom = max(searchFrom, (sampleCount - toSamples(300.0)).toInt().coerceAtLeast(0))
    }

    // --- Image decoding ----------------------------------------------------
    private var curMode: Sstv.Mode? = null
    // Tuning offset removed from every image frequency reading, taken from the VIS leader.
    private var imgOffsetHz = 0.0
    private var imgStart = 0.0       // sample index of line 0 start
    private var period = 0.0         // line length in samples
    private var nextLine = 0
    private var syncSeen = ArrayList<DoubleArray>()   // {lineIdx, startIdx}
    private var img = IntArray(0)
    private var chromaCr = IntArray(0)
    private var chromaCb = IntArray(0)

    // Switches to IMAGE and sizes the buffers for the mode. Line timing is predicted from the VIS
    // end until syncs are found.
    private fun beginImage(mode: Sstv.Mode, visEnd: Double, imgOffsetSeed: Double) {
        curMode = mode
        imgOffsetHz = imgOffsetSeed
        state = State.IMAGE
        var start = visEnd
        if (mode.kind == Sstv.Kind.SCOTTIE) {
            // Scottie lines start after the leading sync pulse.
            start += toSamples(mode.syncMs)
        }
        imgStart = start
        period = toSamples(mode.lineMs)
        nextLine = 0
        syncSeen.clear()
        img = IntArray(mode.width * mode.height)
        // The chroma planes start at mid-scale 128, so rows that never receive a chroma scan still
        // have a value.
        chromaCr = IntArray(mode.width * mode.height) { 128 }
        chromaCb = IntArray(mode.width * mode.height) { 128 }
        onStart(mode)
    }

    // Slides a sync-width window one sample at a time around expect. It scores the share of
    // samples below 1350 Hz and adds 0.25 for each high neighbour just before and just after.
    private fun findSync(expect: Double, syncMs: Double, allowLate: Boolean = false): Double? {
        // allowLate widens the search window to 12 ms beyond the sync length.
        val w = toSamples(syncMs)
        // The normal margin is 0.6 of the sync width plus 2 ms on each side.
        val margin = if (allowLate) toSamples(12.0 + syncMs) else toSamples(0.6 * syncMs + 2)
        var bestScore = -1.0
        var bestStart = expect
        var s = expect - margin
        while (s <= expect + margin) {
            var lowCount = 0; var total = 0
            var t = s
            while (t < s + w) {
                if (freq[t.toInt().coerceIn(0, sampleCount - 1)] - imgOffsetHz < 1350) lowCount++
                total++; t += 1.0
            }
            // Score higher when the surrounding frequency is above 1400 Hz.
            val before = mean(s - toSamples(1.5), s) - imgOffsetHz
            val after = mean(s + w, s + w + toSamples(1.5)) - imgOffsetHz
            var score = lowCount.toDouble() / total
            if (before > 1400) score += 0.25
            if (after > 1400) score += 0.25
            if (score > bestScore) { bestScore = score; bestStart = s }
            s += 1.0
        }
        // The maximum score is 1.5, so passing 1.2 needs both neighbour bonuses and more than 70%
        // low samples.
        return if (bestScore > 1.2) bestStart else null
    }

    // Predicts the sample index where line n starts, using more sync anchors as they accumulate.
    private fun lineStart(n: Int): Double {
        if (syncSeen.isEmpty()) return imgStart + n * period
        if (syncSeen.size < 4) {
            // Median offset of the first anchors from the nominal timing.
            val offsets = syncSeen.map { it[1] - (imgStart + it[0] * period) }.sorted()
            // With 1–3 anchors this takes the middle offset, which is the upper one when there are
            // two.
            val off = offsets[syncSeen.size / 2]
            return imgStart + off + n * period
        }
        // Least squares over recent x = line, y = start; the nominal rate is
        // kept unless the fitted rate is within 1% of it.
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        // Only the last 60 anchors are used, so the fit follows recent drift.
        val window = syncSeen.takeLast(60)
        for (p in window) { sx += p[0]; sy += p[1]; sxx += p[0] * p[0]; sxy += p[0] * p[1] }
        val k = window.size.toDouble()
        // This is the standard least-squares slope, which needs at least two distinct line
        // indices.
        val slope = (k * sxy - sx * sy) / (k * sxx - sx * sx)
        val base = (sy - slope * sx) / k
        var rate = period
        // Example: a period of 3571.6 samples and a fitted slope of 3580 give a ratio of 1.0024,
        // so the fitted rate and intercept are used. A slope off by more than 1% falls back to the
        // nominal start and period.
        if (abs(slope / period - 1.0) < 0.01) rate = slope
        val start = if (rate == slope) base else imgStart
        return start + n * rate
    }

    // Decodes lines in order for as long as each line's audio (plus 30 ms) is buffered. When it
    // runs short it returns and picks up at nextLine later.
    private fun decodeLines() {
        val mode = curMode ?: return
        while (nextLine < mode.txLines) {
            val n = nextLine
            val expect = lineStart(n)
            // The line must be complete before it is sliced, because mean() would otherwise clamp
            // to partial data.
            if (period + expect + toSamples(30.0) > sampleCount) return  // need more audio
            // Widen the search until the first sync has been anchored.
            val allowLate = syncSeen.isEmpty()
            val sync = findSync(expect + toSamples(mode.syncOffsetMs), mode.syncMs, allowLate)
            if (sync != null) {
                val lineStart = sync - toSamples(mode.syncOffsetMs)
                // Accept a sync only within a sync width of the expected start
                // (plus 12 ms before the first anchor).
                val wideMargin = if (syncSeen.isEmpty()) mode.syncMs + 12 else mode.syncMs
                if (abs(lineStart - expect) < toSamples(wideMargin)) {
                    // Accepted syncs become anchors that refine lineStart() for this line and
                    // every later one.
                    syncSeen.add(doubleArrayOf(n.toDouble(), lineStart))
                }
            }
            // Re-read lineStart() so decoders see the refreshed anchor.
            val startIdx = lineStart(n)
            decodeLine(mode, n, startIdx)
            nextLine++
        }
        state = State.SEARCH
        // The search resumes after the finished image, so the same header is never matched again.
        searchFrom = sampleCount
        onDone(mode, img)
        curMode = null
    }

    // Splits widthMs into count equal pixel windows. Each window's mean frequency, minus the
    // tuning offset, is passed through Sstv.valOf.
    private fun scan(startIdx: Double, widthMs: Double, count: Int): IntArray {
        val pxSamples = toSamples(widthMs) / count
        val out = IntArray(count)
        for (x in 0 until count) {
            val a = startIdx + x * pxSamples
            val b = startIdx + (x + 1) * pxSamples
            out[x] = Sstv.valOf(mean(a, b) - imgOffsetHz)
        }
        return out
    }

    // Cuts one transmitted line into its colour scans according to the mode's layout and writes
    // the resulting rows into img.
    private fun decodeLine(mode: Sstv.Mode, n: Int, s: Double) {
        val w = mode.width
        when (mode.kind) {
            Sstv.Kind.MARTIN -> {
                // Martin line: sync, porch, then G, B and R scans, each followed by a separator.
                var t = s + toSamples(mode.syncMs + mode.porchMs)
                val g = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs + mode.sepMs)
                val b = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs + mode.sepMs)
                val r = scan(t, mode.scanMs, w)
                // Packed as opaque ARGB with red in bits 16–23.
                val row = IntArray(w) { 0xFF000000.toInt() or (r[it] shl 16) or (g[it] shl 8) or b[it] }
                System.arraycopy(row, 0, img, n * w, w); onLine(n, row)
            }
            Sstv.Kind.SCOTTIE -> {
                // Line = porch G porch B sync porch R, measured from s.
                var t = s + toSamples(mode.porchMs)
                // s already lies past the sync because beginImage moved imgStart forward for
                // Scottie.
                val g = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs + mode.porchMs)
                val b = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs + mode.syncMs + mode.porchMs)
                val r = scan(t, mode.scanMs, w)
                val row = IntArray(w) { 0xFF000000.toInt() or (r[it] shl 16) or (g[it] shl 8) or b[it] }
                System.arraycopy(row, 0, img, n * w, w); onLine(n, row)
            }
            // Robot36 lines carry luma at full width and one chroma component at half width. Which
            // component it is comes from the separator tone.
            Sstv.Kind.ROBOT36 -> {
                var t = s + toSamples(mode.syncMs + mode.porchMs)
                val yv = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs)
                // The separator is averaged 0.5 ms inside each edge. Below 1900 Hz it selects Cr,
                // otherwise Cb.
                val sep = mean(t + toSamples(0.5), t + toSamples(mode.sepMs - 0.5)) - imgOffsetHz
                t += toSamples(mode.sepMs + 1.5)
                val chr = scan(t, mode.chromaMs, w / 2)
                // Rows are grouped in even/odd pairs, for example rows 4 and 5 share pairStart 4.
                val pairStart = n - (n and 1)
                // The chroma is written to both rows of the pair, each value covering two pixels.
                val target = if (sep < 1900) chromaCr else chromaCb
                for (row in pairStart..minOf(pairStart + 1, mode.height - 1)) {
                    for (x in 0 until w) target[row * w + x] = chr[x / 2]
                }
                // Raw luma is held in img until the pair is complete.
                for (x in 0 until w) img[n * w + x] = yv[x]
                // Converts to RGB once the odd row (or the image's last row) arrives, so both
                // chroma planes have been filled.
                if (n and 1 == 1 || n == mode.height - 1) {
                    for (row in pairStart..n) {
                        // The low byte of img holds the luma stored earlier.
                        val px = IntArray(w) { Sstv.rgb(img[row * w + it] and 0xFF, chromaCb[row * w + it], chromaCr[row * w + it]) }
                        System.arraycopy(px, 0, img, row * w, w)
                        onLine(row, px)
                    }
                }
            }
            // Robot72 sends full-width Y, Cr and Cb on every line, so each row converts
            // immediately.
            Sstv.Kind.ROBOT72 -> {
                var t = s + toSamples(mode.syncMs + mode.porchMs)
                val yv = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs + mode.sepMs + 1.5)
                val cr = scan(t, mode.chromaMs, w); t += toSamples(mode.chromaMs + mode.sepMs + 1.5)
                val cb = scan(t, mode.chromaMs, w)
                val row = IntArray(w) { Sstv.rgb(yv[it], cb[it], cr[it]) }
                System.arraycopy(row, 0, img, n * w, w); onLine(n, row)
            }
            // Each PD transmission carries two luma scans that share one Cr and one Cb scan.
            Sstv.Kind.PD -> {
                var t = s + toSamples(mode.syncMs + mode.porchMs)
                val y1 = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs)
                val cr = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs)
                val cb = scan(t, mode.scanMs, w); t += toSamples(mode.scanMs)
                val y2 = scan(t, mode.scanMs, w)
                // Transmitted line n fills image rows 2n and 2n + 1.
                val row0 = n * 2
                val a = IntArray(w) { Sstv.rgb(y1[it], cb[it], cr[it]) }
                val b = IntArray(w) { Sstv.rgb(y2[it], cb[it], cr[it]) }
                System.arraycopy(a, 0, img, row0 * w, w)
                System.arraycopy(b, 0, img, (row0 + 1) * w, w)
                onLine(row0, a); onLine(row0 + 1, b)
            }
        }
    }
}

/*
 * Implements a Reed-Solomon code over the 64-element field with 12 data and 51 parity symbols. The
 * object's initialisers run in textual order, so the log/antilog tables are filled before GEN is
 * built with mul. encode appends the remainder of dividing the data by GEN. decode computes
 * syndromes, folds in known erasure positions, finds error locations with Berlekamp-Massey and a
 * Chien search, computes magnitudes with Forney, and returns null unless every syndrome of the
 * result is zero.
 */
package com.dorsavo.app.dsp

/**
 * GF(2^6), prim poly 0x43 (x^6+x+1), RS(63,12): 51 parity symbols -> t=25 (burst up to 150 bits).
 * encode (systematic, data in codeword[0..11]) + decode (Berlekamp-Massey / Chien / Forney, corrects 0..25 errors).
 */
object Rs63 {
    const val N = 63
    const val K = 12
    private const val NR = N - K // 51
    private const val FCR = 3
    /**
     * Twice N long, so mul can index LOG[a]+LOG[b] (at most 124) without a modulo.
     */
    private val EXP = IntArray(126)
    private val LOG = IntArray(64)
    init {
        var x = 1
        // Repeated doubling reduced by 0x43 visits all 63 nonzero elements; after 32, shifting
        // gives 64, and 64 xor 0x43 = 3.
        for (i in 0 until N) { EXP[i] = x; LOG[x] = i; x = x shl 1; if (x and 0x40 != 0) x = x xor 0x43 }
        for (i in N until 126) EXP[i] = EXP[i - N]
    }
    private fun mul(a: Int, b: Int) = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]
    private fun div(a: Int, b: Int) = if (a == 0) 0 else EXP[(LOG[a] - LOG[b] + N) % N]

    private val GEN: IntArray = run {
        var g = intArrayOf(1)
        for (i in 0 until NR) {
            // Roots are alpha^3 through alpha^53. Each pass multiplies g by (x + r), giving 52
            // coefficients, highest order first, with GEN[0] = 1.
            val r = EXP[(i + FCR) % N]
            val ng = IntArray(g.size + 1)
            for (k in g.indices) { ng[k] = ng[k] xor g[k]; ng[k + 1] = ng[k + 1] xor mul(g[k], r) }
            g = ng
        }
        g
    }

    // Horner evaluation at x; r[0] is the highest-order coefficient
    private fun eval(r: IntArray, x: Int): Int {
        var y = 0
        for (c in r) y = mul(y, x) xor c
        return y
    }

    /**
     * Symbols must lie in 0..63 and data needs at least K entries.
     */
    fun encode(data: IntArray): IntArray {
        val m = IntArray(N) // codeword[0..K-1]=data, [K..N-1]=parity
        for (i in 0 until K) m[i] = data[i]
        // Long division in place: because GEN[0] is 1, each step cancels the leading term c, and
        // the remainder ends up in m[K..N-1].
        for (i in 0 until K) {
            val c = m[i]
            if (c != 0) for (j in 1 until GEN.size) m[i + j] = m[i + j] xor mul(GEN[j], c)
        }
        // The division also changed m[1..K-1], so the data is copied back.
        for (i in 0 until K) m[i] = data[i] // restore data (parity = m[K..N-1])
        return m
    }

    private fun polyMulLow(a: IntArray, b: IntArray): IntArray {
        val r = IntArray(a.size + b.size - 1)
        for (i in a.indices) if (a[i] != 0) for (j in b.indices) r[i + j] = r[i + j] xor mul(a[i], b[j])
        return r
    }

    /** Decode recv (length N). Returns the corrected codeword and the number of corrected symbols, or null if uncorrectable. */
    fun decode(r: IntArray, erasures: IntArray = IntArray(0)): Pair<IntArray, Int>? {
        // Syndrome i is the received word at alpha^(i+3). All zero means a valid codeword,
        // returned as a copy.
        val s = IntArray(NR) { eval(r, EXP[(it + FCR) % N]) }
        if (s.all { it == 0 }) return Pair(r.copyOf(), 0)
        val e = erasures.size
        if (e > NR) return null
        // erasure locator gamma = prod (1 + X_j x), X_j = alpha^(N-1-p_j)
        var gam = intArrayOf(1)
        // Index p holds power N-1-p, since r[0] is the highest order; p = 0 gives alpha^62.
        for (p in erasures) gam = polyMulLow(gam, intArrayOf(1, EXP[(N - 1 - p) % N]))
        // Syndromes times the erasure locator, truncated to 51 terms.
        val t = polyMulLow(s, gam).copyOf(NR) // T(x)
        // errata-adapted Berlekamp-Massey on t[e..NR)
        var c = IntArray(NR + 1); c[0] = 1; var b = IntArray(NR + 1); b[0] = 1; var l = 0; var m = 1; var bb = 1
        // The first e modified syndromes are used up by the erasures, so the iteration starts at
        // e.
        for (k in e until NR) {
            var d = t[k]; for (i in 1..l) d = d xor mul(c[i], t[k - i])
            if (d == 0) { m++; continue }
            val tc = c.copyOf(); val coef = div(d, bb)
            for (i in m..NR) c[i] = c[i] xor mul(coef, b[i - m])
            // The locator length grows only when 2L <= k-e. b keeps the previous locator and bb
            // its discrepancy.
            if (2 * l <= k - e) { l = k - e + 1 - l; b = tc; bb = d; m = 1 } else m++
        }
        // Twice the errors plus the erasures must fit within 51 parity symbols.
        if (2 * l + e > NR) return null
        val lam = polyMulLow(c.copyOf(l + 1), gam) // combined errata locator
        var top = lam.size - 1; while (top > 0 && lam[top] == 0) top--
        val lam1 = lam.copyOf(top + 1)
        // Chien: roots of lam1 (in power lowest->highest, poly highest->lowest = lam1.reversed())
        val pos = ArrayList<Int>()
        for (j in 0 until N) {
            // Tests alpha^-j. The reversed array puts the highest coefficient first for Horner
            // evaluation.
            val x = EXP[(N - j) % N] // X^-1, X=alpha^j
            var v = 0; for (coef in lam1.reversed()) v = mul(v, x) xor coef
            if (v == 0) pos.add(j)
        }
        // A locator that does not split into distinct field roots counts as uncorrectable.
        if (pos.size != lam1.size - 1) return null
        // omega = (S * lam1) mod x^NR (low->high)
        val om = polyMulLow(s, lam1).copyOf(NR)
        val out = r.copyOf()
        for (j in pos) {
            val xinv = EXP[(N - j) % N]
            var o1 = 0; for (coef in om.reversed()) o1 = mul(o1, xinv) xor coef
            // Formal derivative: in characteristic 2 only odd-index terms survive, each
            // contributing lam1[i]·x^(i-1).
            var dl = 0; for (i in 1 until lam1.size step 2) dl = dl xor mul(lam1[i], EXP[(LOG[xinv] * (i - 1)) % N])
            if (dl == 0) return null
            val x = EXP[j % N]                                              // X = alpha^j
            val y = div(o1, dl)                                             // o/dl
            // Power j sits at index N-1-j. The magnitude is scaled by X^-2; for j = 1 the exponent
            // is (-2 % 63 + 63) % 63 = 61.
            out[N - 1 - j] = out[N - 1 - j] xor mul(y, EXP[((LOG[x] * -2) % N + N) % N]) // Forney
        }
        // verify
        for (i in 0 until NR) if (eval(out, EXP[(i + FCR) % N]) != 0) return null
        // The count includes located erasures as well as errors.
        return Pair(out, pos.size)
    }
}

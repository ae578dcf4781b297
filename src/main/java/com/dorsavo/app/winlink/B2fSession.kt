/*
 * Runs one B2F message exchange over a B2Conn. It reads CR-terminated text lines and binary
 * compressed streams through a one-byte lookahead, which `peek` and `readBuffered` share. `run`
 * reads the gateway banner and sends our identity block, then alternates `outbound` and `inbound`,
 * starting with our turn. Each side's turn reads and writes state the other relies on: `inbound`
 * sets `remoteNoMsgs`, which tells the next `outbound` whether to send FF or FQ. `offered` keeps
 * proposals from being repeated, and `sent`/`received` collect MIDs for callers after `run`
 * returns or throws.
 */
package com.dorsavo.app.winlink

/**
 * The B2F session engine: the conversation spoken once a connection is up.
 *
 * After the handshake with the gateway the two sides take turns: on our turn
 * we propose messages from the outbox (or send FF/FQ), on the remote's turn
 * we answer its proposals and receive the accepted messages. The session ends
 * when one side reports that it is finished.
 */
class B2fSession(
    private val conn: B2Conn,
    private val myCall: String,
    private val targetCall: String,
    private val locator: String,
    /** Winlink account password, used when the gateway sends a ;PQ challenge. */
    private val password: String?,
    /** Messages to offer this session. */
    private val outbox: List<WlMessage>,
    /** True for messages already held on-device; they are refused in the FS answer. */
    private val alreadyHave: (String) -> Boolean,
    /** Called with each message received from the remote peer. */
    private val onReceived: (WlMessage) -> Unit,
    /** Called with the MID of each offered message the remote accepted or refused. */
    private val onSent: (String) -> Unit,
    /** Diagnostic log of the protocol exchange; the password is never logged. */
    private val log: (String) -> Unit,
    /** Transfer progress: (mid, bytesDone, bytesTotal). */
    private val progress: (String, Int, Int) -> Unit = { _, _, _ -> },
    private val appName: String = "DorsaVo",
    private val appVersion: String = "1.0",
) {
    // Every failure reaches the caller of `run` as this exception: a lost connection, a malformed
    // or unexpected line, a bad checksum or a "***" error report from the remote.
    class B2Exception(msg: String) : Exception(msg)

    // -2 marks the lookahead as empty; any other value is a byte, or the negative end-of-stream
    // result from conn.read(), held by `peek`.
    private var peeked = -2
    /** True when the remote's last turn had no messages (FF or an empty proposal block). */
    var remoteNoMsgs = false
        private set

    // Hands back a peeked value before touching the connection, so `peek` followed by any read
    // never loses or reorders a byte.
    private fun readBuffered(): Int {
        if (peeked != -2) return peeked.also { peeked = -2 }
        return conn.read()
    }

    // Looks at most one byte ahead; repeated calls return the same value until `readBuffered`
    // consumes it.
    private fun peek(): Int {
        if (peeked == -2) peeked = conn.read()
        return peeked
    }

    // Used inside binary streams, where end of stream is always fatal, unlike `rawLine`, which may
    // return a partial last line.
    private fun readByte(): Int = readBuffered().also { if (it < 0) throw B2Exception("connection lost") }

    /**
     * Read one CR terminated line, skipping LFs that come before any text.
     * Throws when the connection ends before anything has been read; a
     * partial line at the end of the stream is returned as it is.
     */
    private fun rawLine(): String {
        val sb = StringBuilder()

        while (true) {
            val c = readBuffered()

            if (c < 0) {
                if (sb.isEmpty()) throw B2Exception("connection lost")
                break
            }
            if (c == '\r'.code) break
            // CR ends a line, so the LF of a CRLF pair shows up at the start of the next read and
            // is dropped here; an LF after text is kept and only removed by the trim below if it
            // is trailing.
            if (c == '\n'.code && sb.isEmpty()) continue
            sb.append(c.toChar())
        }

        var s = sb.toString().trim()
        // Drop a leading NUL.
        if (s.startsWith("\u0000")) s = s.substring(1)
        log("< $s")
        return s
    }

    /** Read a line, raising if it is a protocol error report ("*** ..."). */
    private fun line(): String {
        val s = rawLine()
        // An error report such as "*** Bad password" gives i = 2 and the message "Bad password"; a
        // line made only of asterisks has nothing after the last one and is returned as ordinary
        // text.
        if (s.startsWith("*")) {
            val i = s.lastIndexOf('*')

            if (i + 1 < s.length) throw B2Exception(s.substring(i + 1).trim())
        }
        return s
    }

    private fun send(s: String, show: Boolean = true) {
        if (show) log("> $s")
        // ISO-8859-1 maps each char to a single byte, and the CR terminator is added here, so
        // callers pass bare text.
        conn.write((s + "\r").toByteArray(Charsets.ISO_8859_1))
        conn.flush()
    }

    /** Run the whole session. Throws on protocol or I/O error. */
    fun run() {
        // Phase 1: the gateway's banner up to the ">" prompt, collecting its
        // SID and any ;PQ challenge.
        var sid = ""
        var challenge = ""

        while (true) {
            val l = rawLine()

            // Lines that match none of these branches, such as free-text banner lines, are ignored
            // until the prompt line ending in ">".
            if (l.startsWith("[") && l.endsWith("]")) sid = l.uppercase()
            else if (l.startsWith(";PQ")) challenge = l.substring(minOf(5, l.length)).trim()
            else if (l.startsWith("*")) {
                val i = l.lastIndexOf('*')

                if (i + 1 < l.length) throw B2Exception(l.substring(i + 1).trim())
            } else if (l.endsWith(">")) break
        }
        if (sid.isEmpty()) throw B2Exception("No SID from gateway")

        // The greedy ".*-" places the group after the last hyphen, so "[NAME-1.0-B2FHM$]" yields
        // "B2FHM$"; a SID with no hyphen yields an empty string and fails the B2 check.
        val secF = Regex("\\[.*-(.*)\\]").find(sid)?.groupValues?.get(1).orEmpty()
        if (!secF.contains("B2")) throw B2Exception("Gateway does not support B2F")

        // Phase 2: our auth + negotiation block, sent complete in one write.
        val out = StringBuilder()

        out.append(";FW: $myCall\r")
        out.append("[$appName-$appVersion-B2FHM$]\r")
        if (challenge.isNotEmpty()) {
            // A challenge with no password aborts before any part of the block has been written.
            if (password.isNullOrEmpty())
                throw B2Exception("Gateway asked for your Winlink password: add it in Winlink settings")
            out.append(";PR: ${secure(challenge)}\r")
        }
        out.append("; $targetCall DE $myCall ($locator)\r")
        // The log mirrors the block line by line but masks the ;PR response, so the
        // password-derived value never reaches the log.
        log("> ;FW: $myCall")
        log("> [$appName-$appVersion-B2FHM$]")
        if (challenge.isNotEmpty()) log("> ;PR: ********")
        log("> ; $targetCall DE $myCall ($locator)")
        conn.write(out.toString().toByteArray(Charsets.ISO_8859_1))
        conn.flush()

        // Phase 3: alternate turns until one side reports the session finished.
        var myTurn = true

        // Ends only when `outbound` sends FQ or `inbound` receives FQ; any exception leaves the
        // loop at once.
        while (true) {
            val finished = if (myTurn) outbound() else inbound()
            if (finished) break
            myTurn = !myTurn
        }
    }

    // Only reached after `run` has checked that the password is non-empty.
    private fun secure(ch: String): String = WlMessage.secureLoginResponse(ch, password!!)

    // Used in both directions. Our proposals carry msg and compressed data, while the remote's
    // have null for both. answer is '+' accept, '-' refuse, '=' defer, or '?' for a valid inbound
    // proposal not yet decided. offset is where sending starts in the compressed bytes.
    private class Prop(
        val msg: WlMessage?,
        val mid: String,
        val size: Int,    // uncompressed
        val csize: Int,   // compressed
        var data: ByteArray?,
        var answer: Char = '=',
        var offset: Int = 0,
        val title: String = "",
    )

    // ---- Outbound (our proposals) ----

    /** MIDs already proposed in this session. */
    private val offered = HashSet<String>()

    /** Returns true when we had nothing left to offer and sent FQ. */
    private fun outbound(): Boolean {
        // At most five not-yet-offered messages per turn. Each is compressed now because the FC
        // line must announce the compressed size.
        val props = outbox.filter { it.mid !in offered }.take(5).map {
            val data = it.bytes()
            val c = Lzhuf.compress(data)
            Prop(it, it.mid, data.size, c.size, c, title = it.subject)
        }

        if (props.isEmpty()) {
            // Remote had nothing and we have nothing: both done.
            if (remoteNoMsgs) {
                send("FQ")
                return true
            }
            send("FF")
            return false
        }

        // The F> checksum covers every FC line's characters plus its CR (13); for a sum of 0x1234,
        // (-sum) and 0xFF is 0xCC, because 0x34 + 0xCC = 0x100.
        var sum = 0L

        for (p in props) {
            val fc = "FC EM ${p.mid} ${p.size} ${p.csize} 0"
            send(fc)
            for (ch in fc) sum += ch.code
            sum += 13
        }
        send("F> %02X".format((-sum) and 0xFF))

        // Await the FS answer (skip informational ;-lines).
        var fs = ""
        while (fs.isEmpty()) {
            val l = line()

            // Informational ";" lines are skipped, while anything else that is not "FS " aborts
            // the session.
            if (l.startsWith("FS ")) fs = l else if (!l.startsWith(";")) throw B2Exception("Expected proposal answer, got: $l")
        }

        // Decode the answer: one character per proposal; an offset request
        // (A/a/!) is followed by the offset digits.
        var rest = fs.substring(3)
        var i = 0

        // One answer per proposal, in order: "FS +A1200-" accepts the first, accepts the second
        // from offset 1200 and refuses the third. Proposals with no answer keep the default '='.
        while (rest.isNotEmpty()) {
            if (i >= props.size) throw B2Exception("Too many proposal answers")
            val p = props[i++]
            val c = rest[0]
            rest = rest.substring(1)

            when (c) {
                'Y', 'y', '+' -> p.answer = '+'
                'N', 'n', 'R', 'r', '-' -> p.answer = '-'
                'L', 'l', '=', 'H', 'h' -> p.answer = '='

                'A', 'a', '!' -> {
                    val m = Regex("^\\d+").find(rest)
                        ?: throw B2Exception("Offset request without offset")

                    rest = rest.substring(m.value.length)
                    p.answer = '+'
                    var off = m.value.toInt()
                    // Offsets above 999999 are treated as a full resend.
                    if (off > 999999) off = 0
                    p.offset = off
                }

                else -> throw B2Exception("Bad proposal answer '$c'")
            }
        }

        // Deferred ('=') proposals are marked as well, so they are not offered again in this
        // session.
        for (p in props) offered.add(p.mid)

        // Refused proposals are finished at once; accepted ones are streamed
        // as compressed data first.
        for (p in props) {
            // Deferred proposals get neither `onSent` nor an entry in `sent`.
            if (p.answer == '-') {
                onSent(p.mid)
                sent.add(p.mid)
                continue
            }
            if (p.answer == '+') {
                writeCompressed(p)
                onSent(p.mid)
                sent.add(p.mid)
            }
        }

        // The remote's next line must be a protocol (F...) or an
        // informational (;) line.
        val c = peek()

        // End of stream (c < 0) passes here and is raised later by `inbound`; calling `line` here
        // consumes the bad line to put its text in the message.
        if (c >= 0 && c != 'F'.code && c != ';'.code) throw B2Exception("Unexpected response: ${line()}")
        return false
    }

    private fun writeCompressed(p: Prop) {
        // The 80-character cap keeps the header length within one byte: 80 + up to 6 offset digits
        // + 2 NULs = 88.
        val title = WlMessage.qEncode(p.title.ifBlank { "No title" }).take(80)
        val offset = "${p.offset}"

        log("Sending ${p.mid} (${p.csize} bytes)")

        // Header stream: 01 <len> <title>\0 <offset>\0
        val h = java.io.ByteArrayOutputStream()

        h.write(0x01)
        // The length counts both NUL terminators: title "Hi" with offset "0" gives 2 + 1 + 2 = 5.
        h.write(title.length + offset.length + 2)
        h.write(title.toByteArray(Charsets.ISO_8859_1))
        h.write(0x00)
        h.write(offset.toByteArray(Charsets.UTF_8))
        h.write(0x00)
        conn.write(h.toByteArray())

        // Data streams: 02 <len 1..125> <bytes>, checksummed.
        val d = p.data!!
        // Sending starts at the accepted offset, and the checksum covers only the bytes actually
        // sent; 300 bytes from offset 0 go as blocks of 125, 125 and 50.
        var i = p.offset
        var sum = 0

        while (i < d.size) {
            val len = minOf(125, d.size - i)
            val blk = ByteArray(len + 2)

            blk[0] = 0x02
            // len never exceeds 125, so the byte stays positive.
            blk[1] = len.toByte()
            for (k in 0 until len) {
                blk[k + 2] = d[i + k]
                sum += d[i + k].toInt() and 0xFF
            }
            conn.write(blk)
            i += len
            progress(p.mid, i, d.size)
        }

        // End stream: 04 <checksum> (sum + checksum == 0 mod 256).
        conn.write(byteArrayOf(0x04, ((-sum) and 0xFF).toByte()))
        conn.flush()
    }

    // ---- Inbound (their proposals) ----

    /** Returns true when the remote sent FQ. */
    private fun inbound(): Boolean {
        // Accumulates the same per-line sum as `outbound` over FA–FD lines, to be checked when F>
        // arrives.
        var sum = 0L
        val props = mutableListOf<Prop>()
        var quit = false

        while (true) {
            val l = line()

            if (l.isEmpty() || l.startsWith(";")) continue
            if (l.length < 2 || l[0] != 'F') throw B2Exception("Unexpected protocol line: $l")

            when (l.substring(0, 2)) {
                "F>" -> {
                    // substring(3) skips "F> "; an unparsable checksum becomes -1, which never
                    // matches the 0..255 expected value and so raises the checksum error.
                    val chk = l.substring(3).trim().toIntOrNull(16) ?: -1
                    if (chk.toLong() != (-sum) and 0xFF) throw B2Exception("Checksum error")
                    // An empty block means the remote has nothing to send; no FS is sent and no
                    // streams follow.
                    if (props.isEmpty()) {
                        // They had nothing to propose.
                        remoteNoMsgs = true
                        return false
                    }
                    remoteNoMsgs = false

                    val seenInCycle = HashSet<String>()

                    for (p in props) {
                        // A MID proposed twice in one block is refused the
                        // second time.
                        p.answer = when {
                            p.answer == '=' -> '='
                            !seenInCycle.add(p.mid) -> '='
                            else -> if (alreadyHave(p.mid)) '-' else '+'
                        }
                    }
                    send("FS " + props.joinToString("") { it.answer.toString() })
                }

                "FA", "FB", "FC", "FD" -> {
                    for (c in l) sum += c.code
                    sum += 13

                    val parts = l.substring(3).split(" ")
                    // Only FC lines of type EM or CM with at least five fields are considered; FA,
                    // FB, FD and short lines are still counted in the checksum but are deferred.
                    val valid = l[1] == 'C' && parts.size >= 5 && (parts[0] == "EM" || parts[0] == "CM")

                    props.add(
                        Prop(
                            null,
                            if (1 < parts.size) parts[1] else "",
                            parts.getOrNull(2)?.toIntOrNull() ?: 0,
                            parts.getOrNull(3)?.toIntOrNull() ?: 0,
                            null, answer = if (valid) '?' else '=',
                        )
                    )
                    // Proposals keep accumulating until F>, FF or FQ ends the block.
                    continue
                }

                "FF" -> remoteNoMsgs = true

                "FQ" -> quit = true

                else -> throw B2Exception("Unknown protocol command ${l[1]}")
            }

            if (quit) return true

            // Receive the accepted proposals as compressed streams.
            for (p in props) {
                if (p.answer != '+') continue
                val data = readCompressed(p)
                val msg = WlMessage.parse(Lzhuf.decompress(data))
                onReceived(msg)
                received.add(p.mid)
            }
            return false
        }
    }

    // Reads a header (01, length, title NUL, offset NUL), then data blocks (02, length, bytes)
    // until 04 and a checksum byte. The offset is read only to validate the header length, because
    // our FS answers never request one.
    private fun readCompressed(p: Prop): ByteArray {
        val start = readByte()
        if (start != 0x01) {
            // A leading '*' means the gateway sent an error line instead of data; the rest of that
            // line is read for the message.
            if (start == '*'.code) throw B2Exception("Gateway error: ${line()}")
            throw B2Exception("Unexpected start byte $start")
        }

        val headerLen = readByte()
        val title = StringBuilder()
        while (true) {
            val c = readByte()
            if (c == 0) break
            title.append(c.toChar())
        }

        val offset = StringBuilder()
        while (true) {
            val c = readByte()
            if (c == 0) break
            offset.append(c.toChar())
        }

        if (headerLen != title.length + offset.length + 2) throw B2Exception("Header length mismatch")

        log("Receiving ${p.mid}: ${WlMessage.qDecode(title.toString())}")

        val out = java.io.ByteArrayOutputStream()
        var sum = 0

        while (true) {
            when (readByte()) {
                0x02 -> {
                    var len = readByte()

                    // A zero length byte stands for a full 256-byte block.
                    if (len == 0) len = 256
                    for (i in 0 until len) {
                        val c = readByte()
                        out.write(c)
                        sum = (sum + c) % 256
                    }
                    progress(p.mid, out.size(), p.csize)
                }
                0x04 -> {
                    // All data bytes plus the checksum must be 0 mod 256: a sum of 0x30 needs a
                    // checksum of 0xD0.
                    val chk = (readByte() + sum) % 256
                    if (chk != 0) throw B2Exception("Bad checksum on ${p.mid}")
                    // The total must equal the compressed size from the FC proposal, so a
                    // truncated or padded stream is rejected.
                    if (out.size() != p.csize) throw B2Exception("Length mismatch on ${p.mid}")
                    return out.toByteArray()
                }
                else -> throw B2Exception("Unexpected byte in compressed stream")
            }
        }
    }

    // ---- Shared ----

    /** MIDs of offered messages the remote accepted or refused. */
    val sent = ArrayList<String>()

    /** MIDs received from the remote. */
    val received = ArrayList<String>()
}

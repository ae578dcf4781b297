/*
 * Builds APRS information-field strings and parses received AX.25 frames back into AprsPacket
 * values. The encoders assemble uncompressed degree-minute text through latStr and lonStr; obj
 * also reads the current UTC clock. parse dispatches on the first character of the frame's
 * infoText to posAt, msg or micE. posAt handles both uncompressed and base-91 compressed positions
 * through parseLat, parseLon and decodeBase91. No state is shared, and any exception while parsing
 * yields an "other" packet carrying the raw text.
 */
package com.dorsavo.app.dsp

import java.time.ZonedDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

object Aprs {
    private fun latStr(lat: Double): String {
        // Splits whole degrees from decimal minutes, e.g. -33.5 gives d=33, m=30.0 and "3330.00S";
        // the padded minutes keep the field at the 8 characters parseLat expects.
        val a = abs(lat); val d = floor(a).toInt(); val m = (a - d) * 60
        return "%02d%05.2f%c".format(Locale.ROOT, d, m, if (lat >= 0) 'N' else 'S')
    }
    private fun lonStr(lon: Double): String {
        // Same as latStr but with three-digit degrees, giving the 9-character field parseLon
        // reads, e.g. 151.25 becomes "15115.00E".
        val a = abs(lon); val d = floor(a).toInt(); val m = (a - d) * 60
        return "%03d%05.2f%c".format(Locale.ROOT, d, m, if (lon >= 0) 'E' else 'W')
    }

    fun position(lat: Double, lon: Double, symTable: Char = '/', symCode: Char = '>',
                 comment: String = "", messaging: Boolean = true): String =
        (if (messaging) "=" else "!") + latStr(lat) + symTable + lonStr(lon) + symCode + comment

    fun positionCourse(lat: Double, lon: Double, courseDeg: Int, speedKnots: Int,
                       symTable: Char = '/', symCode: Char = '>', comment: String = ""): String {
        // A course of 0 is written as 360, and negative values wrap, so -90 becomes 270 and 720
        // becomes 360.
        val c = if (courseDeg.mod(360) != 0) courseDeg.mod(360) else 360
        val cs = "${latStr(lat)}$symTable${lonStr(lon)}$symCode" +
                "%03d/%03d".format(c, speedKnots.coerceIn(0, 999))
        // Always uses the '=' prefix, unlike position, whose prefix depends on messaging.
        return "=$cs$comment"
    }

    fun message(to: String, text: String, id: String? = null): String =
        ":" + to.uppercase().padEnd(9).take(9) + ":" + text.take(67) +
                (if (id != null) "{$id" else "")

    fun ack(to: String, id: String): String =
        ":" + to.uppercase().padEnd(9).take(9) + ":ack" + id

    fun status(text: String): String = ">$text"

    /** Named object (;NAME_DDHHMMz pos). live=true → '*', killed → '_'. */
    fun obj(name: String, lat: Double, lon: Double, symTable: Char, symCode: Char,
            comment: String, live: Boolean = true): String {
        // The timestamp comes from the device clock in UTC as day, hour and minute.
        val t = ZonedDateTime.now(ZoneOffset.UTC)
        // A 9-character name plus the flag and the 7-character stamp puts the position at offset
        // 18, which parse relies on.
        val nm = name.padEnd(9).take(9)
        val stamp = "%02d%02d%02dz".format(t.dayOfMonth, t.hour, t.minute)
        return ";" + nm + (if (live) '*' else '_') + stamp + latStr(lat) + symTable + lonStr(lon) + symCode + comment
    }

    fun parse(f: Ax25Frame): AprsPacket {
        // An empty info field cannot be dispatched, so it becomes "other".
        val s = f.infoText; if (s.isEmpty()) return AprsPacket(f, "other")
        return try {
            when (s[0]) {
                '!', '=' -> posAt(f, s, 1)
                '/', '@' -> posAt(f, s, 8)
                ';' -> {
                    val name = s.substring(1, 10).trim()
                    posAt(f, s, 18).copy(type = "object", name = name)
                }
                ')' -> {
                    // An item name ends at the first '!' or '_'; an end in 4..10 accepts names of
                    // 3 to 9 characters.
                    val end = s.indexOfFirst { it == '!' || it == '_' }
                    if (end in 4..10) posAt(f, s, end + 1).copy(type = "item", name = s.substring(1, end)) else AprsPacket(f, "other")
                }
                ':' -> msg(f, s)
                '>' -> AprsPacket(f, "status", comment = s.substring(1))
                '`', '\'', '\u001c', '\u001d' -> micE(f, s)
                'T' -> AprsPacket(f, "telemetry", comment = s)
                '_' -> AprsPacket(f, "weather", comment = s)
                else -> AprsPacket(f, "other", comment = s)
            }
        } catch (e: Exception) { AprsPacket(f, "other", comment = s) }
    }

    private fun posAt(f: Ax25Frame, s: String, i: Int): AprsPacket {
        // A digit or space marks an uncompressed position; otherwise this character is the symbol
        // table of a compressed one.
        if (s[i].isDigit() || s[i] == ' ') {
            val lat = parseLat(s.substring(i, i + 8)); val table = s[i + 8]
            val lon = parseLon(s.substring(i + 9, i + 18)); val code = s[i + 18]
            val rest = s.substring(i + 19)
            // A leading "ccc/sss" course and speed is removed from the comment by skipping its 7
            // characters.
            val cs = Regex("^(\\d{3})/(\\d{3})").find(rest)
            return AprsPacket(f, "position", lat, lon, table, code, if (cs != null) rest.substring(7) else rest,
                courseDeg = cs?.groupValues?.get(1)?.toInt(), speedKnots = cs?.groupValues?.get(2)?.toDouble())
        }
        // Compressed (base-91) position
        val table = s[i]
        // Four base-91 characters per axis; a value of 0 gives latitude 90 and longitude -180.
        val lat = 90.0 - decodeBase91(s.substring(i + 1, i + 5)) / 380926.0
        val lon = -180.0 + decodeBase91(s.substring(i + 5, i + 9)) / 190463.0
        val code = s[i + 9]; val c = s[i + 10]; val sp = s[i + 11]
        var course: Int? = null; var speed: Double? = null
        // Course is stored in 4-degree steps and speed as 1.08 raised to the byte value, e.g. a
        // speed byte 10 above 33 gives about 1.16 knots.
        if (c != ' ' && c.code - 33 in 0..89) { course = (c.code - 33) * 4; speed = 1.08.pow(sp.code - 33) - 1 }
        // Skips the table, 8 coordinate characters, code, course, speed and the type byte; minOf
        // avoids a failure on short packets.
        val comment = s.substring(minOf(s.length, i + 13))
        return AprsPacket(f, "position", lat, lon, table, code, comment, courseDeg = course, speedKnots = speed)
    }

    private fun decodeBase91(s: String): Double {
        // Reads the characters most significant first, each minus 33, so "!!!\"" gives 1.
        var v = 0.0; for (c in s) v = v * 91 + (c.code - 33); return v
    }

    private fun parseLat(t: String): Double {
        // Spaces, used for position ambiguity, are read as zeros.
        val d = t.substring(0, 2).replace(' ', '0').toInt()
        val m = t.substring(2, 7).replace(' ', '0').toDouble()
        val v = d + m / 60.0; return if (t[7] == 'S') -v else v
    }

    private fun parseLon(t: String): Double {
        val d = t.substring(0, 3).replace(' ', '0').toInt()
        val m = t.substring(3, 8).replace(' ', '0').toDouble()
        val v = d + m / 60.0; return if (t[8] == 'W') -v else v
    }

    private fun msg(f: Ax25Frame, s: String): AprsPacket {
        if (s.length < 11 || s[10] != ':') return AprsPacket(f, "other", comment = s)
        val to = s.substring(1, 10).trim(); val body = s.substring(11)
        return when {
            body.startsWith("ack") -> AprsPacket(f, "ack", addressee = to, msgId = body.substring(3).trim())
            body.startsWith("rej") -> AprsPacket(f, "rej", addressee = to, msgId = body.substring(3).trim())
            else -> {
                // The last '{' separates the text from a message id of at most 5 characters, with
                // any closing brace removed.
                val brace = body.lastIndexOf('{')
                val text = if (brace >= 0) body.substring(0, brace) else body
                val id = if (brace >= 0) body.substring(brace + 1).trimEnd('}').take(5) else null
                AprsPacket(f, "message", addressee = to, text = text, msgId = id)
            }
        }
    }

    private fun micE(f: Ax25Frame, s: String): AprsPacket {
        // Mic-E latitude and flags are carried in the destination callsign, padded to 6
        // characters.
        val d = f.dest.call.padEnd(6, ' ')
        val dig = IntArray(6); var north = false; var lonOff = 0; var west = false
        for (k in 0..5) {
            val c = d[k]
            dig[k] = when {
                c in '0'..'9' -> c - '0'; c in 'A'..'J' -> c - 'A'; c in 'P'..'Y' -> c - 'P'; else -> 0
            }
            val custom = c in 'P'..'Z'
            // The fourth, fifth and sixth characters give north, a 100-degree longitude offset and
            // west.
            when (k) { 3 -> north = custom; 4 -> lonOff = if (custom) 100 else 0; 5 -> west = custom }
        }
        // Digits 3,3,4,5,2,5 give 33 + (45 + 0.25) / 60, about 33.754.
        var lat = dig[0] * 10 + dig[1] + (dig[2] * 10 + dig[3] + (dig[4] * 10 + dig[5]) / 100.0) / 60.0
        if (!north) lat = -lat
        var lonD = s[1].code - 28 + lonOff
        // Degrees 180..189 map to 100..109 and 190..199 map to 0..9.
        if (lonD in 180..189) lonD -= 80 else if (lonD in 190..199) lonD -= 190
        var lonM = s[2].code - 28; if (lonM >= 60) lonM -= 60
        val lonH = s[3].code - 28
        var lon = lonD + (lonM + lonH / 100.0) / 60.0; if (west) lon = -lon
        val sp = s[4].code - 28; val dc = s[5].code - 28; val se = s[6].code - 28
        // With sp=2, dc=13 and se=50, speed is 21 knots and course 350.
        var speed = sp * 10 + dc / 10; if (speed >= 800) speed -= 800
        var course = (dc % 10) * 100 + se; if (course >= 400) course -= 400
        // The symbol code comes before the table in Mic-E, so s[8] is the table and s[7] the code.
        return AprsPacket(f, "mic-e", lat, lon, s[8], s[7], s.substring(minOf(s.length, 9)),
            speedKnots = speed.toDouble(), courseDeg = course)
    }
}

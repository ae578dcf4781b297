/*
 * A small JSON object writer for the events AprsStation emits: keys in insertion order, strings
 * escaped, numbers written as Kotlin prints them, and null (or a non-finite number) as null.
 */
package com.dorsavo.app.dsp

class Json {
    private val sb = StringBuilder()

    fun put(key: String, value: String?): Json = field(key, value?.let { quote(it) })
    fun put(key: String, value: Int?): Json = field(key, value?.toString())
    fun put(key: String, value: Double?): Json = field(key, value?.takeIf { it.isFinite() }?.toString())

    private fun field(key: String, json: String?): Json {
        if (sb.isNotEmpty()) sb.append(',')
        sb.append(quote(key)).append(':').append(json ?: "null")
        return this
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    override fun toString(): String = "{$sb}"
}

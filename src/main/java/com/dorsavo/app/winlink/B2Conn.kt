/*
 * Declares a byte connection with write, a read that can throw InterruptedException, and an
 * optional no-op flush.
 */
package com.dorsavo.app.winlink

interface B2Conn {
    fun write(b: ByteArray)

    @Throws(InterruptedException::class)
    fun read(): Int

    fun flush() {}
}

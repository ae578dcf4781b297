/*
 * Wraps five JNI entry points for ioctl calls and serial-port opening behind static methods that
 * never throw. The object's init tries to load the native library once, on first use, and records
 * the outcome in loaded. Each public method checks that flag first, then calls its external
 * function inside a catch-all. An absent library or any thrown error becomes a fixed sentinel
 * (false, 0, Int.MIN_VALUE or -1), and a throw is also logged.
 */
package com.dorsavo.app

import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * Thin Kotlin wrapper over libdorsavo_ioctl.so.
 */
object NativeIoctl {

    private const val TAG = "NativeIoctl"

    /**
     * Written only by init; it stays false if loading failed, and then every public method returns
     * its sentinel without touching the native side.
     */
    private var loaded: Boolean = false

    init {
        try {
            System.loadLibrary("dorsavo_ioctl")
            loaded = true
        } catch (e: UnsatisfiedLinkError) {
            // Only the link error is caught, so a missing library leaves the object usable in a
            // degraded state instead of failing its initialization.
            Log.w(TAG, "loadLibrary(dorsavo_ioctl) failed: ${e.message}")
        }
    }

    /** True if the native library loaded. */
    @JvmStatic fun isAvailable(): Boolean = loaded

    /**
     * Issue an `int`-pointer ioctl. Returns true if the native call returned ≥ 0.
     */
    @JvmStatic
    fun ioctlInt(devPath: String, cmd: Int, arg: Int): Boolean {
        if (!loaded) return false
        return try {
            // Any non-negative native result counts as success, so the actual value is dropped;
            // queryInt keeps it.
            nativeIoctlInt(devPath, cmd, arg) >= 0
        } catch (t: Throwable) {
            // cmd is logged in hex, so a cmd of 21 appears as 0x15.
            Log.e(TAG, "ioctlInt($devPath, 0x${cmd.toString(16)}, $arg) threw: ${t.message}")
            false
        }
    }

    /** Last errno reported by the native layer; 0 if unavailable. */
    @JvmStatic
    fun lastErrno(): Int = if (!loaded) 0 else try { nativeIoctlLastErrno() } catch (_: Throwable) { 0 }

    /**
     * Issue an `int`-pointer ioctl and return the value reported by the native call.
     * Returns Int.MIN_VALUE on failure.
     */
    @JvmStatic
    fun queryInt(devPath: String, cmd: Int, arg: Int): Int {
        if (!loaded) return Int.MIN_VALUE
        return try {
            // The native value is returned unchanged, negatives included; only an unloaded library
            // or a throw yields Int.MIN_VALUE.
            nativeIoctlQuery(devPath, cmd, arg)
        } catch (t: Throwable) {
            Log.e(TAG, "queryInt($devPath, 0x${cmd.toString(16)}, $arg) threw: ${t.message}")
            Int.MIN_VALUE
        }
    }

    /**
     * Open a serial device at the given baud rate. Caller owns the returned fd.
     * Returns -1 on failure.
     */
    @JvmStatic
    fun openSerial(devPath: String, baud: Int): Int {
        if (!loaded) return -1
        return try {
            nativeOpenSerial(devPath, baud)
        } catch (t: Throwable) {
            Log.e(TAG, "openSerial($devPath) threw: ${t.message}")
            -1
        }
    }

    /**
     * Same as openSerial(), but with a custom baud given as base clock and divisor.
     * Returns -1 on failure.
     */
    @JvmStatic
    fun openSerialCustom(devPath: String, baudBase: Int, divisor: Int): Int {
        if (!loaded) return -1
        return try {
            // baudBase and divisor are passed through as given, with no division or range check on
            // this side.
            nativeOpenSerialCustom(devPath, baudBase, divisor)
        } catch (t: Throwable) {
            Log.e(TAG, "openSerialCustom($devPath) threw: ${t.message}")
            -1
        }
    }

    /**
     * The externals are private and reachable only through the guarded wrappers above, so no
     * caller can reach them without the loaded check.
     */
    @JvmStatic private external fun nativeIoctlInt(devPath: String, cmd: Int, arg: Int): Int
    @JvmStatic private external fun nativeIoctlLastErrno(): Int
    @JvmStatic private external fun nativeIoctlQuery(devPath: String, cmd: Int, arg: Int): Int
    @JvmStatic private external fun nativeOpenSerial(devPath: String, baud: Int): Int
    @JvmStatic private external fun nativeOpenSerialCustom(devPath: String, baudBase: Int, divisor: Int): Int
}

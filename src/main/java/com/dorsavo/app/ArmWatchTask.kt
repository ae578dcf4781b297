/*
 * Runs on the bridge scheduler as a self-rescheduling check tied to one watch generation. A
 * changed generation, or a closed, idle or non-digital bridge, ends the chain. A receive that has
 * stayed stale triggers a channel resend, followed by a delayed rxStop.
 */
package com.dorsavo.app

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Digital receive watchdog: when for 4 s there has been no receive start, no
 * new caller and no voice, it sends the channel again, and 1.5 s later ends
 * the receive if the same generation is still running.
 */
class ArmWatchTask(val gen: Int, val bridge: Armor26ChannelBridge) : Runnable {
    override fun run() {
        if (gen != bridge.watchGen || !bridge.receiving || !bridge.isOpen() || !bridge.isDigital) return
        // Activity is the latest of receive start, caller and voice timestamps; while it is under
        // 4 s old, the check repeats every second.
        val last = Math.max(bridge.tRxStart, Math.max(bridge.tCaller, Dmr009Audio.lastVoiceNs))
        if (System.nanoTime() - last < 4_000_000_000L) { bridge.scheduler.schedule(this, 1000, TimeUnit.MILLISECONDS); return }
        bridge.resendChannel("no_end")
        bridge.scheduler.schedule(
            Runnable { if (gen == bridge.watchGen && bridge.receiving) { bridge.rxStop()
                bridge.notify("armor26Watchdog", JSONObject().put("why", "ended_by_app")) } },
            1500, TimeUnit.MILLISECONDS)
    }
}

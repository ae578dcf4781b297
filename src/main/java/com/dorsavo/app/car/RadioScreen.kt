/*
 * Builds the car display pane from the shared RadioStatus object and turns taps into radio
 * commands. Status changes arrive through a listener registered in init and removed on destroy.
 * Bursts of changes are folded into one delayed invalidate, which makes the host ask onGetTemplate
 * for a fresh pane. Talk and Monitor call the channel bridge on a new thread, then update
 * RadioStatus and repaint at once. Ch ± only forwards a command string through commandSink. A
 * timer unkeys any transmission after 60 seconds.
 */
package com.dorsavo.app.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dorsavo.app.Armor26ChannelBridge
import kotlin.math.roundToInt

/**
 * The Android Auto home screen: an at-a-glance radio panel.
 *
 * Shows the selected channel (name + mode), the RX signal strength, who's
 * keying (caller, talkgroup when present), and a PTT button — tap to
 * transmit, tap again to stop.  The strip has Ch ± to step channels.
 */
class RadioScreen(ctx: CarContext) : Screen(ctx) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a repaint is queued, so further changes in that second add nothing; ten updates
     * within 300 ms yield a single invalidate about one second after the first.
     */
    private var pending = false

    private val onChange = {
        // coalesce a burst of status updates into one repaint
        if (!pending) {
            pending = true
            main.postDelayed({ pending = false; invalidate() }, 1000)
        }
    }

    // Safety net: stop transmitting automatically after the time limit.
    private val txTimeout = Runnable { setTx(false) }

    init {
        RadioStatus.listen(onChange)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                RadioStatus.unlisten(onChange)
                // Unkeys on the way out, so leaving the screen cannot leave the transmitter keyed
                // or the 60 s timer pending.
                if (RadioStatus.transmitting) setTx(false)
            }
        })
    }

    private fun setTx(on: Boolean) {
        // Cancelling first means each key-on restarts the full 60 s, and a key-off leaves no timer
        // behind.
        main.removeCallbacks(txTimeout)
        // The bridge call runs off the main thread; with no bridge instance the safe calls do
        // nothing, yet the flag below still changes.
        Thread {
            val ch = Armor26ChannelBridge.instance
            if (on) ch?.keyTx() else ch?.unkeyTx()
        }.start()
        RadioStatus.transmitting = on
        if (on) main.postDelayed(txTimeout, 60_000)   // 60 s max, then auto-stop
        invalidate()
    }

    private fun arrow(id: Int) = CarIcon.Builder(IconCompat.createWithResource(carContext, id)).build()

    override fun onGetTemplate(): Template {
        val s = RadioStatus
        val pane = Pane.Builder()

        if (!s.radioOpen) {
            pane.addRow(Row.Builder().setTitle("Radio is off")
                .addText("Open the radio in DorsaVo on the phone").build())
        } else {
            // Channel line
            pane.addRow(Row.Builder()
                .setTitle(s.channel.ifBlank { "DorsaVo" })
                .addText(s.mode.ifBlank { " " })
                .build())

            // Who's on the air + signal
            val who = when {
                // Checked in priority order: own transmission, active receive with a caller, plain
                // receive, last caller heard, then idle. Receiving with caller set and talkgroup
                // 91 shows the caller followed by "· TG 91".
                s.transmitting -> "Transmitting"
                s.receiving && s.caller.isNotBlank() ->
                    s.caller + if (s.talkgroup.isNotBlank()) "  ·  TG ${s.talkgroup}" else ""
                s.receiving -> "Receiving"
                s.caller.isNotBlank() -> "Last: " + s.caller +
                    if (s.talkgroup.isNotBlank()) "  ·  TG ${s.talkgroup}" else ""
                else -> "Listening"
            }
            // A null level shows a dash; -87.6 dBm is shown as "Signal -88 dBm".
            pane.addRow(Row.Builder()
                .setTitle(who)
                .addText(s.dbm?.let { "Signal ${it.roundToInt()} dBm" } ?: "Signal —")
                .build())

            // PTT button + monitor toggle
            pane.addAction(Action.Builder()
                .setTitle(if (s.transmitting) "Stop" else "Talk")
                .setBackgroundColor(if (s.transmitting) CarColor.RED else CarColor.GREEN)
                .setOnClickListener { setTx(!RadioStatus.transmitting) }
                .build())
            pane.addAction(Action.Builder()
                .setTitle(if (s.monitor) "Monitor off" else "Monitor")
                .setOnClickListener {
                    val on = !RadioStatus.monitor
                    // As in setTx, the flag and repaint change without waiting for the bridge
                    // thread to finish.
                    Thread { Armor26ChannelBridge.instance?.setMonitor(on) }.start()
                    RadioStatus.monitor = on
                    invalidate()
                }
                .build())
        }

        // The strip is built even when the radio is off; with no commandSink set, these taps do
        // nothing.
        val strip = ActionStrip.Builder()
            // A pane's strip takes one titled action at most: Ch − and Ch + show as arrows.
            .addAction(Action.Builder().setIcon(arrow(android.R.drawable.arrow_down_float))
                .setOnClickListener { RadioStatus.commandSink?.invoke("chDown") }.build())
            .addAction(Action.Builder().setIcon(arrow(android.R.drawable.arrow_up_float))
                .setOnClickListener { RadioStatus.commandSink?.invoke("chUp") }.build())
            .build()

        return PaneTemplate.Builder(pane.build())
            .setTitle("DorsaVo Radio")
            .setHeaderAction(Action.APP_ICON)
            .setActionStrip(strip)
            .build()
    }
}

package com.dorsavo.app.dsp

/** FT4: FT4-family mode with 48 ms symbols. */
object Ft4 : Ft4Family(symbolSec = 0.048, startDelaySec = 7.5)

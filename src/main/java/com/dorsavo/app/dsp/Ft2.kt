package com.dorsavo.app.dsp

/** FT2: FT4-family mode with 24 ms symbols. */
object Ft2 : Ft4Family(symbolSec = 0.024, startDelaySec = 3.750)

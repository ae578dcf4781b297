package com.dorsavo.app.dsp

/** FT2: FT4-family mode with 24 ms symbols. */
object Ft2 : Ft4Family(SYMBOL_S = 0.024, PERIOD_S = 3.750)

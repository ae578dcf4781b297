package com.dorsavo.app.dsp

/** FT4: FT4-family mode with 48 ms symbols. */
object Ft4 : Ft4Family(SYMBOL_S = 0.048, PERIOD_S = 7.5)

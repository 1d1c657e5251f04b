package com.pelvivio.trackzero.live

/** Sector del tablero en vivo. */
data class LiveSector(val ms: Long, val color: String)

package com.pelvivio.trackzero.timing

/** Punto de la trayectoria recorrida, con su velocidad. */
data class TrackPoint(val tMs: Long, val lat: Double, val lon: Double, val speedKmh: Double)

package com.pelvivio.trackzero.timing

/** Punto geográfico en grados decimales. */
data class LatLon(val lat: Double, val lon: Double)

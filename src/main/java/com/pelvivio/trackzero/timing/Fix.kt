package com.pelvivio.trackzero.timing

/** Una muestra GPS para el detector. */
data class Fix(
    val tMs: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Double,
    val bearingDeg: Double?,
    val accuracyM: Float,
)

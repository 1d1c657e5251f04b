package com.pelvivio.trackzero.telemetry

/** Métrica por recta. */
data class StraightMetric(
    val indice: Int,
    val maxSpeedKmh: Double,
    val lat: Double,
    val lon: Double,
    val topAtFrac: Double,          // fracción de la recta donde alcanzó su pico
    val accelG: Double,
    val lengthM: Double,
    val brakePointDistM: Double?,
)

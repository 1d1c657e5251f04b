package com.pelvivio.trackzero.telemetry

/**
 * One reading per sample; gLong and gLat are in g, where 1 g equals 9.81 m/s².
 */
data class TeleSample(
    val tMs: Long,
    val lat: Double, val lon: Double,
    val speedKmh: Double,
    val headingDeg: Double?,
    val accuracyM: Float,
    val gLong: Double,              // g longitudinal (positivo = acelerando, negativo = frenando)
    val gLat: Double,               // g lateral en ángulo recto a la marcha (+ = derecha)
    val leanDeg: Double?,           // inclinación estimada (null si no hay vector de gravedad)
    val altitudeM: Double?,         // altitud barométrica (m)
)

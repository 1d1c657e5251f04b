package com.pelvivio.trackzero.timing

/** Eventos que emite el motor de timing. */
sealed interface TimingEvent {
    data class GateCrossed(
        val gateIndex: Int,
        val type: GateType,
        val tMs: Long,
        val speedKmh: Double
    ) : TimingEvent

    data class LapCompleted(
        val lapNumber: Int,
        val lapTimeMs: Long,
        val sectorTimesMs: List<Long>,  // tiempos de sector (en ms)
        val vMaxKmh: Double,
        val vMinKmh: Double,
        val vAvgKmh: Double,
        val startMs: Long,
        val endMs: Long,
        val track: List<TrackPoint>     // trayectoria real del lap
    ) : TimingEvent
}

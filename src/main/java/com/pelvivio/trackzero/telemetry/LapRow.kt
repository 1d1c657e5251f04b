package com.pelvivio.trackzero.telemetry

/** Fila de la tabla de vueltas. tiempoMs = duración de la vuelta. sectores = tiempos por sector. */
data class LapRow(val numero: Int, val tiempoMs: Long, val sectores: List<Long>, val mejor: Boolean)

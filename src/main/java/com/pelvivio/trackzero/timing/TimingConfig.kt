package com.pelvivio.trackzero.timing

/** Configuración de timing, derivada del ConfigDto del servidor. */
data class TimingConfig(
    val gates: List<Gate>,
    val minLapMs: Long = 8_000,
    val minSectorMs: Long = 2_000,
    /** Tolerancia de dirección (°) alrededor del rumbo esperado del gate. */
    val directionToleranceDeg: Double = 90.0,
    /** Precisión mínima aceptable del fix (m) para cronometrar. */
    val maxAccuracyM: Float = 25f,
    /** Velocidad implícita máxima plausible (m/s) entre fixes (filtro de glitch). */
    val maxImpliedSpeedMps: Double = 120.0,
    /** Si true, invierte el sentido esperado (recorrido de pista inverso). */
    val invertSense: Boolean = false
)

package com.pelvivio.trackzero.live

/**
 * Piloto (equipo GPS en vivo).
 */
data class LivePilot(
    val pid: String,
    val nombre: String,
    val numero: Int? = null,        // # del kart (dorsal)
    val lat: Double? = null,        // GPS del auto en tiempo real (null si aún no hay fix)
    val lon: Double? = null,
    val velKmh: Double = 0.0,
    val bestMs: Long? = null,
    val lastMs: Long? = null,
    // Epoch-ms del último "vivo" del equipo.
    val lastSeen: Long = System.currentTimeMillis()
)

package com.pelvivio.trackzero.ui

/** Vuelta completada. */
data class DoneLap(
    val numero: Int,
    val ms: Long,
    val sectores: List<Long>,   // duración de cada sector
    val best: Boolean,
    val tienePits: Boolean = false,
    val tiempoPitsMs: Long = 0L,
    val invalida: Boolean = false,   // vuelta marcada inválida
    val motivo: String? = null       // motivo de la invalidación
)

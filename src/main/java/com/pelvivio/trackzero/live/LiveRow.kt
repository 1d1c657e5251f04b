package com.pelvivio.trackzero.live

/** Una fila del tablero en vivo (puesto + piloto + tiempos + sectores). */
data class LiveRow(
    val pos: Int,
    val pid: String,
    val nombre: String,
    val numero: Int?,        // número del kart (dorsal); null si no tiene
    val lapCount: Int,
    val bestMs: Long?,
    val lastMs: Long?,
    val gap: Long?,
    val intv: Long?,
    val sectors: List<LiveSector>,
    val estado: String?,  // estado GPS del equipo (EN_PISTA/DETENIDO/PITS/...)
    // Movimiento de puesto: 1 sube, -1 baja, 0 igual.
    val mov: Int,
    // Cambio de velocidad (km/h): >0 acelera, <0 frena.
    val vel: Int,
    // Es el más rápido de la carrera (mejor vuelta).
    val fastest: Boolean
)

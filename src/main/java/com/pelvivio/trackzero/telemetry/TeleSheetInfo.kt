package com.pelvivio.trackzero.telemetry

/** Datos para el encabezado de la hoja. */
data class TeleSheetInfo(
    val piloto: String,
    val vehiculo: String?,
    val autodromo: String,
    val config: String,
    val fecha: String,
    val clima: String?,
    val recordMs: Long?,            // récord en ms
    val idealMs: Long?,             // vuelta ideal en ms
)

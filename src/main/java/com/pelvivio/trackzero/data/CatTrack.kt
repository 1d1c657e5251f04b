/*
 * Describes one track as a serializable record, where only id and nombre must be given.
 */
package com.pelvivio.trackzero.data

import kotlinx.serialization.Serializable

/**
 * The inner trazado lists have no fixed length, and tz falls back to UTC.
 */
@Serializable
data class CatTrack(
    val id: Long,
    val slug: String = "",
    val nombre: String,
    val ciudad: String? = null,
    val pais: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val tz: String = "UTC",
    val sentido: String = "horario",
    val gates: List<CatGate> = emptyList(),
    val trazado: List<List<Double>> = emptyList(),
)

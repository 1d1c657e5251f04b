package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Detalle: configs + trazado. */
@Serializable
data class AutodromoDetail(
    val id: Long,
    val nombre: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val timezone: String? = null,
    val configs: List<ConfigDto> = emptyList(),
    val trazado: List<List<Double>> = emptyList(), // lista de puntos, cada uno una lista de coordenadas
)

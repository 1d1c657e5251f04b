/*
 * Models a serializable report payload for an autodromo, with JSON keys autodromo_id and
 * config_id.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only autodromoId and descripcion are required; tipo defaults to "otro".
 */
@Serializable
data class ReporteRequest(
    @SerialName("autodromo_id") val autodromoId: Long,
    @SerialName("config_id")    val configId: Long? = null,
    val tipo: String = "otro",
    val descripcion: String,
    val lat: Double? = null,
    val lon: Double? = null,
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modelos = exactamente la forma de tu JSON.
 */

@Serializable
data class Autodromo(
    val id: Long,
    val slug: String,
    val nombre: String,
    val ciudad: String? = null,
    val estado: String? = null,
    val pais: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val timezone: String,
    val fuente: String? = null,
    val verificado: Int = 0,
    @SerialName("dist_m") val distM: Double? = null,
)

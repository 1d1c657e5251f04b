/*
 * Describes a kotlinx-serializable record in which sesion_id is the only required key.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode to null through their defaults; sesionId and autodromoId map to
 * snake_case JSON names.
 */
@Serializable
data class SesionActiva(
    @SerialName("sesion_id") val sesionId: Long,
    val sesion: String? = null,
    val tipo: String? = null,
    val estado: String? = null,
    val evento: String? = null,
    val autodromo: String? = null,
    val ciudad: String? = null,
    @SerialName("autodromo_id") val autodromoId: Long? = null,
)

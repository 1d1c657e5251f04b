/*
 * Serializable sector payload holding an index, a time in milliseconds and optional min/max speeds
 * in km/h, written under snake_case JSON keys.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SectorReq(
    val indice: Int,
    @SerialName("tiempo_ms") val tiempoMs: Long,
    @SerialName("vel_min_kmh") val velMinKmh: Double? = null,
    @SerialName("vel_max_kmh") val velMaxKmh: Double? = null,
)

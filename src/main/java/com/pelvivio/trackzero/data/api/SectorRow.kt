/*
 * Serializable sector index and millisecond time; either field left out of the JSON decodes as
 * zero through its default.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SectorRow(
    val indice: Int = 0,
    @SerialName("tiempo_ms") val tiempoMs: Long = 0,
)

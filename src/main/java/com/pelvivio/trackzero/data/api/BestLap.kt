/*
 * Serializable record of a required id and a Long tiempoMs, serialized under the name tiempo_ms.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BestLap(
    val id: Long,
    @SerialName("tiempo_ms") val tiempoMs: Long
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Mejores tiempos por sector y tiempo de la vuelta ideal.
 *  Ambos campos tienen valor por defecto para que su ausencia no rompa el parse.
 */
@Serializable
data class IdealResponse(
    val sectores: List<IdealSector> = emptyList(),
    @SerialName("ideal_ms") val idealMs: Long = 0L,
)

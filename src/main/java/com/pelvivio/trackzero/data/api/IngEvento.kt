/*
 * One per-event row keyed by evento_id; a missing name, centavos or pases decodes as null or zero.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IngEvento(
    @SerialName("evento_id") val eventoId: Long,
    val evento: String? = null,
    val centavos: Long = 0,
    val pases: Int = 0,
)

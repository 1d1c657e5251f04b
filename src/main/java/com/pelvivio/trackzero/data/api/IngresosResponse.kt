/*
 * Income payload with totals, cortesias and per-event and per-day lists read from snake_case JSON
 * keys; every field has a default, so an empty object decodes to zeros and empty lists.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IngresosResponse(
    @SerialName("total_centavos") val totalCentavos: Long = 0,
    @SerialName("total_pases") val totalPases: Int = 0,
    val cortesias: Int = 0,
    @SerialName("por_evento") val porEvento: List<IngEvento> = emptyList(),
    @SerialName("por_dia") val porDia: List<IngDia> = emptyList(),
)

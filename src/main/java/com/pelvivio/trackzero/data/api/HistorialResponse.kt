/*
 * Decodes a history JSON object into its por_pista and dias lists and its total_vueltas count.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode as empty lists or zero.
 */
@Serializable
data class HistorialResponse(
    @SerialName("por_pista") val porPista: List<HistPista> = emptyList(),
    val dias: List<HistDia> = emptyList(),
    @SerialName("total_vueltas") val totalVueltas: Int = 0
)

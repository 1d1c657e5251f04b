/*
 * Serializable request body; only eventoDiaId and tipo are required, and two properties use
 * snake_case JSON keys.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SesionReq(
    @SerialName("evento_dia_id") val eventoDiaId: Long,
    val tipo: String,
    val nombre: String? = null,
    @SerialName("hora_inicio") val horaInicio: String? = null,
    val hits: Int = 1,
)

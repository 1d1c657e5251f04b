/*
 * Request body serialized with snake_case JSON keys; none of the three fields has a default, so
 * every value must be given.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaseIntentRequest(
    @SerialName("inscripcion_id") val inscripcionId: Long,
    @SerialName("evento_dia_id") val eventoDiaId: Long,
    @SerialName("fecha_validez") val fechaValidez: String
)

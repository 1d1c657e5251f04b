/*
 * Models a JSON reply decoded with kotlinx.serialization. Every property has a default, so any key
 * missing from the payload decodes as null or false.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class JoinResponse(
    @SerialName("inscripcion_id") val inscripcionId: Long? = null,
    val evento: String? = null,
    val categoria: String? = null,
    @SerialName("aviso_numero") val avisoNumero: String? = null,
    @SerialName("waiver_required") val waiverRequired: Boolean = false,
    @SerialName("waiver_texto") val waiverTexto: String? = null,
    val error: String? = null,
)

/*
 * Decodes one configuration and its lines through kotlinx.serialization; SerialName maps the
 * snake_case JSON keys, and any absent optional key takes its default.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigDto(
    val id: Long,
    val nombre: String,
    val sentido: String = "horario",
    @SerialName("es_default") val esDefault: Int = 0,
    @SerialName("poligono_pits_json") val poligonoPitsJson: String? = null,
    val lineas: List<LineaDto> = emptyList()
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body para la petición de auto-configuración. Todos los campos son opcionales.
 */
@Serializable
data class AutoConfigRequest(
    val sentido: String = "horario",
    @SerialName("geometria_json") val geometriaJson: String? = null,
    @SerialName("poligono_pista_json") val poligonoPistaJson: String? = null,
    @SerialName("poligono_pits_json") val poligonoPitsJson: String? = null,
    val lineas: List<LineaDto> = emptyList(),
)

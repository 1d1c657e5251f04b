package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de la petición para crear una configuración de pista.
 */
@Serializable
data class ConfigCreateRequest(
    val nombre: String,
    val sentido: String = "horario",
    @SerialName("longitud_m") val longitudM: Int? = null,
    @SerialName("num_curvas") val numCurvas: Int? = null,
    @SerialName("es_default") val esDefault: Boolean = true,
    @SerialName("geometria_json") val geometriaJson: String? = null,
    @SerialName("poligono_pista_json") val poligonoPistaJson: String? = null,
    @SerialName("poligono_pits_json") val poligonoPitsJson: String? = null
)

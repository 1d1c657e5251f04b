/*
 * Decodes one row with kotlinx.serialization, mapping snake_case JSON keys such as tiempo_ms onto
 * camelCase properties.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevisionRow(
    val id: Long,
    @SerialName("tiempo_ms") val tiempoMs: Long,
    @SerialName("numero_vuelta") val numeroVuelta: Int,
    val valida: Int = 1,
    @SerialName("es_oficial") val esOficial: Int = 0,
    val piloto: String? = null,
    val autodromo: String? = null,
    @SerialName("config_id") val configId: Long? = null
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un récord devuelto por la API. Todos los campos salvo `config_id` son
 * opcionales.
 */
@Serializable
data class RecordRow(
    @SerialName("config_id")   val configId: Long,
    @SerialName("config_nombre") val configNombre: String? = null,
    @SerialName("vuelta_id")   val vueltaId: Long? = null,
    @SerialName("tiempo_ms")   val tiempoMs: Long? = null,
    // Campos del piloto (quedan en null si la respuesta no los incluye)
    val piloto: String? = null,
    val apodo: String? = null,
)

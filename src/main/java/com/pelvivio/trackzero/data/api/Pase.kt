/*
 * Holds one pass decoded from JSON with kotlinx.serialization; only id is required, so missing
 * keys become null, or 0 for pagado.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pase(
    val id: Long,
    val evento: String? = null,
    @SerialName("fecha_validez") val fechaValidez: String? = null,
    val pagado: Int = 0,
    val estado: String? = null,
    @SerialName("dia_tipo") val diaTipo: String? = null,
    @SerialName("otorgado_por") val otorgadoPor: Long? = null
)

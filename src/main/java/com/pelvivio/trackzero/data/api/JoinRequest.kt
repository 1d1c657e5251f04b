package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for joining by NIP. */
@Serializable
data class JoinRequest(
    val nip: String,
    @SerialName("vehiculo_id") val vehiculoId: Long,
    @SerialName("categoria_id") val categoriaId: Long? = null,
    @SerialName("waiver_aceptado") val waiverAceptado: Boolean = false,
)

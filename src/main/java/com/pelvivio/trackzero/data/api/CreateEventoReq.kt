package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Alta de evento: autódromo, nombre y tipo. */
@Serializable
data class CreateEventoReq(
    @SerialName("autodromo_id") val autodromoId: Long,
    val nombre: String,
    val tipo: String,
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for a direct join. */
@Serializable
data class JoinDirectReq(
    @SerialName("vehiculo_id") val vehiculoId: Long,
    @SerialName("categoria_id") val categoriaId: Long,
    @SerialName("waiver_aceptado") val waiverAceptado: Boolean = false,
)

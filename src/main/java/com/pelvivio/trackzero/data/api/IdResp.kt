package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** {"evento_id": 1, "carrera_nip": "...", ...} */
@Serializable
data class IdResp(
    @SerialName("evento_id") val eventoId: Long? = null,
    @SerialName("carrera_nip") val carreraNip: String? = null,
    @SerialName("dia_id") val diaId: Long? = null,
    @SerialName("categoria_id") val categoriaId: Long? = null,
    @SerialName("sesion_id") val sesionId: Long? = null
)

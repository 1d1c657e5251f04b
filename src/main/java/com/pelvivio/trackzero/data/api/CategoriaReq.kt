package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Categorías ────────────────────────────────────────────────────────────────

@Serializable
data class CategoriaReq(
    val nombre: String,
    @SerialName("tipo_vehiculo") val tipoVehiculo: String,
    val nip: String = "",
    @SerialName("color_base") val colorBase: String? = null
)

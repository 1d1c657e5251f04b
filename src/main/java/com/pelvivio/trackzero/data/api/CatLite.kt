package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Subconjunto de catalogo. */
@Serializable
data class CatLite(
    val id: Long,
    val nombre: String = "",
    @SerialName("tipo_vehiculo") val tipoVehiculo: String = "auto",
    @SerialName("color_base") val colorBase: String? = null,
    val nip: String? = null,
    val cerrada: Boolean = false,
)

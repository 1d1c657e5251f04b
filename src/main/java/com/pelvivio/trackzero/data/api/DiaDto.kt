package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing tipo or precio_centavos keys decode as "practica" and 0.
 */
@Serializable
data class DiaDto(
    val id: Long,
    val fecha: String,
    val tipo: String = "practica",
    @SerialName("precio_centavos") val precioCentavos: Int = 0,
    // Categorías a las que se ofrece el día.
    val categorias: List<CatLite> = emptyList(),
)

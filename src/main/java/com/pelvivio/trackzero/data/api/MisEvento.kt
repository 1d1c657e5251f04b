/*
 * Models one event entry for kotlinx.serialization; all fields but id have defaults, so absent
 * JSON keys still decode.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only edicionesCount is renamed, read from the ediciones_count key.
 */
@Serializable
data class MisEvento(
    val id: Long,
    val nombre: String = "",
    val tipo: String = "",
    val estado: String = "borrador",
    val nip: String? = null,
    val autodromo: String? = null,
    val inscritos: Int = 0,
    val categorias: Int = 0,
    val municipio: String = "",
    @SerialName("ediciones_count") val edicionesCount: Int = 0,
)

/*
 * Models one serializable event with nested category and day lists.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, since every other field has a default; nip maps from the carrera_nip key.
 */
@Serializable
data class EventoManage(
    val id: Long,
    val nombre: String = "",
    val tipo: String = "",
    val estado: String = "borrador",
    @SerialName("carrera_nip") val nip: String? = null,
    val categorias: List<CatLite> = emptyList(),
    val dias: List<DiaLite> = emptyList(),
)

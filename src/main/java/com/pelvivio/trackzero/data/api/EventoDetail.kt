/*
 * Decodes one evento with kotlinx.serialization; only id is required, and any other absent field
 * takes an empty or null default.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventoDetail(
    val id: Long,
    val nombre: String = "",
    val tipo: String = "",
    val autodromo: String? = null,
    @SerialName("carrera_nip") val carreraNip: String? = null,
    val estado: String? = null,
    val dias: List<DiaDto> = emptyList(),
    val categorias: List<CatLite> = emptyList(),
)

package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Evento asociado a un NIP.
 */
@Serializable
data class EventoNip(
    val id: Long,
    val nombre: String = "",
    val tipo: String = "",
    val autodromo: String? = null,
    @SerialName("autodromo_id") val autodromoId: Long? = null,
    @SerialName("sesion_activa") val sesionActiva: Long? = null,
    @SerialName("waiver_requerido") val waiverRequerido: Int = 0,
    @SerialName("waiver_texto") val waiverTexto: String? = null,
    val categorias: List<CatLite> = emptyList(),
)

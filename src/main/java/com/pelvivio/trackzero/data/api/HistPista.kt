package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resumen por autódromo. */
@Serializable
data class HistPista(
    @SerialName("autodromo_id") val autodromoId: Long = 0,
    val autodromo: String? = null,
    @SerialName("config_id") val configId: Long? = null,
    @SerialName("config_nombre") val configNombre: String? = null,
    @SerialName("mejor_ms") val mejorMs: Long? = null,
    val vueltas: Int = 0,
    val ultima: String? = null,
)

/*
 * Data class decoded by kotlinx.serialization, where absent fields default to null, or to 0 for
 * vueltas.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key mejor_ms maps onto the mejorMs property.
 */
@Serializable
data class HistDia(
    val fecha: String? = null,
    val autodromo: String? = null,
    val vueltas: Int = 0,
    @SerialName("mejor_ms") val mejorMs: Long? = null,
)

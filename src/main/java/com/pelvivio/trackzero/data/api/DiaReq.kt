/*
 * Serializable request body with a date, a type, a price in cents sent under precio_centavos, and
 * an optional name.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiaReq(
    val fecha: String,
    val tipo: String,
    @SerialName("precio_centavos") val precioCentavos: Int = 0,
    val nombre: String? = null,
)

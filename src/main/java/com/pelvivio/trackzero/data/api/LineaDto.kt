/*
 * Serializable segment between two latitude/longitude points A and B, carrying a type string and
 * an integer orden; snake_case JSON keys map to the camelCase properties.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks ancho_m gives 20.0, and input that lacks rumbo_grados gives null.
 */
@Serializable
data class LineaDto(
    val tipo: String,
    val orden: Int,
    @SerialName("a_lat") val aLat: Double,
    @SerialName("a_lon") val aLon: Double,
    @SerialName("b_lat") val bLat: Double,
    @SerialName("b_lon") val bLon: Double,
    @SerialName("ancho_m") val anchoM: Double = 20.0,
    @SerialName("rumbo_grados") val rumboGrados: Double? = null
)

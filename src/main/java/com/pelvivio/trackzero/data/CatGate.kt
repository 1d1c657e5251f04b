package com.pelvivio.trackzero.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Línea (meta/sector) de un autódromo del catálogo local; extremos y ancho opcionales. */
@Serializable
data class CatGate(
    val tipo: String,
    val orden: Int = 0,
    @SerialName("a_lat") val aLat: Double? = null,
    @SerialName("a_lon") val aLon: Double? = null,
    @SerialName("b_lat") val bLat: Double? = null,
    @SerialName("b_lon") val bLon: Double? = null,
    @SerialName("ancho_m") val anchoM: Double? = null,
    @SerialName("rumbo_grados") val rumboGrados: Double? = null,
)

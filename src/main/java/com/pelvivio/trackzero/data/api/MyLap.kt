/*
 * Decodes one lap from JSON through kotlinx.serialization, mapping snake_case keys to properties.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing from the input; valida then becomes 1, tienePits 0 and
 * motivoInvalida null.
 */
@Serializable
data class MyLap(
    val id: Long,
    @SerialName("numero_vuelta")   val numeroVuelta: Int,
    @SerialName("tiempo_ms")       val tiempoMs: Long,
    val valida: Int = 1,
    @SerialName("tiene_pits")      val tienePits: Int = 0,
    @SerialName("tiempo_pits_ms")  val tiempoPitsMs: Long = 0,
    @SerialName("motivo_invalida") val motivoInvalida: String? = null
)
